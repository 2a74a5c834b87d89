package de.dranetor.client.module.general;

import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.util.BlockPos;

public final class TrainingDrills extends Module {

    /** Gespeicherte Bestwerte (key=value;...), unsichtbar in den Settings. */
    static final TextSetting BESTS = (TextSetting) new TextSetting("bests", "Bestwerte", "")
            .maxLength(400).hidden();

    /** Anzahl Schichten. */
    static final SliderSetting LAYERS = new SliderSetting("layers", "Schichten", 1, 3, 1, 2);

    /** Die aktuelle Bett-Verteidigung. */
    private static volatile BedDefenses.Variant variant = BedDefenses.get(1);

    /** Erreichte Medaillen (key=stufe;...), unsichtbar in den Settings. */
    static final TextSetting MEDALS = (TextSetting) new TextSetting("medals", "Medaillen", "")
            .maxLength(400).hidden();

    /** Kugel-Entfernung in Blöcken und Bogen-Zeitlimit. */
    static final SliderSetting PEARL_D = new SliderSetting("pearlD", "Entfernung", 12, 40, 2, 22);

    static final SliderSetting BOW_T = new SliderSetting("bowT", "Dauer", 20, 90, 5, 45);

    /** Parkour-Schwierigkeit: Anzahl Sprünge. */
    static final SliderSetting PARKOUR_N = new SliderSetting("parkourN", "Sprünge", 8, 30, 1, 15);

    /** Vorgegebene Blöcke der laufenden Block-in-Vorlage. */
    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();

    private static volatile BedDefenses.Variant biVariant = BedDefenses.get(1);

    /** Sub-Modi der „Selbst verteidigen"-Übung in den Settings. */
    static final ModeSetting SB_MODE = new ModeSetting("selfMode", "Block-in",
            new String[] { "Am gegnerischen Bett", "Nur einbauen" }, "Am gegnerischen Bett");
    static final BoolSetting SB_JUMP = new BoolSetting("selfJump", "Mit Sprungkraft (Invis)", false);

    private static volatile Drill drill = Drill.NONE;

    private static volatile boolean preparingRound;

    /**
     * While this is null, currentResultKey returns "".
     */
    private static volatile double[] roundSpawn;

    /** Ergebnis-Schlüssel der laufenden Runde. */
    private static volatile String roundResultKey = "";

    private static volatile boolean roundResultTimed;

    /**
     * This is the number part of the tower, diag, back, straight, stair/ladder, tnt and fireball
     * keys. For the first five it scales the medal limits.
     */
    private static volatile int cur;

    /** Anzeigenamen der Medaillenstufen (Index = Stufe). */
    static final String[] MEDAL_NAMES = { "", "§cBronze§f", "§7Silber§f", "§6Gold§f" };

    /**
     * Medaillen-Grenzwerte für einen Übungs-Schlüssel (Gold, Silber, Bronze).
     * Zeiten: niedriger ist besser, Bewertungen: höher ist besser
     * ({@link #higherBetter}).
     */
    static double[] medalLimits(String key) {
        // A key is lowercase letters followed by an optional number, and that number scales many
        // of the limits. For example, "tower12" gives f = "tower" and n = 12, so the limits are
        // {5.4, 7.2, 10.2}. A key with any other character does not match and gets null.
        Matcher m = Pattern.compile("([a-z]+)(\\d*)").matcher(key);
        if (!m.matches())
            return null;
        String f = m.group(1);
        // Without trailing digits n is 1, so the scaled families fall back to their base limits.
        double n = m.group(2).isEmpty() ? 1 : Double.parseDouble(m.group(2));
        switch (f) {
            case "blockin":
                return new double[] { 4 * n, 6 * n, 9 * n };
            case "blockinv":
                return new double[] { 5 * n, 8 * n, 12 * n };
            case "bedbreak":
                return new double[] { 1.5 * n, 2.5 * n, 4 * n };
            case "blockinbed":
                return new double[] { 6, 9, 14 };
            case "blockinj":
                return new double[] { 7, 10, 16 };
            case "selfblock":
                return new double[] { 2, 3, 4.5 };
            case "tower":
                return new double[] { 0.45 * n, 0.6 * n, 0.85 * n };
            case "diag":
                return new double[] { 0.3 * n, 0.42 * n, 0.6 * n };
            case "back":
                return new double[] { 0.33 * n, 0.45 * n, 0.65 * n };
            case "straight":
                return new double[] { 0.28 * n, 0.4 * n, 0.6 * n };
            case "stairbridge":
                return new double[] { 0.8 * n, 1.1 * n, 1.6 * n };
            case "ladderup":
                return new double[] { 0.65 * n, 0.9 * n, 1.3 * n };
            case "precision":
                return new double[] { 4, 6, 10 };
            case "bridgerepair":
                return new double[] { 12, 17, 24 };
            case "toolrun":
                return new double[] { 14, 20, 30 };
            case "reactbuild":
                return new double[] { 6, 9, 14 };
            case "slalom":
                return new double[] { 8, 11, 16 };
            case "descent":
                return new double[] { 5, 8, 12 };
            case "parkour":
                return new double[] { 0.9 * n, 1.25 * n, 1.7 * n };
            case "trap":
                return new double[] { 2.5, 4, 6 };
            case "pearl": {
                // Pearl limits do not depend on the distance in the key.
                double fst = 22;
                return new double[] { fst, 15, 8 };
            }
            case "bow":
                // n is the bow time limit. For "bow45" this gives round(18) = 18, round(11.25) =
                // 11 and round(7.5) = 8.
                return new double[] { Math.round(n / 2.5), Math.round(n / 4), Math.round(n / 6) };
            case "kampfl": {
                double fst = 1.8;
                return new double[] { Math.round(fst * n), Math.round(1.3 * n), Math.round(0.8 * n) };
            }
            case "kampf": {
                double fst = 1.5;
                return new double[] { Math.round(fst * n), Math.round(1.0 * n), Math.round(0.6 * n) };
            }
            case "kampfs": {
                double fst = 1.2;
                return new double[] { Math.round(fst * n), Math.round(0.8 * n), Math.round(0.5 * n) };
            }
            case "defend": {
                double fst = 1.1;
                return new double[] { Math.round(fst * n), Math.round(0.8 * n), Math.round(0.45 * n) };
            }
            case "wechsel":
                return new double[] { 1 * n, 1.4 * n, 2 * n };
            case "ziele":
                return new double[] { Math.round(7 * n), Math.round(5 * n), Math.round(3 * n) };
            case "mlg":
                return new double[] { 10, 5, 3 };
            case "tnt":
                return new double[] { 8, 4, 2 };
            case "fireball":
                return new double[] { 8, 4, 2 };
            case "laufg":
                return new double[] { 0.28 * n, 0.4 * n, 0.6 * n };
            case "laufh":
                return new double[] { 0.3 * n, 0.42 * n, 0.6 * n };
            case "laufd":
                return new double[] { 0.3 * n, 0.42 * n, 0.6 * n };
            case "jumparound":
                return new double[] { 9, 13, 20 };
            case "wallrun":
                return new double[] { 8, 12, 18 };
            case "bridgestart":
                return new double[] { 1.8, 2.5, 3.5 };
            case "safetower":
                return new double[] { 8, 11, 16 };
            case "returnsprint":
                return new double[] { 14, 19, 27 };
            case "cornerbuild":
                return new double[] { 22, 31, 45 };
            case "speedclutch":
                return new double[] { 14, 18, 25 };
            case "hitclutch":
            case "highclutch":
            case "wallclutch":
            case "sideclutch":
            case "ladderclutch":
            case "kbclutch":
            case "kbwall":
                return new double[] { 9, 7, 4 };
            case "pearlclutch":
                return new double[] { 8, 5, 3 };
            case "pearlwallclutch":
                return new double[] { 7, 4, 2 };
            case "ladderblockclutch":
                return new double[] { 9, 6, 4 };
            case "waterclutch":
                return new double[] { 9, 6, 3 };
            case "fireballclutch":
                return new double[] { 8, 5, 3 };
            case "bladderclutch":
            case "dbladder":
            case "extension":
                return new double[] { 8, 5, 3 };
            case "doubleclutch":
                return new double[] { 9, 6, 3 };
            case "bladderpillar":
                return new double[] { 9, 13, 20 };
            case "headhitter":
                return new double[] { 5.2, 6, 7.5 };
            case "kurvenbridge":
                return new double[] { 20, 28, 40 };
            case "backfireball":
            case "kbdisplace":
            case "bowcombo":
            case "blockpvp":
                return new double[] { 8, 5, 2 };
            case "doublefireball":
            case "pearlfireball":
                return new double[] { 4, 2, 1 };
            case "zestap":
                return new double[] { 20, 10, 5 };
            case "woolkeys":
                return new double[] { 25, 35, 50 };
            case "explosivinvis":
                return new double[] { 12, 20, 35 };
            default:
                return null;
        }
    }

    /** true = hohe Werte besser (Bewertungen), false = niedrige Zeit besser. */
    private static boolean higherBetter(String key) {
        // speedclutch is excluded because, unlike the other clutch keys, it is a time with rising
        // limits. The startsWith checks also cover numbered keys and longer families, such as
        // "pearlclutch" under "pearl", "bowcombo" under "bow", and "kampfl" or "kampfs" under
        // "kampf".
        return (key.endsWith("clutch") && !key.startsWith("speedclutch"))
                || key.startsWith("kbclutch") || key.startsWith("kbwall")
                || key.startsWith("dbladder") || key.startsWith("extension")
                || key.startsWith("backfireball") || key.startsWith("doublefireball")
                || key.startsWith("kbdisplace")
                || key.startsWith("zestap") || key.startsWith("bowcombo")
                || key.startsWith("pearlfireball") || key.startsWith("blockpvp")
                || key.startsWith("kampf") || key.startsWith("defend")
                || key.startsWith("ziele") || key.startsWith("pearl")
                || key.startsWith("bow") || key.startsWith("mlg")
                || key.startsWith("tnt") || key.startsWith("fireball");
    }

    /** Medaillenstufe 0=keine, 1=Bronze, 2=Silber, 3=Gold. */
    static int medal(String key, double v) {
        double[] l = medalLimits(key);
        if (l == null)
            return 0;
        boolean up = higherBetter(key);
        // Limits are ordered Gold, Silver, Bronze, and the first one met decides the stufe. For
        // "tower2" the limits are {0.9, 1.2, 1.7}, so 1.0 s gives 2 (Silver). The 1e-9 lets a time
        // that lands exactly on a limit after floating-point arithmetic still count.
        for (int i = 0; i < 3; i++)
            if (up ? v >= l[i] : v <= l[i] + 1e-9)
                return 3 - i;
        return 0;
    }

    static Map<String, Double> medalMap() {
        return medals();
    }

    private static Map<String, Double> medals() {
        Map<String, Double> m = new LinkedHashMap<>();
        // An empty setting yields no entries. An entry without a key before '=' or with a
        // non-numeric value is skipped. With a duplicate key the later value wins.
        for (String p : MEDALS.get().split(";")) {
            int i = p.indexOf('=');
            if (i > 0)
                try {
                    m.put(p.substring(0, i), Double.parseDouble(p.substring(i + 1)));
                } catch (NumberFormatException ignored) {
                }
        }
        return m;
    }

    /**
     * Die noch nicht erreichten Medaillen mit ihren Grenzwerten, oder eine
     * Gold-Meldung, wenn alle erreicht sind.
     */
    private static String medalLine(String key) {
        double[] l = medalLimits(key);
        if (l == null)
            return null;
        Double got = medals().get(key);
        // Medal levels are stored as numbers and rounded to an int level here.
        int have = got == null ? 0 : (int) Math.round(got);
        boolean up = higherBetter(key);
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Levels run from Gold down, and the loop stops at the level already held. Inserting
            // at index 0 makes the output read Bronze to Gold. With have = 1, the line shows
            // Silver and then Gold.
            int stufe = 3 - i; // 3=Gold..1=Bronze
            if (stufe <= have)
                break; // diese und alle niedrigeren bereits erreicht
            String v = up ? String.valueOf(Math.round(l[i]))
                    : String.format(Locale.GERMANY, "%.1f s", l[i]);
            parts.add(0, MEDAL_NAMES[stufe] + " §8" + (up ? "≥ " : "≤ ") + "§7" + v);
        }
        // parts is empty only when the stored level is 3 or higher.
        return parts.isEmpty() ? "§6● Gold geschafft!"
                : "§8Medaillen: " + String.join(" §8· ", parts);
    }

    /**
     * Beste bisherige Übungen aus {@link #BESTS}, nach Medaillen-Stufe absteigend.
     */
    static List<String[]> topBests(int n) {
        List<String[]> l = new ArrayList<>();
        for (Map.Entry<String, Double> e : bests().entrySet()) {
            String fam = e.getKey().replaceAll("\\d+$", "");
            String num = e.getKey().substring(fam.length());
            boolean up = higherBetter(e.getKey());
            if (e.getValue() <= 0) continue; // nicht positive Werte auslassen
            // Scores get a "×" suffix except bow and pearl, which are shown as plain numbers.
            String v = up ? String.valueOf(Math.round(e.getValue())) + (fam.equals("bow") || fam.equals("pearl") ? "" : "×")
                    : String.format(Locale.GERMANY, "%.1f s", e.getValue());
            // The key's number is appended to the name only for times, because for scores it is a
            // setting such as distance or time limit.
            String name = Career.drillName(fam) + (num.isEmpty() || up ? "" : " " + num);
            l.add(new String[] { name, v, String.valueOf(medal(e.getKey(), e.getValue())) });
        }
        // List.sort is stable, so entries with the same medal keep their stored order. Subtraction
        // cannot overflow because levels are 0 to 3.
        l.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
        // Returns a view of l, and n must not be negative.
        return l.subList(0, Math.min(n, l.size()));
    }

    /** Anzahl erreichter Medaillen [gold, silber, bronze]. */
    static int[] medalCount() {
        int[] c = new int[3];
        for (double v : medals().values()) {
            // Gold goes to index 0, so level m lands at 3 - m. Levels outside 1 to 3 are not
            // counted.
            int m = (int) Math.round(v);
            if (m >= 1 && m <= 3)
                c[3 - m]++;
        }
        return c;
    }

    /** Alle gespeicherten Bestwerte: Schlüssel → Wert. */
    static Map<String, Double> allBests() {
        return bests();
    }

    /** true wenn hohe Werte besser sind (Zeiten false). */
    static boolean upIsBetter(String key) {
        return higherBetter(key);
    }

    private static Map<String, Double> bests() {
        Map<String, Double> m = new LinkedHashMap<>();
        // Uses the same format and skipping rules as medals().
        for (String p : BESTS.get().split(";")) {
            int i = p.indexOf('=');
            if (i > 0)
                try {
                    m.put(p.substring(0, i), Double.parseDouble(p.substring(i + 1)));
                } catch (NumberFormatException ignored) {
                }
        }
        return m;
    }

    static String currentResultKey() {
        // There is no result key before a drill is chosen, while a round is being prepared, or
        // until the round spawn is set.
        return drill == Drill.NONE || preparingRound || roundSpawn == null ? ""
                : roundResultKey;
    }

    static boolean currentResultTimed() {
        // Reports false whenever there is no current key, whatever roundResultTimed holds.
        return !currentResultKey().isEmpty() && roundResultTimed;
    }

    /**
     * Builds the key under which bests and medals of the running drill are stored and rated.
     */
    private static String bestKey() {
        return switch (drill) {
            case TOWER -> "tower" + cur;
            case DIAGONAL -> "diag" + cur;
            case BACKBRIDGE -> "back" + cur;
            case STRAIGHT -> "straight" + cur;
            case STAIRBRIDGE, LADDER -> drill.key + cur;
            // The number part of the key gives each setting value its own record.
            case PEARL -> "pearl" + (int) PEARL_D.value(); // je Entfernung ein Rekord
            case BOW -> "bow" + (int) Math.round(BOW_T.value()); // je Zeitlimit ein Rekord
            case PARKOUR -> "parkour" + (int) (double) PARKOUR_N.value();
            case TNT -> "tnt" + cur;
            case FIREBALL -> "fireball" + cur;
            // A block-in with a template is keyed by the template's layer count, and one without a
            // template by the LAYERS slider.
            case BLOCKIN -> required.isEmpty() ? "blockin" + (int) (double) LAYERS.value() : "blockinv" + biVariant.layers.length;
            case BEDBREAK -> "bedbreak" + variant.layers.length;
            // Index 0 is "Am gegnerischen Bett". Its keys carry the layer count, but the
            // blockinbed and blockinj limits ignore it. "Nur einbauen" has a single record with no
            // number.
            case SELFBLOCK -> SB_MODE.index() == 0
                            ? (SB_JUMP.on() ? "blockinj" : "blockinbed") + variant.layers.length
                            : "selfblock";
            default -> drill.key;
        };
    }

    /**
     * This list of time-based drills is repeated in bestsText, so both must change together.
     */
    private static boolean timed() {
        return drill == Drill.BLOCKIN || drill == Drill.BEDBREAK || drill == Drill.TOWER
                || drill == Drill.DIAGONAL || drill == Drill.PARKOUR || drill == Drill.TRAP
                || drill == Drill.SELFBLOCK
                || drill == Drill.BACKBRIDGE || drill == Drill.STRAIGHT || drill == Drill.STAIRBRIDGE
                || drill == Drill.LADDER
                || drill == Drill.PRECISION || drill == Drill.REPAIR || drill == Drill.TOOLRUN
                || drill == Drill.REACTION || drill == Drill.SLALOM || drill == Drill.DESCENT;
    }

    /** Bestwerte je Übung als Anzeigetext, mit Medaillenüberblick. */
    private static String bestsText() {
        Map<String, Double> m = bests();
        if (m.isEmpty())
            return "§8noch keine";
        List<String> l = new ArrayList<>();
        for (Drill d : Drill.values()) {
            // Only the first stored key per drill is shown, in map order, even if the drill has
            // several numbered records.
            for (Map.Entry<String, Double> e : m.entrySet()) // erster passender Bestwert je Übung
                if (d != Drill.NONE && e.getKey().matches(d.key + "\\d*")) {
                    // This must match timed(), otherwise a best is shown as a score when it is a
                    // time, or the other way round.
                    boolean time = d == Drill.BLOCKIN || d == Drill.BEDBREAK || d == Drill.TOWER
                            || d == Drill.DIAGONAL || d == Drill.PARKOUR || d == Drill.TRAP
                            || d == Drill.SELFBLOCK || d == Drill.BACKBRIDGE || d == Drill.STRAIGHT
                            || d == Drill.STAIRBRIDGE || d == Drill.LADDER
                            || d == Drill.PRECISION || d == Drill.REPAIR || d == Drill.TOOLRUN
                            || d == Drill.REACTION || d == Drill.SLALOM || d == Drill.DESCENT;
                    l.add("§f" + d.title + " " + (time ? String.format(Locale.GERMANY, "%.1f s", e.getValue()) : String.valueOf(Math.round(e.getValue()))));
                    break;
                }
        }
        // Medaillenüberblick, farblich gestaffelt; unsichtbar solange noch keine Medaille errungen wurde
        int[] mc = medalCount();
        // The medal overview is added only once at least one medal level from 1 to 3 is stored.
        return String.join("§7, ", l) + (mc[0] + mc[1] + mc[2] == 0 ? ""
                : " §8· §6" + mc[0] + "× Gold §7" + mc[1] + "× Silber §c" + mc[2] + "× Bronze");
    }
}
