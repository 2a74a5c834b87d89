/*
 * After the full HUD overlay, the code draws red gradient bands on all four screen edges when
 * health in hearts is at or below the HEARTS threshold. The bands get stronger as health falls and
 * can pulse over time.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Leben-Warnung: roter Bildschirmrand bei wenig Leben, kein Ton, keine Aktion. */
public final class LowHealth extends Module {
    /** Master-Schalter (versteckt, an den Modul-Toggle gebunden). */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting HEARTS = new SliderSetting("hearts", "Ab Herzen", 1, 10, 0.5, 4);
    static final SliderSetting STRENGTH = new SliderSetting("strength", "Stärke", 10, 100, 5, 60);
    static final BoolSetting PULSE = new BoolSetting("pulse", "Pulsieren", true);

    public LowHealth() {
        super("lowhealth", "Leben-Warnung", "Roter Bildschirmrand bei wenig Leben", Category.OPTIK);
    }

    @Override public String icon() { return "heart"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(HEARTS.suffix(" \u2665").desc("Unter wie vielen Herzen der Rand erscheint"));
        add(STRENGTH.suffix("%").desc("Wie kräftig das Rot ist"));
        add(PULSE.desc("Rand pulsiert wie ein Herzschlag"));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing is drawn in creative mode, when dead, or while IronHud.othersNow() is below
        // 0.01.
        if (!ON.on() || event.type != RenderGameOverlayEvent.ElementType.ALL || mc.field_71439_g == null
                || IronHud.othersNow() < 0.01f || mc.field_71439_g.field_71075_bZ.field_75098_d || mc.field_71439_g.field_70128_L) return;
        float hp = mc.field_71439_g.func_110143_aJ() / 2f, limit = (float) HEARTS.value();
        // Health is halved into hearts. Zero or less draws nothing.
        if (hp > limit || hp <= 0) return;

        // Example: limit 4 and 2 hearts give 0.35 + 0.65·0.5 = 0.675.
        float f = 0.35f + 0.65f * (1 - hp / limit);
        // The pulse factor swings between 0.5 and 1.0, with a period of about 1.13 s (2π·180 ms).
        if (PULSE.on()) f *= 0.75f + 0.25f * (float) Math.sin(System.currentTimeMillis() / 180.0);
        // Example: 0.675 at 60 % strength gives alpha 200·0.675·0.6 = 81.
        int a = (int) (200 * f * STRENGTH.value() / 100), red = 0xFFD01010, clear = Render.withAlpha(red, 0);
        float w = event.resolution.func_78326_a(), h = event.resolution.func_78328_b();
        // Each band is 18 % of the shorter screen side, so 270 pixels high gives 48.6.
        float e = Math.min(w, h) * 0.18f;
        // Each band is opaque at its screen edge and fades to clear toward the centre.
        Render.gradientV(0, 0, w, e, Render.withAlpha(red, a), clear);
        Render.gradientV(0, h - e, w, e, clear, Render.withAlpha(red, a));
        Render.gradientH(0, 0, e, h, Render.withAlpha(red, a), clear);
        Render.gradientH(w - e, 0, e, h, clear, Render.withAlpha(red, a));
    }
}
