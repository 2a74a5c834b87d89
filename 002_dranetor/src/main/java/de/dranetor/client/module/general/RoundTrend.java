/*
 * Keeps a rolling history of finished rounds as a JSON array in a data file and builds a trend
 * text from it. Every entry point calls load(), which re-reads the file each time and sets the
 * shared unreadable flag when reading throws. add() and debugAdd() stop on that flag instead of
 * writing over a file they could not parse. add() stores one compact object per round, lets
 * RoundInsights add its fields and keeps only the newest MAX entries. report() compares the newest
 * 10 rounds with up to 10 before them using averages and arrows, and names the most frequent cause
 * of death.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Langzeit-Vergleich für den KI-Coach: hängt jede Runde als kompakte Kennzahlen an eine
 * Datei an (Map, Bewertung, Sieg, Kills/Finals/Betten/Tode, Dauer, Todesursachen) und fasst
 * die letzten Runden gegen die davor zusammen.
 */
final class RoundTrend {
    /**
     * Only add() trims to this; debugAdd() appends without trimming.
     */
    private static final int MAX = 100; // ältere Runden fallen raus

    private RoundTrend() {
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static File file() {
        return ClientConfig.dataFile("ki-verlauf.json");
    }

    /** Set by load() when the file exists but could not be read. */
    private static boolean unreadable;

    /**
     * A missing file or content that is not an array yields an empty array without setting the
     * flag; only an exception sets it.
     */
    private static JsonArray load() {
        unreadable = false;
        try {
            File f = file();
            if (f.isFile()) {
                JsonElement e = new JsonParser().parse(JsonFiles.read(f));
                if (e.isJsonArray()) return e.getAsJsonArray();
            }
        } catch (Exception e) {
            unreadable = true;
            BwLog.LOG.warn("KI-Verlauf nicht lesbar: " + e);
        }
        return new JsonArray();
    }

    /** Eine abgeschlossene Runde anhängen. */
    static void add(AiCoach.RoundLog r, int score, List<String> deathCauses) {
        JsonArray all = load();
        if (unreadable) return;
        JsonObject o = new JsonObject();
        o.addProperty("time", System.currentTimeMillis());
        o.addProperty("map", r.map == null ? "" : r.map);
        o.addProperty("score", score);
        o.addProperty("won", r.won);
        o.addProperty("kills", r.kills);
        o.addProperty("finals", r.finals);
        o.addProperty("beds", r.beds);
        // The death count is taken from the causes list, so deaths and causes always agree in
        // size.
        o.addProperty("deaths", deathCauses.size());
        o.addProperty("sec", r.durationSec);
        o.addProperty("sim", r.sim);
        JsonArray causes = new JsonArray();
        for (String c : deathCauses) causes.add(new JsonPrimitive(c));
        o.add("causes", causes);
        // Runs before the object is appended, so the fields it adds are saved with it.
        RoundInsights.store(o, r); // Timeline-Einsichten mitspeichern
        all.add(o);
        JsonArray trimmed = new JsonArray();
        // Keeps the newest MAX entries, e.g. 101 entries start copying at index 1 and drop the
        // oldest.
        for (int i = Math.max(0, all.size() - MAX); i < all.size(); i++) trimmed.add(all.get(i));
        try {
            JsonFiles.writeAtomic(file(), trimmed.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("KI-Verlauf nicht gespeichert: " + e);
        }
    }

    /** Alle gespeicherten Runden (neueste zuletzt). */
    static List<JsonObject> all() {
        List<JsonObject> out = new ArrayList<>();
        // Elements that are not objects are skipped; an unreadable file gives an empty list.
        for (JsonElement e : load())
            if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    /** Test-Hilfe: Objekt direkt in die Datei schreiben. */
    static void debugAdd(JsonObject o) {
        JsonArray all = load();
        if (unreadable) return;
        all.add(o);
        try {
            JsonFiles.writeAtomic(file(), all.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("KI-Verlauf nicht gespeichert: " + e);
        }
    }

    /**
     * Booleans count as 1 or 0, and missing keys count as 0 but still add to the divisor, e.g. won
     * true, false and missing averages 1/3; an empty list gives 0.
     */
    private static double avg(List<JsonObject> rounds, String key) {
        if (rounds.isEmpty()) return 0;
        double s = 0;
        for (JsonObject o : rounds) s += o.has(key)
                ? (o.get(key).getAsJsonPrimitive().isBoolean() ? (o.get(key).getAsBoolean() ? 1 : 0)
                : o.get(key).getAsDouble()) : 0;
        return s / rounds.size();
    }

    /**
     * Differences below eps give a neutral arrow; otherwise the arrow follows the sign of the
     * change and the colour code depends on whether the change is an improvement, e.g. deaths 2.0
     * against 3.0 with eps 0.5 gives a down arrow marked as better.
     */
    private static String arrow(double now, double before, boolean higherIsBetter, double eps) {
        double d = now - before;
        if (Math.abs(d) < eps) return "§7\u2192";
        boolean better = higherIsBetter ? d > 0 : d < 0;
        return (better ? "§g" : "§h") + (d > 0 ? "\u2191" : "\u2193");
    }

    /** Verlaufs-Block für den Rundenbericht — leer bei zu wenig Daten. */
    static String report() {
        JsonArray all = load();
        // Fewer than three stored rounds, including an unreadable file, give an empty block.
        if (all.size() < 3) return "";
        List<JsonObject> last = new ArrayList<>(), before = new ArrayList<>();
        // Walks newest first: the first 10 go into last, the next 10 into before, and it stops at
        // 20, e.g. 14 rounds give 10 and 4.
        for (int i = all.size() - 1; i >= 0 && last.size() + before.size() < 20; i--)
            (last.size() < 10 ? last : before).add(all.get(i).getAsJsonObject());
        StringBuilder sb = new StringBuilder();
        sb.append("\n§b§l").append(tr("Dein Trend", "Your trend")).append(" §7(").append(tr("letzte ", "last ")).append(last.size())
                .append(tr(" Runden", " rounds")).append(before.isEmpty() ? "" : tr(" gegen die davor", " vs. the ones before")).append(")\n");
        double score = avg(last, "score"), win = avg(last, "won") * 100,
                kills = avg(last, "kills"), deaths = avg(last, "deaths");
        // Arrows need at least three earlier rounds, e.g. 12 rounds give 2 in before, so the
        // header says "vs. the ones before" but no arrows are drawn.
        boolean cmp = before.size() >= 3;
        // Thresholds are 3 rating points, 5 win percentage points and 0.5 for kills and deaths;
        // the win average is scaled to a percentage.
        sb.append("§7").append(tr("Ø Bewertung ", "Avg rating ")).append("§f").append(Math.round(score))
                .append(cmp ? " " + arrow(score, avg(before, "score"), true, 3) : "")
                .append("   ").append("§7").append(tr("Siege ", "Wins ")).append("§f").append(Math.round(win)).append("%")
                .append(cmp ? " " + arrow(win, avg(before, "won") * 100, true, 5) : "").append('\n');
        sb.append("§7").append(tr("Ø Kills ", "Avg kills ")).append("§f").append(String.format(Locale.ROOT, "%.1f", kills))
                .append(cmp ? " " + arrow(kills, avg(before, "kills"), true, 0.5) : "")
                .append("   ").append("§7").append(tr("Ø Tode ", "Avg deaths ")).append("§f")
                .append(String.format(Locale.ROOT, "%.1f", deaths))
                .append(cmp ? " " + arrow(deaths, avg(before, "deaths"), false, 0.5) : "").append('\n');
        // häufigste Todesursache der letzten Runden (Muster-Hinweis)
        Map<String, Integer> causes = new HashMap<>();
        // Only the newest ten rounds feed the cause count.
        int total = 0;
        for (JsonObject o : last)
            if (o.has("causes")) for (JsonElement c : o.getAsJsonArray("causes")) {
                causes.merge(c.getAsString(), 1, Integer::sum);
                total++;
            }
        String top = null;
        // Strictly greater keeps the first entry seen on a tie, and HashMap iteration order
        // decides which entry that is.
        for (Map.Entry<String, Integer> e : causes.entrySet())
            if (top == null || e.getValue() > causes.get(top)) top = e.getKey();
        // Needs at least three recorded causes, e.g. Void 2 of 3 gives 67%, which also triggers
        // the void hint at 40% or more.
        if (top != null && total >= 3) {
            int pct = Math.round(100f * causes.get(top) / total);
            sb.append("§7").append(tr("Häufigster Tod: ", "Most common death: ")).append("§e").append(top)
                    .append(" §7(").append(pct).append("%)");
            if (top.equals("Void") && pct >= 40)
                sb.append(" §8\u2013 ").append(tr("Void-Warnung und Brücken mit Rand helfen", "void warning and bridges with edges help"));
            sb.append('\n');
        }
        return sb.toString();
    }
}
