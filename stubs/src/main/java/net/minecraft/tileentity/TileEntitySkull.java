// Stand-in for Minecraft 1.8.9: net.minecraft.tileentity.TileEntitySkull. Shell; its callers in this tree say what it holds.
package net.minecraft.tileentity;

public class TileEntitySkull {
}
