// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer: the renderer of one kind of
// tile entity; drawing does nothing.
package net.minecraft.client.renderer.tileentity;

import net.minecraft.tileentity.TileEntity;

public abstract class TileEntitySpecialRenderer<T extends TileEntity> {
    /**
     * Abstract in Minecraft; here it is an empty default.
     */
    public void renderTileEntityAt(T tile, double x, double y, double z, float partialTicks, int destroyStage) {}
}
