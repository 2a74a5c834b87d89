// Stand-in for LWJGL 2 (Minecraft 1.8.9): org.lwjgl.openal.ALC11. Shell; its callers in this tree say what it holds.
package org.lwjgl.openal;

public class ALC11 {
}
