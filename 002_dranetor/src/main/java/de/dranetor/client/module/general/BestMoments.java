package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sammlung der besten Momente aus allen gespeicherten Runden.
 *
 * <p>Finden ist teuer (das Replay muss gelesen und durchgerechnet werden),
 * also gibt es einen persistenten Index, der je Runde nur die <em>Zahlen</em>
 * der Momente speichert, nicht die Replays. Erkannt wird über
 * {@link ReplayHighlights}.
 */
public final class BestMoments {
    private static final int VERSION = 1;
    /**
     * Zuletzt aufgebaute Momente; wird vom Hintergrund-Thread als Ganzes ersetzt.
     */
    private static volatile List<Moment> all;

    /** Ein Moment mit genug Daten, um die Liste zu filtern, sortieren und
     * anzuzeigen, ohne das Replay erneut zu laden.
     */
    public static final class Moment {
        public final long round;
        public final float at, from;
        /** Art des Highlights (Nummer aus {@link ReplayHighlights.Highlight}). */
        public final int kind;
        public final int weight;
        /** Titel des Highlights; fließt in die Gewichtung ein. */
        public final String title;
        /** Karte der Runde. */
        public String map = "";
        /** Ob die Runde gewonnen wurde. */
        public boolean won;

        Moment(long round, float at, float from, int kind, String title) {
            this.round = round;
            this.at = at;
            this.from = from;
            this.kind = kind;
            this.title = title;
            weight = weight(kind, title);
        }
    }

    /**
     * Archiv-Revision, für die {@link #all} aufgebaut wurde; {@code -1} = noch keine.
     */
    private static volatile int builtFor = -1;

    /** Aufbau läuft bereits; verhindert einen zweiten gleichzeitigen Aufbau. */
    private static volatile boolean building;

    /** Fortschritt des Aufbaus: {fertig, gesamt}, nur eigene, nicht simulierte Runden. */
    public static volatile int[] progress = {0, 0};

    private BestMoments() {}

    /** Gewichtung eines Moments für die Sortierung; Mehrfachkills steigen mit der Anzahl. */
    static int weight(int kind, String title) {
        switch (kind) {
            // Example for kind 1: "Triple Final ..." gives 15 * 3 + 10 + 40 = 95; a title without
            // a leading number counts as 4 kills.
            case 0: return 30;
            case 1: {
                /* Die Kill-Anzahl steht im Titel: Doppel/Double und Triple als
                 * Wort, sonst als führende Zahl (Standard 4).
                 */
                int n;
                if (title.startsWith("Doppel") || title.startsWith("Double")) n = 2;
                else if (title.startsWith("Triple")) n = 3;
                else { n = 4; try { n = Integer.parseInt(title.replaceAll("^(\\d+).*", "$1")); } catch (NumberFormatException ignored) {} }
                return 15 * n + (title.contains("Final") ? 10 : 0) + 40;
            }
            case 2: return 42;
            case 3: return 55;
            case 4: return 50;
            default: return 5;
        }
    }

    /** Die Momente. Der Aufbau läuft in einem Hintergrund-Thread; bis dahin kann {@code null} kommen. */
    public static List<Moment> get() {
        List<RoundArchive.Entry> list = RoundArchive.list();
        // Rebuilds when nothing is built yet or the archive revision changed; while a build runs
        // the previous list, possibly null, is returned.
        if ((all == null || builtFor != RoundArchive.revision()) && !building) {
            building = true;
            // Kopie für den Hintergrund-Thread
            final List<RoundArchive.Entry> copy = new ArrayList<>(list);
            final int rev = RoundArchive.revision();
            Thread t = new Thread(() -> {
                try {
                    List<Moment> built = build(copy);
                    all = built;
                    builtFor = rev;
                } catch (Throwable e) {
                    BwLog.LOG.warn("Beste Momente: " + e);
                } finally {
                    // Cleared even after a failure, so the next call starts a new build.
                    building = false;
                }
            }, "bw-best-moments");
            // Daemon so it never keeps the JVM alive on exit.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        return all;
    }

    private static File cacheFile() {
        return ClientConfig.dataFile("momente.json");
    }

    /**
     * Liest den Index, erkennt die Momente fehlender Runden und schreibt den
     * Index zurück, wenn sich etwas geändert hat. Runden, die nicht mehr in der
     * Liste sind, fallen dabei aus dem Index.
     */
    private static List<Moment> build(List<RoundArchive.Entry> list) {
        Map<String, JsonArray> cached = readCache();
        JsonObject next = new JsonObject();
        List<Moment> out = new ArrayList<>();
        int done = 0, total = 0;
        // Uses the same filter as the loop below, so progress reaches total exactly.
        for (RoundArchive.Entry e : list) if (!e.sim && e.sharedBy.isEmpty()) total++;
        progress = new int[] {0, total};
        boolean fresh = false;
        for (RoundArchive.Entry e : list) {
            if (e.sim || !e.sharedBy.isEmpty()) continue; // nur eigene, echte Runden
            String id = String.valueOf(e.id);
            JsonArray entries = cached.get(id);
            // Only rounds missing from the index are loaded; fresh forces a rewrite.
            if (entries == null) {
                entries = new JsonArray();
                fresh = true;
                try {
                    RoundArchive.Loaded l = RoundArchive.load(e.id);
                    if (l != null && l.round != null) {
                        // Replay aus der Runde, sonst aus der eigenen Datei.
                        Replay3D replay = l.round.replay != null && !l.round.replay.isEmpty() ? l.round.replay : RoundArchive.loadReplay(e.id);
                        if (replay != null && replay.isEmpty()) replay = null;
                        for (ReplayHighlights.Highlight h : ReplayHighlights.find(l.round, replay)) {
                            // Kind 5 is never stored in the index.
                            if (h.kind == 5) continue;
                            JsonArray m = new JsonArray();
                            // Stored order is at, from, kind, title; the reader below depends on
                            // these indices.
                            m.add(new JsonPrimitive(h.at));
                            m.add(new JsonPrimitive(h.from));
                            m.add(new JsonPrimitive(h.kind));
                            m.add(new JsonPrimitive(h.title));
                            entries.add(m);
                        }
                    }
                } catch (Throwable badRound) {
                    // Eine unlesbare Runde bleibt ohne Momente; die anderen laufen weiter.
                    BwLog.LOG.info("Beste Momente: Runde " + e.id + " nicht lesbar: " + badRound);
                }
            }
            // A round that failed to load is stored with an empty array, so it is not retried on
            // later builds.
            next.add(id, entries);
            for (JsonElement je : entries) {
                JsonArray m = je.getAsJsonArray();
                Moment mo = new Moment(e.id, m.get(0).getAsFloat(), m.get(1).getAsFloat(),
                        m.get(2).getAsInt(), m.get(3).getAsString());
                mo.map = e.map == null ? "" : e.map;
                mo.won = e.won;
                out.add(mo);
            }
            // A new array each time, so readers never see done and total from different steps.
            progress = new int[] {++done, total};
        }
        // Nur bei Veränderung zurückschreiben.
        if (fresh || cached.size() != next.entrySet().size()) writeCache(next);
        // Gewicht absteigend, dann Siege vor Niederlagen, dann neueste Runde zuerst.
        out.sort((a, b) -> a.weight != b.weight ? b.weight - a.weight
            : a.won != b.won ? (a.won ? -1 : 1) : Long.compare(b.round, a.round));
        return out;
    }

    private static Map<String, JsonArray> readCache() {
        Map<String, JsonArray> out = new HashMap<>();
        File f = cacheFile();
        if (!f.isFile()) return out;
        try {
            JsonObject o = new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            // A version mismatch yields an empty map, so every round is recomputed and the index
            // rewritten.
            if (!o.has("v") || o.get("v").getAsInt() != VERSION || !o.has("rounds")) return out; // unbekanntes Format → neu
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("rounds").entrySet()) out.put(e.getKey(), e.getValue().getAsJsonArray());
        } catch (Exception e) {
            out.clear(); // kaputter Index → neu, kein Abbruch
        }
        return out;
    }

    private static void writeCache(JsonObject rounds) {
        JsonObject o = new JsonObject();
        o.addProperty("v", VERSION);
        o.add("rounds", rounds);
        try {
            File f = cacheFile();
            // The index is only replaced after the full content was written to the temporary file.
            File tmp = new File(f.getPath() + ".tmp");
            Files.write(tmp.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING); // ersetzt die alte Datei
        } catch (Exception e) {
            BwLog.LOG.warn("Beste Momente nicht gespeichert: " + e);
        }
    }
}
