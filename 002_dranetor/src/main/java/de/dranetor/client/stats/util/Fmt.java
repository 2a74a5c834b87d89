/*
 * Turns player stats into strings colored with § codes. color picks a tint by counting how many
 * ascending thresholds a value reaches, and two prints two decimals. fkdr, wlr and ws combine the
 * two, taking their thresholds from ModConfig. star builds a bracketed level badge, using one of
 * three palettes depending on the level range.
 */
package de.dranetor.client.stats.util;

import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.config.ModConfig;

import java.util.Locale;

/** Shared text formatting: color steps, FKDR/WLR/WS coloring, Bedwars-star badge. */
public final class Fmt {

    public static final String STAR = "\u272B", STAR_PRIME = "\u272A", WARN = "\u26A0";
    /** En-dash placeholder for a value without data. */
    public static final String DASH = "\u2013";

    private static final String[] STRENGTH = {"§7", "§f", "§e", "§6", "§c", "§d"};
    private static final String[] PRESTIGE = {"§7", "§f", "§6", "§b", "§2", "§3", "§4", "§d", "§9", "§5"};
    private static final String[][] PRIME  = {{"§f","§7"},{"§e","§6"},{"§b","§3"},{"§a","§2"},
            {"§3","§9"},{"§c","§4"},{"§d","§5"},{"§9","§1"},{"§5","§8"}};
    private static final String[] RAINBOW = {"§c","§6","§e","§a","§b","§d","§5"};

    private Fmt() {}

    /**
     * Counts how many steps the value meets, assuming the steps ascend. For example, steps {1,2,3}
     * and value 2.5 give i=2, which is "§e". Empty steps give "§7", and six or more steps met
     * clamp to "§d".
     */
    public static String color(double value, double[] steps) {
        int i = 0;
        while (i < steps.length && value >= steps[i]) i++;
        return STRENGTH[Math.min(i, STRENGTH.length - 1)];
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
     */
    public static String two(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    /** Formatted star for a Bedwars level, e.g. "§f[120✫]" — one color per hundred levels. */
    public static String star(int level) {
        if (level < 1000) {
            // Integer division truncates toward zero and Math.max catches the rest, so a negative
            // level still uses index 0. For example, 120 gives index 1, which is "§f".
            String c = PRESTIGE[Math.max(0, level / 100)];
            return c + "[" + level + STAR + "]";
        }
        if (level >= 1100 && level < 2000) {
            // Row by hundreds above 1100. For example, 1250 gives row 1: yellow digits and a gold
            // prime star. Levels 1000–1099 and all levels from 2000 fall through to rainbow.
            String[] p = PRIME[(level / 100) - 11];
            return "§7[" + p[0] + level + p[1] + STAR_PRIME + "§7]";
        }
        return rainbow("[" + level + (level >= 2000 ? STAR_PRIME : STAR) + "]");
    }

    private static String rainbow(String s) {
        StringBuilder sb = new StringBuilder();
        // Every character, brackets included, takes the next color in the cycle.
        for (int i = 0; i < s.length(); i++) sb.append(RAINBOW[i % RAINBOW.length]).append(s.charAt(i));
        return sb.toString();
    }

    public static String fkdr(PlayerStats s) { return color(s.fkdr(), ModConfig.fkdrSteps) + two(s.fkdr()); }
    public static String wlr(PlayerStats s)  { return color(s.wlr(),  ModConfig.wlrSteps) + two(s.wlr()); }
    /**
     * A null winstreak shows a dark gray "?" instead of a number.
     */
    public static String ws(PlayerStats s)   { return s.winstreak == null ? "§8?" : color(s.winstreak, ModConfig.wsSteps) + s.winstreak; }
}
