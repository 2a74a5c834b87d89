/*
 * Models a first-person camera in a room with five wall panels, keeping x, z, yaw and pitch as
 * shared mutable state. approach, look and walk change that state, and target reads it. approach
 * snaps the camera in front of a panel, walk moves it with frame-time scaling and box collision,
 * and target casts the view ray to find the panel being looked at.
 */
package de.dranetor.client.gui;

public final class ProfileRoomLayout {
    public static final double EYE = 1.65D;
    public static final double LIMIT_X = 6.7D;
    public static final double LIMIT_Z = 8.1D;
    /**
     * Each station is a wall panel: (x, z) is its centre, (nx, nz) is a unit normal pointing into
     * the room, and halfWidth is half its extent along the wall, which is 2.25 unless given and
     * 3.2 for CLIPS.
     */
    public enum Station {
        STATS(-7.65D, 2.8D, 1D, 0D), ACHIEVEMENTS(-7.65D, -3.0D, 1D, 0D), CLIPS(0D, -8.65D, 0D, 1D, 3.2D),
        ALBUM(7.65D, -3.0D, -1D, 0D), SETUP(7.65D, 2.8D, -1D, 0D);
        public final double x, z, nx, nz, halfWidth;
        Station(double x, double z, double nx, double nz) {
            this(x, z, nx, nz, 2.25D);
        }
        Station(double x, double z, double nx, double nz, double halfWidth) {
            this.x = x;
            this.z = z;
            this.nx = nx;
            this.nz = nz;
            this.halfWidth = halfWidth;
        }
        public float angle() {
            return (float) Math.toDegrees(Math.atan2(this.nx, this.nz));
        }
    }

    public static final Station[] STATIONS = Station.values();
    public double x;
    public double z = 6.5D;
    public float yaw;
    public float pitch;

    public void reset() {
        this.x = 0D;
        this.z = 6.5D;
        this.yaw = 0F;
        this.pitch = 0F;
    }

    public void approach(Station station) {
        // Stands 3 units out along the normal, facing the panel. For STATS this gives (-4.65, 2.8)
        // with yaw atan2(-1, 0) = -90, and target turns that yaw into the forward vector (-1, 0).
        this.x = station.x + station.nx * 3D;
        this.z = station.z + station.nz * 3D;
        this.yaw = (float) Math.toDegrees(Math.atan2(-station.nx, station.nz));
        this.pitch = station == Station.CLIPS ? -24F : -20F;
    }

    public void look(float dx, float dy) {
        // Java's % keeps the sign, so yaw stays within (-360, 360) rather than 0..360.
        this.yaw = (this.yaw + dx) % 360F;
        this.pitch = Math.max(-55F, Math.min(55F, this.pitch + dy));
    }

    public void walk(double f, double s, double seconds) {
        double len = Math.hypot(f, s);
        if (len == 0D) return;
        // Frame time is clamped to 0..0.1 s, so one call moves at most 0.36 units. Dividing by the
        // input length only when it is above 1 keeps diagonals at the same speed: f = s = 1 moves
        // 0.36 in total, not 0.51.
        double speed = 3.6D * Math.min(0.1D, Math.max(0D, seconds)) / Math.max(1D, len),
                yaw = Math.toRadians(this.yaw), sin = Math.sin(yaw), cos = Math.cos(yaw);
        double nx = Math.max(-LIMIT_X, Math.min(LIMIT_X, this.x + (f * sin + s * cos) * speed)),
                nz = Math.max(-LIMIT_Z, Math.min(LIMIT_Z, this.z + (-f * cos + s * sin) * speed));
        // Axes are tested separately, and the z test uses the possibly updated x, so a blocked
        // move slides along an obstacle instead of stopping.
        if (!blocked(nx, this.z)) this.x = nx;
        if (!blocked(this.x, nz)) this.z = nz;
    }

    static boolean blocked(double x, double z) {
        return rect(x, z, -4.65D, -0.15D, -2.6D, 1.8D) || rect(x, z, -2.1D, 0.4D, -0.8D, 1.6D)
                || rect(x, z, 2.4D, -7.6D, 4.4D, -5.6D) || rect(x, z, -2.5D, -9.0D, 2.5D, -7.7D)
                || rect(x, z, -8.0D, -5.45D, -6.5D, -0.55D) || rect(x, z, -8.0D, 0.35D, -6.5D, 5.25D)
                || rect(x, z, 6.5D, -5.45D, 8.0D, -0.55D) || rect(x, z, 6.5D, 0.35D, 8.0D, 5.25D);
    }

    private static boolean rect(double x, double z, double minX, double minZ, double maxX, double maxZ) {
        // Every box is grown by 0.22 on each side, which is the clearance the camera keeps.
        return x > minX - 0.22D && x < maxX + 0.22D && z > minZ - 0.22D && z < maxZ + 0.22D;
    }

    public Station target() {
        double yaw = Math.toRadians(this.yaw), pitch = Math.toRadians(this.pitch),
                dx = Math.sin(yaw) * Math.cos(pitch), dz = -Math.cos(yaw) * Math.cos(pitch),
                dy = -Math.sin(pitch);
        for (Station station : STATIONS) {
            double denominator = dx * station.nx + dz * station.nz;
            if (denominator >= -0.001D) continue;
            double distance = ((station.x - this.x) * station.nx + (station.z - this.z) * station.nz) / denominator;
            // After approach(STATS) the direction is (-0.94, 0.34 up, 0), so distance = 3/0.94 ≈
            // 3.19, the hit lands at (-7.65, 2.8) with across 0, and height 1.65 + 0.34*3.19 ≈
            // 2.74 lies inside 1.04..4.18. Stations are tried in enum order and the first hit
            // wins.
            if (distance < 0D || distance > 4.3D) continue;
            double hitX = this.x + dx * distance, hitZ = this.z + dz * distance,
                    across = (hitX - station.x) * station.nz - (hitZ - station.z) * station.nx, height = EYE + dy * distance;
            if (Math.abs(across) < station.halfWidth && height > (station == Station.CLIPS ? 1.65D : 1.04D) && height < 4.18D) return station;
        }
        return null;
    }
}
