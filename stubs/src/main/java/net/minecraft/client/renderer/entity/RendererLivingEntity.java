// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RendererLivingEntity: a living entity's renderer with its
// main model and layers; drawing does nothing.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.entity.EntityLivingBase;

public abstract class RendererLivingEntity<T extends EntityLivingBase> extends Render<T> {
    protected ModelBase field_77045_g;
    protected List<LayerRenderer<? super T>> field_177097_h = new ArrayList<>();

    public RendererLivingEntity(RenderManager manager, ModelBase model, float shadowSize) {
        super(manager);
        this.field_77045_g = model;
    }

    public boolean func_177094_a(LayerRenderer<? super T> layer) { return field_177097_h.add(layer); }

    public ModelBase func_177087_b() { return field_77045_g; }

    protected void func_77036_a(EntityLivingBase entity, float swing, float swingAmount, float age, float yaw, float pitch, float scale) {}

    protected void func_177093_a(EntityLivingBase entity, float swing, float swingAmount, float partialTicks, float age, float yaw,
            float pitch, float scale) {}
}
