// Stand-in for Minecraft 1.8.9: net.minecraft.tileentity.TileEntity. Shell; its callers in this tree say what it holds.
package net.minecraft.tileentity;

public class TileEntity {
}
