package de.dranetor.client.stats.cheat;

import java.util.Arrays;

/**
 * Summiert Zielfehler fuer mehrere Verzoegerungen (Lags) ueber Bloecke von 60 Samples.
 */
final class AimWindow {

    static final int SAMPLES = 60;
    static final int LAGS = 8;

    private final double[] sums = new double[LAGS];
    private int count;
    private int target = Integer.MIN_VALUE;
    private int previousRotation = -1000;
    private int previousSample = -1000;

    /** Setzt bei Zielwechsel oder Luecke zurueck; true, wenn die Drehung dieses Ticks neu ist. */
    boolean prepare(int targetId, int tick, int rotationTick) {
        // Resets on a target change, a gap of more than 6 ticks, or a tick going backwards.
        if (target != targetId || tick - previousSample > 6 || tick < previousSample) reset();
        target = targetId;
        // The rotation must be from this tick or the one before, and newer than the last accepted
        // one. Otherwise no sample is taken and the window is kept.
        if (rotationTick < tick - 1 || rotationTick > tick || rotationTick <= previousRotation)
            return false;
        previousRotation = rotationTick;
        previousSample = tick;
        return true;
    }

    boolean empty() { return count == 0; }

    /** Liefert am 60-Sample-Abschluss den kleinsten Mittelwert und beginnt sofort neu. */
    double sample(double[] errors) {
        // One error per lag, by index. A single non-finite or negative value discards the whole
        // block.
        if (errors.length != LAGS) throw new IllegalArgumentException("lag count");
        for (double e : errors)
            if (!Double.isFinite(e) || e < 0) {
                reset();
                return Double.NaN;
            }
        for (int i = 0; i < LAGS; i++) sums[i] += errors[i];
        if (++count < SAMPLES) return Double.NaN;

        double best = Double.MAX_VALUE;
        // The best lag's mean error. Example: a sum of 30 over 60 samples gives 0.5.
        for (double sum : sums) best = Math.min(best, sum / SAMPLES);
        count = 0;
        Arrays.fill(sums, 0.0);
        return best;
    }

    void reset() {
        count = 0;
        target = Integer.MIN_VALUE;
        previousSample = previousRotation = -1000;
        Arrays.fill(sums, 0.0);
    }
}
