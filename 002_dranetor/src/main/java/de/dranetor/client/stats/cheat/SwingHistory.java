package de.dranetor.client.stats.cheat;

/** Per-player ring buffer of recent swing ticks. */
final class SwingHistory {
    private final int[] ticks = new int[64];
    private int next;
    private int count;

    /**
     * Once 64 swings are stored, each new one overwrites the oldest.
     */
    void add(int tick) {
        ticks[next] = tick;
        next = (next + 1) % ticks.length;
        count = Math.min(count + 1, ticks.length);
    }

    /**
     * Counts inclusive of both bounds; slot order does not matter because slots 0..count-1 are
     * always filled. Gives 0 when from > to.
     */
    int countBetween(int from, int to) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (ticks[i] >= from && ticks[i] <= to) result++;
        }
        return result;
    }

    /** True if any remembered swing was in the inclusive tick interval. */
    boolean between(int from, int to) {
        return countBetween(from, to) != 0;
    }
}
