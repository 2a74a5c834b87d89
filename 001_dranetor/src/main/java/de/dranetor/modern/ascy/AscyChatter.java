/*
 * Decides which short speech line to show and for how long. tick() is called repeatedly with the
 * current time: it sets the text and its expiry, and text() reads it back. Times share the unit of
 * now; with nanoseconds the constants are 90 s between lines, a 2 h pause hint, and display times
 * of 7 s and 5 s.
 */
package de.dranetor.modern.ascy;

public final class AscyChatter {
    private final long started;
    private long next;
    private long until;
    private boolean pauseShown;
    private boolean pauseLine;
    private String text = "";

    public AscyChatter(long now) {
        started = now;
        // The first regular line can appear only one full interval after construction.
        next = now + 90_000_000_000L;
    }

    public void tick(long now, boolean round, boolean lines, boolean pause, String equippedLine) {
        // During a round nothing is scheduled or replaced, and a due line waits until the round
        // ends.
        if (round) return;
        // The pause hint fires at most once per instance. It is measured from construction and
        // takes precedence over the regular line in the same tick.
        if (pause && !pauseShown && now - started >= 7_200_000_000_000L) {
            pauseShown = true;
            pauseLine = true;
            text = "Kurz Pause? Wir müssen nirgendwo schnell ankommen.";
            until = now + 7_000_000_000L;
            return;
        }
        if (lines && now >= next) {
            next = now + 90_000_000_000L;
            pauseLine = false;
            // An empty equipped line falls back to the default sentence.
            text = equippedLine.isEmpty() ? "Mit dir macht jede Runde Spaß." : equippedLine;
            until = now + 5_000_000_000L;
        }
    }

    public String text(long now) { return now < until ? text : ""; }
    public String text(long now, boolean lines, boolean pause) {
        // Each line stays tied to its own setting: the pause hint shows only while pause is
        // enabled, and regular lines only while lines is enabled.
        return pauseLine ? pause ? text(now) : "" : lines ? text(now) : "";
    }
}
