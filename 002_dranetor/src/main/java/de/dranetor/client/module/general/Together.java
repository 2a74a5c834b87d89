/*
 * Works out, from the saved round archive, which players you played alongside and how your results
 * looked with each of them. refresh() runs compute() on a daemon thread and stores the outcome in
 * the shared volatile result, which get() hands out and starts on first demand. busy keeps a
 * second computation from starting, and progress holds a "done/total" string while round files are
 * read. compute() reuses a JSON cache of round id to mate names and opens a round's .json.gz
 * through mates() only when that id is missing. verdict() turns a finished Result into a sentence
 * about the partner who lifts the win rate most.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * "Zusammen stärker": ermittelt aus den gespeicherten Runden, mit wem
 * du zusammen gespielt hast, und wie oft ihr dabei gewonnen habt.
 */
public final class Together {
    /** Maximaler Abstand, ab dem ein Mitspieler als nah gilt */
    private static final double CLOSE = 14;
    /** Nur Punkte bis zu diesem ersten Wert werden verglichen */
    private static final float BOND = 25;

    /**
     * Per-player totals over the rounds that player was detected in; wins, finals and beds are
     * summed from the same round entries as the overall Result.
     */
    public static final class Partner {
        public String name;
        public boolean friend;
        public int rounds, wins, finals, beds;

        /**
         * Rounded percentage, 0 when there are no rounds: 2 wins of 3 rounds gives round(66.67) =
         * 67.
         */
        public int winPct() {
            return rounds == 0 ? 0 : Math.round(100f * wins / rounds);
        }
    }

    /**
     * Totals over all counted rounds, plus the partners list, which compute() fills with players
     * seen in at least two rounds, friends first.
     */
    public static final class Result {
        public final List<Partner> partners = new ArrayList<>();
        public int rounds, wins, finals, beds;
        /** Runden, in denen überhaupt ein Kamerad erkannt wurde */
        public int teamRounds;

        public int winPct() {
            return rounds == 0 ? 0 : Math.round(100f * wins / rounds);
        }

        /** Statistik ohne die Runden dieses Partners (zum Vergleich) */
        public int[] without(Partner p) {
            // Partner counts are a subset of these totals because both are incremented in the same
            // loop, so each difference is the stats of the rounds without that partner: 14 rounds
            // with 5 wins minus a partner's 4 rounds with 2 wins leaves 10 rounds with 3 wins.
            return new int[] {rounds - p.rounds, wins - p.wins, finals - p.finals, beds - p.beds};
        }
    }

    /**
     * Shared between the worker thread and callers; volatile, so a newly written value is seen by
     * the other thread.
     */
    private static volatile Result result;
    private static volatile boolean busy;
    private static volatile String progress = "";

    private Together() {
    }

    /** Liefert das letzte Ergebnis; startet bei Bedarf die Berechnung im Hintergrund. */
    public static Result get() {
        // Returns null until the first background run finishes, so callers must handle a missing
        // result.
        if (result == null && !busy) refresh();
        return result;
    }

    /** Ergebnis verwerfen, damit es neu berechnet wird. */
    static void invalidate() {
        // Ignored while a run is in progress, so the result of that run still lands.
        if (!busy) result = null;
    }

    public static String progress() {
        return progress;
    }

    public static void refresh() {
        if (busy) return;
        // busy is set before the thread starts, so calls made during a run return above instead of
        // starting another.
        busy = true;
        Thread t = new Thread(() -> {
            try {
                // On failure result keeps its previous value; the finally block still clears busy
                // and progress, so a later refresh can run.
                result = compute();
            } catch (Exception e) {
                BwLog.LOG.warn("Zusammen stärker: " + e);
            } finally {
                busy = false;
                progress = "";
            }
        }, "Ascend-Zusammen");
        // Daemon thread, so a running computation does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static File cacheFile() {
        return ClientConfig.dataFile("zusammen.json");
    }

    /** Mitspieler je Runde, aus einem Zwischenspeicher
     *  (Rundennummer -&gt; Mitspieler), damit nur neue .gz geöffnet
     *  werden. */
    @SuppressWarnings("unchecked")
    static Result compute() {
        // Round id as string -> mate names. If reading or parsing the cache fails, the map stays
        // partly or fully empty and the affected rounds are read again from their files.
        java.util.Map<String, List<String>> cache = new java.util.HashMap<>();
        try {
            if (cacheFile().isFile()) {
                JsonObject c = new JsonParser().parse(JsonFiles.read(cacheFile())).getAsJsonObject();
                for (java.util.Map.Entry<String, JsonElement> e : c.entrySet()) {
                    List<String> l = new ArrayList<>();
                    for (JsonElement n : e.getValue().getAsJsonArray()) {
                        l.add(n.getAsString());
                    }
                    cache.put(e.getKey(), l);
                }
            }
        } catch (Exception ignored) {
        }
        Result r = new Result();
        java.util.Map<String, Partner> partners = new java.util.LinkedHashMap<>();
        List<RoundArchive.Entry> list = RoundArchive.list();
        File dir = ClientConfig.dataFile("runden");
        boolean changed = false;
        int done = 0;
        // done counts every entry, skipped ones included, so the progress string reaches
        // list.size() at the last entry.
        for (RoundArchive.Entry e : list) {
            done++;
            // Entries flagged sim are skipped and never cached.
            if (e.sim) continue;
            // Von anderen geteilte Runden zählen nicht
            if (e.sharedBy != null && !e.sharedBy.isEmpty()) continue;
            String key = String.valueOf(e.id);
            List<String> mates = cache.get(key);
            // Only uncached rounds open their archive. An empty list is cached too, so a round
            // without detected mates is not reopened next time.
            if (mates == null) {
                progress = done + "/" + list.size();
                mates = mates(new File(dir, e.id + ".json.gz"));
                cache.put(key, mates);
                changed = true;
            }
            r.rounds++;
            r.wins += e.won ? 1 : 0;
            r.finals += e.finals;
            r.beds += e.beds;
            r.teamRounds += mates.isEmpty() ? 0 : 1;
            for (String m : mates) {
                // Partners are keyed by lower-cased name, so spellings that differ only in case
                // merge. The first spelling seen is kept as display name, and friend status is
                // looked up only then.
                Partner p = partners.get(m.toLowerCase());
                if (p == null) {
                    p = new Partner();
                    p.name = m;
                    p.friend = Friends.isFriend(m);
                    partners.put(m.toLowerCase(), p);
                }
                p.rounds++;
                p.wins += e.won ? 1 : 0;
                p.finals += e.finals;
                p.beds += e.beds;
            }
        }
        // Zwischenspeicher zurückschreiben
        if (changed) {
            JsonObject c = new JsonObject();
            for (java.util.Map.Entry<String, List<String>> en : cache.entrySet()) {
                JsonArray a = new JsonArray();
                for (String n : en.getValue()) a.add(new com.google.gson.JsonPrimitive(n));
                c.add(en.getKey(), a);
            }
            try {
                JsonFiles.writeAtomic(cacheFile(), c.toString());
            } catch (Exception e) {
                BwLog.LOG.warn("Zusammen stärker: Zwischenspeicher nicht geschrieben: " + e);
            }
        }
        for (Partner p : partners.values()) {
            // Players seen in just one round are dropped.
            if (p.rounds >= 2) r.partners.add(p);
        }
        // Friends come before non-friends, then more shared rounds first; List.sort is stable, so
        // ties keep first-seen order.
        r.partners.sort((a, b) -> a.friend != b.friend ? (a.friend ? -1 : 1) : b.rounds - a.rounds);
        return r;
    }

    /**
     * Mitspieler aus einer Runde: steht eine "mates"-Liste in der Datei,
     * wird sie übernommen. Sonst zählt jeder Spieler, der in mindestens
     * drei verglichenen Punkten und in mindestens der Hälfte davon nah
     * am eigenen Weg war.
     */
    @SuppressWarnings("deprecation")
    static List<String> mates(File f) {
        // Returns names, or an empty list when the file is missing or lacks path or players data.
        // Any exception is swallowed and the names added before it are returned.
        List<String> out = new ArrayList<>();
        if (!f.isFile()) return out;
        try (Reader rd = new InputStreamReader(
                new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8)) {
            JsonObject o = new JsonParser().parse(rd).getAsJsonObject();
            // A stored mates list takes priority over the position comparison.
            if (o.has("mates")) {
                for (JsonElement n : o.getAsJsonArray("mates")) out.add(n.getAsString());
                return out;
            }
            if (!o.has("path") || !o.has("players")) return out;
            // Own path as triples; at() matches on the first value of each triple, and the other
            // two are the compared coordinates.
            List<float[]> me = flat(o.getAsJsonArray("path"));
            if (me.isEmpty()) return out;
            for (java.util.Map.Entry<String, JsonElement> e
                    : o.getAsJsonObject("players").entrySet()) {
                JsonObject p = e.getValue().getAsJsonObject();
                if (!p.has("pts")) continue;
                int near = 0, seen = 0;
                for (float[] v : flat(p.getAsJsonArray("pts"))) {
                    // Points whose first value exceeds BOND are not compared.
                    if (v[0] > BOND) continue;
                    float[] m = at(me, v[0]);
                    seen++;
                    // Distance in the plane of the second and third values; below CLOSE counts as
                    // near.
                    if (Math.hypot(m[1] - v[1], m[2] - v[2]) < CLOSE) near++;
                }
                // Example: 4 compared points with 2 near gives 2*2 >= 4, so the player counts; 3
                // points with 1 near does not.
                if (seen >= 3 && near * 2 >= seen) out.add(e.getKey());
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Splits a flat number array into consecutive triples. A trailing remainder of one or two
     * values is dropped, so 7 values give 2 triples.
     */
    private static List<float[]> flat(JsonArray a) {
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i + 2 < a.size(); i += 3) {
            out.add(new float[] {a.get(i).getAsFloat(), a.get(i + 1).getAsFloat(), a.get(i + 2).getAsFloat()});
        }
        return out;
    }

    /**
     * Linear search for the point whose first value is closest to s; on ties the earlier point
     * stays because the comparison is strict. The caller ensures path is non-empty.
     */
    private static float[] at(List<float[]> path, float s) {
        float[] best = path.get(0);
        for (float[] p : path) {
            if (Math.abs(p[0] - s) < Math.abs(best[0] - s)) best = p;
        }
        return best;
    }

    /** Satz über den Partner, mit dem die Siegquote im Vergleich zu den
     *  übrigen Runden am stärksten steigt. null: kein Partner hebt sie
     *  mindestens um Faktor 1,1. */
    public static String verdict(Result r) {
        Partner best = null;
        double bestRatio = 0;
        for (Partner p : r.partners) {
            // Partners with fewer than 3 rounds or no wins are not considered.
            if (p.rounds < 3 || p.wins == 0) continue;
            int[] w = r.without(p);
            double other = w[0] == 0 ? 0 : (double) w[1] / w[0];
            // When the other rounds have no wins, or there are none, ratio is fixed at 9.0.
            // Example: partner won 2 of 4 = 0.5, the others 3 of 10 = 0.3, so ratio is 1.67 and
            // the text reads "1,7× so oft (50 % Siege)".
            double ratio = other <= 0 ? 9.0 : (double) p.wins / p.rounds / other;
            if (ratio > bestRatio) {
                bestRatio = ratio;
                best = p;
            }
        }
        if (best == null || bestRatio < 1.1) return null;
        // From 1.8 on the wording is rounded: below 2.5 it says "doppelt", otherwise "fast N×",
        // e.g. ratio 3.2 gives "fast 3×" and the fixed 9.0 gives "fast 9×".
        if (bestRatio >= 1.8) {
            return "Mit " + best.name + " gewinnst du "
                    + (bestRatio >= 2.5 ? "fast " + Math.round(bestRatio) + "× " : "doppelt ")
                    + "so oft!";
        }
        // knapper Vorsprung: nüchterne Angabe mit Faktor und Siegquote
        return "Mit " + best.name + " gewinnst du "
                + String.format(java.util.Locale.GERMANY, "%.1f",
                bestRatio) + "× so oft (" + best.winPct() + " % Siege).";
    }

    /** Setzt das Ergebnis direkt. */
    public static void debugSet(Result r) {
        // Replaces the shared result without touching busy; a running computation can still
        // overwrite it when it finishes.
        result = r;
    }
}
