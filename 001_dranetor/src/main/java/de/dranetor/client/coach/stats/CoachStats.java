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
 * Persistente Kennzahlen über alle Kämpfe samt ausgelöster Tipps. Wird als JSON atomar geschrieben.
 */
public final class CoachStats {
    /**
     * Pretty printing keeps the stats file readable by hand; load accepts either layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until load runs. Until then save writes nothing and changes stay in memory only.
     */
    private static File file;
    /**
     * Replaced outright on load and reset, so a reference from get() taken earlier no longer sees
     * later updates.
     */
    private static Data data = new Data();
    /** Set when the file exists but cannot be read; save then leaves it as it is. */
    private static boolean unreadable;

    /** Aufsummierte Werte aller Kämpfe. */
    public static final class Data {
        public int fights;
        public int wins;
        public int losses;
        public long hitsGiven;
        public long hitsTaken;
        public long clicks;
        public long missClicks;
        public long bestComboSum;
        public long hitsSprinting;
        public long hitsAir;
        public double distanceSum;
        public long sprintResets;
        public long sprintLost;
        public long comboFollowUps;
        public long ticks;
        public long retreatTicks;
        public long blockTicks;
        public long durationMsSum;
        /** Tipp-Schlüssel → wie oft der Tipp in Kämpfen aufkam. */
        public Map<String, Integer> tipCounts = new LinkedHashMap<>();
    }

    private CoachStats() {
    }

    public static Data get() {
        return data;
    }

    /** Lädt die Statistik-Datei. Fehlende oder unlesbare Datei lässt die aktuelle Statistik unverändert. */
    public static void load(File f) {
        // Remembered even when the file is missing, so the first save creates it there.
        file = f;
        if (!f.isFile()) {
            return;
        }
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            // An empty file makes Gson return null, which keeps the current stats. Fields absent
            // from the JSON keep their defaults from Data.
            Data d = GSON.fromJson(r, Data.class);
            if (d != null) {
                // An explicit "tipCounts": null in the file would otherwise break add and
                // mostCommonTip.
                if (d.tipCounts == null) {
                    d.tipCounts = new LinkedHashMap<>();
                }
                data = d;
            }
        } catch (Exception e) {
            unreadable = true;
            KampfCoachMod.LOG.warn("Statistik konnte nicht gelesen werden: " + e);
        }
    }

    /** Nimmt ein ausgewertetes Gefecht in die Statistik auf und speichert. */
    public static void add(Fight f, List<Tip> tips) {
        Data d = data;
        d.fights++;
        // Any other result counts toward fights but toward neither wins nor losses.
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
        // A tip listed twice in one fight is counted twice.
        for (Tip t : tips) {
            Integer old = d.tipCounts.get(t.key);
            d.tipCounts.put(t.key, old == null ? 1 : old + 1);
        }
        // Every fight rewrites the whole file.
        save();
    }

    /** Setzt die komplette Statistik zurück. */
    public static void reset() {
        data = new Data();
        unreadable = false;
        save();
    }

    /** Häufigster Tipp über alle Kämpfe — oder {@code null} ohne Tipp-Daten. */
    public static Tip mostCommonTip() {
        Tip best = null;
        int max = 0;
        // The strict > keeps the earliest entry in insertion order on a tie. Counts of zero or
        // less are never picked.
        for (Map.Entry<String, Integer> e : data.tipCounts.entrySet()) {
            // Keys from the file with no matching Tip are skipped.
            Tip t = Tip.byKey(e.getKey());
            if (t != null && e.getValue() != null && e.getValue() > max) {
                max = e.getValue();
                best = t;
            }
        }
        return best;
    }

    /** Wie oft ein bestimmter Tipp insgesamt aufgetaucht ist. */
    public static int tipCount(Tip t) {
        // A key that was never recorded counts as 0.
        Integer v = data.tipCounts.get(t.key);
        return v == null ? 0 : v;
    }

    private static void save() {
        if (file == null || unreadable) {
            return;
        }
        try {
            JsonFiles.writeAtomic(file, GSON.toJson(data));
        } catch (Exception e) {
            KampfCoachMod.LOG.warn("Statistik konnte nicht gespeichert werden: " + e);
        }
    }
}
