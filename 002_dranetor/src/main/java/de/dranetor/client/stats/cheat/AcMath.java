package de.dranetor.client.stats.cheat;

/**
 * Geometrie-Hilfen fuer die Anticheat-Pruefungen.
 */
final class AcMath {

    /**
     * Sizes in blocks. The hitbox is 0.8 wide and reaches HIT_BORDER below the feet and above the
     * 1.8 height.
     */
    static final double EYE = 1.62;
    static final double EYE_SNEAK = 1.54;
    static final double HIT_HALF_W = 0.4;
    static final double HIT_BORDER = 0.1;
    static final double PLAYER_H = 1.8;

    private AcMath() {}

    /**
     * Maps to [-180, 180). Java's % keeps the sign: 350 becomes -10, and -190 becomes 170.
     */
    static double wrap(double deg) {
        deg %= 360.0;
        if (deg >= 180.0) deg -= 360.0;
        if (deg < -180.0) deg += 360.0;
        return deg;
    }

    /**
     * Yaw 0 faces +z and 90 faces -x. Example: dx = -1, dz = 0 gives 90.
     */
    static double yawTo(double dx, double dz) { return Math.toDegrees(Math.atan2(-dx, dz)); }

    static double yawDiff(double a, double b) { return Math.abs(wrap(a - b)); }

    /** Winkel zwischen zwei horizontalen Vektoren; {@code NaN}, wenn einer keine Richtung hat. */
    static double angleBetween(double ax, double az, double bx, double bz) {
        double la = Math.sqrt(ax * ax + az * az);
        double lb = Math.sqrt(bx * bx + bz * bz);
        if (la < 1.0e-6 || lb < 1.0e-6) return Double.NaN;
        double cos = (ax * bx + az * bz) / (la * lb);
        // The clamp keeps rounding just outside [-1, 1] from making acos return NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    static double eyeToBox(double ex, double ey, double ez, double fx, double fy, double fz) {
        double dx = axis(ex, fx - HIT_HALF_W, fx + HIT_HALF_W);
        double dy = axis(ey, fy - HIT_BORDER, fy + PLAYER_H + HIT_BORDER);
        double dz = axis(ez, fz - HIT_HALF_W, fz + HIT_HALF_W);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Minimale Distanz vom Auge (normal oder geduckt) zur Hitbox. */
    static double reach(double ax, double ay, double az, double vx, double vy, double vz) {
        return Math.min(eyeToBox(ax, ay + EYE, az, vx, vy, vz),
                eyeToBox(ax, ay + EYE_SNEAK, az, vx, vy, vz));
    }

    private static double axis(double p, double min, double max) {
        // Distance along one axis; 0 when p lies inside [min, max].
        return p < min ? min - p : p > max ? p - max : 0.0;
    }

    /** Kleinster Winkel, mit dem man das legale Hitbox-Fenster horizontal trifft. */
    static double auraOffset(double lookYaw, double ax, double az, double vx, double vz) {
        double dx = vx - ax, dz = vz - az;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Angular half-width of the box at this distance. Example: dist 3 gives atan(0.4/3), about
        // 7.6°.
        double half = Math.toDegrees(Math.atan2(HIT_HALF_W, Math.max(dist, 1.0e-6)));
        return Math.max(0.0, yawDiff(yawTo(dx, dz), lookYaw) - half);
    }

    /** Pitch-Abweichung ausserhalb des Winkelbereichs zur Hitbox (mit Rand), fuer Augen- und Sneak-Hoehe. */
    static double pitchOffset(double pitch, double ax, double ay, double az,
                              double vx, double vy, double vz) {
        double horizontal = Math.hypot(vx - ax, vz - az);
        // Kleinster und groesster horizontaler Abstand zur Hitbox (ueber die Diagonale).
        double near = Math.max(0.001, horizontal - Math.sqrt(2.0) * HIT_HALF_W);
        double far = horizontal + Math.sqrt(2.0) * HIT_HALF_W;
        double low = 90.0, high = -90.0;

        for (double eye : new double[]{EYE, EYE_SNEAK})
            for (double height : new double[]{-HIT_BORDER, PLAYER_H + HIT_BORDER})
                for (double distance : new double[]{near, far}) {
                    // Negated because pitch is positive when looking down.
                    double angle = -Math.toDegrees(Math.atan2((vy + height) - ay - eye, distance));
                    low = Math.min(low, angle);
                    high = Math.max(high, angle);
                }
        return Math.max(0.0, pitch < low ? low - pitch : pitch - high);
    }

    /** Gewicht zwischen 1 und 2, je nachdem wie weit der Wert das Limit ueberschreitet. */
    static double weight(double value, double limit) {
        if (limit <= 0 || value <= limit) return 1.0;
        // Example: limit 4, value 5 gives 1.25. From value 8 upward the weight is 2.
        return Math.min(2.0, 1.0 + (value - limit) / limit);
    }

    /** Ping in Ticks (hoechstens 20); ein unbekannter Ping gilt als 150 ms. */
    static int pingTicks(int ms) {
        if (ms <= 0) ms = 150;
        // Rounds up: 120 ms gives 3 ticks. 1000 ms or more is capped at 20.
        return Math.min(20, (ms + 49) / 50);
    }
}
