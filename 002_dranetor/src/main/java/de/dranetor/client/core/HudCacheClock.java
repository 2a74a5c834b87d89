package de.dranetor.client.core;

/**
 * Pure freshness clock for cached live HUD elements. The wall-clock backstop
 * lets content that changes without any other trigger still refresh about
 * 120 times per second.
 */
public final class HudCacheClock {
    /**
     * 1,000,000,000 / 120 gives 8,333,333 ns per refresh.
     */
    private static final long LIVE_INTERVAL = 1000000000L / 120L;

    /** Bumped by {@link #invalidate()}; snapshots from an older revision are stale. */
    public static volatile long revision;
    /**
     * Starting at -1 makes settingsChanged() and refresh() true until the first rendered() call.
     */
    private long renderedAt, renderedRevision = -1L;
    private Object world;
    private int width, height, scale, tick;
    private boolean valid;

    public static void invalidate() {
        revision++;
    }

    public boolean settingsChanged() {
        return renderedRevision != revision;
    }

    /** Caching pays only while the frame, apart from painting, stays within the 120 Hz budget. */
    public static boolean worthCaching(long frameNanos, long paintNanos) {
        // Example: a 10 ms frame with 3 ms of painting leaves 7 ms, under the 8.33 ms budget, so
        // this returns true. Negative paint counts as zero, and a negative frame time returns
        // false.
        return frameNanos >= 0 && frameNanos - Math.max(0L, paintNanos) < (1000000000L / 120L);
    }

    public void clear() {
        valid = false;
    }

    /** @return true when the layer must be redrawn. */
    public boolean refresh(long now, Object nextWorld, int w, int h, int gui, int playerTick) {
        return !valid || world != nextWorld || width != w || height != h || scale != gui
                || tick != playerTick || renderedRevision != revision
                || now - renderedAt >= LIVE_INTERVAL || now < renderedAt;
    }

    public void rendered(long now, Object nextWorld, int w, int h, int gui, int playerTick) {
        valid = true;
        renderedAt = now;
        world = nextWorld;
        width = w;
        height = h;
        scale = gui;
        tick = playerTick;
        renderedRevision = revision;
    }
}
