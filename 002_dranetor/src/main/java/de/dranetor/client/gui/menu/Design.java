/*
 * Builds a fixed table of menu styles (Mood) and menu presets, and turns the settings stored in
 * ClientModule into concrete rendering values. mood() resolves the active style: a named custom
 * theme comes first, then a built-in style, then an exclusive style if it is unlocked, and
 * otherwise the first built-in. look() and the getters round, motion, glow, glass, grain, bgAnim
 * and font let each fine-tuning setting override that style, unless it is at "Vom Theme". sync
 * pushes the palette and derived text colours into the static fields of MenuTheme, at most once
 * every 8 ms. Static initialisation runs in a fixed order: MOODS is built first, then style()
 * patches background, card and title, and only then is EXCLUSIVE built from the patched array.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.BingoProgress;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.Setting;

import net.minecraft.client.Minecraft;

/**
 * Feste Stile, von denen einer wählbar ist, fein verstellbar über Radius, Bewegung, Effekte und Schrift. Jeder Feinregler hat den Wert "Vom Theme", dann gilt der Stil.
 */
public final class Design {

    /**
     * One selectable style: a palette plus scalar looks. bg, card, title and bgAnim are mutable
     * because the static block of Design overwrites them after construction, so code that reads
     * them must not run before that block.
     */
    public static final class Mood {
        public final String name;
        public final String nameEn;
        public final String desc;
        public final String descEn;
        public final String icon;

        /**
         * Read by palette() only when MENU_THEME is "Vom Theme"; otherwise the setting's named
         * theme replaces it.
         */
        final MenuTheme palette;
        /**
         * Returned by round() when DESIGN_ROUND is at level 0; 0 gives square corners.
         */
        final float round;
        /**
         * Returned by motion() when DESIGN_MOTION is at level 0; a value of 0 would also make
         * animations() false.
         */
        final float motion;
        /**
         * Multiplier that sync applies to the alpha of MenuTheme.glow and, clamped to 0.5..1.4, to
         * wash; Minimal's 0 removes the glow entirely.
         */
        final float glow;
        /**
         * Font name used by font() when FONT_FACE is "Vom Theme".
         */
        final String font;
        final boolean glass;
        final boolean grain;
        /**
         * The constructor argument is only a starting value, because style() recomputes it from
         * bg. Gold passes false here, but style("Gold", "sparkles", …) turns it true; Minimal and
         * Reliable get "none" and stay false. Standard has no style() call, so it keeps true and
         * the default "orbs".
         */
        boolean bgAnim;

        /** Stil-Eigenschaft: welcher Hintergrund. */
        public String bg = "orbs";
        /** Stil-Eigenschaft: wie Karten aussehen. */
        public int card = Design.CARD_SOFT;
        /** Stil-Eigenschaft: wie Titel aussehen. */
        public int title = Design.TITLE_GLOW;
        /** Das Basis-Design, auf dem dieser Stil aufbaut. */
        public String base;

        /**
         * Fixed text and description colours; sync writes them straight into MenuTheme.TEXT and
         * DESC without blending.
         */
        final int text;
        final int textDesc;
        public String exclusive;
        public String exKey;

        /**
         * The argument order matches the comment above MOODS, with icon placed before the two
         * descriptions.
         */
        Mood(String name, String nameEn, String icon, String desc, String descEn, MenuTheme palette, float round, float motion, float glow,
             String font, boolean glass, boolean grain, boolean bgAnim, int text, int textDesc) {
            this.name = name;
            this.nameEn = nameEn;
            this.icon = icon;
            this.desc = desc;
            this.descEn = descEn;
            this.palette = palette;
            this.round = round;
            this.motion = motion;
            this.glow = glow;
            this.font = font;
            this.glass = glass;
            this.grain = grain;
            this.bgAnim = bgAnim;
            this.text = text;
            this.textDesc = textDesc;
            // Every built-in style starts as its own base; reliable() compares against base, so
            // any Mood whose base is "Reliable" is treated as the Reliable design.
            this.base = name;
        }

        /**
         * These accessors index palette.c in the same order as pal's arguments, so index 11 is
         * panel and indexes 7 to 10 (off, soft, glow, wash) are skipped. They read this style's
         * own palette, never the MENU_THEME override.
         */
        public int acc() { return palette.c[0]; }
        public int acc2() { return palette.c[1]; }
        public int bg0() { return palette.c[2]; }
        public int bg1() { return palette.c[3]; }
        public int bg2() { return palette.c[4]; }
        public int line() { return palette.c[5]; }
        public int muted() { return palette.c[6]; }
        public int panel() { return palette.c[11]; }
        /**
         * Unlike the colour accessors above, this returns the fixed text colour rather than a
         * palette entry.
         */
        public int text() { return text; }
        /** Eckenrundung des Stils, 0 ist eckig. */
        public float round() { return round; }
    }

    /** Palette in der Reihenfolge des MenuTheme-Konstruktors. */
    private static MenuTheme pal(int acc, int acc2, int bg0, int bg1, int bg2, int line, int muted, int off, int soft, int glow, int wash,
                                 int panel) {
        // The arguments are forwarded in constructor order, which the Mood accessors depend on;
        // swapping two would silently shift colours such as muted and panel.
        return new MenuTheme("", acc, acc2, bg0, bg1, bg2, line, muted, off, soft, glow, wash, panel);
    }

    // name, nameEn, icon, desc, descEn, palette, round, motion, glow, font, glass, grain, bgAnim, text, textDesc
    public static final Mood[] MOODS = {
            new Mood("Standard", "Default", "star", "Das Ascend-Design: Beere, weiche Ecken, Glas", "The Ascend look: berry, soft corners, glass",
                    MenuTheme.byName("nxl Beere"), 1.0f, 1.0f, 1.00f, "GeoFont", true, true, true, 0xFFFFFFFF, 0xFFD5DCE5),
            new Mood("Düster", "Dark", "ghost", "Fast schwarz, tiefes Rot, scharfe Kanten, ruhige Bewegung",
                    "Near black, deep red, sharp edges, calm motion",
                    pal(0xFFC0263A, 0xFF7A1222, 0xFF07070A, 0xFF101015, 0xFF18181F, 0xFF26262E, 0xFF8E8E9A, 0xFF33333D, 0xFFF0B8C0,
                            MenuTheme.rgba(192, 38, 58, 0.22), MenuTheme.rgba(192, 38, 58, 0.10), MenuTheme.rgba(10, 10, 13, 0.97)),
                    0.30f, 0.70f, 0.50f, "Crimson Pro", false, true, false, 0xFFE8E8EC, 0xFFB4B4BE),
            new Mood("Verspielt", "Playful", "sparkle", "Bunt, runde Formen, federnde Bewegung", "Colourful, round shapes, bouncy motion",
                    pal(0xFFFF6FBF, 0xFF7B5CFF, 0xFF1E1438, 0xFF2A1E4D, 0xFF3A2A66, 0xFF4D3A80, 0xFFCBBAF2, 0xFF5A4A8A, 0xFFFFD6EF,
                            MenuTheme.rgba(255, 111, 191, 0.34), MenuTheme.rgba(255, 111, 191, 0.16), MenuTheme.rgba(30, 20, 56, 0.95)),
                    1.70f, 1.30f, 1.30f, "Fredoka", true, false, true, 0xFFFFFFFF, 0xFFE8DEFB),
            new Mood("Minimal", "Minimal", "contrast", "Ruhig und flach: Grautöne, kein Glas, keine Effekte",
                    "Calm and flat: greys, no glass, no effects",
                    pal(0xFF7C8AA0, 0xFF4B5567, 0xFF121214, 0xFF1A1A1D, 0xFF232327, 0xFF2C2C31, 0xFFA1A1AA, 0xFF3F3F46, 0xFFE4E4E7,
                            MenuTheme.rgba(124, 138, 160, 0.10), MenuTheme.rgba(255, 255, 255, 0.05), MenuTheme.rgba(20, 20, 22, 0.98)),
                    0.55f, 1.50f, 0.00f, "Inter", false, false, false, 0xFFF4F4F5, 0xFFC4C4CC),
            new Mood("Neon", "Neon", "bolt", "Schwarz mit Cyan und Magenta, starkes Leuchten",
                    "Black with cyan and magenta, strong glow",
                    pal(0xFF00E5F0, 0xFFE0119D, 0xFF05030C, 0xFF0C0818, 0xFF140E26, 0xFF2A1F4D, 0xFF9C94C8, 0xFF2E2650, 0xFFB8FBFF,
                            MenuTheme.rgba(0, 229, 240, 0.40), MenuTheme.rgba(224, 17, 157, 0.14), MenuTheme.rgba(6, 4, 14, 0.96)),
                    0.80f, 1.10f, 1.80f, "Exo 2", true, true, true, 0xFFFFFFFF, 0xFFD2CCF0),
            new Mood("Natur", "Nature", "sun", "Grün und erdig, weich, gemächlich", "Green and earthy, soft, unhurried",
                    pal(0xFF8BC34A, 0xFF3E7D3A, 0xFF101611, 0xFF18211A, 0xFF223024, 0xFF314433, 0xFFB3C2AE, 0xFF3E4F40, 0xFFDDEFC8,
                            MenuTheme.rgba(139, 195, 74, 0.22), MenuTheme.rgba(139, 195, 74, 0.12), MenuTheme.rgba(17, 24, 18, 0.96)),
                    1.25f, 0.85f, 0.80f, "Nunito", true, true, true, 0xFFF6FAF2, 0xFFD3DECC),
            new Mood("Arena", "Arena", "trophy", "E-Sport: Lila und Rosé, kantig und schnell", "Esports: purple and rose, sharp and fast",
                    pal(0xFF8B5CF6, 0xFFE11D48, 0xFF0F0F23, 0xFF1E1C35, 0xFF27273B, 0xFF3B2F6B, 0xFF94A3B8, 0xFF3A3656, 0xFFDDD6FE,
                            MenuTheme.rgba(139, 92, 246, 0.32), MenuTheme.rgba(244, 63, 94, 0.14), MenuTheme.rgba(17, 16, 38, 0.96)),
                    0.25f, 1.25f, 1.20f, "Barlow", true, false, true, 0xFFF8FAFC, 0xFFE2E8F0),
            new Mood("Tiefsee", "Deep Sea", "drop", "Türkis und Blau, ruhig wie unter Wasser", "Teal and blue, calm like under water",
                    pal(0xFF22B8E6, 0xFF2F6FE0, 0xFF07131F, 0xFF0E1D2E, 0xFF15283D, 0xFF213A55, 0xFF9FB8CF, 0xFF2A4560, 0xFFBFE9F7,
                            MenuTheme.rgba(34, 184, 230, 0.28), MenuTheme.rgba(34, 184, 230, 0.13), MenuTheme.rgba(9, 20, 33, 0.95)),
                    1.20f, 0.85f, 1.00f, "Varela Round", true, true, true, 0xFFFFFFFF, 0xFFD3E4F2),
            new Mood("Sakura", "Sakura", "heart", "Kirschblüten-Rosa, sanft und sehr rund", "Cherry-blossom pink, gentle and very round",
                    pal(0xFFF472B6, 0xFFBE185D, 0xFF1A1016, 0xFF26161F, 0xFF33202B, 0xFF4A2E3D, 0xFFD1B3C2, 0xFF573A49, 0xFFFCE7F3,
                            MenuTheme.rgba(244, 114, 182, 0.26), MenuTheme.rgba(244, 114, 182, 0.12), MenuTheme.rgba(28, 17, 24, 0.95)),
                    1.60f, 1.00f, 0.90f, "M PLUS Rounded", true, false, true, 0xFFFFFFFF, 0xFFF0DCE6),
            new Mood("Synthwave", "Synthwave", "film", "80er-Retro: Pink und Violett, starkes Leuchten", "80s retro: pink and violet, strong glow",
                    pal(0xFFFF2E97, 0xFF7A2CFF, 0xFF140A26, 0xFF1F1038, 0xFF2B1650, 0xFF45237A, 0xFFC4A8E8, 0xFF4C2F78, 0xFFFFC2E2,
                            MenuTheme.rgba(255, 46, 151, 0.36), MenuTheme.rgba(122, 44, 255, 0.16), MenuTheme.rgba(22, 11, 42, 0.95)),
                    0.60f, 1.15f, 1.60f, "Chakra Petch", true, true, true, 0xFFFFFFFF, 0xFFE4D6F7),
            new Mood("Gold", "Gold", "crown", "Königlich: Gold auf Fast-Schwarz, edel und ruhig",
                    "Royal: gold on near black, classy and calm",
                    pal(0xFFE0B04A, 0xFF9C6B1C, 0xFF100E0A, 0xFF1B1812, 0xFF26221A, 0xFF3D3626, 0xFFC2B593, 0xFF4A4232, 0xFFF6E7BF,
                            MenuTheme.rgba(224, 176, 74, 0.26), MenuTheme.rgba(224, 176, 74, 0.11), MenuTheme.rgba(19, 17, 12, 0.96)),
                    0.80f, 0.80f, 0.90f, "DM Serif", true, true, false, 0xFFFBF7EC, 0xFFE3D8BE),
            new Mood("Matrix", "Matrix", "chip", "Hacker-Grün auf Schwarz, komplett eckig", "Hacker green on black, fully square",
                    pal(0xFF22C55E, 0xFF15803D, 0xFF020604, 0xFF07110A, 0xFF0C1A10, 0xFF14301C, 0xFF7FBF95, 0xFF1B3A25, 0xFFBBF7D0,
                            MenuTheme.rgba(34, 197, 94, 0.30), MenuTheme.rgba(34, 197, 94, 0.10), MenuTheme.rgba(3, 9, 5, 0.97)),
                    0.00f, 1.40f, 1.20f, "Share Tech Mono", false, true, true, 0xFFDCFCE7, 0xFFA7D9B8),
            new Mood("Lava", "Lava", "fire", "Orange und Rot, glühend heiß", "Orange and red, glowing hot",
                    pal(0xFFFF6B1A, 0xFFDC2626, 0xFF120807, 0xFF1E0E0B, 0xFF2A1410, 0xFF45201A, 0xFFD9A99A, 0xFF4D2A22, 0xFFFFD0B5,
                            MenuTheme.rgba(255, 107, 26, 0.32), MenuTheme.rgba(220, 38, 38, 0.13), MenuTheme.rgba(22, 10, 8, 0.96)),
                    1.00f, 1.15f, 1.40f, "Oswald", true, true, true, 0xFFFFF7F2, 0xFFF1D6CB),
            new Mood("Frost", "Frost", "cloud", "Eisblau und klar, mit viel Glas", "Ice blue and clear, lots of glass",
                    pal(0xFF7DD3FC, 0xFF3B82F6, 0xFF0B1220, 0xFF111B2E, 0xFF19263D, 0xFF27395A, 0xFFAFC4DD, 0xFF2C3E5C, 0xFFE0F2FE,
                            MenuTheme.rgba(125, 211, 252, 0.26), MenuTheme.rgba(125, 211, 252, 0.12), MenuTheme.rgba(13, 21, 37, 0.92)),
                    1.30f, 0.80f, 1.00f, "Josefin Sans", true, false, true, 0xFFFFFFFF, 0xFFDCE8F5),
            new Mood("Galaxie", "Galaxy", "rocket", "Violett und Pink wie ein Nebel im All", "Violet and pink like a nebula in space",
                    pal(0xFF8B7BFF, 0xFFE879F9, 0xFF0A0818, 0xFF141027, 0xFF1E1838, 0xFF302858, 0xFFB4ACDA, 0xFF3A3263, 0xFFE9D5FF,
                            MenuTheme.rgba(139, 123, 255, 0.30), MenuTheme.rgba(232, 121, 249, 0.14), MenuTheme.rgba(13, 10, 30, 0.95)),
                    1.10f, 0.95f, 1.30f, "Space Grotesk", true, true, true, 0xFFFFFFFF, 0xFFE0DBF5),
            new Mood("Kaffee", "Coffee", "hourglass", "Warmes Braun, gemütlich und ohne Effekte",
                    "Warm brown, cosy and without effects",
                    pal(0xFFD4A373, 0xFF8B5E34, 0xFF14100C, 0xFF1F1812, 0xFF2A2119, 0xFF3F3125, 0xFFC8B59E, 0xFF4A3B2D, 0xFFF3E3D0,
                            MenuTheme.rgba(212, 163, 115, 0.20), MenuTheme.rgba(212, 163, 115, 0.10), MenuTheme.rgba(24, 19, 14, 0.97)),
                    1.20f, 0.75f, 0.50f, "Lora", false, true, false, 0xFFFBF5EE, 0xFFE5D7C6),
            new Mood("Reliable", "Reliable", "contrast",
                    "Kontur-R, grüne Jerpcoin-Akzente und passendes Texturenpaket im kompletten Design",
                    "Outline R, green Jerpcoin accents and a matching resource pack in the full design",
                    pal(0xFFE0E0E0, 0xFF5D5D5D, 0xFF101010, 0xFF151515, 0xFF202020, 0xFF2A2A2A, 0xFFAAAAAA, 0xFF3A3A3A, 0xFFE6E6E6,
                            MenuTheme.rgba(255, 255, 255, 0.10), MenuTheme.rgba(255, 255, 255, 0.04), 0xFC101010),
                    0.25f, 1.00f, 0.35f, "Inter", false, false, false, 0xFFF2F2F2, 0xFFB8B8B8),
    };

    /** Exklusive Stile; wählbar nur, wenn freigeschaltet. */
    public static final Mood[] EXCLUSIVE;

    /**
     * Card looks stored in Mood.card; a style with no style() call keeps the field default
     * CARD_SOFT.
     */
    public static final int CARD_SOFT = 0;
    public static final int CARD_OUTLINE = 1;
    public static final int CARD_FLAT = 2;
    public static final int CARD_NEON = 3;
    public static final int CARD_TERMINAL = 4;

    /**
     * Title looks stored in Mood.title; the field default is TITLE_GLOW.
     */
    public static final int TITLE_GLOW = 0;
    public static final int TITLE_PLAIN = 1;
    public static final int TITLE_UPPER = 2;
    public static final int TITLE_GRADIENT = 3;

    /** Stil-Eigenschaften pro Design: Hintergrund, Kartenstil, Titelstil. */
    private static void style(String mood, String bg, int card, int title) {
        // Matches on the German name. A name that is not in MOODS changes nothing, and the loop
        // does not stop at the first match, so every entry with that name is updated. bgAnim is
        // derived here, so only a background of "none" disables animation.
        for (Mood m : MOODS) if (m.name.equals(mood)) {
            m.bg = bg;
            m.card = card;
            m.title = title;
            m.bgAnim = !"none".equals(bg);
        }
    }

    static {
        // Runs after the MOODS initializer because of textual order. Standard is deliberately
        // absent, so it keeps "orbs", CARD_SOFT and TITLE_GLOW.
        style("Düster", "fog", CARD_FLAT, TITLE_PLAIN);
        style("Verspielt", "confetti", CARD_SOFT, TITLE_GRADIENT);
        style("Minimal", "none", CARD_FLAT, TITLE_PLAIN);
        style("Neon", "scan", CARD_NEON, TITLE_GLOW);
        style("Natur", "fireflies", CARD_SOFT, TITLE_PLAIN);
        style("Arena", "speed", CARD_OUTLINE, TITLE_UPPER);
        style("Tiefsee", "bubbles", CARD_SOFT, TITLE_GLOW);
        style("Sakura", "petals", CARD_SOFT, TITLE_GRADIENT);
        style("Synthwave", "grid", CARD_NEON, TITLE_GRADIENT);
        style("Gold", "sparkles", CARD_OUTLINE, TITLE_UPPER);
        style("Matrix", "rain", CARD_TERMINAL, TITLE_UPPER);
        style("Lava", "embers", CARD_FLAT, TITLE_GLOW);
        style("Frost", "snow", CARD_SOFT, TITLE_PLAIN);
        style("Galaxie", "stars", CARD_SOFT, TITLE_GLOW);
        style("Kaffee", "steam", CARD_FLAT, TITLE_PLAIN);
        // Reliable: flache Karten, schlichter Titel, kein Hintergrund.
        style("Reliable", "none", CARD_FLAT, TITLE_PLAIN);
        // Erst nach den Stil-Eigenschaften bauen, damit die exklusiven Stile sie vorfinden.
        EXCLUSIVE = ExclusiveThemes.build(MOODS);
    }

    /** Die Stile fürs Schnellwahl-Feld: die ersten sechs, plus das aktuelle, falls es ein eingebauter Stil außerhalb davon ist. */
    public static Mood[] quickMoods() {
        // Identity comparison decides the size. With Sakura (index 8) active, in is false and
        // builtin is true, giving 7 entries with Sakura last. With Neon (index 4) the result is 6
        // entries. An exclusive style, or a custom theme whose mood() object is not a MOODS
        // element, also gives 6, so it never shows up here.
        Mood cur = mood();
        boolean in = false;
        for (int i = 0; i < 6; i++) in |= MOODS[i] == cur;
        boolean builtin = false;
        for (Mood m : MOODS) builtin |= m == cur;
        Mood[] out = new Mood[in || !builtin ? 6 : 7];
        System.arraycopy(MOODS, 0, out, 0, 6);
        if (out.length == 7) out[6] = cur;
        return out;
    }

    public static String[] moodNames() {
        // Built-in names come first, then exclusive names, whether unlocked or not; the index in
        // this array therefore differs from the index in MOODS for exclusives.
        String[] out = new String[MOODS.length + EXCLUSIVE.length];
        for (int i = 0; i < MOODS.length; i++) out[i] = MOODS[i].name;
        for (int i = 0; i < EXCLUSIVE.length; i++) out[MOODS.length + i] = EXCLUSIVE[i].name;
        return out;
    }

    public static Mood mood() {
        // A custom theme wins only if its name is non-empty and CustomThemes.byName finds it; an
        // unknown custom name falls through to DESIGN_MOOD.
        String c = ClientModule.DESIGN_CUSTOM.get();
        if (!c.isEmpty()) {
            CustomThemes.Spec s = CustomThemes.byName(c);
            if (s != null) return s.mood();
        }
        String n = ClientModule.DESIGN_MOOD.get();
        // Built-ins are searched before exclusives, so an exclusive sharing a built-in name is
        // never reached. A locked exclusive and an unknown name both fall back to MOODS[0].
        for (Mood m : MOODS) if (m.name.equals(n)) return m;
        for (Mood m : EXCLUSIVE) if (m.name.equals(n))
            return ExclusiveThemes.unlocked(m) ? m : MOODS[0];
        return MOODS[0];
    }

    /** Redesign-Modus: nur dann wirkt die Theme-Gruppe, sonst gilt die feste Ascend-Optik. */
    public static boolean redesign() {
        // Only option index 1 counts; every other index means the fixed look.
        return ClientModule.THEME_MODE.index() == 1;
    }

    /** Ist das Reliable-Design im dritten Menü-Layout mit Redesign-Modus aktiv? */
    public static boolean reliable() {
        // Requires all three conditions: menu layout option index 2, redesign mode on, and the
        // resolved mood built on "Reliable".
        return ClientModule.MENU_LAYOUT.index() == 2 && redesign() && "Reliable".equals(mood().base);
    }

    /** Anzeige-Stil: der gewählte Stil im Redesign-Modus oder mit eigenem Theme, sonst der Standard. */
    public static Mood look() {
        Mood m = mood();
        // Outside redesign mode and without a custom theme, this returns MOODS[0] even though
        // DESIGN_MOOD keeps the stored choice. palette() uses mood() directly, so it follows the
        // stored selection regardless of this fallback.
        return (redesign() || custom() != null) ? m : MOODS[0];
    }

    /**
     * Menü-Presets: Ansicht, Navigation, Größe und Komfort auf einen Schlag.
     * nostalgia = eines der früheren Menüs; dann setzt das Preset nur die Ansicht.
     */
    public static final class Preset {
        /**
         * layout and nav are option indexes into MENU_LAYOUT and MENU_NAV; size is compared
         * against the rounded SIZE value in presetChanged.
         */
        public final String name;
        public final String nameEn;
        public final String desc;
        public final String descEn;
        public final int layout;
        final int nav;
        final int size;
        final boolean expert;
        final boolean tooltips;
        final boolean nostalgia;

        Preset(String name, String nameEn, String desc, String descEn, int layout, int nav, int size, boolean expert, boolean tooltips,
               boolean nostalgia) {
            this.name = name;
            this.nameEn = nameEn;
            this.desc = desc;
            this.descEn = descEn;
            this.layout = layout;
            this.nav = nav;
            this.size = size;
            this.expert = expert;
            this.tooltips = tooltips;
            this.nostalgia = nostalgia;
        }

        /** Setzt dieses Preset eines der früheren Menüs? */
        public boolean nostalgia() {
            return nostalgia;
        }
    }

    /**
     * Order matters: preset() falls back to index 0 (Komfort) when the stored name matches none.
     */
    public static final Preset[] PRESETS = {
            new Preset("Komfort", "Comfort", "Große Karten, Bereiche oben, Hilfen an", "Large cards, sections on top, hints on", 2, 0, 100, false,
                    true, false),
            new Preset("Kompakt", "Compact", "Bereiche links, kleiner, mehr auf einen Blick", "Sections on the left, smaller, more at a glance",
                    2, 1, 85, false, true, false),
            new Preset("Profi", "Pro", "Kompakt, Module zeigen alle Reiter, ohne Hinweise", "Compact, modules show every tab, no hints",
                    2, 1, 90, true, false, false),
            new Preset("Klassisch", "Classic", "Das Panel-Menü von früher", "The panel menu from back then", 1, 0, 100, false, true, true),
            new Preset("Neu (4.0)", "New (4.0)", "Das Menü aus Ascend 4.0", "The menu from Ascend 4.0", 0, 0, 100, false, true, true),
    };

    public static String[] presetNames() {
        // Names are returned in PRESETS order, so an index here is an index into PRESETS.
        String[] out = new String[PRESETS.length];
        for (int i = 0; i < out.length; i++) out[i] = PRESETS[i].name;
        return out;
    }

    /** Das zuletzt gewählte Preset; Standard ist Komfort. */
    public static Preset preset() {
        // A stale or empty stored name yields Komfort.
        String n = ClientModule.DESIGN_PRESET.get();
        for (Preset p : PRESETS) if (p.name.equals(n)) return p;
        return PRESETS[0];
    }

    /** Setzt das Preset; nostalgische Presets ändern nur die Ansicht. */
    public static void applyPreset(Preset p) {
        // The name and layout are always written. For Klassisch (nostalgia) only layout option 1
        // is set, while nav, size, expert mode and tooltips keep their current values.
        ClientModule.DESIGN_PRESET.set(p.name);
        ClientModule.MENU_LAYOUT.set(ClientModule.MENU_LAYOUT.options[p.layout]);
        if (!p.nostalgia) {
            ClientModule.MENU_NAV.set(ClientModule.MENU_NAV.options[p.nav]);
            ClientModule.SIZE.set((double) p.size);
            ClientModule.MENU_EXPERT.set(p.expert);
            ClientModule.TOOLTIPS.set(p.tooltips);
        }
    }

    /** Weicht eine Einstellung vom gewählten Preset ab? */
    public static boolean presetChanged() {
        Preset p = preset();
        // Layout is checked for every preset, the rest only for non-nostalgic ones. SIZE is
        // rounded first: with Kompakt, a size of 85.4 rounds to 85 and counts as unchanged, while
        // 86 counts as a change.
        if (ClientModule.MENU_LAYOUT.index() != p.layout) return true;
        if (p.nostalgia) return false;
        return ClientModule.MENU_NAV.index() != p.nav || Math.round(ClientModule.SIZE.value()) != p.size
                || ClientModule.MENU_EXPERT.on() != p.expert || ClientModule.TOOLTIPS.on() != p.tooltips;
    }

    /** Wählt einen Stil und setzt die Feinregler auf "Vom Theme" zurück. */
    public static void applyMood(Mood m) {
        // The reaction fires only when that Minecraft field is non-null and the name really
        // changes. It also reports the localized name when the English language is active.
        if (Minecraft.func_71410_x().field_71462_r != null && !m.name.equals(ClientModule.DESIGN_MOOD.get()))
            AscyWidget.MENU.brain.react("theme_wechsel", "theme", Lang.english() ? m.nameEn : m.name);
        // Called before DESIGN_MOOD is set, so BingoProgress receives the old name first and the
        // new one second.
        if (Minecraft.func_71410_x().field_71462_r != null)
            BingoProgress.theme(ClientModule.DESIGN_MOOD.get(), m.name);
        // Clearing the custom name is required because mood() checks it first; leaving it set
        // would hide the newly chosen style.
        ClientModule.DESIGN_CUSTOM.set("");
        ClientModule.DESIGN_MOOD.set(m.name);
        // Each entry of overrides() is cast to ModeSetting, so each one must accept the "Vom
        // Theme" mode.
        for (Setting<?> s : overrides()) ((ModeSetting) s).set("Vom Theme");
    }

    /** Wählt ein eigenes Theme samt seinem Basis-Stil und setzt die Feinregler zurück. */
    public static void applyCustom(CustomThemes.Spec s) {
        // s.base is clamped into MOODS. With 17 built-ins, a base of 20 becomes 16 (Reliable) and
        // -3 becomes 0 (Standard); exclusives can never be a custom theme's base this way.
        ClientModule.DESIGN_MOOD.set(MOODS[Math.max(0, Math.min(MOODS.length - 1, s.base))].name);
        ClientModule.DESIGN_CUSTOM.set(s.name);
        for (Setting<?> o : overrides()) ((ModeSetting) o).set("Vom Theme");
    }

    /** Das gewählte eigene Theme oder null. */
    public static CustomThemes.Spec custom() {
        // An empty name short-circuits to null without a lookup.
        String c = ClientModule.DESIGN_CUSTOM.get();
        return c.isEmpty() ? null : CustomThemes.byName(c);
    }

    /** Die Feinregler, die den Stil übersteuern können. */
    public static Setting<?>[] overrides() {
        // A new array is built on each call, in the same order that applyMood, applyCustom and
        // moodChanges iterate.
        return new Setting<?>[]{
                ClientModule.MENU_THEME, ClientModule.DESIGN_ROUND, ClientModule.DESIGN_MOTION,
                ClientModule.DESIGN_FX, ClientModule.FONT_FACE};
    }

    /** Zahl der Feinregler, die vom Stil abweichen. */
    public static int moodChanges() {
        int n = 0;
        // The value is compared as text, so a null value becomes "null" and counts as a change.
        // With only DESIGN_ROUND and FONT_FACE changed, the result is 2.
        for (Setting<?> s : overrides()) if (!"Vom Theme".equals(String.valueOf(s.get()))) n++;
        return n;
    }

    /**
     * The same literal is written by applyMood and applyCustom and compared by moodChanges,
     * palette and font; all of them must stay in sync.
     */
    public static final String FROM_THEME = "Vom Theme";

    /** Die Palette: eigener Wert oder, bei "Vom Theme", die des Stils. */
    public static MenuTheme palette() {
        // The lookup uses mood(), not look(), so the chosen style's palette applies even outside
        // redesign mode.
        String c = ClientModule.MENU_THEME.get();
        return FROM_THEME.equals(c) ? mood().palette : MenuTheme.byName(c);
    }

    /** Reglerstufe 0 ist "Vom Theme", ab Stufe 1 abgestuft von eckig bis weich. */
    private static final float[] ROUNDS = {0f, 0.45f, 1.00f, 1.60f};
    /**
     * Motion level 1 maps to 0, which makes animations() false even when ANIMATIONS is on.
     */
    private static final float[] MOTIONS = {0f, 0.70f, 1.00f, 1.35f};

    public static float round() {
        // Level i uses ROUNDS[i - 1], clamped to the last entry. Level 3 gives 1.00, and a level
        // of 5 would clamp to 1.60.
        int i = ClientModule.DESIGN_ROUND.index();
        return i <= 0 ? look().round : ROUNDS[Math.min(ROUNDS.length - 1, i - 1)];
    }

    public static float motion() {
        // Same mapping as round(): level 2 gives 0.70 and level 0 falls back to the style.
        int i = ClientModule.DESIGN_MOTION.index();
        return i <= 0 ? look().motion : MOTIONS[Math.min(MOTIONS.length - 1, i - 1)];
    }

    /** Der Effekt-Regler: -1 vom Stil, 0 keine, 1 normal, 2 mit Glas. */
    private static int fx() {
        // Shifts the option index so that level 0 becomes -1 ("from style").
        return ClientModule.DESIGN_FX.index() - 1;
    }

    public static float glow() {
        int f = fx();
        // Levels map as none 0, normal 0.6, glass 1.6; for example, level 2 gives 1.6 regardless
        // of the style.
        return f < 0 ? look().glow : f == 0 ? 0f : f == 1 ? 0.6f : 1.6f;
    }

    public static boolean glass() {
        int f = fx();
        // Only the glass level (2) enables glass; normal effects (1) do not.
        return f < 0 ? look().glass : f == 2;
    }

    public static boolean grain() {
        int f = fx();
        // Grain is on for both the normal and the glass level.
        return f < 0 ? look().grain : f >= 1;
    }

    public static boolean bgAnim() {
        int f = fx();
        // MENU_BG_ANIM is a master switch: when it is off, neither the style nor the effect level
        // can enable background animation.
        return ClientModule.MENU_BG_ANIM.on() && (f < 0 ? look().bgAnim : f >= 1);
    }

    public static String font() {
        // Any value other than "Vom Theme" is used verbatim as the font name.
        String f = ClientModule.FONT_FACE.get();
        return FROM_THEME.equals(f) ? look().font : f;
    }

    /** Bewegt sich das Menü überhaupt? Bewegung 0 schaltet ab. */
    public static boolean animations() {
        // Both conditions are needed: the global switch and a motion factor above 0.
        return ClientModule.ANIMATIONS.on() && motion() > 0f;
    }

    /** Die zuletzt übernommene Eckenrundung. */
    static float roundNow = 1f;

    /**
     * nanoTime of the last run that was not throttled; 0 means sync has never run.
     */
    private static long syncedAt;

    /** Überträgt den Stil auf MenuTheme; mit animate gleitet die Farbe über, sonst springt sie. */
    public static void sync(boolean animate) {
        // The syncedAt != 0 test lets the very first call through. Later calls within 8,000,000 ns
        // (8 ms) return without touching MenuTheme, even when animate differs.
        long now = System.nanoTime();
        // höchstens alle 8 ms
        if (now - syncedAt < 8_000_000L && syncedAt != 0) return;
        syncedAt = now;

        // This runs first so the alpha scaling below works on the glow and wash values MenuTheme
        // holds after the update; animate only takes effect when animations() is true.
        MenuTheme.update(palette(), animate && animations());

        Mood m = mood();
        float g = glow();
        // Only the alpha byte is scaled: an alpha of 100 with Neon's glow of 1.8 becomes 180, and
        // Minimal's 0 gives a fully transparent glow.
        MenuTheme.glow = MenuTheme.alpha(MenuTheme.glow, Math.round((MenuTheme.glow >>> 24) * g));
        // The factor is clamped to 0.5..1.4, so a glow of 0 still keeps half the wash alpha, and a
        // glow of 1.8 is capped at 1.4.
        MenuTheme.wash = MenuTheme.alpha(MenuTheme.wash, Math.round((MenuTheme.wash >>> 24) * Math.min(1.4f, Math.max(0.5f, g))));

        // Stil-Farben mischen sich nicht, sie stehen fest.
        MenuTheme.TEXT = m.text;
        // These overwrite whatever update wrote, so style text colours never fade during an
        // animated switch.
        MenuTheme.DESC = m.textDesc;

        // Text auf Akzent: Weiß oder Dunkel, je nachdem, was lesbar ist.
        MenuTheme.ON_ACC = onAccent(MenuTheme.acc, MenuTheme.acc2);

        // Akzentfarbe als Schrift: aufhellen, bis sie auf dem Grund lesbar ist.
        MenuTheme.ACC_TEXT = readable(MenuTheme.acc, MenuTheme.bg1);

        // Hoher Kontrast: Text und gedämpfte Farbe bis 7:1 an den Menügrund anpassen.
        if (Accessibility.HIGH_CONTRAST.on()) {
            // Muted and TEXT are adjusted against bg1 after TEXT has been set from the style, so
            // the check applies to the final values.
            MenuTheme.muted = contrastTo(MenuTheme.muted, MenuTheme.bg1, 7.0);
            MenuTheme.TEXT = contrastTo(MenuTheme.TEXT, MenuTheme.bg1, 7.0);
        }

        // roundNow is stored last, so it reflects the same DESIGN_ROUND state as this sync.
        roundNow = round();
    }

    /** Dunkle Schrift, wenn Weiß nicht lesbar ist. */
    private static final int DARK_ON = 0xFF0B0B12;

    /** Mischt eine Farbe schrittweise zu Weiß oder Dunkel, bis sie den Zielkontrast erreicht. */
    private static int contrastTo(int color, int bg, double target) {
        // The colour is forced opaque. The direction is chosen once, toward whichever of white or
        // DARK_ON contrasts more with bg, and at most 16 mixing steps of 0.12 are applied; if the
        // target is still missed, the last mix is returned.
        int c = color | 0xFF000000;
        boolean lighten = MenuTheme.contrast(0xFFFFFFFF, bg) >= MenuTheme.contrast(DARK_ON, bg);
        for (int i = 0; i < 16 && MenuTheme.contrast(c, bg) < target; i++)
            c = MenuTheme.mix(c, lighten ? 0xFFFFFFFF : DARK_ON, 0.12f);
        return c;
    }

    /** Weiß, wenn es auf der schwächeren Akzentfarbe gut lesbar oder besser als Dunkel ist, sonst Dunkel. */
    public static int onAccent(int a, int b) {
        // Both white and dark are judged against the weaker of the two accents. If white reaches
        // 4.5:1 it wins outright; otherwise, for example with white at 3.0 and dark at 6.0, dark
        // is returned.
        double w = Math.min(MenuTheme.contrast(0xFFFFFFFF, a), MenuTheme.contrast(0xFFFFFFFF, b));
        double d = Math.min(MenuTheme.contrast(DARK_ON, a), MenuTheme.contrast(DARK_ON, b));
        return w >= 4.5 || w >= d ? 0xFFFFFFFF : DARK_ON;
    }

    /** Hellt eine Farbe auf, bis sie gegen den Grund 4,5:1 erreicht. */
    public static int readable(int acc, int bg) {
        // Unlike contrastTo, this only ever mixes toward white and stops after 12 steps of 0.12,
        // so a light accent on a light background is returned unchanged in direction.
        int c = acc | 0xFF000000;
        for (int i = 0; i < 12 && MenuTheme.contrast(c, bg) < 4.5; i++)
            c = MenuTheme.mix(c, 0xFFFFFFFF, 0.12f);
        return c;
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Design() {
    }
}
