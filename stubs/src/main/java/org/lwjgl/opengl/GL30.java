// Stand-in for LWJGL 2 (Minecraft 1.8.9): org.lwjgl.opengl.GL30. Shell; its callers in this tree say what it holds.
package org.lwjgl.opengl;

public class GL30 {
}
