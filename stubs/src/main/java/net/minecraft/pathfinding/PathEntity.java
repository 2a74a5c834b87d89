// Stand-in for Minecraft 1.8.9: net.minecraft.pathfinding.PathEntity. Shell; its callers in this tree say what it holds.
package net.minecraft.pathfinding;

public class PathEntity {
}
