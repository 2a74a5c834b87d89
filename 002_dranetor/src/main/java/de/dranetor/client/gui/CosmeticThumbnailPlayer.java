/*
 * Player renderer whose body-model pass draws nothing and whose layer pass goes only to one
 * LayerCape built on this renderer. The two overridden base hooks cast the entity to
 * AbstractClientPlayer and forward to renderModel and renderLayers, so a render through it shows
 * only the cape.
 */
package de.dranetor.client.gui;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.entity.layers.LayerCape;
import net.minecraft.entity.EntityLivingBase;

/** Player renderer that skips the body model and draws only the cape layer. */
final class CosmeticThumbnailPlayer extends RenderPlayer {
    private final LayerCape cape = new LayerCape(this);

    /**
     * slim is passed unchanged to the base renderer.
     */
    CosmeticThumbnailPlayer(RenderManager manager, boolean slim) { super(manager, slim); }

    /**
     * Left empty so no body geometry is drawn.
     */
    protected void renderModel(AbstractClientPlayer player, float p1, float p2, float p3, float p4, float p5, float p6) {}
    protected void renderLayers(AbstractClientPlayer player, float p1, float p2, float p3, float p4, float p5, float p6, float p7) {
        // Every argument goes to the cape layer unchanged.
        cape.func_177141_a(player, p1, p2, p3, p4, p5, p6, p7);
    }
    @SuppressWarnings("unchecked")
    @Override protected void func_177093_a(EntityLivingBase player, float p1, float p2, float p3, float p4, float p5, float p6, float p7) {
        // The cast throws ClassCastException if the entity is not an AbstractClientPlayer.
        renderLayers((AbstractClientPlayer) player, p1, p2, p3, p4, p5, p6, p7);
    }
    @SuppressWarnings("unchecked")
    @Override protected void func_77036_a(EntityLivingBase player, float p1, float p2, float p3, float p4, float p5, float p6) {
        renderModel((AbstractClientPlayer) player, p1, p2, p3, p4, p5, p6);
    }
}
