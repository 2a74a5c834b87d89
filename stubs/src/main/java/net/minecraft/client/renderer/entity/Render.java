// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.Render: the renderer of one kind of entity; drawing does nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public abstract class Render<T extends Entity> {
    protected final RenderManager field_76990_c;

    protected Render(RenderManager manager) {
        this.field_76990_c = manager;
    }

    public void func_76986_a(T entity, double x, double y, double z, float yaw, float partialTicks) {}

    protected abstract ResourceLocation func_110775_a(T entity);

    protected boolean func_180548_c(T entity) {
        ResourceLocation location = func_110775_a(entity);
        if (location == null) return false;
        field_76990_c.field_78724_e.func_110577_a(location);
        return true;
    }
}
