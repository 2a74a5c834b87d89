/*
 * Holds the mod's feature settings as mutable static fields that other code reads and writes
 * directly, with defaults set in the declarations and in a static block, while storing and
 * reloading are passed on to ClientConfig. The per-check arrays are indexed by Check ordinal and
 * sized from Check.values() when the class initializes. The step helpers convert colour thresholds
 * between text and five-value arrays: parseSteps validates through isValidSteps, and stepsToString
 * writes the form that parseSteps reads back.
 */
package de.dranetor.client.stats.config;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.stats.cheat.Check;

import java.util.Locale;

/** Feature-Werte + Methoden. Persistenz laeuft ueber ClientConfig. */
public final class ModConfig {

    /** Erlaubte Alert-Sounds. */
    public static final String[] SOUNDS = {
            "note.pling", "random.orb", "note.harp", "note.bass",
            "random.successful_hit", "random.anvil_land",
            "mob.enderdragon.growl", "mob.wither.spawn",
    };

    /**
     * The step fields below start as clones, so writing into a step array leaves these default
     * arrays unchanged.
     */
    public static final double[] DEF_FKDR = {1, 3, 5, 10, 20};
    public static final double[] DEF_WLR  = {0.5, 1, 2, 3, 5};
    public static final double[] DEF_WS   = {5, 10, 20, 50, 100};

    // ---- API ----
    public static String apiKey = "";

    // ---- Stats-Anzeige ----
    public static boolean displayEnabled = true;
    public static boolean onlyInBedwars = true;
    /** Ab dieser Spielerzahl Automatik aus. */
    public static int maxPlayersForAuto = 16;
    public static boolean keylessStats = true;
    public static int cacheMinutes = 10;
    public static int requestDelayMs = 250;

    // ---- Tab-Liste ----
    public static boolean tabColumns = true;
    public static boolean showStar = true;
    public static boolean showFkdr = true;
    public static boolean showWlr = true;
    public static boolean showWs = true;
    public static boolean showFinals = false;
    public static boolean showWins = false;
    public static boolean showLabels = true;

    // ---- Overlay (Tooltip + Scoreboard) ----
    public static boolean showNickTag = true;
    public static boolean showFlagIcon = true;

    // ---- Flagging ----
    public static boolean flagsEnabled = true;
    public static boolean flagNicks = true;
    public static boolean flagSmurfs = true;
    public static double smurfMinFkdr = 8.0;
    public static int smurfMaxLevel = 100;
    public static int smurfMinFinalKills = 20;

    public static boolean flagChat = true;
    public static boolean flagSound = true;
    public static String soundName = "note.pling";
    public static int soundVolume = 100;

    // ---- BedWars-Anticheat ----
    public static boolean anticheatEnabled = true;
    public static boolean acOnlyInBedwars = true;
    public static boolean wdrButton = true;
    public static int acCooldownSec = 30;
    public static double acSuspicionThreshold = 3.0;
    /**
     * One slot per Check constant in ordinal order; the static block fills them with every check
     * on and each check's own default threshold.
     */
    public static final boolean[] checkEnabled = new boolean[Check.values().length];
    public static final int[] checkThreshold = new int[Check.values().length];

    // ---- Spieler-Farben (FKDR / WLR / WS), 5 aufsteigende Schwellen je Metrik ----
    public static double[] fkdrSteps = DEF_FKDR.clone();
    public static double[] wlrSteps = DEF_WLR.clone();
    public static double[] wsSteps = DEF_WS.clone();

    static {
        for (Check c : Check.values()) {
            checkEnabled[c.ordinal()] = true;
            checkThreshold[c.ordinal()] = c.defaultThreshold;
        }
    }

    private ModConfig() {}

    public static void save() { ClientConfig.save(); }

    public static void reload() { ClientConfig.reload(); }

    /** Genau 5 aufsteigende Werte. */
    public static boolean isValidSteps(double[] a) {
        // Equal neighbours pass, so {1, 1, 5, 10, 20} is valid; only a strict drop such as 3 after
        // 5 fails.
        if (a == null || a.length != 5) return false;
        for (int i = 1; i < a.length; i++) if (a[i] < a[i - 1]) return false;
        return true;
    }

    /** Parst "1, 3, 5, 10, 20" -> 5 Werte oder null. */
    public static double[] parseSteps(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        // Commas, semicolons and whitespace all separate values and a run of them counts as one,
        // so "1;3  5,10 , 20" yields the five parts 1, 3, 5, 10 and 20.
        String[] parts = s.trim().split("[,;\\s]+");
        double[] out = new double[parts.length];
        try {
            // An unparsable token returns null, such as "abc" or the empty first part produced by
            // a leading comma; a wrong count or a falling order is rejected afterwards by
            // isValidSteps.
            for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return isValidSteps(out) ? out : null;
    }

    public static String stepsToString(double[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(", ");
            double v = a[i];
            // Whole numbers print without a fraction, e.g. 10.0 becomes "10" while 0.5 stays
            // "0.5", so the text matches the style of the defaults and parses back through
            // parseSteps.
            sb.append(v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%s", v));
        }
        return sb.toString();
    }
}
