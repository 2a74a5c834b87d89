// Stand-in for Minecraft 1.8.9's net.minecraft.tileentity.TileEntityEnderChest: the tile entity of an ender chest.
package net.minecraft.tileentity;

public class TileEntityEnderChest extends TileEntity {
}
