// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.Render: the renderer of one kind of entity. Rendering ends
// with the entity's name tag; drawing does nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public abstract class Render<T extends Entity> {
    protected final RenderManager field_76990_c;

    protected Render(RenderManager manager) {
        this.field_76990_c = manager;
    }

    public void func_76986_a(T entity, double x, double y, double z, float yaw, float partialTicks) {
        func_177067_a(entity, x, y, z);
    }

    /** The name tag over the entity, when it has one to show. */
    protected void func_177067_a(T entity, double x, double y, double z) {
        if (entity.func_174833_aM() && entity.func_145818_k_()) func_147906_a(entity, entity.func_145748_c_().func_150254_d(), x, y, z, 64);
    }

    /** A label over the entity within the distance: drawn in the world, which the stand-in does not show. */
    protected void func_147906_a(T entity, String label, double x, double y, double z, int maxDistance) {}

    protected abstract ResourceLocation func_110775_a(T entity);

    protected boolean func_180548_c(T entity) {
        ResourceLocation location = func_110775_a(entity);
        if (location == null) return false;
        field_76990_c.field_78724_e.func_110577_a(location);
        return true;
    }
}
