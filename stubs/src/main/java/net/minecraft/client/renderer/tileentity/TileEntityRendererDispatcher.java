// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher: the tile entity renderers by
// tile class; rendering hands the tile to its renderer, which draws nothing.
package net.minecraft.client.renderer.tileentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityEnderChest;
import net.minecraft.tileentity.TileEntitySkull;

public class TileEntityRendererDispatcher {
    public static TileEntityRendererDispatcher field_147556_a = new TileEntityRendererDispatcher();
    private final Map<Class<? extends TileEntity>, TileEntitySpecialRenderer<? extends TileEntity>> renderers = new HashMap<>();

    /**
     * The game also registers signs, spawners, pistons, beacons, end portals and banners.
     */
    private TileEntityRendererDispatcher() {
        renderers.put(TileEntityChest.class, new TileEntityChestRenderer());
        renderers.put(TileEntityEnderChest.class, new TileEntityEnderChestRenderer());
        renderers.put(TileEntitySkull.class, new TileEntitySkullRenderer());
    }

    @SuppressWarnings("unchecked")
    public <T extends TileEntity> TileEntitySpecialRenderer<T> func_147547_b(TileEntity tile) {
        if (tile == null) return null;
        for (Class<?> type = tile.getClass(); type != null; type = type.getSuperclass()) {
            TileEntitySpecialRenderer<? extends TileEntity> renderer = renderers.get(type);
            if (renderer != null) return (TileEntitySpecialRenderer<T>) renderer;
        }
        return null;
    }

    public void func_180546_a(TileEntity tile, float partialTicks, int destroyStage) {
        TileEntitySpecialRenderer<TileEntity> renderer = func_147547_b(tile);
        // The offsets are always 0 here, while the game passes the camera-relative position and
        // skips distant tiles.
        if (renderer != null) renderer.renderTileEntityAt(tile, 0, 0, 0, partialTicks, destroyStage);
    }
}
