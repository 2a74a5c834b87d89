package de.dranetor.client.module.general;

/** Pure timing for one POV capture lane, in nanoseconds. */
final class PovFrameClock {

    final long step;
    long due;
    double averageWork;
    boolean slow;

    /**
     * step is the frame interval in nanoseconds. due 0 means nothing is scheduled yet.
     */
    PovFrameClock(long step) { this.step = step; }
    void reset() { due = 0L; averageWork = 0D; slow = false; }

    /** Preserves phase, but never catches up after a stall longer than two steps. */
    void submitted(long now) { due = after(due, now, slow ? step * 2L : step); }

    /**
     * Cost is capped at 5 ms and averaged with weight 0.1. Slow mode starts above 2 ms and ends
     * below 1 ms, so it does not flicker.
     */
    void work(long nanos) {
        double cost = Math.min(5_000_000L, nanos);
        averageWork = averageWork * .9d + cost * .1d;
        if (!slow && averageWork > 2_000_000d) slow = true;
        else if (slow && averageWork < 1_000_000d) slow = false;
    }

    static long frameIndex(long starting, long now, int fps) {
        // The +0.01 absorbs rounding, e.g. 33,333,333 ns at 30 fps gives frame 1, not 0. Negative
        // times give 0.
        return Math.max(0L, (long) Math.floor((now - starting) * fps / 1_000_000_000d + .01d));
    }

    static long after(long due, long now, long step) {
        // Keeps phase on the step grid, e.g. step 10, due 100, now 115 gives 120. More than two
        // steps late restarts from now.
        if (due == 0L || now - due > step * 2L) return now + step;
        return due + ((now - due) / step + 1L) * step;
    }
}
