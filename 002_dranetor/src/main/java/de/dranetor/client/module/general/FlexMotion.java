/*
 * Tracks one held prop as a timeline: start captures the world, item, slot and style, and matches
 * compares them by reference identity. serial rises on each start, each accepted action and each
 * cancel of an active prop, which lets callers detect changes. Ages turn nanosecond timestamps
 * into seconds, and raise, turn and pulse map those seconds to eased animation values.
 */
package de.dranetor.client.module.general;

/** Timeline of a held prop and its actions, driven by nanosecond timestamps. */
final class FlexMotion {

    private Object world;
    private Object item;
    private int slot;
    private int style;
    private int serial;
    private int action;
    private int variant;
    private long started;
    private long actionStarted;
    private long lastAction;
    private boolean active;

    void start(long now, Object world, Object item, int slot, int style) {
        this.world = world; this.item = item; this.slot = slot; this.style = style;
        this.started = now; this.actionStarted = now; this.action = 0; this.variant = 0;
        // Adding happens before masking, so a serial at Integer.MAX_VALUE wraps to 0 instead of
        // going negative. Clearing lastAction lets the first action come at once.
        this.lastAction = 0L; this.active = true; serial = serial + 1 & Integer.MAX_VALUE;
    }

    /** Cancels the prop when it can no longer be held or its context changed. */
    void update(Object world, Object item, int slot, int style, boolean eligible, boolean blocked) {
        if (!eligible || blocked || !matches(world, item, slot, style)) cancel();
    }

    boolean interact(long now, int kind) {
        if (!active || kind < 1 || kind > 2) return false;
        // At most one action every 250 ms.
        if (lastAction != 0L && now - lastAction < 250_000_000L) return false;
        action = kind; lastAction = now; actionStarted = now;
        // variant cycles through 0..255.
        variant = variant + 1 & 0xff; serial = serial + 1 & Integer.MAX_VALUE; return true;
    }

    boolean active() { return active; }
    int serial() { return serial; }
    int action() { return action; }
    int variant() { return variant; }

    boolean matches(Object world, Object item, int slot, int style) {
        // Uses reference equality, so even an equal but distinct item object counts as a change.
        return active && this.world == world && this.item == item && this.slot == slot
                && this.style == style;
    }

    /**
     * Clamped at zero, so a timestamp earlier than start still gives age 0.
     */
    double age(long now) { return Math.max(0D, (now - started) / 1_000_000_000D); }
    double actionAge(long now) { return Math.max(0D, (now - actionStarted) / 1_000_000_000D); }

    void cancel() {
        if (active) { active = false; serial = serial + 1 & Integer.MAX_VALUE; }
        world = null; item = null;
    }

    /**
     * Eases from 0 to 1 over 0.28 s; at 0.14 s the value is 0.5.
     */
    static float raise(double time, boolean reduced) {
        if (reduced) return 1F;
        return smooth((float) Math.max(0D, Math.min(1D, time / 0.28D)));
    }

    static float turn(double time, boolean reduced) {
        if (reduced) return 0F;
        // Makes one full turn between 0.15 s and 1.4 s; at 0.775 s the angle is 180 degrees.
        return 360F * smooth((float) Math.max(0D, Math.min(1D, (time - 0.15D) / 1.25D)));
    }

    static float pulse(double time, boolean reduced) {
        // A half sine wave over 1.4 s that peaks at 1 at 0.7 s and is 0 outside that window.
        return reduced || time < 0D || time >= 1.4D ? 0F
                : (float) Math.sin(Math.PI * time / 1.4D);
    }

    /**
     * Computes 3t² − 2t³; for example, 0.25 gives 0.15625.
     */
    private static float smooth(float t) { return t * t * (3F - 2F * t); }
}
