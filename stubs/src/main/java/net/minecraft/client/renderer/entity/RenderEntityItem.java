// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RenderEntityItem: the renderer of dropped items; drawing does nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.util.ResourceLocation;

public class RenderEntityItem extends Render<EntityItem> {
    public RenderEntityItem(RenderManager manager, RenderItem itemRenderer) {
        super(manager);
    }

    @Override
    protected ResourceLocation func_110775_a(EntityItem entity) { return TextureMap.field_110575_b; }
}
