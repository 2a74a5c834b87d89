// Stand-in for Minecraft 1.8.9's net.minecraft.tileentity.TileEntitySkull: the tile entity of a skull.
package net.minecraft.tileentity;

public class TileEntitySkull extends TileEntity {
}
