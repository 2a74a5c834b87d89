// Stand-in for LWJGL 2 (Minecraft 1.8.9): org.lwjgl.Sys. Shell; its callers in this tree say what it holds.
package org.lwjgl;

public class Sys {
}
