package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Die Kartenlogik des Trainingzentrums: Karrieredaten, Schwierigkeitsgrade,
 * Drill-Starts und Duelle für die Anzeige gebündelt.
 */
public final class TrainingHub {

    /** Deutsch/englisch je nach Spracheinstellung. */
    private static String tr(String de, String en) {
        // Any value other than true from Lang.english() selects the German text.
        return Lang.english() ? en : de;
    }

    private TrainingHub() {}

    // --- Status-Zeile unter den Karten ----------------------------------------

    /** Aktuelle Serie aus den Karrieredaten. */
    public static int streak() {
        return Career.num("streak");
    }

    // --- Module der Kategorie TRAINING ----------------------------------------

    /** Alle TRAINING-Module, nach Namen sortiert – Grundlage der Hub-Karten. */
    public static List<Module> trainingModules() {
        List<Module> out = new ArrayList<>(ModuleManager.byCategory(Category.TRAINING));
        // Sorts a copy, so the list handed out by ModuleManager keeps its order; the comparison
        // ignores case.
        Collections.sort(out, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /** Ob ein Modul zur Kategorie TRAINING gehört. */
    public static boolean isTrainingModule(Module m) {
        return m != null && m.category == Category.TRAINING;
    }

    // --- Rahmenspiel -----------------------------------------------------------

    /** Alle Drills mit Code für den Quick-Start: {Anzeigename, Code}. */
    public static List<String[]> drills() {
        List<String[]> out = new ArrayList<>();
        for (TrainingDrills.Drill d : TrainingDrills.Drill.values()) {
            // Drills with an empty key are left out of the quick start.
            if (!d.key.isEmpty()) out.add(new String[]{d.title, d.key});
        }
        return out;
    }

    /** Startet einen Drill über denselben Pfad wie der Coach. */
    public static void start(String drillKey) {
        CoachWeek.practice(drillKey);
    }

    /**
     * Geistrennen einschalten, die erste Geist-Quelle wählen, speichern und den
     * Parcours starten.
     */
    public static void startGhostRace() {
        TrainingCamp.GHOSTS.set(true);
        // Always picks the first listed ghost source, whatever was chosen before.
        TrainingCamp.GHOST_SOURCE.set(TrainingCamp.GHOST_SOURCE.options[0]);
        // Saved before the course starts, so the settings persist even if begin fails.
        ClientConfig.save();
        TrainingCamp.begin(TrainingCamp.Mode.PARCOURS);
    }

    /**
     * Eine-Zeile-Trend der zuletzt gelaufenen Strecke zu einem Basiskürzel
     * (Schlüssel „base" plus optionale Ziffern). Ohne Eintrag ein Hinweistext.
     */
    public static String bridgeTrend(String base) {
        ProgressLog.Row latest = null;
        for (ProgressLog.Row row : ProgressLog.rows()) {
            // The base is used as a regex as it stands: "kampf" matches "kampf" and "kampf2", but
            // not "kampfl".
            if (!row.key.matches(base + "[0-9]*")) continue;
            // The newest row wins by the first value of its last point; on a tie the earlier row
            // stays.
            if (latest == null || row.pts.get(row.pts.size() - 1)[0]
                    > latest.pts.get(latest.pts.size() - 1)[0]) latest = row;
        }
        if (latest == null) {
            return tr("Verlauf nach zwei L\u00e4ufen derselben Strecke", "History after two runs of the same course");
        }
        // A negative pct reads as slower and its sign is dropped. Locale.ROOT gives a decimal
        // point, e.g. -3.24 becomes "3.2% langsamer".
        return DrillBoard.title(latest.key) + " \u00b7 " + latest.pts.size()
                + tr(" L\u00e4ufe \u00b7 ", " runs \u00b7 ")
                + String.format(java.util.Locale.ROOT,
                tr("%.1f%% %s", "%.1f%% %s"), Math.abs(latest.pct),
                latest.pct >= 0 ? tr("schneller", "faster") : tr("langsamer", "slower"));
    }

    // --- Fortschritts-Anzeige --------------------------------------------------

    /**
     * Beste Medaille zu einem Basiskürzel – über alle Varianten mit angehängten
     * Ziffern hinweg.
     */
    public static int medal(String base) {
        double best = 0;
        for (Map.Entry<String, Double> e : TrainingDrills.medalMap().entrySet()) {
            // Counts the exact key and every key that is the base plus trailing digits, e.g.
            // "kampf12" for "kampf".
            if (e.getKey().equals(base)
                    || e.getKey().replaceAll("\\d+$", "").equals(base)) {
                best = Math.max(best, e.getValue());
            }
        }
        // With no matching entry this stays 0, which played() reads as no medal.
        return (int) Math.round(best);
    }

    /** Wurde der Drill schon gespielt (Läufe im Verlauf oder eine Medaille)? */
    public static boolean played(String base) {
        return ProgressLog.runs(base, 0L) > 0 || medal(base) > 0;
    }

    /**
     * Persönlicher Bestwert als Karten-Zeile: bei Punktedrills der höchste Wert,
     * sonst die beste Zeit in Sekunden – über alle Varianten hinweg.
     */
    public static String bestText(String base) {
        boolean up = TrainingDrills.upIsBetter(base);
        double best = Double.NaN;
        for (Map.Entry<String, Double> e : TrainingDrills.allBests().entrySet()) {
            if (!e.getKey().equals(base)
                    && !e.getKey().replaceAll("\\d+$", "").equals(base)) continue;
            double v = e.getValue();
            // NaN marks that nothing was found yet, so the first match is always taken; after
            // that, up keeps the maximum and otherwise the minimum.
            if (Double.isNaN(best) || (up ? v > best : v < best)) best = v;
        }
        // An empty string means no best exists for any variant.
        if (Double.isNaN(best)) return "";
        // Points are rounded to a whole number. Times use the German locale, e.g. 12.34 becomes
        // "12,3 s".
        return up ? String.valueOf(Math.round(best))
                : String.format(java.util.Locale.GERMANY, "%.1f s", best);
    }

    // --- Kampfgelände-Setup ----------------------------------------------------

    /** Aktuelle Kampfstufe 0 = Leicht, 1 = Mittel, 2 = Schwer. */
    public static int combatLevel() {
        return CombatDrill.level();
    }

    /** Stufe setzen, in die Einstellung übernehmen und sofort speichern. */
    public static void setCombatLevel(int level) {
        CombatDrill.setLevel(level);
        // Reads the level back from CombatDrill, so the stored option matches the level
        // CombatDrill kept, not the raw argument.
        TrainingDrills.CMB_LEVEL.set(TrainingDrills.CMB_LEVEL.options[CombatDrill.level()]);
        ClientConfig.save();
    }

    /** Anzeigename einer Stufe. */
    public static String combatLevelName(int level) {
        // Every level other than 0 or 2 shows as Medium.
        return level == 0 ? tr("Leicht", "Easy") : level == 2 ? tr("Schwer", "Hard") : tr("Mittel", "Medium");
    }

    /** Drill-Code der aktuellen Kampfstufe. */
    public static String combatKey() {
        // Level 1 and any other value map to "kampf".
        return CombatDrill.level() == 0 ? "kampfl"
                : CombatDrill.level() == 2 ? "kampfs" : "kampf";
    }

    public static void startCombat() { CoachWeek.practice("kampf"); }

    // --- Slot-Hebel -------------------------------------------------------------

    public static boolean slotFixed() { return SlotDrill.fixedMode(); }

    public static void setSlotFixed(boolean fixed) { SlotDrill.setFixedMode(fixed); }

    // --- Partnermodus ------------------------------------------------------------

    /** Drills, die DrillDuel unterstützt: {Name, Code}. */
    public static List<String[]> duelDrills() {
        List<String[]> out = new ArrayList<>();
        for (String[] d : drills()) {
            // d[1] is the drill code from drills().
            if (de.dranetor.client.module.general.DrillDuel.supports(d[1])) out.add(d);
        }
        return out;
    }

    /** Gibt den Drill-Code an DrillDuel weiter. */
    public static void startDuel(String drillKey) {
        de.dranetor.client.module.general.DrillDuel.command(drillKey);
    }

    /**
     * Liest einen sechsstelligen Duell-Code aus der Zwischenablage und tritt damit
     * bei; false, wenn kein gültiger Code vorliegt oder das Lesen scheitert.
     */
    public static boolean startDuelFromClipboard() {
        try {
            Object o = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(java.awt.datatransfer.DataFlavor.stringFlavor);
            // No content becomes "", which fails the pattern. Trimming and upper-casing accept "
            // abcdef " as "ABCDEF".
            String s = o == null ? "" : o.toString().trim().toUpperCase(java.util.Locale.ROOT);
            if (!s.matches("[A-Z]{6}")
                    || !de.dranetor.client.module.general.DrillDuel.validCode(s)) return false;
            de.dranetor.client.module.general.DrillDuel.command(s);
            return true;
        } catch (Exception e) {
            // Any error while reading, such as clipboard content without text, counts as no code.
            return false;
        }
    }
}
