// Stand-in for Minecraft 1.8.9: net.minecraft.world.pathfinder.WalkNodeProcessor. Shell; its callers in this tree say what it holds.
package net.minecraft.world.pathfinder;

public class WalkNodeProcessor {
}
