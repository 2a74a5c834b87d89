// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.layers.LayerHeldItem: the held item layer; drawing does nothing.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.entity.EntityLivingBase;

public class LayerHeldItem implements LayerRenderer<EntityLivingBase> {
    public LayerHeldItem(RendererLivingEntity<?> livingEntityRenderer) {}

    /**
     * The game draws the held item in the right hand here.
     */
    @Override
    public void func_177141_a(EntityLivingBase entity, float swing, float swingAmount, float partialTicks, float age, float yaw,
            float pitch, float scale) {}

    @Override
    public boolean func_177142_b() { return false; }
}
