// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RenderEntityItem: the renderer of dropped items (the item's model
// where it lies); drawing does nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public class RenderEntityItem extends Render<EntityItem> {
    private final RenderItem field_177080_a;

    public RenderEntityItem(RenderManager manager, RenderItem itemRenderer) {
        super(manager);
        this.field_177080_a = itemRenderer;
    }

    /** The dropped item's model where it lies, then its name. */
    @Override
    public void func_76986_a(EntityItem entity, double x, double y, double z, float yaw, float partialTicks) {
        ItemStack stack = entity.func_92059_d();
        func_180548_c(entity);
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(x, y, z);
        // One unmoved model is drawn; the game bobs and spins it and draws more copies for bigger
        // stacks.
        if (stack != null) field_177080_a.func_180454_a(stack, field_177080_a.func_175037_a().func_178089_a(stack));
        GlStateManager.func_179121_F();
        super.func_76986_a(entity, x, y, z, yaw, partialTicks);
    }

    @Override
    protected ResourceLocation func_110775_a(EntityItem entity) { return TextureMap.field_110575_b; }
}
