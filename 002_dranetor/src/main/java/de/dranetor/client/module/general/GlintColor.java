package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.Color;

import net.minecraft.client.renderer.GlStateManager;

/** Färbt den Schimmer verzauberter Items und Rüstung ein. */
public final class GlintColor extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting MODE = new ModeSetting("mode", "Farbe", new String[]{"Theme", "Eigene Farbe", "Regenbogen"}, "Theme");
    static final SliderSetting HUE = new SliderSetting("hue", "Farbton", 0.0, 360.0, 1.0, 190.0);
    static final SliderSetting STRENGTH = new SliderSetting("strength", "Leuchtkraft", 20.0, 100.0, 5.0, 80.0);

    public GlintColor() {
        super("glintcolor", "Verzauberungsfarbe", "Den Schimmer verzauberter Items und Rüstung einfärben", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(MODE);
        add(HUE.suffix("°"));   // "Eigene Farbe" sowie Regenbogen bei reduzierter Bewegung
        add(STRENGTH.suffix("%"));
    }

    /** Gewählte Farbe, bereits auf die Leuchtkraft herunter skaliert. */
    static int selected() {
        int rgb = "Theme".equals(MODE.get()) ? Theme.accent()
                // Reduzierte Bewegung: kein Dauer-Regenbogen, stattdessen die gewählte statische Farbe
                : Color.HSBtoRGB("Regenbogen".equals(MODE.get()) && !Accessibility.REDUCE_MOTION.on()
                        ? (System.currentTimeMillis() % 8000) / 8000f
                        : (float) HUE.value() / 360f, 0.7f, 1f);
        float s = (float) STRENGTH.value() / 100f;
        // Alpha is forced opaque and each channel is scaled by strength. For example, 255 at 80 %
        // gives 204.
        return 0xFF000000
                | Math.round(((rgb >> 16) & 0xFF) * s) << 16
                | Math.round(((rgb >> 8) & 0xFF) * s) << 8
                | Math.round((rgb & 0xFF) * s);
    }

    /** Schimmerfarbe für Items; die Vanilla-Farbe, solange das Modul aus ist. */
    public static int item(int vanilla) {
        return ON.on() ? selected() : vanilla;
    }

    /** Setzt die Farbe für den Rüstungsschimmer, eingefärbt, sobald das Modul aktiv ist. */
    public static void armor(float r, float g, float b, float a) {
        if (ON.on()) {
            int rgb = selected();
            // The selected color is converted to 0–1 floats. Alpha always passes through
            // unchanged, and while the module is off the given color is used as is.
            r = ((rgb >> 16) & 0xFF) / 255f;
            g = ((rgb >> 8) & 0xFF) / 255f;
            b = (rgb & 0xFF) / 255f;
        }
        GlStateManager.func_179131_c(r, g, b, a);
    }
}
