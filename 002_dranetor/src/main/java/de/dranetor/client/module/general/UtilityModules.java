/*
 * Maps a color choice index to an ARGB value, with index 0 meaning the theme accent.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.ModeSetting;

/**
 * Gemeinsame Farbauswahl der Utility-Module; Index 0 steht für die Akzentfarbe.
 */
public final class UtilityModules {
    /**
     * Names match COLOR_VALUES by index.
     */
    static final String[] COLORS = {
            "Akzent", "Weiß", "Schwarz", "Rot", "Grün", "Aqua", "Gelb", "Pink"
    };
    static final int[] COLOR_VALUES = {
            0, 0xFFFFFFFF, 0xFF000000, 0xFFFF4040, 0xFF40FF60,
            0xFF40E0FF, 0xFFFFE040, 0xFFFF60D0
    };

    static int color(ModeSetting m) { return color(m.index()); }

    static int color(int i) {
        // Index 0, negative indexes and indexes past the end all fall back to Theme.accent();
        // index 3 gives 0xFFFF4040.
        return i > 0 && i < COLOR_VALUES.length ? COLOR_VALUES[i] : Theme.accent();
    }

    private UtilityModules() {}
}
