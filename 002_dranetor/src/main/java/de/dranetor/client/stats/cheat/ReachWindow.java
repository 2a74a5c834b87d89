package de.dranetor.client.stats.cheat;

/** Twelve-sample suspected-hit window for the long-range reach geometry test. */
final class ReachWindow {
    static final int SAMPLES = 12;

    private int count, first, previous, far;
    private double sum;

    /**
     * Adds the center-distance bound for one candidate hit. Returns the average
     * once a complete window holds at least nine samples above 3.2, otherwise {@code NaN}.
     */
    double sample(int tick, double lowerBound) {
        if (!Double.isFinite(lowerBound) || lowerBound < 0.0) {
            reset();
            return Double.NaN;
        }
        // The window restarts when ticks do not strictly increase, when a gap exceeds 100 ticks,
        // or when it spans more than 600 ticks.
        if (count > 0 && (tick <= previous || tick - previous > 100 || tick - first > 600)) reset();
        if (count == 0) first = tick;
        previous = tick;
        sum += lowerBound;
        if (lowerBound > 3.2) far++;
        if (++count < SAMPLES) return Double.NaN;

        // For example, a sum of 40.8 over twelve samples returns 3.4. The window is cleared either
        // way.
        double result = far >= 9 ? sum / SAMPLES : Double.NaN;
        reset();
        return result;
    }

    void reset() {
        count = far = 0;
        sum = 0.0;
    }
}
