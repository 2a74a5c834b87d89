/*
 * Keeps a per-drill history of measured runs in a JSON file and evaluates it for the progress
 * views. The file is parsed once into a cached object that every reader and writer shares; add()
 * appends a timestamped value and rewrites the whole file. runs() and daysSince() count stored
 * runs, while rows() and showChat() compare the average of the earliest runs with the latest ones.
 * Each run is stored as a two-element array of Unix seconds and the value rounded to two decimals.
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
import de.dranetor.client.gui.SignalText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * Trainings-Evaluation: Wirkt mein Training? Pro Übung wird je Lauf ein
 * Messwert gespeichert. Der Vergleich der ersten gegen die letzten Läufe
 * zeigt, ob das Üben wirkt.
 */
public final class ProgressLog {
    /**
     * Chooses the English text when Lang.english() is set, otherwise the German one.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** Höchstzahl gespeicherter Läufe je Übung. */
    private static final int KEEP = 60;

    private static File file() { return ClientConfig.dataFile("drillverlauf.json"); }

    /**
     * Lazily filled cache shared by all methods; null only until the first data() call.
     */
    private static JsonObject data;
    /** Set when the file exists but cannot be read; add() then leaves the file as it is. */
    private static boolean unreadable;

    /**
     * Loads the file once and caches it. A missing or unreadable file leaves an empty object; an
     * existing file that cannot be read is never written over.
     */
    private static synchronized JsonObject data() {
        // The cache is built only once, so later changes to the file on disk are not picked up
        // while it runs.
        if (data == null) {
            data = new JsonObject();
            try {
                File f = file();
                if (f.isFile()) {
                    // A file whose top level is valid JSON but not an object also counts as
                    // unreadable.
                    JsonElement e = new JsonParser().parse(JsonFiles.read(f));
                    if (e.isJsonObject()) data = e.getAsJsonObject();
                    else unreadable = true;
                }
            } catch (Exception e) {
                BwLog.LOG.warn("Übungs-Verlauf nicht lesbar: " + e);
                unreadable = true;
            }
        }
        return data;
    }

    /** Einen Messwert je Lauf ablegen und sofort speichern. */
    static synchronized void add(String key, double value) {
        // Called before the new value is stored.
        GameEvents.afterTraining();
        JsonObject d = data();
        // A new key starts with an empty array, which is put into the object at the end of the
        // method.
        JsonArray a = d.has(key) ? d.getAsJsonArray(key) : new JsonArray();
        JsonArray p = new JsonArray();
        p.add(new JsonPrimitive(System.currentTimeMillis() / 1000L));
        // Rounds to two decimals, for example 0.456 becomes 45.6, then 46, then 0.46.
        p.add(new JsonPrimitive(Math.round(value * 100.0) / 100.0));
        a.add(p);
        while (a.size() > KEEP) { JsonArray cut = new JsonArray();
            for (int i = 1; i < a.size(); i++) cut.add(a.get(i)); a = cut; }
        d.add(key, a);
        // The new value stays in memory even when the file is not written, so views still show it
        // during this session.
        if (unreadable) return;
        // The whole object is rewritten on every call, not just the changed key.
        try { JsonFiles.writeAtomic(file(), d.toString()); }
        catch (Exception e) { BwLog.LOG.warn("Übungs-Verlauf nicht gespeichert: " + e); }
    }

    private static double avg(List<double[]> l, int from, int to) {
        double s = 0; for (int i = from; i < to; i++) s += l.get(i)[1];
        // The divisor is at least 1, so an empty range gives 0 instead of dividing by zero.
        return s / Math.max(1, to - from);
    }

    private static String fmt(String key, double v) {
        // Drills where higher is better show a rounded whole number; the others show one decimal
        // with a German decimal comma plus " s", for example 0.55 becomes "0,6 s".
        return TrainingDrills.upIsBetter(key) ? String.valueOf(Math.round(v)) : String.format(Locale.GERMANY, "%.1f s", v);
    }

    /** Tiefe Kopie aller gespeicherten Verläufe. */
    static synchronized JsonObject copy() {
        // The copy is made by serializing and reparsing, so changes to the result never reach the
        // cache.
        return new JsonParser().parse(data().toString()).getAsJsonObject();
    }

    /** Anzahl der Läufe einer Übungsart (ohne Zahlenendung) seit dem Zeitpunkt in Unix-Sekunden. */
    static synchronized int runs(String base, long sinceSec) {
        int n = 0;
        for (Map.Entry<String, JsonElement> en : data().entrySet()) {
            // Strips trailing digits before comparing, so "tower12" counts for base "tower".
            if (!en.getKey().replaceAll("\\d+$", "").equals(base)) continue;
            for (JsonElement e : en.getValue().getAsJsonArray()) n += e.getAsJsonArray().get(0).getAsLong() >= sinceSec ? 1 : 0;
        }
        return n;
    }

    /** Tage (yyyy-MM-dd) mit mindestens einem Lauf seit dem Zeitpunkt in Unix-Sekunden. */
    static synchronized Set<String> daysSince(long sinceSec) {
        Set<String> out = new HashSet<String>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        for (Map.Entry<String, JsonElement> en : data().entrySet()) {
            for (JsonElement e : en.getValue().getAsJsonArray()) {
                long t = e.getAsJsonArray().get(0).getAsLong();
                // Seconds are turned into milliseconds for Date; the day is formatted in the JVM's
                // default time zone.
                if (t >= sinceSec) out.add(f.format(new Date(t * 1000L)));
            }
        }
        return out;
    }

    /** Eine ausgewertete Übung für die Verlauf-Ansicht. */
    public static final class Row {
        /**
         * Both fields are set in rows(); name is the base name from Career plus any trailing
         * number of the key.
         */
        public String key, name;        // Schlüssel + schöner Anzeigename
        public boolean up;              // true = höher ist besser
        public List<double[]> pts = new ArrayList<double[]>(); // [unix-Sekunden, Messwert]
        public double first, last, best, pct; // erste-5-Schnitt, letzte-5-Schnitt, Bestwert, Entwicklung in %
    }

    /** Wirkt mein Training? – alle bewerteten Übungen mit Auswertung. */
    public static List<Row> rows() {
        JsonObject d = data();
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> en : d.entrySet()) keys.add(en.getKey());
        Collections.sort(keys);
        List<Row> out = new ArrayList<Row>();
        for (String key : keys) {
            Row r = new Row();
            r.key = key;
            for (JsonElement e : d.getAsJsonArray(key)) {
                JsonArray p = e.getAsJsonArray();
                r.pts.add(new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble()});
            }
            if (r.pts.size() < 2) continue;
            r.up = TrainingDrills.upIsBetter(key);
            // k is at most half the runs, so the first and last windows never overlap: 3 runs give
            // k=1, and 12 runs give k=5.
            int k = Math.min(5, r.pts.size() / 2);
            r.first = avg(r.pts, 0, k);
            r.last = avg(r.pts, r.pts.size() - k, r.pts.size());
            // A positive pct always means improvement: timed drills from 0.60 to 0.50 give
            // (0.60-0.50)/0.60*100 ≈ +16.7, and scored drills from 40 to 80 give +100.
            r.pct = r.first == 0 ? 0 : (r.up ? (r.last - r.first) : (r.first - r.last)) / r.first * 100.0;
            r.best = r.up ? -Double.MAX_VALUE : Double.MAX_VALUE;
            for (double[] v : r.pts) r.best = r.up ? Math.max(r.best, v[1]) : Math.min(r.best, v[1]);
            // Removes everything before the first digit, so "straight25" gives "25" and "tower"
            // gives an empty string.
            String num = key.replaceAll("^[^0-9]+", "");
            r.name = Career.drillName(key.replaceAll("\\d+$", "")) + (num.isEmpty() ? "" : " " + num);
            out.add(r);
        }
        return out;
    }

    /** Anzeige-Formatierung eines Messwerts je Übung. */
    public static String format(String key, double v) { return fmt(key, v); }

    /**
     * Prints one chat line per drill with at least two runs, then a summary, and only does so
     * while a player exists.
     */
    public static void showChat() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        JsonObject d = data();
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> en : d.entrySet()) keys.add(en.getKey());
        Collections.sort(keys);
        mc.field_71439_g.func_145747_a(SignalText.component("§8» §g[" + tr("Fortschritt", "Progress") + "] §7" + tr("Wirkt dein Training? Erste 5 gegen letzte 5 Läufe", "Is your training working? First 5 against last 5 runs")));
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
        int shown = 0, better = 0, worse = 0;
        for (String key : keys) {
            JsonArray a = d.getAsJsonArray(key);
            List<double[]> l = new ArrayList<double[]>();
            for (JsonElement e : a) { JsonArray p = e.getAsJsonArray(); l.add(new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble()}); }
            if (l.size() < 2) continue; // noch zu wenig Läufe für einen Vergleich
            boolean up = TrainingDrills.upIsBetter(key);
            // The same window and percentage rule as in rows().
            int k = Math.min(5, l.size() / 2);
            double first = avg(l, 0, k), last = avg(l, l.size() - k, l.size());
            double pct = first == 0 ? 0 : (up ? (last - first) : (first - last)) / first * 100.0;
            double best = up ? Double.MIN_VALUE : Double.MAX_VALUE;
            for (double[] r : l) best = up ? Math.max(best, r[1]) : Math.min(best, r[1]);
            // Changes within ±3 % count as neither better nor worse and get the neutral arrow.
            String arrow = pct > 3 ? "§g▲" : (pct < -3 ? "§h▼" : "§e►");
            if (pct > 3) better++; else if (pct < -3) worse++;
            String name = Career.drillName(key.replaceAll("\\d+$", "")) + (key.replaceAll("^[^0-9]+", "").isEmpty() ? "" : " " + key.replaceAll("^[^0-9]+", ""));
            // For example, "%+.0f" prints 16.7 as "+17"; the date range spans the oldest and
            // newest stored runs.
            mc.field_71439_g.func_145747_a(SignalText.component(String.format(Locale.ROOT,
                "%s §f%s §7%s → %s §8(%+.0f %%) §7%s %s §8· %d %s, %s–%s",
                arrow, name, fmt(key, first), fmt(key, last), pct,
                tr("Bestwert", "best"), fmt(key, best), l.size(), tr("Läufe", "runs"),
                day.format(new Date((long) l.get(0)[0] * 1000L)), day.format(new Date((long) l.get(l.size() - 1)[0] * 1000L)))));
            shown++;
        }
        // With no drill shown there is nothing to compare, so the summary line is skipped.
        if (shown == 0) { mc.field_71439_g.func_145747_a(SignalText.component("§7" + tr("Noch zu wenig Daten – mach jede Übung ein paar Mal, dann siehst du hier deine Entwicklung.", "Not enough data yet – do each drill a few times and your progress shows up here."))); return; }
        // The practice tip is shown only when more drills got worse than better; a tie gives the
        // encouragement.
        mc.field_71439_g.func_145747_a(SignalText.component("§7" + tr("Bilanz: ", "Summary: ") + "§g" + better + " " + tr("besser", "better") + "§7, §h" + worse + " " + tr("schlechter", "worse") + "§7. " + (worse > better ? tr("Tipp: Weniger, dafür bewusst üben – kurze Pausen und eine Übung gezielt wiederholen.", "Tip: practise less but deliberately – short breaks and repeat one drill on purpose.") : tr("Weiter so – bleib dran!", "Keep it up!"))));
    }

    /**
     * Replaces three keys in the cache with eight sample runs each; nothing is written here, but
     * the next add() saves them along with the rest when the file was readable.
     */
    public static void debugFill() {
        long now = System.currentTimeMillis() / 1000L;
        JsonObject d = data();
        String[] keys = {"straight25", "tower12", "kampf60"};
        double[][] vals = {{0.62, 0.58, 0.60, 0.55, 0.52, 0.50, 0.49, 0.47}, {0.90, 0.88, 0.91, 0.90, 0.92, 0.89, 0.93, 0.95}, {40, 44, 52, 55, 61, 70, 74, 80}};
        for (int i = 0; i < keys.length; i++) {
            JsonArray a = new JsonArray();
            for (int j = 0; j < vals[i].length; j++) {
                JsonArray p = new JsonArray();
                // The runs are one day apart: the first is eight days before now and the last is
                // one day before now.
                p.add(new JsonPrimitive(now - (long) (vals[i].length - j) * 86400L));
                p.add(new JsonPrimitive(vals[i][j]));
                a.add(p);
            }
            d.add(keys[i], a);
        }
    }

    private ProgressLog() { }
}
