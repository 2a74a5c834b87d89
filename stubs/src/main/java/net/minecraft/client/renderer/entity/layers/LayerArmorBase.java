// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.layers.LayerArmorBase: the armour layer with its leggings and
// armour models; drawing does nothing.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.entity.EntityLivingBase;

public abstract class LayerArmorBase<T extends ModelBase> implements LayerRenderer<EntityLivingBase> {
    protected T field_177189_c;
    protected T field_177186_d;
    private boolean skipRenderGlint;

    public LayerArmorBase(RendererLivingEntity<?> renderer) {
        func_177177_a();
    }

    protected abstract void func_177177_a();

    @Override
    public void func_177141_a(EntityLivingBase entity, float swing, float swingAmount, float partialTicks, float age, float yaw,
            float pitch, float scale) {}

    @Override
    public boolean func_177142_b() { return false; }
}
