package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A time-sorted list of pose keys (absolute camera position + orientation) and the
 * Catmull–Rom reconstruction of it.
 *
 * <p>Yaw is interpolated on a <em>continuous</em> axis (cumulative, seam-free) rather than
 * wrapping at ±180, so it never jumps across the seam.</p>
 */
public final class CameraPath {
    /** Index layout of one key. */
    public static final int T = 0, X = 1, Y = 2, Z = 3, YAW = 4, PITCH = 5, ROLL = 6, FOV = 7;

    /**
     * Kept sorted by time. Each array follows the T..FOV layout.
     */
    public final List<double[]> keys = new ArrayList<double[]>();
    /** Editor selection; -1 ⇒ none. */
    public int selected = -1;

    public int size() {
        return keys.size();
    }

    public boolean playable() {
        return keys.size() >= 2;
    }

    public void clear() {
        keys.clear();
        selected = -1;
    }

    /**
     * Inserts a key at {@code t}. Two keys within {@code epsilon} of each other count as the
     * same instant, so the new one replaces the existing one.
     */
    public int add(double t, double x, double y, double z, double yaw, double pitch, double roll,
            double fov, double epsilon) {
        // Linear scan; the first key within epsilon is replaced by a new array.
        for (int i = 0; i < keys.size(); i++) {
            if (Math.abs(keys.get(i)[T] - t) <= epsilon) {
                keys.set(i, new double[] {t, x, y, z, yaw, pitch, roll, fov});
                selected = i;
                return i;
            }
        }
        keys.add(new double[] {t, x, y, z, yaw, pitch, roll, fov});
        selected = keys.size() - 1;
        sort();
        // Returns the selection after sorting, which follows the new key.
        return selected;
    }

    private void sort() {
        // Holds the selected array by reference so its index can be found again after reordering.
        // indexOf matches arrays by identity.
        double[] sel = selected >= 0 && selected < keys.size() ? keys.get(selected) : null;
        Collections.sort(keys, new Comparator<double[]>() {
            @Override
            public int compare(double[] a, double[] b) {
                return Double.compare(a[T], b[T]);
            }
        });
        // With no prior selection, the last index is selected.
        selected = sel == null ? keys.size() - 1 : keys.indexOf(sel);
    }

    public void remove(int i) {
        if (i >= 0 && i < keys.size()) {
            keys.remove(i);
        }
        // Keeps the selection inside the shrunken list.
        selected = Math.min(selected, keys.size() - 1);
        if (keys.isEmpty()) {
            selected = -1;
        }
    }

    /** Moves a key to a new time, re-sorting. */
    public void moveTime(int i, double t) {
        if (i < 0 || i >= keys.size()) {
            return;
        }
        double[] k = keys.get(i);
        // Changed in place, and the key is selected so that sort follows it to its new index.
        k[T] = t;
        selected = i;
        sort();
    }

    public double start() {
        return keys.isEmpty() ? 0D : keys.get(0)[T];
    }

    public double end() {
        return keys.isEmpty() ? 0D : keys.get(keys.size() - 1)[T];
    }

    /**
     * Pose on the curve at {@code t}, clamped at both ends to the first/last key.
     *
     * @return {@code {x,y,z,yaw,pitch,roll,fov}}, or {@code null} when empty
     */
    public double[] sample(double t) {
        int n = keys.size();
        if (n == 0) {
            return null;
        }
        if (n == 1 || t <= keys.get(0)[T]) {
            double[] k = keys.get(0);
            return new double[] {k[X], k[Y], k[Z], k[YAW], k[PITCH], k[ROLL], k[FOV]};
        }
        if (t >= keys.get(n - 1)[T]) {
            double[] k = keys.get(n - 1);
            // Uses the unwrapped yaw so the end value matches the curve just before it. At index 0
            // the raw and unwrapped yaw are the same.
            return new double[] {k[X], k[Y], k[Z], unwrapped(n - 1), k[PITCH], k[ROLL], k[FOV]};
        }
        // The segment [i, i+1] brackets t; p0/p3 are clamped to the end keys.
        int i = 0;
        while (i < n - 2 && t > keys.get(i + 1)[T]) {
            i++;
        }
        // At the ends the outer control points repeat the end keys.
        int ia = Math.max(0, i - 1), id = Math.min(n - 1, i + 2);
        double[] a = keys.get(ia), b = keys.get(i), c = keys.get(i + 1), d = keys.get(id);
        // Keys with equal times would give a zero span, so it is floored.
        double span = Math.max(1.0e-6D, c[T] - b[T]);
        double u = Math.max(0D, Math.min(1D, (t - b[T]) / span));
        double[] out = new double[7];
        for (int j = X; j <= Z; j++) {
            out[j - 1] = cr(a[j], b[j], c[j], d[j], u);
        }
        // Yaw is interpolated on the unwrapped axis.
        out[3] = cr(unwrapped(ia), unwrapped(i), unwrapped(i + 1), unwrapped(id), u);
        // Catmull–Rom can overshoot between keys, so pitch is clamped to ±90.
        out[4] = Math.max(-90D, Math.min(90D, cr(a[PITCH], b[PITCH], c[PITCH], d[PITCH], u)));
        out[5] = cr(a[ROLL], b[ROLL], c[ROLL], d[ROLL], u);
        // FOV eases between the two adjacent keys; a non-positive FOV switches at the midpoint.
        out[6] = b[FOV] > 0D && c[FOV] > 0D ? b[FOV] + (c[FOV] - b[FOV]) * smooth(u)
                : (u < 0.5D ? b[FOV] : c[FOV]);
        return out;
    }

    /** Accumulates wrapped yaw deltas into a continuous axis (no ±180 seam). */
    private double unwrapped(int idx) {
        // Example: yaws 170 then -170 give a delta of -340, which wraps to 20, so the second key
        // becomes 190.
        double y = keys.get(0)[YAW];
        for (int i = 1; i <= idx; i++) {
            y += wrap(keys.get(i)[YAW] - keys.get(i - 1)[YAW]);
        }
        return y;
    }

    public static double wrap(double a) {
        // Java's % keeps the sign of the dividend, so the result lies in (-360, 360) before
        // folding into [-180, 180). Example: 190 becomes -170.
        a %= 360D;
        if (a >= 180D) {
            a -= 360D;
        }
        if (a < -180D) {
            a += 360D;
        }
        return a;
    }

    /** Smoothstep ease. */
    private static double smooth(double u) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return u * u * (3D - 2D * u);
    }

    /**
     * Uniform Catmull–Rom: u=0 gives p1 and u=1 gives p2.
     */
    private static double cr(double p0, double p1, double p2, double p3, double u) {
        return 0.5D * ((2D * p1) + (-p0 + p2) * u
                + (2D * p0 - 5D * p1 + 4D * p2 - p3) * u * u
                + (-p0 + 3D * p1 - 3D * p2 + p3) * u * u * u);
    }

    /**
     * Positions along the spline: {@code perSegment} uniform-time samples per segment,
     * followed by the last key.
     */
    public java.util.List<double[]> curve(int perSegment) {
        java.util.List<double[]> out = new java.util.ArrayList<double[]>();
        if (keys.size() < 2) {
            return out;
        }
        for (int i = 0; i < keys.size() - 1; i++) {
            double t0 = keys.get(i)[T], t1 = keys.get(i + 1)[T];
            for (int s = 0; s < perSegment; s++) {
                // Steps are even in time, not in distance. s=0 lands exactly on key i. perSegment
                // ≤ 0 yields only the final point.
                double[] p = sample(t0 + (t1 - t0) * s / perSegment);
                out.add(new double[] {p[0], p[1], p[2]});
            }
        }
        double[] l = keys.get(keys.size() - 1);
        out.add(new double[] {l[X], l[Y], l[Z]});   // exact endpoint, not a sample
        return out;
    }
}
