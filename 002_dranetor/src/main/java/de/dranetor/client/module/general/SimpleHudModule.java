package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Basis der simplen HUD-Module: ein TextHud je Modul, gemeinsame
 * Einstellungen – Farbe, Schatten, Kasten, Kürzel. Subklassen liefern nur die Zeilen.
 */
public abstract class SimpleHudModule extends Module {

    /**
     * Parallel to COLOR_VALUES by index; order and length must match the mode setting.
     */
    private static final String[] COLORS = {"Weiß", "Akzent", "Grün", "Gelb", "Aqua", "Rot"};
    /**
     * Index 1 is a placeholder. valueColor() returns the theme accent instead.
     */
    private static final int[] COLOR_VALUES = {
            0xFFFFFFFF, 0 /* Akzent: dynamisch*/, 0xFF55FF55, 0xFFFFFF55, 0xFF55FFFF, 0xFFFF5555};

    private final BoolSetting enabled;
    protected final ModeSetting color = new ModeSetting("color", "Wertfarbe", COLORS, COLORS[0]);
    protected final BoolSetting shadow = new BoolSetting("shadow", "Textschatten", true);
    protected final BoolSetting box = new BoolSetting("box", "Kasten", true);
    protected final BoolSetting labels = new BoolSetting("labels", "Beschriftung", true);

    private final float fx, fy;

    protected SimpleHudModule(String id, String name, String description, boolean defaultOn, float fx, float fy) {
        super(id, name, description, Category.HUD);
        // A hidden setting holds the on/off state; init() binds it.
        this.enabled = (BoolSetting) new BoolSetting("enabledState", "Aktiv", defaultOn).hidden();
        this.fx = fx;
        this.fy = fy;
        // Every constructed instance registers here without deduplication, before the subclass
        // constructor has run.
        ALL.add(this);
    }

    // -------- Andocken an die gemeinsame HUD-Leiste --------

    /** Module, die in der Leiste mitlaufen (kein Doppelzeichnen). */
    static final List<String> DOCK = Arrays.asList("fps", "ping", "cps", "servertps",
            "memory", "speed", "reach", "session", "clock");
    static final List<SimpleHudModule> ALL = new ArrayList<>();

    /** Läuft dieses Modul andockbar in der Leiste mit? */
    boolean docked() {
        // Needs both the global dock toggle and an id listed in DOCK.
        return ClientModule.HUD_DOCK.on() && DOCK.contains(id);
    }

    /** Zeilen für den Leisten-Eintrag (gleiche Quelle wie die eigene Anzeige). */
    List<String> dockLines(boolean preview) {
        return preview ? preview() : lines();
    }

    /** Farbe für den Leisten-Eintrag. */
    int dockColor() {
        return valueColor();
    }

    @Override
    public final void init() {
        bindEnabled(enabled::get, enabled::set);
        // Subclass settings are added before the shared options.
        extraSettings();
        add(color.desc("Farbe der Werte"));
        add(labels.desc("Kürzel wie 'FPS' vor dem Wert"));
        add(box.desc("Dunkler Kasten mit Akzentstrich"));
        add(shadow);
        // Passed as suppliers, so lines, color and toggles are read on every draw.
        addHud(new TextHud(id, name, fx, fy, this::lines, this::preview, this::showNow,
                this::valueColor, shadow::on, box::on));
    }

    /** Modulspezifische Zusatz-Einstellungen vor den gemeinsamen Optionen. */
    protected void extraSettings() {
    }

    /** Echte Zeilen "[Label] Wert" mit section-Codes. */
    protected abstract List<String> lines();

    /** Vorschau für die HUD-Ansicht. */
    protected abstract List<String> preview();

    /** Kürzel passend zur Labels-Einstellung. */
    protected String label(String text) {
        // Without labels the reset code still leads, so the value starts with cleared formatting.
        return labels.on() ? "\u00A77" + text + " \u00A7r" : "\u00A7r";
    }

    private boolean showNow() {
        Minecraft mc = Minecraft.func_71410_x();
        // Hidden without a player and when docked, so the bar and the own HUD never both draw it.
        return isEnabled() && mc.field_71439_g != null && !mc.field_71474_y.field_74330_P && !docked();
    }

    private int valueColor() {
        int i = color.index();
        return i == 1 ? Theme.accent() : COLOR_VALUES[i];
    }
}
