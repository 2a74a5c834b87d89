/*
 * Computes, from elapsed seconds alone, the transform a renderer applies to the plain sword during
 * one flip: an eased full turn plus a decaying wobble, a slight scale lift, and a translation that
 * keeps the display centre fixed. sample() adds flip() and half of spin() into the angle, derives
 * the blade axis from the display rotation and solves the translation with rotate(). It writes
 * into a caller-owned Out instead of allocating. Outside 0 ≤ seconds < SECONDS it resets Out to
 * the identity and marks it inactive.
 */
package de.dranetor.client.module.general;

/**
 * The flip of the plain sword: over {@link #SECONDS} it is tossed once around its blade axis with
 * a small wobble, turning about its own centre in the hand. Plain maths, no game types.
 */
final class NormalSwordSpin {
    /** Length of one flip; matches the inspect time of SwordCosmetics' NORMAL_MOTION. */
    static final float SECONDS = 2.8f;

    private NormalSwordSpin() {
    }

    /** Transform for the renderer: translate, scale, then rotate {@code angle} degrees about the axis. */
    static final class Out {
        boolean active;
        /**
         * Identity defaults: scale 1, angle 0, axis along +x.
         */
        float tx, ty, tz, scale = 1f, angle, ax = 1f, ay, az;
    }

    private static float smooth(float v) {
        v = Math.max(0f, Math.min(1f, v));
        // Clamped cubic smoothstep: 0 up to 0, 1 from 1 on, 0.5 at 0.5, and flat at both ends, so
        // the turn eases in and out.
        return v * v * (3f - 2f * v);
    }

    /** Main turn in degrees at progress {@code t} (0..1): a full turn between 10 % and 70 %. */
    static float flip(float t) {
        // Maps t 0.1..0.7 onto 0..1: t 0.4 gives 0.5 and so 180°. Before 0.1 the turn is 0, and
        // after 0.7 it is exactly 360, which looks the same as the start.
        return 360f * smooth((t - 0.1f) / 0.6f);
    }

    /** Wobble in degrees that swings out and settles by the end. */
    static float spin(float t) {
        if (t <= 0f || t >= 1f) return 0f;
        // Zero at t 0, 0.5 and 1. The (1 - t) factor damps it: t 0.25 gives 30 · 1 · 0.75 = 22.5°.
        return 30f * (float) Math.sin(2 * Math.PI * t) * (1f - t);
    }

    /**
     * Fills {@code out} for {@code seconds} into the flip. {@code dir} (1 or -1) is the turning
     * direction; rot (degrees), trans and scale are the sword's first-person display transform,
     * whose translation is the centre the sword turns about and whose rotation turns the blade
     * axis into hand space. Outside the flip {@code out.active} is false.
     */
    static void sample(double seconds, int dir, float[] rot, float[] trans, float[] scale, Out out) {
        float t = (float) (seconds / SECONDS);
        // Negative seconds count as inactive, as does t ≥ 1.
        out.active = seconds >= 0 && t < 1f;
        if (!out.active) {
            out.tx = out.ty = out.tz = out.angle = 0f;
            out.scale = 1f;
            return;
        }
        // dir flips the whole angle, so -1 mirrors both the turn and the wobble.
        out.angle = dir * (flip(t) + spin(t) * 0.5f);
        // A small lift while in the air; the model's own scale keeps it proportional.
        float base = Math.max(1e-3f, (scale[0] + scale[1] + scale[2]) / 3f);
        // Peaks at t 0.5. The base is the mean display scale, kept at least 0.001: a mean of 1.7
        // lifts the sword by 5 %, a mean of 0.85 by 2.5 %.
        out.scale = 1f + 0.05f * (float) Math.sin(Math.PI * t) * base / 1.7f;
        // Blade axis: the model's x axis after the display rotations (y, then x, then z).
        double rx = Math.toRadians(rot[0]), ry = Math.toRadians(rot[1]), rz = Math.toRadians(rot[2]);
        // These terms are the model x axis after the three display rotations, so the sword turns
        // about its blade whatever its held pose.
        double a = Math.cos(rz), b = Math.sin(rz) * Math.cos(rx), c = Math.sin(rz) * Math.sin(rx);
        double x = a * Math.cos(ry) + c * Math.sin(ry), y = b, z = -a * Math.sin(ry) + c * Math.cos(ry);
        // The rotated axis is already of unit length; dividing by n removes rounding drift before
        // it is used as a rotation axis.
        double n = Math.sqrt(x * x + y * y + z * z);
        out.ax = (float) (x / n);
        out.ay = (float) (y / n);
        out.az = (float) (z / n);
        // Turning about the centre p: translate by p - s·R·p, so p stays where it is.
        double[] rp = rotate(trans[0], trans[1], trans[2], out.ax, out.ay, out.az, Math.toRadians(out.angle));
        // The renderer scales and rotates about the origin after this translation, so the centre p
        // lands on s·R·p + (p - s·R·p) = p and stays in the hand.
        out.tx = (float) (trans[0] - out.scale * rp[0]);
        out.ty = (float) (trans[1] - out.scale * rp[1]);
        out.tz = (float) (trans[2] - out.scale * rp[2]);
    }

    /** Rodrigues rotation of (px, py, pz) about the unit axis (kx, ky, kz). */
    private static double[] rotate(double px, double py, double pz, double kx, double ky, double kz, double angle) {
        // The middle terms are the cross product k × p, and the last ones keep the part of p along
        // the axis.
        double cos = Math.cos(angle), sin = Math.sin(angle), dot = kx * px + ky * py + kz * pz;
        return new double[] {
                px * cos + (ky * pz - kz * py) * sin + kx * dot * (1 - cos),
                py * cos + (kz * px - kx * pz) * sin + ky * dot * (1 - cos),
                pz * cos + (kx * py - ky * px) * sin + kz * dot * (1 - cos)};
    }
}
