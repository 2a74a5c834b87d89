/*
 * Keeps running totals over all fights in one static Data object and stores them as pretty-printed
 * JSON. load() sets the file and must come first, because save() does nothing while no file is
 * set, so add() and reset() then only change memory. add() sums one Fight's counters, counts each
 * tip key and rewrites the whole file. If the file could not be read, writing stays blocked until
 * reset() replaces the totals. mostCommonTip() and tipCount() only read tipCounts.
 */
package de.dranetor.client.coach.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.dranetor.client.coach.KampfCoachMod;
import de.dranetor.client.coach.fight.Fight;
import de.dranetor.client.coach.fight.Tip;
import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dauerhafte Bilanz über alle Kämpfe, als JSON-Datei gespeichert.
 */
public final class CoachStats {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Alle Werte aufsummiert.
     */
    public static final class Data {
        /**
         * Every field is a sum over all fights, so averages need dividing by fights (or by ticks
         * for the tick counters).
         */
        public int fights, wins, losses;
        public long hitsGiven, hitsTaken, clicks, missClicks, bestComboSum, hitsSprinting, hitsAir;
        public double distanceSum;
        public long sprintResets, sprintLost, comboFollowUps, ticks, retreatTicks, blockTicks, durationMsSum;
        public Map<String, Integer> tipCounts = new LinkedHashMap<>();
    }

    private static File file;
    private static Data data = new Data();
    /** Set when the file exists but cannot be read; save then leaves it as it is. */
    private static boolean unreadable;

    private CoachStats() {
    }

    public static Data get() {
        return data;
    }

    public static void load(File f) {
        file = f;
        // With no file the defaults stay, but the path is kept, so the first save creates the
        // file.
        if (!f.isFile()) {
            return;
        }
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            Data d = GSON.fromJson(r, Data.class);
            // An empty file parses to null, which keeps the current data.
            if (d != null) {
                // Guards against a null map, so later get and put calls on tipCounts work.
                if (d.tipCounts == null) {
                    d.tipCounts = new LinkedHashMap<>();
                }
                data = d;
            }
        } catch (Exception e) {
            // On a read error the previous data stays, and the file is not written until reset.
            unreadable = true;
            KampfCoachMod.LOG.warn("Statistik konnte nicht gelesen werden: " + e);
        }
    }

    public static void add(Fight f, List<Tip> tips) {
        Data d = data;
        d.fights++;
        // Results other than WIN or LOSS still count as a fight but add to neither tally.
        if (f.result == Fight.Result.WIN) {
            d.wins++;
        } else if (f.result == Fight.Result.LOSS) {
            d.losses++;
        }
        d.hitsGiven += f.hitsGiven;
        d.hitsTaken += f.hitsTaken;
        d.clicks += f.clicks;
        d.missClicks += f.missClicks;
        d.bestComboSum += f.bestCombo;
        d.hitsSprinting += f.hitsSprinting;
        d.hitsAir += f.hitsAir;
        d.distanceSum += f.distanceSum;
        d.sprintResets += f.sprintResets;
        d.sprintLost += f.sprintLost;
        d.comboFollowUps += f.comboFollowUps;
        d.ticks += f.ticks;
        d.retreatTicks += f.retreatTicks;
        d.blockTicks += f.blockTicks;
        d.durationMsSum += f.durationMs();
        // Each tip in the list adds one, so the same tip listed twice counts twice; a key seen for
        // the first time starts at 1.
        for (Tip t : tips) {
            Integer old = d.tipCounts.get(t.key);
            d.tipCounts.put(t.key, old == null ? 1 : old + 1);
        }
        // Each fight rewrites the full file right away.
        save();
    }

    public static void reset() {
        data = new Data();
        // Clearing the flag lets this save overwrite the unreadable file with empty totals.
        unreadable = false;
        save();
    }

    /** Der Tipp, der in den meisten Kämpfen gepasst hat. */
    public static Tip mostCommonTip() {
        Tip best = null;
        int max = 0;
        // The strict > keeps the first entry in insertion order on a tie; keys that Tip.byKey does
        // not know are skipped, and an empty map returns null.
        for (Map.Entry<String, Integer> e : data.tipCounts.entrySet()) {
            Tip t = Tip.byKey(e.getKey());
            if (t != null && e.getValue() != null && e.getValue() > max) {
                max = e.getValue();
                best = t;
            }
        }
        return best;
    }

    public static int tipCount(Tip t) {
        Integer v = data.tipCounts.get(t.key);
        return v == null ? 0 : v;
    }

    private static void save() {
        if (file == null || unreadable) {
            return;
        }
        try {
            // A failed write is only logged, and the in-memory totals stay as they were.
            JsonFiles.writeAtomic(file, GSON.toJson(data));
        } catch (Exception e) {
            KampfCoachMod.LOG.warn("Statistik konnte nicht gespeichert werden: " + e);
        }
    }
}
