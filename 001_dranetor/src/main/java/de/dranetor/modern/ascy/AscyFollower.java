/*
 * Smooths the tracked position toward the player and returns the lag rotated into the player's
 * view frame.
 */
package de.dranetor.modern.ascy;

/** Folgt der Spielerposition mit exponentieller Verzögerung und liefert den Versatz relativ zur Blickrichtung. */
public final class AscyFollower {
    public record Offset(float x, float y, float z) {}
    private double x, y, z; private long last; private boolean ready;

    public Offset sample(double px, double py, double pz, float yaw, long now, boolean reduced) {
        // The position snaps to the player on the first sample, in reduced-motion mode, or after a
        // jump of more than 8 units (squared distance 64).
        if (!ready || reduced || (px-x)*(px-x)+(py-y)*(py-y)+(pz-z)*(pz-z) > 64) { x=px; y=py; z=pz; ready=true; }
        // The time step is converted from nanoseconds and clamped to 0–0.25 s. It is 0 on the
        // first call.
        double seconds = last == 0 ? 0 : Math.max(0, Math.min(.25, (now-last)/1_000_000_000d)); last = now;
        // The smoothing fraction is 1 − e^(−9t). At 0.1 s it is about 0.59; at the 0.25 s cap it
        // is about 0.89.
        double amount = 1 - Math.exp(-seconds * 9);
        x += (px - x) * amount; y += (py - y) * amount; z += (pz - z) * amount;
        double rad = Math.toRadians(yaw); double dx = x - px, dz = z - pz;
        // The horizontal lag is rotated by yaw. The vertical lag is py − y.
        return new Offset((float)(-dx*Math.cos(rad) - dz*Math.sin(rad)), (float)(py - y), (float)(dx*Math.sin(rad) - dz*Math.cos(rad)));
    }
}
