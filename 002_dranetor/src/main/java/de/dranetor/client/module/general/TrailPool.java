/*
 * Keeps up to 256 trail particles in a ring of parallel arrays, where each slot's index ties its
 * position, size, life, age, style and color together. add writes into the next slot and
 * overwrites the oldest once the ring is full. tick counts down each live slot's life and raises
 * its age, and count treats any slot with life above zero as live. emission gives the number of
 * particles to add on a tick from a setting level.
 */
package de.dranetor.client.module.general;

import java.util.Arrays;

public final class TrailPool {
    public static final int CAPACITY = 256;
    final double[] x = new double[CAPACITY];
    final double[] y = new double[CAPACITY];
    final double[] z = new double[CAPACITY];
    final double[] size = new double[CAPACITY];
    final int[] life = new int[CAPACITY];
    final int[] age = new int[CAPACITY];
    final int[] type = new int[CAPACITY];
    final int[] color = new int[CAPACITY];
    private int cursor;

    /**
     * Amount is clamped to 1..5 first: setting 2 or more emits one particle on every fifth tick,
     * setting 1 halves with a floor of 1 (amount 5 gives 2, amount 1 gives 1), and anything lower
     * emits the full clamped amount.
     */
    public static int emission(int setting, int amount, int tick) {
        amount = Math.max(1, Math.min(5, amount));
        if (setting >= 2) return tick % 5 == 0 ? 1 : 0;
        if (setting == 1) return Math.max(1, amount / 2);
        return amount;
    }

    public void clear() { Arrays.fill(life, 0); cursor = 0; }

    public int count() { int n = 0; for (int v : life) if (v > 0) n++; return n; }

    public void tick() {
        for (int i = 0; i < CAPACITY; i++) if (life[i] > 0) { life[i]--; age[i]++; }
    }

    public void add(double px, double py, double pz, int style, int rgb, int seed) {
        add(px, py, pz, style, rgb, seed, 1.0);
    }

    static final int STAR_STYLE = 11;

    void add(double px, double py, double pz, int style, int rgb, int seed, double scale) {
        // A position that is not finite or a style outside 0..STAR_STYLE is dropped without moving
        // the cursor.
        if (!Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz) || style < 0 || style > STAR_STYLE) return;
        int i = cursor++ % CAPACITY;
        // A scale that is not finite falls back to 1.0; otherwise it is held to 0.5..1.5.
        size[i] = Double.isFinite(scale) ? Math.max(0.5, Math.min(1.5, scale)) : 1.0;
        // floorMod keeps life in 16..24 even for a negative seed, for example seed -1 gives 16 + 8
        // = 24.
        x[i] = px; y[i] = py; z[i] = pz; type[i] = style; color[i] = rgb; age[i] = 0; life[i] = 16 + Math.floorMod(seed, 9);
        // Resetting at CAPACITY keeps the cursor from growing without bound; the modulo above
        // already keeps the index in range.
        if (cursor == CAPACITY) cursor = 0;
    }
}
