// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.tileentity.TileEntityEnderChestRenderer: the ender chest renderer; drawing does nothing.
package net.minecraft.client.renderer.tileentity;

import net.minecraft.tileentity.TileEntityEnderChest;

/**
 * The game draws the ender chest with its lid's angle.
 */
public class TileEntityEnderChestRenderer extends TileEntitySpecialRenderer<TileEntityEnderChest> {
}
