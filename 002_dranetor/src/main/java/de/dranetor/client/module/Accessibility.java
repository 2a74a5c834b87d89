/*
 * Holds the accessibility settings as static fields so other code can read them without going
 * through the module instance. init adds each one with its help text, in display order, and
 * registers the module for events. Reduce-motion stores nothing itself and reads and writes the
 * client animation switch instead.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Arrays;

/** Toggle for the accessibility options. */
public final class Accessibility extends Module {

    /**
     * Index 0 must stay the off mode, because colorVisionOn compares against it.
     */
    public static final String[] VISION_MODES = { "Aus", "Rot-Grün", "Blau-Gelb" };
    public static final ModeSetting COLOR_VISION = new ModeSetting("colorVision",
            "Farbsehschwäche", VISION_MODES, VISION_MODES[0]);
    public static final SliderSetting UI_TEXT_SCALE = new SliderSetting("uiTextScale",
            "Textgröße (Menü)", 90, 150, 10, 100);
    /**
     * Turning this on switches ClientModule.ANIMATIONS off and the reverse, so both controls
     * always show the same state.
     */
    public static final BoolSetting REDUCE_MOTION = new BoolSetting("reduceMotion",
            "Weniger Bewegung", () -> !ClientModule.ANIMATIONS.on(),
            v -> ClientModule.ANIMATIONS.set(!v));
    public static final BoolSetting HIGH_CONTRAST =
            new BoolSetting("highContrast", "Hoher Kontrast", false);

    public Accessibility() {
        super("accessibility", "Barrierefreiheit",
                "Farbsehschwäche, Textgröße, weniger Bewegung, hoher Kontrast", Category.CLIENT);
    }

    @Override public String icon() { return "eye"; }

    /** True when one of the color-vision modes is active. */
    public static boolean colorVisionOn() { return !VISION_MODES[0].equals(COLOR_VISION.get()); }

    @Override public void init() {
        add(COLOR_VISION.desc("Betrifft nur die eigenen Signalfarben des Clients "
                + "(z.B. Ranked-RP, Coach-Bewertungen) – nicht Teamfarben oder die Spielwelt"));
        // The lines are built by a supplier, so Lang.tr picks the language whenever the palette is
        // shown; the entry appears only while a color mode is active.
        add(new InfoSetting("colorVisionInfo", "Palette", () -> Arrays.asList(
                "§g+ " + Lang.tr("gut", "good") + " §7· §h- " + Lang.tr("schlecht", "bad")
                        + " §7· §i! " + Lang.tr("Warnung", "Warning")))
                .visibleIf(Accessibility::colorVisionOn));
        add(UI_TEXT_SCALE.suffix("%")
                .desc("Menütexte und Tooltips – nicht die Minecraft-GUI-Größe"));
        add(REDUCE_MOTION.desc("Menü-Hintergründe als Standbild, Ascy reagiert nur auf Klick, "
                + "Theme-Effekte stehen still"));
        add(HIGH_CONTRAST.desc("Kräftigerer Text, dickere Ränder, deutlicher Fokus-Rahmen"));
        SafeEvents.register(this);
    }
}
