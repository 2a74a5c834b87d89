/*
 * Fog module that, while enabled, replaces fog density and colour through Forge render events.
 * Both handlers first call allowed, which leaves fog unchanged when there is no player, when the
 * player has the potion effect field_76440_q, or when the event's block has one of two excluded
 * materials. onDensity yields to NoFog whenever that module is on. onColor picks a preset from
 * COLORS by the COLOR index or, for the last mode, builds a colour from HUE.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.Color;

import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.potion.Potion;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class Fog extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting MODE = new ModeSetting("mode", "Nebel", new String[]{"Weniger", "Aus", "Eigene"}, "Weniger");
    static final SliderSetting DENSITY = new SliderSetting("density", "Nebel-Dichte", 0, 100, 5, 30);
    static final SliderSetting HUE = new SliderSetting("hue", "Eigene Farbe", 0, 360, 5, 200);

    public static final ModeSetting COLOR = new ModeSetting("color", "Nebelfarbe",
            new String[]{"Normal", "Abendrot", "Lila", "Eisblau", "Dunkel", "Eigene"}, "Normal");
    /**
     * Indexed by COLOR.index(), so its order must match the mode names. Index 0 is never read
     * because onColor returns early for it.
     */
    private static final float[][] COLORS = {
            null,
            {0.95f, 0.55f, 0.35f},   // Abendrot
            {0.55f, 0.35f, 0.85f},   // Lila
            {0.6f, 0.85f, 1.0f},     // Eisblau
            {0.08f, 0.08f, 0.12f},   // Dunkel
            null };               // Eigene - wird aus dem Farbton berechnet

    public Fog() {
        super("fog", "Nebel & Horizont", "Weniger Nebel und eigene Horizont-Farbe", Category.OPTIK);
    }

    @Override public String icon() { return "eye"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(MODE.desc("Unter Wasser, in Lava und bei Blindheit bleibt Nebel normal"));
        add(DENSITY.suffix("%").desc("Wie dicht der Nebel ist – 0 = fast keiner, 100 = deutlich sichtbar").visibleIf(() -> MODE.index() == 2));
        add(COLOR.desc("Farbe von Nebel und Horizont – „Eigene“ wählst du selbst per Farbton"));
        add(HUE.desc("Farbton von Nebel und Horizont (Regenbogen: Rot – Gelb – Grün – Blau – Lila)").visibleIf(() -> COLOR.index() == 5));
        SafeEvents.register(this);
    }

    static boolean allowed(net.minecraftforge.client.event.EntityViewRenderEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71439_g.func_70644_a(Potion.field_76440_q)) return false;
        Material m = e.block.func_149688_o();
        return m != Material.field_151586_h && m != Material.field_151587_i;
    }

    @SubscribeEvent
    public void onDensity(net.minecraftforge.client.event.EntityViewRenderEvent.FogDensity e) {
        if (!ON.on() || NoFog.ON.on() || !allowed(e)) return;
        // 2048 = GL_EXP
        GlStateManager.func_179093_d(2048);
        // Mode 1 removes fog, and mode 2 scales the slider to 0–0.012 (30 % gives 0.0036). Mode 0
        // uses a fixed 0.0035.
        e.density = MODE.index() == 1 ? 0F
                : MODE.index() == 2 ? (float) DENSITY.value() / 100f * 0.012f
                : 0.0035f;
        // Forge applies the density set on this event only when the event is cancelled.
        e.setCanceled(true);
    }

    @SubscribeEvent
    public void onColor(net.minecraftforge.client.event.EntityViewRenderEvent.FogColors e) {
        if (!ON.on() || COLOR.index() == 0 || !allowed(e)) return;
        float[] c = COLORS[COLOR.index()];
        if (COLOR.index() == 5) {
            // Hue 200 becomes 200 / 360 ≈ 0.556 at saturation 0.55 and brightness 0.95. The packed
            // RGB is then split into bytes and scaled to 0–1.
            int rgb = java.awt.Color.HSBtoRGB((float) HUE.value() / 360f, 0.55f, 0.95f);
            c = new float[]{((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f};
        }
        e.red = c[0]; e.green = c[1]; e.blue = c[2];
    }
}
