/*
 * Supplies menu colours and draws window frames and cards in one of three looks. ThemeKit is used
 * when MENU_LAYOUT has index 2 and ThemeKit.on() is true. A fixed dark look is used when the
 * layout is not 2. Otherwise the look is built from MenuTheme colours. Each colour getter calls
 * Design.sync(true) before reading a MenuTheme field, so it returns the theme's values at call
 * time. The two accent getters instead return a non-zero RankAppearance accent first, skipping the
 * sync.
 */
package de.dranetor.client.gui;

import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.RankAppearance;

/** Farben und Flaechen der Menues; bei Menue-Layout 2 aus dem MenuTheme, sonst die Standard-Optik. */
public final class Style {

    /**
     * The class holds only static members and cannot be instantiated.
     */
    private Style() {}

    /** Ob das Menue-Layout 2 gewaehlt ist. */
    public static boolean on() { return ClientModule.MENU_LAYOUT.index() == 2; }

    /** Farbwerte des MenuTheme aktualisieren. */
    private static void sync() { Design.sync(true); }

    // ------- Farben; eine gesetzte Rang-Farbe hat beim Akzent Vorrang

    public static int acc()   { int r = RankAppearance.accent(); if (r != 0) return r; sync(); return MenuTheme.acc; }
    /**
     * A rank accent is mixed with 0xFFF4F6FB at factor 0.25 instead of reading MenuTheme.acc2.
     */
    public static int acc2()  { int r = RankAppearance.accent(); if (r != 0) return Render.mix(r, 0xFFF4F6FB, 0.25f); sync(); return MenuTheme.acc2; }
    public static int bg0()   { sync(); return MenuTheme.bg0; }
    public static int bg1()   { sync(); return MenuTheme.bg1; }
    public static int bg2()   { sync(); return MenuTheme.bg2; }
    public static int line()  { sync(); return MenuTheme.line; }
    public static int muted() { sync(); return MenuTheme.muted; }
    public static int off()   { sync(); return MenuTheme.off; }
    public static int soft()  { sync(); return MenuTheme.soft; }
    public static int onAcc() { sync(); return MenuTheme.ON_ACC; }
    public static int accText() {
        sync();
        return MenuTheme.ACC_TEXT;
    }
    public static int panel() { sync(); return MenuTheme.panel; }

    // ------- Flaechen

    /** Fenster mit optionalem Kopfbereich der Hoehe headH. */
    public static void frame(float x, float y, float w, float h, float headH) {
        // ThemeKit takes precedence whenever layout 2 is active and ThemeKit is on.
        if (on() && ThemeKit.on()) {
            ThemeKit.frame(x, y, w, h, headH);
            return;
        }
        // Outside layout 2 the frame uses fixed colours and no MenuTheme values.
        if (!on()) {
            Render.shadow(x, y, w, h, 8f, 10, 120);
            Render.rounded(x, y, w, h, 8f, Render.withAlpha(0xFF0B1422, 245));
            // Kopfbereich
            if (headH > 0) Render.rounded(x, y, w, headH, 8f, 0xFF142338);
            return;
        }
        float r = 12f;
        Render.shadow(x, y, w, h, r, 12, 140);
        Render.rounded(x, y, w, h, r, line());                                // Rand
        // The fill is inset by 0.5 so the line-coloured shape beneath shows as a thin border.
        Render.rounded(x + .5f, y + .5f, w - 1f, h - 1f, r - .5f,
                Render.withAlpha(panel(), 250));                              // Flaeche
        if (headH > 0) {        // Kopfbereich
            Render.rounded(x + .5f, y + .5f, w - 1f, headH, r - .5f, bg0());
            // This rectangle covers the rounded lower corners of the header; with headH 30 and r
            // 12 it fills y + 18 to y + 30.
            Render.rect(x + .5f, y + headH - r, w - 1f, r, bg0());        // untere Ecken des Kopfbereichs eckig
            // A 0.6-high divider in the line colour separates the header from the body.
            Render.rect(x, y + headH, w, .6f, line());
        }
        // The accent line is inset by r on both sides so it stays clear of the corner curves; its
        // width is w − 24.
        Render.rounded(x + r, y, w - r * 2, 1.2f, .6f, acc(), acc2()); // Akzentlinie am oberen Rand
    }

    /** Flaeche einer Karte. */
    public static void card(float x, float y, float w, float h, float hover) {
        if (on() && ThemeKit.on()) {
            ThemeKit.card(x, y, w, h, 8f, hover);
            return;
        }
        // The default look delegates entirely to Theme.surface with radius Theme.r(6).
        if (!on()) { Theme.surface(x, y, w, h, Theme.r(6), hover); return; }
        // hover serves as the mix factor: 0 gives the line colour and bg1, and the inner fill
        // moves toward bg2 at only 0.6 of the hover value.
        Render.rounded(x, y, w, h, 8f, Render.mix(line(), acc(), hover));
        Render.rounded(x + .5f, y + .5f, w - 1f, h - 1f, 7.5f,
                Render.mix(bg1(), bg2(), hover * .6f));
    }
}
