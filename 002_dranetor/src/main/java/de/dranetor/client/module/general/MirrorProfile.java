/*
 * Condenses movement input samples into percentages and timing values. Recorder counts up to 400
 * samples of forward, strafe and sprint input, and finish combines the counts with a
 * caller-supplied attack count into an immutable MirrorProfile, or returns null when the data is
 * too thin.
 */
package de.dranetor.client.module.general;

/** Den Spielstil aus Bewegungsproben zu Prozentwerten verdichten. */
public final class MirrorProfile {
    public final int samples;
    public final int moving;
    public final int strafePercent;
    public final int leftPercent;
    public final int sprintPercent;
    public final int switchTicks;
    public final int attackTicks;

    public MirrorProfile(int samples, int moving, int strafePercent, int leftPercent, int sprintPercent,
                         int switchTicks, int attackTicks) {
        // Only 200 to 400 samples with 40 or more moving, percentages in 0..100, switchTicks 4..40
        // and attackTicks 10..80 are accepted; anything else throws.
        if (samples < 200 || samples > 400 || moving < 40 || moving > samples)
            throw new IllegalArgumentException("Mirror profile");
        if (strafePercent < 0 || strafePercent > 100 || leftPercent < 0 || leftPercent > 100
                || sprintPercent < 0 || sprintPercent > 100) throw new IllegalArgumentException("Mirror profile");
        if (switchTicks < 4 || switchTicks > 40 || attackTicks < 10 || attackTicks > 80)
            throw new IllegalArgumentException("Mirror profile");
        this.samples = samples;
        this.moving = moving;
        this.strafePercent = strafePercent;
        this.leftPercent = leftPercent;
        this.sprintPercent = sprintPercent;
        this.switchTicks = switchTicks;
        this.attackTicks = attackTicks;
    }

    /** Bis zu 400 Bewegungsproben zählen und daraus ein Profil bilden. */
    public static final class Recorder {
        private int samples;
        private int moving;
        private int strafing;
        private int left;
        private int right;
        private int sprinting;
        private int switches;
        /**
         * Last nonzero strafe side, kept through neutral samples so left, pause, right still
         * counts as a switch.
         */
        private int previousSide;

        public void sample(float forward, float strafe, boolean sprint) {
            if (samples == 400) return;
            samples++;
            // Strafe beyond ±0.1 is a side; positive counts as left.
            int side = strafe > .1F ? 1 : strafe < -.1F ? -1 : 0;
            if (Math.abs(forward) > .1F || side != 0) moving++;
            if (side != 0) { strafing++; if (side > 0) left++; else right++; }
            if (sprint) sprinting++;
            if (side != 0 && previousSide != 0 && side != previousSide) switches++;
            if (side != 0) previousSide = side;
        }
        public int samples() { return samples; }
        public int moving() { return moving; }

        public MirrorProfile finish(int attacks) {
            if (samples < 200 || moving < 40 || attacks < 5) return null;
            // Example: 300 samples and 120 strafing with 10 switches and 20 attacks give
            // switchTicks 12 and attackTicks 15, both clamped into the constructor's ranges; the
            // left percent divides by strafing samples only, and percent returns 50 for a zero
            // divisor.
            return new MirrorProfile(samples, moving, percent(strafing, samples), percent(left, left + right),
                    percent(sprinting, samples), Math.max(4, Math.min(40, strafing / Math.max(1, switches))),
                    Math.max(10, Math.min(80, samples / attacks)));
        }
        private int percent(int n, int d) { return d == 0 ? 50 : (int) Math.round(n * 100d / d); }
    }
}
