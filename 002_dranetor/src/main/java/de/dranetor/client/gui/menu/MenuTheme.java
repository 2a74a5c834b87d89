package de.dranetor.client.gui.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Farbpaletten des Menüs mit weicher Überblendung beim Wechsel. {@link #update(String, boolean)}
 *  blendet von der zuletzt angezeigten Palette zur gewählten und schreibt das Ergebnis in die
 *  statischen Farbfelder. */
public final class MenuTheme {

    public final String name;
    /**
     * Index order matches the constructor parameters and the static fields written by update. c[1]
     * holds the contrast-adjusted acc2.
     */
    final int[] c; // acc, acc2, bg0, bg1, bg2, line, muted, off, soft, glow, wash, panel

    private static final List<MenuTheme> THEMES = new ArrayList<>();

    /**
     * Registration order is the order of names() and decides which theme byName falls back to.
     */
    public static void register(MenuTheme t) { THEMES.add(t); }

    public static List<MenuTheme> all() { return Collections.unmodifiableList(THEMES); }

    public static String[] names() {
        String[] out = new String[THEMES.size()];
        for (int i = 0; i < out.length; i++) out[i] = THEMES.get(i).name;
        return out;
    }

    public static MenuTheme byName(String n) {
        for (MenuTheme t : THEMES) if (t.name.equals(n)) return t;
        // Unknown names fall back to the first registered theme. This needs at least one
        // registration, which the static block provides.
        return THEMES.get(0);
    }

    public int acc() { return c[0]; }
    public int acc2() { return c[1]; }
    public int glow() { return c[9]; }

    /** Dunkelt {@code acc2} schrittweise ab (höchstens 12 Schritte), bis weißer Text darauf
     *  mindestens Kontrast 4,5 hat. */
    public MenuTheme(String name, int acc, int acc2, int bg0, int bg1, int bg2, int line,
                     int muted, int off, int soft, int glow, int wash, int panel) {
        this.name = name;
        int a2 = acc2;
        // Each step scales RGB by 0.92, and 12 steps reach about 0.37 of the original. Against
        // white, 4.5 needs a luminance of at most about 0.183. If 12 steps are not enough, the
        // last value is kept.
        for (int i = 0; i < 12 && contrast(0xFFFFFFFF, a2) < 4.5; i++) a2 = darken(a2, 0.08f);
        this.c = new int[]{acc, a2, bg0, bg1, bg2, line, muted, off, soft, glow, wash, panel};
    }

    /** Die mitgelieferten Paletten. */
    static {
        register(new MenuTheme("nxl Beere",  0xFF9C569D,0xFF9D1380,0xFF0F1822,0xFF1B2B38,0xFF2A3848,0xFF36465A,0xFFA4B0C0,0xFF4A5A6E,0xFFE7C9E8,rgba(157,19,128,0.28),rgba(156,86,157,0.16),rgba(20,32,43,0.96)));
        register(new MenuTheme("Ozean",      0xFF22B8E6,0xFF2F6FE0,0xFF0B1220,0xFF131D30,0xFF1C2A42,0xFF2A3B57,0xFF9FB0C8,0xFF3B4C66,0xFFBFE9F7,rgba(34,184,230,0.28),rgba(34,184,230,0.14),rgba(15,23,38,0.96)));
        register(new MenuTheme("Smaragd",    0xFF2FD18A,0xFF10966A,0xFF0B1512,0xFF13211C,0xFF1B2E27,0xFF2A4238,0xFF9FBCB0,0xFF3A5248,0xFFC3F2DC,rgba(47,209,138,0.25),rgba(47,209,138,0.12),rgba(15,27,23,0.96)));
        register(new MenuTheme("Glut",       0xFFFF8A3D,0xFFE0362C,0xFF150F0D,0xFF211815,0xFF2E221D,0xFF45332B,0xFFC2AEA3,0xFF57443B,0xFFFFD5B8,rgba(255,110,50,0.28),rgba(255,138,61,0.14),rgba(28,20,17,0.96)));
        register(new MenuTheme("Mitternacht",0xFF8B7BFF,0xFF5A3FE0,0xFF0D0B1A,0xFF171429,0xFF221E3A,0xFF332D52,0xFFAAA4C8,0xFF453F66,0xFFD6D0FF,rgba(139,123,255,0.28),rgba(139,123,255,0.14),rgba(19,16,35,0.96)));
        register(new MenuTheme("Rosé",       0xFFFF5FA2,0xFFD6246E,0xFF160D12,0xFF22141B,0xFF2F1C26,0xFF472A39,0xFFC4A9B6,0xFF5A3B4A,0xFFFFD0E3,rgba(255,95,162,0.28),rgba(255,95,162,0.14),rgba(30,18,24,0.96)));
    }

    private static MenuTheme from, to;
    private static long switchedAt;

    /** Die gerade angezeigten (überblendeten) Farben. */
    public static int acc;
    public static int acc2;
    public static int bg0;
    public static int bg1;
    public static int bg2;
    public static int line;
    public static int muted;
    public static int off;
    public static int soft;
    public static int glow;
    public static int wash;
    public static int panel;

    /** Feste Textfarben des Menüs. */
    public static int TEXT = 0xFFFFFFFF;

    public static int DESC = 0xFFD5DCE5;

    public static int ON_ACC = 0xFFFFFFFF;

    public static int ACC_TEXT = 0xFFE7C9E8;

    /** Setzt die Zielpalette. animate=false → sofort; sonst eine 200 ms lange smoothstep-Überblendung
     *  vom aktuell angezeigten Stand. */
    public static void update(String selected, boolean animate) { update(byName(selected), animate); }

    public static void update(MenuTheme want, boolean animate) {
        long now = System.currentTimeMillis();
        // On the first call from equals to, so want is shown at once.
        if (to == null) { to = want; from = want; switchedAt = 0; }
        else if (want != to) { from = current(); to = want; switchedAt = now; }
        // The blend only advances when update is called again. For example, 100 ms after the
        // switch t is 0.5.
        float t = animate ? Math.min(1f, (now - switchedAt) / 200f) : 1f;
        // Smoothstep 3t² − 2t³: 0.25 → 0.15625, 0.5 → 0.5.
        t = t * t * (3f - 2f * t);
        int[] f = from.c, s = to.c;
        acc = mix(f[0], s[0], t); acc2 = mix(f[1], s[1], t);
        bg0 = mix(f[2], s[2], t); bg1 = mix(f[3], s[3], t); bg2 = mix(f[4], s[4], t);
        line = mix(f[5], s[5], t);
        muted = mix(f[6], s[6], t); off = mix(f[7], s[7], t); soft = mix(f[8], s[8], t);
        glow = mix(f[9], s[9], t); wash = mix(f[10], s[10], t);
        panel = mix(f[11], s[11], t);
    }

    // Schnappschuss der gerade angezeigten Farben, damit ein Wechsel mitten in der Überblendung
    // von dort aus weiterblendet.
    private static MenuTheme current() {
        MenuTheme m = new MenuTheme("", acc, acc2, bg0, bg1, bg2, line, muted, off, soft, glow, wash, panel);
        m.c[1] = acc2; // Kontrastanpassung des Konstruktors nicht erneut anwenden
        return m;
    }

    /** Packt RGB (0–255) und Alpha (0..1) zu einer ARGB-Farbe. */
    static int rgba(int r, int g, int b, double a) { return ((int) Math.round(a * 255) << 24) | (r << 16) | (g << 8) | b; }

    /** Lineare Interpolation zweier gepackter ARGB-Farben je Kanal (t 0…1). */
    public static int mix(int a, int b, float t) {
        // A t at or beyond either end returns that input exactly. Alpha is read with >>> so it
        // stays 0–255. Example: mix(0xFF000000, 0xFF0000FF, 0.5) = 0xFF000080, since 127.5 rounds
        // to 128.
        if (t <= 0) return a; if (t >= 1) return b;
        int aa = a >>> 24, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return (Math.round(aa + (ba - aa) * t) << 24) | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8) | Math.round(ab + (bb - ab) * t);
    }

    /** Ersetzt den Alphakanal der Farbe {@code c} durch {@code a} (auf 0–255 begrenzt). */
    public static int alpha(int c, int a) { return (Math.max(0, Math.min(255, a)) << 24) | (c & 0xFFFFFF); }

    /** Skaliert den Alphakanal mit {@code f} (auf 0..1 begrenzt). */
    public static int fade(int c, float f) { return alpha(c, Math.round((c >>> 24) * Math.max(0f, Math.min(1f, f)))); }

    // Dunkelt die RGB-Kanäle um den Anteil f ab; Alpha bleibt.
    static int darken(int c, float f) {
        // Each channel is rounded separately. For example, 0xFF with f = 0.08 becomes round(234.6)
        // = 235.
        int r = Math.round(((c >> 16) & 0xFF) * (1f - f));
        int g = Math.round(((c >> 8) & 0xFF) * (1f - f));
        int b = Math.round((c & 0xFF) * (1f - f));
        return (c & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    // WCAG-Kontrast zweier ARGB-Farben (≥4.5 für normalen Text); Alpha wird nicht berücksichtigt.
    private static double lum(int c) {
        double[] v = {((c >> 16) & 0xFF) / 255.0, ((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0};
        // sRGB linearization with the 0.03928 threshold, then the 0.2126 / 0.7152 / 0.0722 channel
        // weights.
        for (int i = 0; i < 3; i++) v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
    }

    /**
     * Symmetric in its arguments. It ranges from 1 for equal colours to 21 for black against
     * white.
     */
    static double contrast(int a, int b) { double la = lum(a), lb = lum(b); return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05); }
}
