/*
 * Registers the client's extra menu color themes with MenuTheme and decides whether a theme gets
 * the full redesign. register() builds each theme through add(), which packs the tint, vignette
 * and veil components into ARGB ints with rgba(). add() skips names MenuTheme already lists, so a
 * theme registered earlier keeps its values. Standard is registered last, directly and without
 * that check. The static registered flag, set inside the synchronized register(), turns every
 * later call into a no-op.
 */
package de.dranetor.modern.core;

import de.dranetor.client.gui.menu.MenuTheme;

import java.util.Arrays;

/** Einheitlicher Farbkatalog für alle Haupt-Theme-Oberflächen. */
public final class ThemeCatalog {
    /**
     * Names eligible for the full redesign in redesign(); Standard is listed here but excluded
     * there.
     */
    public static final String[] NAMES = {"Standard", "Düster", "Verspielt", "Minimal", "Neon", "Natur", "Arena", "Tiefsee", "Sakura", "Synthwave", "Gold", "Matrix", "Lava", "Frost", "Galaxie", "Kaffee"};
    private static boolean registered;

    private ThemeCatalog() {}

    public static synchronized void register() {
        // Later calls return here, and the synchronized lock keeps two threads from registering
        // the same themes at once.
        if (registered) return;
        registered = true;
        // Each call passes nine packed ARGB colors, then three groups of red, green, blue and
        // alpha for the tint, vignette and veil overlays.
        add("Düster", -4184518, -8777182, -16316662, -15724523, -15198177, -14277074, -7434598, -13421763, -1001280,
                192, 38, 58, 0.22, 192, 38, 58, 0.1, 10, 10, 13, 0.97);
        add("Verspielt", -36929, -8692481, -14805960, -14016947, -12965274, -11715968, -3425550, -10859894, -10513,
                255, 111, 191, 0.34, 255, 111, 191, 0.16, 30, 20, 56, 0.95);
        add("Minimal", -8615264, -11840153, -15592940, -15066595, -14474457, -13882319, -6184534, -12632250, -1776409,
                124, 138, 160, 0.1, 255, 255, 255, 0.05, 20, 20, 22, 0.98);
        add("Neon", -16718352, -2092643, -16448756, -15988712, -15462874, -14016691, -6515512, -13752752, -4654081,
                0, 229, 240, 0.4, 224, 17, 157, 0.14, 6, 4, 14, 0.96);
        add("Natur", -7617718, -12681926, -15722991, -15195878, -14536668, -13548493, -4996434, -12693696, -2232376,
                139, 195, 74, 0.22, 139, 195, 74, 0.12, 17, 24, 18, 0.96);
        add("Arena", -7643914, -2024120, -15790301, -14803915, -14211269, -12898453, -7035976, -12962218, -2238722,
                139, 92, 246, 0.32, 244, 63, 94, 0.14, 17, 16, 38, 0.96);
        add("Tiefsee", -14501658, -13668384, -16313569, -15852242, -15390659, -14599595, -6309681, -14006944, -4199945,
                34, 184, 230, 0.28, 34, 184, 230, 0.13, 9, 20, 33, 0.95);
        add("Sakura", -757066, -4319139, -15069162, -14281185, -13426645, -11915715, -3034174, -11060663, -202765,
                244, 114, 182, 0.26, 244, 114, 182, 0.12, 28, 17, 24, 0.95);
        add("Synthwave", -53609, -8770305, -15463898, -14741448, -13953456, -12246150, -3888920, -11784328, -15646,
                255, 46, 151, 0.36, 122, 44, 255, 0.16, 22, 11, 42, 0.95);
        add("Gold", -2052022, -6526180, -15725046, -15001582, -14278118, -12765658, -4016749, -11910606, -596033,
                224, 176, 74, 0.26, 224, 176, 74, 0.11, 19, 17, 12, 0.96);
        add("Matrix", -14498466, -15368131, -16644604, -16314102, -15984112, -15454180, -8405099, -14992859, -4458544,
                34, 197, 94, 0.3, 34, 197, 94, 0.1, 3, 9, 5, 0.97);
        add("Lava", -38118, -2349530, -15595513, -14807541, -14019568, -12247014, -2512486, -11720158, -12107,
                255, 107, 26, 0.32, 220, 38, 38, 0.13, 22, 10, 8, 0.96);
        add("Frost", -8530948, -12877066, -16051680, -15656146, -15129027, -14206630, -5258019, -13877668, -2034946,
                125, 211, 252, 0.26, 125, 211, 252, 0.12, 13, 21, 37, 0.92);
        add("Galaxie", -7635969, -1541639, -16119784, -15462361, -14804936, -13621160, -4936486, -12963229, -1452545,
                139, 123, 255, 0.3, 232, 121, 249, 0.14, 13, 10, 30, 0.95);
        add("Kaffee", -2841741, -7643596, -15462388, -14739438, -14016231, -12635867, -3623522, -11912403, -793648,
                212, 163, 115, 0.2, 212, 163, 115, 0.1, 24, 19, 14, 0.97);
        // Standard goes straight to MenuTheme.register and bypasses add's duplicate-name check;
        // only its three overlay colors are packed here.
        MenuTheme.register(new MenuTheme("Standard", -6531427, -6483072, -15787998, -14996680, -14010296,
                -13220262, -5984064, -11904402, -1586712,
                rgba(157, 19, 128, 0.28), rgba(156, 86, 157, 0.16), rgba(20, 32, 43, 0.96)));
    }

    /**
     * Alpha is scaled to 0..255 and rounded into the top byte, so 0.28 gives round(71.4)=71 and
     * (157,19,128) packs to 0x479D1380. The components are not masked, so r, g and b must stay
     * within 0..255.
     */
    private static int rgba(int r, int g, int b, double alpha) { return ((int)Math.round(alpha * 255) << 24) | r << 16 | g << 8 | b; }

    private static void add(String name, int accent, int accentHigh, int muted, int background, int panel,
                             int panelHigh, int danger, int divider, int text,
                             int tr, int tg, int tb, double tintAlpha,
                             int vr, int vg, int vb, double vignetteAlpha,
                             int vx, int vy, int vz, double veilAlpha) {
        // Names already registered are left as they are, including the five that UiPreferences
        // registers in its static block.
        if (Arrays.asList(MenuTheme.names()).contains(name)) return;
        MenuTheme.register(new MenuTheme(name, accent, accentHigh, muted, background, panel, panelHigh, danger, divider, text,
                rgba(tr, tg, tb, tintAlpha), rgba(vr, vg, vb, vignetteAlpha), rgba(vx, vy, vz, veilAlpha)));
    }

    /**
     * True only in mode 1 for a NAMES entry other than Standard; theme must be non-null because
     * equals is called on it.
     */
    public static boolean redesign(String theme, int themeMode) {
        return themeMode == 1 && !theme.equals("Standard") && Arrays.asList(NAMES).contains(theme);
    }
}
