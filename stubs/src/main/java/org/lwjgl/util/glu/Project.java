// Stand-in for LWJGL 2 (Minecraft 1.8.9): org.lwjgl.util.glu.Project. Shell; its callers in this tree say what it holds.
package org.lwjgl.util.glu;

public class Project {
}
