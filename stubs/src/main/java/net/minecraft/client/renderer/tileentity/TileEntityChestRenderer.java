// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.tileentity.TileEntityChestRenderer: the chest renderer; drawing does nothing.
package net.minecraft.client.renderer.tileentity;

import net.minecraft.tileentity.TileEntityChest;

/**
 * The game draws single and double chests with the lid's angle.
 */
public class TileEntityChestRenderer extends TileEntitySpecialRenderer<TileEntityChest> {
}
