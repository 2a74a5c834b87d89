/*
 * Static facade over SimRealMaps, SimHumans and SimDefenses: it starts loading and rebuilding,
 * reports busy state and progress, and turns their statistics into display lines. learned() builds
 * one list in which lines starting with "#" are headings and the others carry § colour codes.
 * Values come straight from SimHumans.stats() and SimDefenses.learned() when learned() is called.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Zugriff auf die eingebaute Datenbank. Die Arbeit erledigen SimRealMaps, SimHumans und SimDefenses. */
public final class RecordingDatabase {
    private RecordingDatabase() {}

    /** Einlese-Fortschritt und Ergebnis für die Anzeige in den Aufnahmen. */
    public static final class Db {
        public int files, usable, named, pristine;
        public long bytes;
        public final List<DbMap> maps = new ArrayList<>();
    }

    public static final class DbMap {
        public String name = "";
        public int rounds, pristine, teams;
        public boolean built;
        public String note = "";
        public long last;
    }

    /** Teams einer Runde schätzen. */
    public static void guessTeams(Replay3D r) { new SimHumans.Builder().assignTeams(r); }

    /** Ausführliche Ausgaben von SimRealMaps ein- oder ausschalten. */
    public static void debugVerbose(boolean v) { SimRealMaps.verbose = v; }

    /** Aktuelle Datenbank-Anzeige (für die Aufnahmen-Übersicht). */
    public static Db maps() { return SimRealMaps.db(); }

    /**
     * Starts asynchronous loading in all three sources.
     */
    public static void refresh() {
        SimRealMaps.loadAsync(); SimHumans.loadAsync(); SimDefenses.loadAsync();
    }

    /**
     * Rebuilds only SimRealMaps and SimHumans.
     */
    public static void rebuild() { SimRealMaps.rebuild(); SimHumans.rebuild(); }

    /**
     * Reflects only SimRealMaps and SimHumans loading.
     */
    public static boolean busy() { return SimRealMaps.loading() || SimHumans.loading(); }

    public static String progress() { return SimRealMaps.progress(); }

    /** Kurzer, übersetzter Grund, warum eine Aufnahme nicht auswertbar ist. */
    public static String why(String note) {
        // Checks run in order on prefixes and substrings; a note matching none is passed to Lang.t
        // as it is.
        if (note == null || note.isEmpty()) return Lang.t("nicht auswertbar");
        if (note.startsWith("kein Spawn")) return Lang.t("Rundenbeginn fehlt in der Aufnahme");
        if (note.contains("Team-Inseln")) return Lang.t("Team-Inseln nicht eindeutig");
        if (note.startsWith("nur ")) return Lang.t("zu wenig von der Map gesehen");
        if (note.startsWith("zu groß")) return Lang.t("zu groß für den Simulator");
        return Lang.t(note);
    }

    // ---- Befunde: was die Bots nachspielen ----

    private static String sec(float s) { return Float.isNaN(s) ? "§8–" : String.format(Locale.ROOT, "%.1f s", s); }

    /**
     * NaN shows a grey dash; 125.7 s truncates to 125, giving "2:05".
     */
    private static String min(float s) {
        return Float.isNaN(s) ? "§8–" : String.format(Locale.ROOT, "%d:%02d", (int) s / 60, (int) s % 60);
    }

    /**
     * Joins each value with a grey slash separator; [1.5, NaN] gives "1.5 s §8/ §f§8–".
     */
    private static String gens(float[] v) { StringBuilder b = new StringBuilder(); for (int i = 0; i < v.length; i++) b.append(i == 0 ? "" : " §8/ §f").append(sec(v[i])); return b.toString(); }

    /** Zahl der zugrunde liegenden Messungen sichtbar machen – Werte unter 5 sind vorläufig. */
    private static String sure(int n) { return n == 0 ? "" : n < 5 ? " §e" + Lang.t("vorläufig") + " §8(" + n + ")" : " §8(" + n + Lang.t(" Messungen") + ")"; }

    /** Was die eingebaute Datenbank den Bots mitgibt – als Zeilen für die Aufnahmen-Übersicht.
     * Bevorzugt echte Befunde; wo es noch keine gibt, gelten die Standardwerte.
     * "#" kennzeichnet Überschriften. */
    public static List<String> learned() {
        List<String> l = new ArrayList<>();
        SimHumans.Stats s = SimHumans.stats();
        // While SimHumans is loading, the list holds only this one line.
        if (SimHumans.loading()) { l.add("§7" + Lang.t("Wird eingelesen …")); return l; }

        l.add("#" + Lang.t("Kampf und Bewegung"));
        if (s.rounds == 0) {
            l.add("§7" + Lang.t("Noch keine Aufnahmen – Bots nutzen Standardwerte"));
        } else {
            l.add("§7" + Lang.t("Aus ") + "§f" + s.rounds + "§7" + Lang.t(" Runden, ") + "§f" + s.players + "§7" + Lang.t(" Spielern, ") + "§f" + SimHumans.clipCount() + "§7" + Lang.t(" Kampf-Szenen"));
            l.add("§7" + Lang.t("Rush ab ") + "§f" + min(s.rush[2]) + " §8(" + Lang.t("Hälfte der Spieler") + ")");
            l.add("§7" + Lang.t("Abstand im Kampf ") + "§f" + String.format(Locale.ROOT, "%.1f", s.d50) + Lang.t(" Blöcke") + " §8· §7" + Lang.t("Strafen ") + "§f" + Math.round(100 * s.strafeShare) + "%");
            l.add("§7" + Lang.t("Sprint-Sprünge ") + "§f" + String.format(Locale.ROOT, "%.2f/s", s.runJumps) + " §8· §7" + Lang.t("Umschauen ") + "§f" + String.format(Locale.ROOT, "%.0f/min", s.lookArounds));
        }

        l.add("#" + Lang.t("Ausrüstung"));
        if (s.gearPlayers == 0)
            l.add("§7" + Lang.t("Noch nicht gemessen – kommt mit neuen Runden (ab 5.12 aufgenommen)"));
        else {
            // Fewer than 30 gear players marks the share as provisional, a stricter limit than
            // sure() uses.
            l.add("§7" + Lang.t("Von ") + "§f" + s.gearPlayers + "§7" + Lang.t(" Spielern: ") + "§f" + Math.round(100 * s.armorFirst) + "%" + "§7" + Lang.t(" holen zuerst Rüstung") + (s.gearPlayers < 30 ? " §e" + Lang.t("vorläufig") : ""));
            l.add("§7" + Lang.t("Ketten ") + "§f" + min(s.chainSec) + " §8· §7" + Lang.t("Eisen ") + "§f" + min(s.ironSec) + " §8· §7" + Lang.t("Diamant ") + "§f" + min(s.diaSec) + " §8(" + Lang.t("Median") + ")");
        }

        List<BedDefenses.Variant> def = SimDefenses.learned();
        l.add("#" + Lang.t("Bettverteidigungen"));
        if (def.isEmpty()) {
            l.add("§7" + Lang.t("Noch keine – kommen aus Runden mit der Map vom Rundenbeginn"));
        } else {
            l.add("§f" + def.size() + "§7" + Lang.t(" echte Verteidigungen, die Bots nachbauen, z.B.:"));
            // Shows at most two example defences.
            for (int i = 0; i < Math.min(2, def.size()); i++) {
                // With a name such as "A: B", indexOf gives 1, so substring(3) keeps "B".
                String n = def.get(i).name();
                // Name ohne den Teil vor dem Doppelpunkt
                l.add("§7  " + n.substring(n.indexOf(':') + 2) + " §8(" + Lang.t("innen → außen") + ")");
            }
        }

        l.add("#" + Lang.t("Feuerbälle"));
        if (!s.fbMeasured)
            l.add("§7" + Lang.t("Noch nicht gemessen – kommt mit neuen Runden (ab 5.13 aufgenommen)")
                + (s.fbThrows > 0 ? " §8(" + s.fbThrows + ")" : ""));
        else {
            // Shares are stored as fractions and shown as rounded percentages.
            l.add("§7" + Lang.t("Aus ") + "§f" + s.fbThrows + "§7" + Lang.t(" Würfen: ") + "§f" + String.format(Locale.ROOT, "%.2f", s.fbPerMin) + "§7" + Lang.t(" pro Spieler und Minute, ") + "§f" + Math.round(100 * s.fbUsers) + "%§7" + Lang.t(" der Spieler werfen"));
            l.add("§7" + Lang.t("Entfernung ") + "§f" + Math.round(s.fbD50) + Lang.t(" Blöcke") + " §8(" + Math.round(s.fbD25) + "–" + Math.round(s.fbD75) + ") §8· §7" + Lang.t("Treffer ") + "§f" + Math.round(100 * s.fbHit) + "% §8· §7" + Lang.t("Sprünge ") + "§f" + Math.round(100 * s.fbJump) + "%");
        }

        // The round count appears in the heading only when it is positive.
        l.add("#" + Lang.t("Generatoren") + (s.genRounds > 0 ? " §8(" + s.genRounds + Lang.t(" Runden") + ")" : ""));
        if (s.genRounds == 0) l.add("§7" + Lang.t("Noch nicht gemessen – Simulator nutzt Standardwerte"));
        // The generator lines are always printed, even without measured rounds; iron and gold
        // share one reliability note built from the sum of both sample counts.
        l.add("§7" + Lang.t("Schmiede ") + "§f" + Lang.t("Eisen ") + gens(s.iron) + " §8· §f" + Lang.t("Gold ") + gens(s.gold) + " §8(" + Lang.t("8 / 4 Teams") + ")" + sure(s.genN[0] + s.genN[1]));
        l.add("§7" + Lang.t("Diamant I–III ") + "§f" + gens(s.dia) + sure(s.genN[2]));
        l.add("§7" + Lang.t("Smaragd I–III ") + "§f" + gens(s.em) + sure(s.genN[3]));
        return l;
    }
}
