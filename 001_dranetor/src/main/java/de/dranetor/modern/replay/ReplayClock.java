/*
 * Tracks a replay's playback position in milliseconds within a duration limited to 0..MAX_TIME. It
 * holds a pause flag and an index into SPEEDS; advance moves the position by clamped elapsed time
 * times the current speed, and pauses at the end.
 */
package de.dranetor.modern.replay;

/**
 * Wiedergabezeit eines Replays.
 */
public final class ReplayClock {
    /** Wählbare Wiedergabegeschwindigkeiten. */
    public static final double[] SPEEDS = {0.25, 0.5, 1, 2, 4, 8};

    private final long duration;
    private double position;
    private boolean paused = true;
    /**
     * Index 2 selects 1x speed; playback starts paused at position 0.
     */
    private int speed = 2;

    public ReplayClock(long duration) {
        this.duration = Math.max(0, Math.min(ReplayArchive.MAX_TIME, duration));
    }

    public void advance(long elapsed) {
        if (!this.paused) {
            // Elapsed time is clamped to 0..250 ms before scaling: 400 ms at 2x adds 500. The
            // position is a double, so small steps at 0.25x accumulate.
            this.position = Math.min(this.duration, this.position + Math.max(0, Math.min(250, elapsed)) * SPEEDS[this.speed]);
            if (this.position >= this.duration) this.paused = true;
        }
    }

    public void seek(long time) {
        this.position = Math.max(0, Math.min(this.duration, time));
    }

    public void toggle() {
        // Toggling at the end restarts from 0 instead of staying stuck at the end.
        if (this.position >= this.duration) this.position = 0;
        this.paused = !this.paused;
    }

    public void paused(boolean value) {
        this.paused = value;
    }

    public boolean paused() {
        return this.paused;
    }

    public long position() {
        return (long) this.position;
    }

    public long duration() {
        return this.duration;
    }

    public double speed() {
        return SPEEDS[this.speed];
    }

    public int speedIndex() {
        return this.speed;
    }

    public void speedIndex(int value) {
        this.speed = Math.clamp(value, 0, SPEEDS.length - 1);
    }

    public void cycle() {
        // Wraps from 8x back to 0.25x.
        this.speed = (this.speed + 1) % SPEEDS.length;
    }
}
