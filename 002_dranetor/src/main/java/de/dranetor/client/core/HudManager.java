/*
 * Draws the client's HUD elements once per frame after the vanilla overlay's ALL pass, handing
 * renderAll to a HudImageCache as its painter. renderAll walks the ordered elements and filters
 * them by IronHud alpha, streamer privacy, visibility and the optional only set. It can place them
 * with HudAvoidance, then renders each one inside its own matrix push/pop. A GL stack guard and a
 * catch-all record errors per element in HudContext, and repeated errors switch off the owning
 * module. A one-shot flag set by arrangeOnce arranges and saves the layout on the first suitable
 * frame.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.HudEditorScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.GlGuard;
import de.dranetor.client.module.general.IronHud;
import de.dranetor.client.module.general.PovCapture;
import de.dranetor.client.module.general.SmoothPack;
import de.dranetor.client.module.general.StreamerPrivacy;
import de.dranetor.client.stats.feature.TabOverlay;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/** Malt die HUD-Elemente nach dem Minecraft-HUD. */
public final class HudManager {

    /** Bild-Cache der zuletzt erzeugten Instanz, für die Debug-Zähler. */
    private static HudImageCache liveCache;

    /**
     * Publishes this instance's cache to the static counters. The imageCache field initializer
     * runs before this body even though it is declared further down, so the value is never null
     * here; the counters always follow the last instance created.
     */
    public HudManager() {
        liveCache = imageCache;
    }

    /**
     * Both counters return 0 until a HudManager has been constructed.
     */
    public static long cacheRedraws() {
        return liveCache == null ? 0 : liveCache.redraws;
    }

    public static long cacheReuses() {
        return liveCache == null ? 0 : liveCache.reuses;
    }

    /** Bild-Cache ohne Welt verwerfen. */
    @SubscribeEvent
    public void cacheLifetime(TickEvent.RenderTickEvent event) {
        // Checked at the start of each render tick, so the cache is released before any overlay
        // drawing while no world is loaded.
        if (event.phase == TickEvent.Phase.START
                && Minecraft.func_71410_x().field_71441_e == null) imageCache.release();
    }

    private final HudImageCache imageCache = new HudImageCache();

    private final HudAvoidance avoidance = new HudAvoidance();

    /**
     * Created once, so every frame passes the same Consumer to the cache.
     */
    private final Consumer<ScaledResolution> painter = this::renderAll;

    /**
     * Ids whose error was already logged with a stack trace; add returns false for repeats, so
     * each element logs only once while its errors are still counted.
     */
    private final Set<String> failed = new HashSet<>();
    /** Einmal-Schalter: sobald ein Spieler länger als 40 Ticks da ist, werden die
     *  HUD-Elemente angeordnet und gespeichert. */
    private static boolean arrangePending;

    /**
     * Only sets the flag; renderAll consumes it once a player has existed for more than 40 ticks.
     */
    public static void arrangeOnce() {
        arrangePending = true;
    }

    /** Nur diese Elemente malen. Null = alle. */
    public static volatile Set<String> only;

    /** Zählt die HUD-Malläufe. */
    static long frame;

    /**
     * Incremented at the start of each renderAll call.
     */
    public static long frameId() {
        return frame;
    }

    /** Chat-Bereich für die Bildschirmausweichung beobachten. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onChat(RenderGameOverlayEvent.Chat event) {
        // LOWEST priority with receiveCanceled, so the chat area is observed even when another
        // handler cancels the chat overlay.
        HudAvoidance.observeChat(event);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Only the ALL pass is handled, so the HUD is drawn once per frame and not once per
        // vanilla sub-element.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Ohne sichtbares HUD (F1, kein Spieler, Editor, saubere Aufnahme) den
        // Bild-Cache verwerfen.
        if (mc.field_71474_y.field_74319_N || mc.field_71439_g == null
                || mc.field_71462_r instanceof HudEditorScreen || PovCapture.cleanVisuals()) {
            imageCache.invalidate();
            return;
        }

        ScaledResolution res = event.resolution;
        // The flag is true only while the cache draws; the finally block resets it even if draw
        // throws.
        Render.hud = true;
        try {
            imageCache.draw(mc, res, painter);
        } finally {
            Render.hud = false;
        }
    }

    private void renderAll(ScaledResolution res) {
        ++frame;
        Minecraft mc = Minecraft.func_71410_x();
        if (arrangePending && mc.field_71439_g != null && mc.field_71439_g.field_70173_aa > 40) {
            // Cleared before the attempt, so a failing preset is logged once and not retried every
            // frame.
            arrangePending = false;
            try {
                HudArranger.preset(ModuleManager.hudElements(), res);
                ClientConfig.save();
            } catch (RuntimeException e) {
                BwLog.LOG.warn("HUD aufräumen fehlgeschlagen: " + e);
            }
        }
        // others dims elements that IronHud does not keep visible. Render.alpha is overwritten per
        // element and restored to baseAlpha after the loop.
        final float others = IronHud.othersAlpha();
        final float baseAlpha = Render.alpha;
        // Bildschirmausweichung nur, wenn eingeschaltet
        HudAvoidance.Frame layout = ClientModule.HUD_AVOID.on()
                ? avoidance.begin(mc, res) : null;
        for (HudElement h : ModuleManager.orderedHudElements()) {
            boolean keepVisible = IronHud.keepsHudVisible(h.id);
            if (others <= 0.01F && !keepVisible) continue;
            // Example: baseAlpha 0.8 and others 0.5 give 0.4 for an ordinary element and 0.8 for a
            // kept one. Ordinary elements are skipped when others is at most 0.01.
            Render.alpha = baseAlpha * (keepVisible ? 1F : others);
            try {
                // Datenschutz: Streamer-Modus blendet Koordinaten aus
                if (StreamerPrivacy.hideCoordinates() && h.id.equals("coords")) continue;
                if (!h.shouldRender() || !HudContext.visible(mc, h)) continue;
                if (only != null && !only.contains(h.id)) continue;
                // The timing covers placement, animation and rendering of this element.
                final long t0 = System.nanoTime();
                // Position in Bildschirmpixeln
                float[] p = h.topLeft(res, false);

                int hudW = h.scaledWidth(false), hudH = h.scaledHeight(false);
                // External elements are neither moved nor registered as obstacles. place may
                // adjust p, and add then records the rectangle at its final position for the
                // elements that follow.
                if (layout != null && !h.external()) {
                    layout.place(p, hudW, hudH);
                    layout.add(p[0], p[1], hudW, hudH);
                }

                // Ohne Ausweichung: von der Tab-Liste verdeckte Elemente überspringen
                if (layout == null && TabOverlay.covers(p[0], p[1], hudW, hudH)) continue;

                // Einblend-Animation: leicht vergrößern und von unten einschieben
                boolean guard = GlGuard.active();
                // Modelview stack depth before this element's push, used afterwards to detect
                // matrices the element left pushed.
                int depth0 = guard ? GlGuard.depth() : 0;
                GlStateManager.func_179094_E();
                GlStateManager.func_179109_b(p[0], p[1], 0);
                float pop = SmoothPack.hudAppear(h.id);
                // Scales about the element's centre and shifts it down. Example: pop 0.5 gives
                // scale 0.95 and a 3 px drop; pop 0 gives 0.90 and 6 px.
                if (pop < 1F) {
                    float cw = h.scaledWidth(false) / 2F, ch = h.scaledHeight(false) / 2F;
                    GlStateManager.func_179109_b(cw, ch + (1F - pop) * 6F, 0);
                    GlStateManager.func_179152_a(0.90F + 0.10F * pop, 0.90F + 0.10F * pop, 1F);
                    GlStateManager.func_179109_b(-cw, -ch, 0);
                }
                // The element scale is applied last, so render draws at origin 0,0 in unscaled
                // element units.
                GlStateManager.func_179152_a(h.scale(), h.scale(), 1F);
                try {
                    h.render(0, 0, false);
                } finally {
                    // Popped in finally, so a throwing element cannot leave its translation on the
                    // stack.
                    GlStateManager.func_179121_F();
                }
                // A deeper stack means the element pushed more matrices than it popped. They are
                // popped back to depth0 and blamed; HudContext decides whether the count justifies
                // disabling the owner.
                if (guard && GlGuard.depth() > depth0) {
                    GlGuard.popTo(GL11.GL_MODELVIEW, GL11.GL_MODELVIEW_STACK_DEPTH, depth0);
                    GlGuard.blame("HUD: " + h.name);
                    // Wiederholte Fehler schalten das zugehörige Modul ab
                    if (HudContext.recordError(h.id)) {
                        BwLog.LOG.warn("Grafik-Wächter: HUD-Anzeige " + h.name + " abgeschaltet");
                        disableOwner(mc, h);
                    }
                }
                // Resets the colour to opaque white so one element's tint does not carry over to
                // the next.
                GlStateManager.func_179131_c(1, 1, 1, 1);
                HudContext.recordTime(h.id, System.nanoTime() - t0);
            } catch (Throwable t) {
                if (failed.add(h.id)) BwLog.LOG.error("Fehler im HUD-Element " + h.id, t);
                if (HudContext.recordError(h.id)) disableOwner(mc, h);
            }
        }
        Render.alpha = baseAlpha;
    }

    /** Schaltet das zum HUD-Element gehörende Modul ab. */
    private static void disableOwner(Minecraft mc, HudElement h) {
        // Disables only the first module that owns h and has an enable setting, saves, and tells
        // the player in chat. Modules without an enable setting are skipped, and if none match
        // nothing happens.
        for (Module m : ModuleManager.all())
            if (m.hudElements().contains(h) && m.enabledSetting() != null) {
                m.setEnabled(false);
                ClientConfig.save();
                if (mc.field_71439_g != null)
                    mc.field_71439_g.func_145747_a(new ChatComponentText("§8» §c" + Lang.t("Absturzschutz: ")
                            + "§f" + Lang.t(m.name) + " §7"
                            + (Lang.english() ? "kept causing errors and was turned off." : "hatte wiederholt Fehler und wurde ausgeschaltet.")));
                return;
            }
    }

}
