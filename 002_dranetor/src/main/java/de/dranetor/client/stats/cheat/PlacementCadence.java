/*
 * Flags a player whose block placements keep a steady one- or two-tick rhythm.
 */
package de.dranetor.client.stats.cheat;

/** Tracks whether block placements repeatedly use the same short tick gap. */
final class PlacementCadence {
    private int previous = -1_000;
    private int count, one, two;

    boolean sample(int tick) {
        int gap = tick - this.previous;
        this.previous = tick;
        // Any gap outside 1..4 clears the counts, as the first gap after the -1000 start usually
        // does.
        if (gap < 1 || gap > 4) {
            this.one = this.two = this.count = 0;
            return false;
        }
        if (gap == 1) this.one++;
        if (gap == 2) this.two++;
        if (++this.count < 24) return false;

        // Example: 24 in-range gaps with 22 of them equal to 1 return true; either way the counts
        // start over.
        boolean regular = this.one >= 22 || this.two >= 22;
        this.one = this.two = this.count = 0;
        return regular;
    }

    void reset() {
        this.previous = -1_000;
        this.one = this.two = this.count = 0;
    }
}
