package de.dranetor.client.module.general;

/**
 * Adaptive Schwierigkeitsstufe: drei Erfolge in Folge heben die Stufe (bis 40),
 * zwei Fehlschläge in Folge senken sie (bis 0).
 */
final class TrainingProgression {

    private int level;
    private int clean;
    private int misses;

    /** Stufe und Zähler auf null setzen. */
    synchronized void reset() {
        level = clean = misses = 0;
    }

    synchronized int level() { return level; }

    /** Aktuelle Drillgröße: Mindestwert plus Stufe mal Schritt, höchstens der Maximalwert. */
    synchronized int size(int minimum, int maximum, int step) {
        // Level is between 0 and 40, e.g. minimum 5, step 2 and level 3 give 11, capped at
        // maximum.
        return Math.min(maximum, minimum + level * step);
    }

    /** Ergebnis eines Laufs verbuchen. */
    synchronized void result(boolean clean_run) {
        if (clean_run) {
            // A clean run clears the miss streak and a miss clears the clean streak, so only
            // results in a row count.
            misses = 0;
            if (++clean == 3) {
                level = Math.min(40, level + 1);
                // The streak restarts after each change, even when the level is already at 40.
                clean = 0;
            }
        } else {
            clean = 0;
            if (++misses == 2) {
                level = Math.max(0, level - 1);
                misses = 0;
            }
        }
    }
}
