// Stand-in for Minecraft 1.8.9's net.minecraft.tileentity.TileEntityChest: the tile entity of a chest.
package net.minecraft.tileentity;

/**
 * Holds no inventory here, unlike Minecraft's chest, which keeps 27 slots.
 */
public class TileEntityChest extends TileEntity {
}
