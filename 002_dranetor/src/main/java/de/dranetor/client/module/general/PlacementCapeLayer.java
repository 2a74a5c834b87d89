/*
 * Swaps the standard cape layer in each player renderer for a subclass that shifts and scales the
 * cape before drawing it. init registers a high-priority pre-render handler that, the first time
 * it sees a renderer, finds its exact LayerCape by reflection and replaces it in place. Renderers
 * are remembered weakly, so discarded ones are not held. The render method chooses a placement
 * from the active shop cape, falling back to the base cape key, and wraps the normal drawing in a
 * matrix push and pop.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.SafeEvents;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.client.renderer.entity.layers.LayerCape;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class PlacementCapeLayer extends LayerCape {
    /**
     * A weak-keyed set, so renderers that are no longer used can be collected.
     */
    private static final Set<RenderPlayer> INSTALLED = Collections.newSetFromMap(new WeakHashMap<RenderPlayer, Boolean>());
    private static Field layers;
    PlacementCapeLayer(RenderPlayer renderer) { super(renderer); }

    @SuppressWarnings("unchecked")
    static void init() {
        SafeEvents.register(new Object() {
            @SubscribeEvent(priority = EventPriority.HIGH) public void begin(RenderPlayerEvent.Pre event) {
                // No swap happens while WardrobePreview.thumbnail() is true; a later render event
                // retries it.
                if (WardrobePreview.thumbnail()) return;
                if (INSTALLED.contains(event.renderer)) return;
                try {
                    if (layers == null) layers = ReflectionHelper.findField(RendererLivingEntity.class, "field_177097_h", "layerRenderers");
                    List list = (List) layers.get(event.renderer);
                    for (int i = 0; i < list.size(); i++) {
                        // The exact class check skips this subclass and any other LayerCape
                        // subclass. A renderer is marked only after a swap, so one without a
                        // standard cape layer is searched again each frame.
                        if (list.get(i).getClass() == LayerCape.class) { replace(list, i, new PlacementCapeLayer(event.renderer)); INSTALLED.add(event.renderer); return; }
                    }
                } catch (ReflectiveOperationException error) { throw new IllegalStateException("Cape placement layer", error); }
            }
            @SuppressWarnings("unchecked") private void replace(List list, int index, Object layer) { list.set(index, layer); }
        });
    }

    @Override public void func_177141_a(AbstractClientPlayer player, float walk, float amount, float partial, float age, float yaw, float pitch, float scale) {
        // Returns before any matrix change when the cape layer should not show.
        if (!Capes.layerVisible(player)) return;
        String key = null;
        // The first active shop item in the "capes" slot decides the key.
        for (String id : ShopCosmetics.active()) if (ShopItems.get(id).slot.equals("capes")) { key = CosmeticPlacement.shopKey(id); break; }
        SharedLook peer = CosmeticView.current();
        // Falls back to the base cape key when a shared look has cape frames, or, with no shared
        // look, when Capes.ON is on or the wardrobe preview has a cape option other than
        // Integer.MIN_VALUE. Otherwise DEFAULT applies.
        if (key == null && (peer != null && !peer.capeFrames.isEmpty() || peer == null && (Capes.ON.on() || WardrobePreview.current() != null && WardrobePreview.current().capeOption() != Integer.MIN_VALUE))) key = CosmeticPlacement.baseKey("capes");
        CosmeticPlacement.Values p = key == null ? CosmeticPlacement.DEFAULT : CosmeticPlacement.value(key);
        // The finally block pops the matrix even if drawing throws, keeping the GL matrix stack
        // balanced.
        GlStateManager.func_179094_E();
        try {
            // Apply the configured placement offset.
            GlStateManager.func_179137_b(p.x, -p.y, -p.z);
            // Scale around the cape's anchor point.
            GlStateManager.func_179137_b(0.0, 0.23125 * 0.25, 0.60 * 0.25);
            // Moving to (0, 0.0578125, 0.15), scaling, then moving back makes the scale pivot
            // there rather than at the origin; a size of 1 leaves the cape unchanged.
            GlStateManager.func_179139_a(p.size, p.size, p.size);
            GlStateManager.func_179137_b(0.0, -(0.23125 * 0.25), -(0.60 * 0.25));
            super.func_177141_a(player, walk, amount, partial, age, yaw, pitch, scale);
        } finally { GlStateManager.func_179121_F(); }
    }
}
