package de.dranetor.client.stats.cheat;

/**
 * <b>TriggerPattern</b> – detects auto-click macros that swing the moment the crosshair lands on a player.
 * An acquisition counts when the crosshair turns onto a player after at least {@value #OFF_TICKS}
 * off-target ticks and with no swing in the {@value #QUIET_TICKS} ticks before it. Three ticks later it is
 * judged: it is fast when the latest swing lies between {@value #LEADING_TICKS} ticks before and one tick
 * after the acquisition. {@value #SAMPLES} samples with at least {@value #GOOD} fast ones are suspicious.
 *
 * <p>One instance per player so concurrent cheaters never mix.
 */
final class TriggerPattern {

    /** Off-target ticks before a landing counts. */
    private static final int OFF_TICKS = 4;
    /** Acquisition samples per window. */
    private static final int SAMPLES = 24;
    /** Fast samples (of SAMPLES) that signal an auto-click. */
    private static final int GOOD = SAMPLES - 1;
    /** How many ticks a swing may lead the acquisition and still belong to it. */
    private static final int LEADING_TICKS = 2;
    /** Swing-free ticks required before an acquisition. */
    private static final int QUIET_TICKS = 8;

    /** Consecutive off-target ticks before the current one. */
    private int offTicks;
    /** Tick of the pending acquisition, or -1. */
    private int entry = -1;
    /** Samples measured, and how many of those were fast. */
    private int samples, fast;
    /** Ticks of the two most recent swings. */
    private int lastSwing = -1000, previousSwing = -1000;
    /** Tick of the last recorded sample; more than 600 ticks without one restarts the measurement. */
    private int lastSample = -1000;
    /** Previous tick this instance ran; a jump in the clock restarts the measurement. */
    private int lastTick = -1;
    /** Was the crosshair on a player last tick? */
    private boolean inside;

    /** Clears all state (module off, world change, seek). */
    void reset() {
        offTicks = samples = fast = 0;
        lastTick = entry = -1;
        lastSample = lastSwing = previousSwing = -1000;
        inside = false;
    }

    /** Records one swing at the given tick. */
    void swing(int tick) {
        previousSwing = lastSwing;
        lastSwing = tick;
    }

    /**
     * Advances one client tick, given whether the crosshair is on a player this tick. Returns true when a
     * full window of samples has just been collected and was suspicious.
     */
    boolean tick(int tick, boolean on) {
        // A jumped tick or a long stretch without samples cannot be judged as one continuous run.
        if (lastTick >= 0 && tick != lastTick + 1
                || samples > 0 && tick - lastSample > 600) {
            // The last swing survives the restart so a swing just before the jump can still count
            // as leading the next acquisition.
            int keptSwing = lastSwing;
            reset();
            lastSwing = keptSwing;
        }
        lastTick = tick;
        // A swing just before this tick is taken as the acquisition itself; the quiet gap is then
        // measured from the swing before it.
        boolean preLandingSwing = lastSwing >= tick - LEADING_TICKS && lastSwing <= tick;
        int freshSwing = preLandingSwing ? previousSwing : lastSwing;
        int firstSwing = preLandingSwing ? lastSwing : tick;
        // !inside means only the off-to-on change counts. offTicks still holds the ticks before
        // this one because it is updated at the end.
        if (on && !inside && offTicks >= OFF_TICKS && firstSwing - freshSwing >= QUIET_TICKS) {
            entry = tick;
        }
        // Judge the acquisition three ticks later, so swings shortly after it are seen too.
        if (entry >= 0 && tick - entry >= 3) {
            samples++;
            // Fast only when the latest swing is within entry - 2 .. entry + 1. By the judging
            // tick at entry + 3, lastSwing is the most recent one.
            if (lastSwing >= entry - LEADING_TICKS && lastSwing <= entry + 1) fast++;
            lastSample = tick;
            entry = -1;
            // A verdict is only returned once per 24 samples; the counters then start over for the
            // next window.
            if (samples >= SAMPLES) {
                boolean suspicious = fast >= GOOD;
                samples = fast = 0;
                return suspicious;
            }
        }
        // Updated after the landing check, so the check above sees only earlier ticks.
        if (on) offTicks = 0;
        else offTicks++;
        inside = on;
        return false;
    }
}
