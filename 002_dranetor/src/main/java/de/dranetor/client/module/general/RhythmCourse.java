/*
 * Times a twelve-step rhythm course. start() places beat zero three beats in the future, and step
 * k is due (k+1)·2 beats after that, shifted by the offset. judge() scores the next step by its
 * timing error and advances, while tick() skips steps whose grace period has passed and counts
 * them as misses. Both share next, points, matched and misses. Every fourth step (next = 3, 7, 11)
 * expects a placement action instead of a normal one.
 */
package de.dranetor.client.module.general;

/** Timing model for the rhythm minigame. */
public final class RhythmCourse {
    public static final int STEPS = 12;
    public static final int ACTION_BEATS = 2;
    private final int bpm, offset;
    private volatile long start;
    private volatile int next, points, matched, misses;
    private volatile double lastError;
    private volatile boolean started;

    public RhythmCourse(int bpm, int offsetMs) {
        // Allowed ranges are 60–180 BPM and an offset of ±250 ms.
        if (bpm < 60 || bpm > 180 || offsetMs < -250 || offsetMs > 250) throw new IllegalArgumentException("Rhythm settings");
        this.bpm = bpm; offset = offsetMs;
    }

    public int bpm() { return bpm; }
    public int offset() { return offset; }
    public int next() { return next; }
    public int points() { return points; }
    public int matched() { return matched; }
    public int misses() { return misses; }
    public double lastErrorMs() { return lastError; }
    public boolean complete() { return next == STEPS; }
    public boolean started() { return started; }
    /**
     * At 120 BPM one beat is 500,000,000 ns.
     */
    public long beatNanos() { return 60_000_000_000L / bpm; }
    public boolean placement() { return ((next + 1) % 4) == 0; }

    public void start(long nanoTime) {
        start = nanoTime + 3L * beatNanos();
        next = points = matched = misses = 0; started = true;
    }

    /** Marks overdue gateways as missed and returns only the newly skipped steps. */
    public int tick(long nanoTime) {
        if (!started) return 0;
        int before = next;
        long grace = Math.min(180_000_000L, 3 * beatNanos() / 10);
        // Grace at 120 BPM is min(180 ms, 150 ms) = 150 ms past the offset-shifted hit time.
        while (!complete() && nanoTime > hitTime(next) + offset * 1_000_000L + grace) { next++; misses++; }
        return next - before;
    }

    /** Position in beats relative to the course start (-3 before starting). */
    public double beat(long nanoTime) {
        return started ? (nanoTime - start) / (double) beatNanos() : -3;
    }

    public boolean judge(boolean placement, long nanoTime) {
        if (!started || complete() || placement != placement()) return false;
        long expected = hitTime(next) + offset * 1_000_000L;
        lastError = (nanoTime - expected) / 1_000_000.0;
        // Example at 120 BPM: window = min(180, 150) = 150 ms, so an error of 75 ms scores 50
        // points, and any error of 150 ms or more scores 0 and counts as a miss. A wrong action
        // kind returns false earlier without advancing.
        double window = Math.min(180.0, 60_000.0 / bpm * 0.30);
        int gained = (int) Math.round(100 * Math.max(0, 1 - Math.abs(lastError) / window));
        points += gained; if (gained > 0) matched++; else misses++; next++; return true;
    }

    private long hitTime(int step) {
        return start + (step + 1) * (long) ACTION_BEATS * beatNanos();
    }
}
