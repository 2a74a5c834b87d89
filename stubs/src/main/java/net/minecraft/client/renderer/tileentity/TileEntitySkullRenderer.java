// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.tileentity.TileEntitySkullRenderer: the skull renderer; drawing does nothing.
package net.minecraft.client.renderer.tileentity;

import net.minecraft.tileentity.TileEntitySkull;

public class TileEntitySkullRenderer extends TileEntitySpecialRenderer<TileEntitySkull> {
}
