// Stand-in for LWJGL 2 (Minecraft 1.8.9): org.lwjgl.util.vector.Matrix4f. Shell; its callers in this tree say what it holds.
package org.lwjgl.util.vector;

public class Matrix4f {
}
