package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Erkennt bei welcher Art von Bed-Wars-Runde du gerade bist – "Solo" bis
 * "4v4v4v4" – und ordnet deine Rundendaten nach dieser Art.
 *
 * <p>Die Erkennung braucht nur, wie viele verschiedene Teams im Spiel sind und
 * wie viele Spieler in jedem Team stehen. Beides liest der Client aus der
 * Tab-Liste. Gezählt wird das Maximum über die ganze Runde, nicht der Wert
 * des letzten Scans.
 */
public final class ModeStats {

    private ModeStats() {
    }

    public static void register() {
        SafeEvents.register(new ModeStats());
    }

    /** Text nach der Spracheinstellung aus {@link Lang}. */
    private static String tr(final String de, final String en) {
        return Lang.english() ? en : de;
    }

    /**
     * Largest number of teams seen in any scan this round; reset() sets it back to 0.
     */
    private static int maxTeams;

    /**
     * Largest single team size seen in any scan, which may come from a different scan than
     * maxTeams.
     */
    private static int maxPerTeam;

    /** Bedwars-Variante der Runde (Rush, Ultimate, Lucky …) oder "". */
    private static String variant = "";
    /**
     * Last mode line written to the probe file. reset() leaves it as is, so the same mode line in
     * the next round is not written again.
     */
    private static String lastModeLine = "";

    /**
     * Varianten-Worte aus dem Mode-Block der Sidebar: je Eintrag das Suchwort
     * in Kleinbuchstaben und der angezeigte Name.
     */
    private static final String[][] VARIANTS = {
            {"rush", "Rush"},
            {"ultimate", "Ultimate"},
            {"lucky", "Lucky Blocks"},
            {"armed", "Armed"},
            {"swap", "Swappage"},
            {"voidless", "Voidless"},
            {"castle", "Castle"},
            {"underworld", "Underworld"},
            {"mega", "Mega"},
            {"dream", "Dreams"}
    };

    /**
     * Counts END-phase ticks only, because the phase test short-circuits before the increment.
     */
    private int tick;

    static void reset() {
        maxTeams = 0;
        maxPerTeam = 0;
        variant = "";
    }

    /** Die erkannte Variante der Runde. */
    static String variant() {
        return variant;
    }

    /**
     * Bedwars-Variante aus einem Text: die erste, deren Suchwort darin vorkommt.
     */
    private static String variantOf(final String text) {
        final String t = text.toLowerCase(Locale.ROOT);
        for (final String[] v : VARIANTS) {
            if (t.contains(v[0])) return v[1];
        }
        return "";
    }

    /** Läuft alle 40 Ticks, also etwa alle zwei Sekunden. */
    @SubscribeEvent
    public void onTick(final TickEvent.ClientTickEvent e) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || ++tick % 40 != 0 || mc.field_71439_g == null || mc.func_147114_u() == null) {
            return;
        }
        // The variant probe runs whenever isBedwars holds, also outside a running game; team
        // counting below needs inGame.
        if (Bedwars.isBedwars(mc)) probe(mc);
        if (!Bedwars.inGame(mc)) {
            return;
        }
        // Die Höchstwerte der Runde halten, nicht die gerade angezeigten.
        maxTeams = Math.max(maxTeams, Bedwars.teams(mc).size());
        // Spieler je Team zählen.
        final Map<Character, Integer> per = new HashMap<>();
        for (final NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            final char t = Bedwars.teamOf(info);
            // Players whose team is '?' are not counted toward any team.
            if (t == '?') continue;
            per.put(t, per.containsKey(t) ? per.get(t) + 1 : 1);
        }
        // Only the biggest team matters, so one full team is enough to report 4 per team even
        // while other teams have lost players.
        for (final int n : per.values()) maxPerTeam = Math.max(maxPerTeam, n);
    }

    /**
     * Findet die Bedwars-Variante im Mode-Block der Sidebar (sonst im Titel) und
     * schreibt die Sidebar mit, wenn sich die Mode-Zeile geändert hat.
     */
    private static void probe(final Minecraft mc) {
        final String title = Bedwars.sidebarTitle(mc);
        String mode = "";
        final List<String> lines = Bedwars.sidebarLines(mc);
        for (final String l : lines) {
            // Colour codes are stripped before matching. If several lines start with "mode:" or
            // "modus:", the last one wins.
            final String t = l.replaceAll("§.", "").trim();
            if (t.toLowerCase(Locale.ROOT).startsWith("mode:")
                    || t.toLowerCase(Locale.ROOT).startsWith("modus:")) {
                mode = t;
            }
        }
        // A scan without a recognised word keeps the earlier variant; only reset() clears it.
        final String v = variantOf(mode.isEmpty() ? title : mode);
        if (!v.isEmpty()) variant = v;
        if (mode.isEmpty() || mode.equals(lastModeLine)) return;
        lastModeLine = mode;
        writeProbe(title, mode, lines);
    }

    private static synchronized void writeProbe(final String title, final String mode, final List<String> lines) {
        try {
            final File f = ClientConfig.dataFile("modus-probe.json");
            JsonArray arr = new JsonArray();
            if (f.isFile()) {
                // If the file holds anything other than a JSON array, it is replaced by a fresh
                // array.
                final JsonElement e = new JsonParser().parse(JsonFiles.read(f));
                if (e.isJsonArray()) arr = e.getAsJsonArray();
            }
            final JsonObject o = new JsonObject();
            o.addProperty("t", System.currentTimeMillis());
            o.addProperty("titel", title);
            o.addProperty("mode", mode);
            final JsonArray ls = new JsonArray();
            for (final String l : lines) ls.add(new JsonPrimitive(
                    l.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", "?")));
            o.add("zeilen", ls);
            arr.add(o);
            // nur die neuesten 40 Einträge behalten
            if (arr.size() > 40) {
                final JsonArray cut = new JsonArray();
                // With 41 entries, indices 1 to 40 are copied and the oldest is dropped.
                for (int i = arr.size() - 40; i < arr.size(); i++) {
                    cut.add(arr.get(i));
                }
                arr = cut;
            }
            JsonFiles.writeAtomic(f, arr.toString());
        } catch (final Exception ex) {
            BwLog.LOG.info("Modus-Probe nicht gespeichert: " + ex);
        }
    }

    /** Der aus den Höchstwerten der Runde erkannte Modus. */
    static String current() {
        return classify(maxTeams, maxPerTeam);
    }

    /**
     * Schlüssel des HUD-Profils für den aktuellen Modus. Eine erkannte
     * Bedwars-Variante hat Vorrang vor der Teamaufteilung.
     */
    public static String hudMode() {
        // Every variant maps to the same "dream" profile key.
        if (!variant.isEmpty()) return "dream";
        final String c = current();
        if (c.isEmpty()) return "";
        switch (c) {
        case "Solo":
            return "solo";
        case "Doppel":
            return "doppel";
        case "3v3v3v3":
            return "3v3v3v3";
        case "4v4v4v4":
            return "4v4v4v4";
        // A "4v4" round lands here.
        default:
            return "sonstige";
        }
    }

    /**
     * Art der Runde aus den Rohwerten. Ohne Teams oder Spieler und bei
     * unbekannten Kombinationen bleibt das Ergebnis leer.
     */
    static String classify(final int teams, final int perTeam) {
        if (teams <= 0 || perTeam <= 0) return "";
        // With 7 or more teams only 1 or 2 per team is classified; classify(8, 3) is empty and
        // does not fall through to the checks below.
        if (teams >= 7) return perTeam == 1 ? "Solo" : perTeam == 2 ? "Doppel" : "";
        if (teams >= 3) return perTeam == 3 ? "3v3v3v3" : perTeam == 4 ? "4v4v4v4" : "";
        // Two teams count only at exactly 4 per team.
        return teams == 2 && perTeam == 4 ? "4v4" : "";
    }

    /**
     * Feste Reihenfolge der Modi in der Bilanz.
     */
    static final String[] ORDER = {"Solo", "Doppel", "3v3v3v3", "4v4v4v4", "4v4"};

    public static void show() {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }
        final Map<String, int[]> by = new LinkedHashMap<>();
        for (final String m : ORDER) by.put(m, new int[5]); // Runden, Siege, Finals, Betten, Kills
        for (final JsonObject o : RoundHistory.history()) {
            // Rounds without a mode give an empty key, which has no row and is skipped.
            String m = o.has("m") ? o.get("m").getAsString() : "";
            // Runden mit Variante bekommen eine eigene Zeile.
            if (o.has("v") && !m.isEmpty()) {
                m = m + " " + o.get("v").getAsString();
                // Variant rows are created on first sight and, since the map keeps insertion
                // order, follow the ORDER rows.
                if (!by.containsKey(m)) by.put(m, new int[5]);
            }
            final int[] v = by.get(m);
            if (v == null) continue;
            v[0]++;
            // Rounds with a known mode are expected to carry w, f, b and k.
            v[1] += o.get("w").getAsBoolean() ? 1 : 0;
            v[2] += o.get("f").getAsInt();
            v[3] += o.get("b").getAsInt();
            v[4] += o.get("k").getAsInt();
        }
        say("§8» §b[" + tr("Modi", "Modes") + "] §7"
                + tr("Deine Runden nach Bed-Wars-Modus", "Your rounds by Bed Wars mode"));
        String best = null;
        String worst = null;
        double bestQ = -1;
        double worstQ = 2;
        boolean any = false;
        for (final Map.Entry<String, int[]> en : by.entrySet()) {
            final int[] v = en.getValue();
            if (v[0] == 0) continue;
            any = true;
            final double q = (double) v[1] / v[0];
            // Only modes with at least 5 rounds compete. Strict comparisons keep the earlier row
            // on a tie, and the start values -1 and 2 let the first qualifying row win both.
            if (v[0] >= 5 && q > bestQ) {
                bestQ = q;
                best = en.getKey();
            }
            if (v[0] >= 5 && q < worstQ) {
                worstQ = q;
                worst = en.getKey();
            }
            // The win rate is printed rounded to whole percent: 3 wins in 7 rounds gives 43 %.
            say(String.format(Locale.ROOT, "§f%-14s §7%d %s · §g%d %%§7 · Ø §h%.1f§7 Finals · §e%.1f§7 %s · §f%.1f§7 Kills",
                    en.getKey(), v[0], tr("Runden", "rounds"), Math.round(q * 100),
                    (double) v[2] / v[0], (double) v[3] / v[0], tr("Betten", "beds"), (double) v[4] / v[0]));
        }
        if (!any) {
            say("§7" + tr("Noch keine Runden mit Modus – er wird ab jetzt bei jeder Runde mitgespeichert.",
                    "No rounds with a mode yet – it is saved with every round from now on."));
            return;
        }
        // With exactly one qualifying mode, best equals worst and neither line is printed.
        if (best != null && worst != null && !best.equals(worst)) {
            say("§7" + tr("Am besten läufst du in §g", "You do best in §g") + best + "§7"
                    + tr(", am schwächsten in §h", ", worst in §h") + worst + "§7"
                    + tr(" (ab 5 Runden je Modus).", " (from 5 rounds per mode)."));
        } else if (best == null) {
            say("§8" + tr("Ein Vergleich kommt, sobald ein Modus mindestens 5 Runden hat.",
                    "A comparison appears once a mode has at least 5 rounds."));
        }
    }

    private static void say(final String s) {
        // Assumes the player exists; show() checks that before any call.
        Minecraft.func_71410_x().field_71439_g.func_145747_a(SignalText.component(s));
    }

    /**
     * Variantenerkennung für einen beliebigen Text, zum Testen.
     */
    public static String debugVariant(final String text) {
        return variantOf(text);
    }

    /** Die rohen Höchstwerte des Scans: Teams/Spieler je Team. */
    public static String debugRaw() {
        return maxTeams + "/" + maxPerTeam;
    }

    /** Die Einordnung für eine feste Reihe von Aufteilungen. */
    public static String debugClassify() {
        // Expected output is "Solo,Doppel,3v3v3v3,4v4v4v4,4v4," with the last entry empty.
        return classify(8, 1) + "," + classify(8, 2) + "," + classify(4, 3) + ","
                + classify(4, 4) + "," + classify(2, 4) + "," + classify(8, 3);
    }
}
