// Stand-in for LWJGL 2 (Minecraft 1.8.9): org.lwjgl.opengl.GL20. Shell; its callers in this tree say what it holds.
package org.lwjgl.opengl;

public class GL20 {
}
