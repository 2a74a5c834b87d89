/*
 * Tracks one training session of fight technique for a fixed mode from 0 to 4. The caller reports
 * samples and hits with tick numbers; each method first checks the mode, so calls meant for
 * another mode change nothing. Counters and flags build up through these calls, and ready() checks
 * the ones that belong to the mode. feedback always holds the next hint and is volatile so that
 * other threads can read the latest value.
 */
package de.dranetor.client.module.general;

/** Misst die Kampftechnik je Übungsmodus und gibt passende Rückmeldung. */
final class FightTechnique {
    enum Feedback {
        NONE, SPACING, SPRINT_RESET, STRAFE, TRACK, SAFE_SIDE, CENTRE,
        DIRECTION, BLOCK_STOP, FLANK, CLUTCH, WRONG_EDGE
    }

    final int mode;
    private int spaced;
    private int resets;
    private int tracking;
    private int directed;
    private boolean left, right, blocked, flanked, returned, rescued;
    private boolean resetArmed; private int neutral;
    /**
     * lastHit starts at -1000 so that the first hit passes the 8-tick gap in newHit; the samples
     * start at -1 so that tick 0 is accepted.
     */
    private long lastHit = -1000L, sprintSample = -1L, trackSample = -1L, airTick = -1000L;
    private final TechniqueProof centre = new TechniqueProof(), clutch = new TechniqueProof();
    volatile Feedback feedback = Feedback.NONE;

    FightTechnique(int mode) {
        // Any mode outside 0 to 4 throws; the starting hint is then chosen from the mode.
        if (mode < 0 || mode > 4) throw new IllegalArgumentException("fight mode");
        this.mode = mode; centre.reset(0, 0, false); clutch.reset(1, 1, true);
        feedback = mode == 0 ? Feedback.SPACING : mode == 1 ? Feedback.STRAFE
                : mode == 2 ? Feedback.SAFE_SIDE : mode == 3 ? Feedback.DIRECTION
                : Feedback.BLOCK_STOP;
    }

    int spaced() { return spaced; }
    int resets() { return resets; }
    int tracking() { return tracking; }
    int directed() { return directed; }
    boolean left() { return left; }
    boolean right() { return right; }
    boolean blocked() { return blocked; }
    boolean flanked() { return flanked; }
    boolean returned() { return returned; }
    boolean rescued() { return rescued; }

    void sprintSample(long tick, boolean ground, boolean sprinting,
                      double planarDistance) {
        // Ticks that are not newer than the last sample are ignored, so each tick is counted at
        // most once.
        if (mode != 0 || tick <= sprintSample) return;
        // Worked out before sprintSample is overwritten, because it compares against the previous
        // sample.
        boolean consecutive = sprintSample == tick - 1L;
        sprintSample = tick;
        // Nur kurz nach einem Treffer, am Boden, ohne Sprint und fast ohne Bewegung zählt die Probe.
        if (spaced <= 0 || tick - lastHit > 80L || !ground || sprinting
                || planarDistance > 0.06D) {
            neutral = 0;
            // Only an 80-tick gap since the last hit disarms the reset; being off the ground or
            // sprinting just sets the neutral streak back to 0.
            if (tick - lastHit > 80L) resetArmed = false;
            return;
        }
        // Erst zwei aufeinanderfolgende ruhige Ticks machen den Sprint-Reset scharf.
        neutral = consecutive ? neutral + 1 : 1;
        if (neutral >= 2) resetArmed = true;
    }

    private boolean newHit(long tick) {
        // A hit less than 8 ticks after the last counted hit is dropped: with lastHit at 100, a
        // hit at 107 is ignored and one at 108 counts.
        if (tick - lastHit < 8L) return false;
        lastHit = tick;
        return true;
    }

    void flatHit(long tick, double horizontalDistance, boolean ground, boolean sprint) {
        if (mode != 0) return;
        // A hit in the air or outside 2.2 to 3.0 blocks only sets the SPACING hint and does not
        // move lastHit.
        if (!ground || horizontalDistance < 2.2D || horizontalDistance > 3.0D) {
            feedback = Feedback.SPACING; return;
        }
        if (!newHit(tick)) return;
        // A reset counts only when a hit lands while sprinting after the quiet ticks armed it;
        // spaced stops at 3.
        if (resetArmed && sprint) { resets++; resetArmed = false; }
        spaced = Math.min(3, spaced + 1); neutral = 0;
        feedback = resets == 0 ? Feedback.SPRINT_RESET : Feedback.NONE;
    }

    void track(long now, boolean readyAndMoving) {
        if (mode != 1 || now <= trackSample) return;
        trackSample = now;
        // Höchstens eine Probe pro Tick.
        if (readyAndMoving) tracking = Math.min(12, tracking + 1);
    }

    void strafeHit(long hitTick, double sideSign) {
        if (mode != 1) return;
        if (Math.abs(sideSign) < 0.04D) { feedback = Feedback.STRAFE; return; }
        if (!newHit(hitTick)) return;
        // Positive Seitenbewegung zählt als links, negative als rechts.
        if (sideSign > 0.0D) left = true; else right = true;
        // The TRACK hint stays until tracking reaches its cap of 12.
        feedback = tracking < 12 ? Feedback.TRACK : Feedback.NONE;
    }

    void directedHit(long hitTick) {
        if ((mode != 2 && mode != 3) || !newHit(hitTick)) return;
        // directed stops at 1 in mode 2 and at 2 in mode 3.
        directed = Math.min(mode == 2 ? 1 : 2, directed + 1);
        feedback = mode == 2 ? Feedback.CENTRE : Feedback.NONE;
    }

    void centreSample(long tick, boolean atCentre) {
        if (mode != 2 || directed <= 0) return;
        if (centre.settle((int) tick, atCentre)) returned = true;
    }

    /**
     * In mode 4 the steps must come in order: flankHit needs blocked, and the clutch calls below
     * need flanked; calls made out of order change nothing.
     */
    void blockStop() { if (mode == 4) { blocked = true; feedback = Feedback.FLANK; } }

    void flankHit() {
        if (mode == 4 && blocked) { flanked = true; feedback = Feedback.CLUTCH; }
    }

    void airborne(long tick) {
        if (mode == 4 && flanked) { clutch.airborne(); airTick = tick; }
    }

    void rescueBlock() { if (mode == 4 && flanked) clutch.block(); }

    void rescueSample(long tick, boolean sharedRescue) {
        // A rescue counts only within 40 ticks after the last airborne call.
        if (mode == 4 && flanked && tick - airTick <= 40L
                && clutch.settle((int) tick, sharedRescue)) rescued = true;
    }

    /**
     * Mode 0 needs three spaced hits and at least one reset; mode 1 needs hits from both sides and
     * full tracking.
     */
    boolean ready() {
        switch (mode) {
            case 0: return spaced >= 3 && resets > 0;
            case 1: return left && right && tracking >= 12;
            case 2: return directed > 0 && returned;
            case 3: return directed >= 2;
            case 4: return blocked && flanked && rescued;
            default: return false;
        }
    }

    /**
     * True only in mode 2 after a directed hit, or in mode 4 after the flank.
     */
    boolean canFinishAfterFall() {
        return (mode == 2 && directed > 0) || (mode == 4 && flanked);
    }
}
