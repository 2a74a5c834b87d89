// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RenderManager: holds the entity renderers, the view position
// and angles, and the shadow and hitbox switches; rendering hands the entity to its renderer, which draws nothing.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.world.World;

public class RenderManager {
    /** Renderers by entity class; a renderer registered for a superclass serves its subclasses. */
    public final Map<Class<? extends Entity>, Render<? extends Entity>> entityRenderMap = new HashMap<>();
    private final Map<String, RenderPlayer> skinMap = new HashMap<>();
    public TextureManager field_78724_e;
    public Entity field_78734_h;
    public float field_78735_i;
    public float field_78732_j;
    public double field_78730_l;
    public double field_78731_m;
    public double field_78728_n;
    private boolean renderShadow = true;
    private boolean debugBoundingBox;

    public RenderManager(TextureManager textureManager, RenderItem itemRenderer) {
        this.field_78724_e = textureManager;
        entityRenderMap.put(EntityItem.class, new RenderEntityItem(this, itemRenderer));
        entityRenderMap.put(EntityArmorStand.class, new ArmorStandRenderer(this));
        skinMap.put("default", new RenderPlayer(this, false));
        skinMap.put("slim", new RenderPlayer(this, true));
    }

    /** Before a frame's entities: the view entity and the camera's place (the view entity's, partial ticks in). */
    public void func_180597_a(World world, FontRenderer font, Entity view, GameSettings options, float partialTicks) {
        field_78734_h = view;
        // The game also faces a sleeping view entity along its bed and turns the yaw 180 degrees
        // in the front third-person view.
        field_78735_i = view.field_70126_B + (view.field_70177_z - view.field_70126_B) * partialTicks;
        field_78732_j = view.field_70127_C + (view.field_70125_A - view.field_70127_C) * partialTicks;
        field_78730_l = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partialTicks;
        field_78731_m = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partialTicks;
        field_78728_n = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partialTicks;
    }

    public Render<? extends Entity> func_78713_a(Entity entity) {
        if (entity instanceof AbstractClientPlayer) {
            RenderPlayer renderer = skinMap.get(((AbstractClientPlayer) entity).func_175154_l());
            return renderer != null ? renderer : skinMap.get("default");
        }
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            Render<? extends Entity> renderer = entityRenderMap.get(type);
            if (renderer != null) return renderer;
        }
        return null;
    }

    /**
     * The camera and position are ignored; the game asks the renderer whether the entity is in
     * view.
     */
    public boolean func_178635_a(Entity entity, ICamera camera, double x, double y, double z) { return func_78713_a(entity) != null; }

    public boolean func_147937_a(Entity entity, float partialTicks) {
        // This uses the current position and yaw and sets no light; the game blends them from the
        // last tick and sets brightness.
        return func_147940_a(entity, entity.field_70165_t - field_78730_l, entity.field_70163_u - field_78731_m,
                entity.field_70161_v - field_78728_n, entity.field_70177_z, partialTicks);
    }

    @SuppressWarnings("unchecked")
    public boolean func_147940_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        Render<Entity> renderer = (Render<Entity>) func_78713_a(entity);
        if (renderer == null) return false;
        // The game also draws the shadow and, when enabled, the hitbox.
        renderer.func_76986_a(entity, x, y, z, yaw, partialTicks);
        return true;
    }

    public void func_178631_a(float playerViewY) { field_78735_i = playerViewY; }
    public boolean func_178627_a() { return renderShadow; }
    public void func_178633_a(boolean renderShadow) { this.renderShadow = renderShadow; }
    public boolean func_178634_b() { return debugBoundingBox; }
    public void func_178629_b(boolean debugBoundingBox) { this.debugBoundingBox = debugBoundingBox; }
}
