/*
 * Estimates how far a camera box can move along a segment by probing the occlusion source along
 * the centre line and eight parallel lines shifted to the corners of a cube. That fraction then
 * yields either a stopped position or a position that slides along walls.
 */
package de.dranetor.client.module.general;

/** Centre ray plus eight corner-offset probes so thin obstacles beside the ray are caught. */
public final class CameraCollision {
    private static final double RADIUS = 0.22D;
    private static final double MARGIN = 0.08D;

    private CameraCollision() {}

    public static double clearance(CineDirector.Occlusion world, double ax, double ay, double az,
            double bx, double by, double bz) {
        if (world == null) {
            return 1D;
        }
        double f = world.clear(ax, ay, az, bx, by, bz);
        for (int x = -1; x <= 1; x += 2) {
            for (int y = -1; y <= 1; y += 2) {
                for (int z = -1; z <= 1; z += 2) {
                    // Each probe shifts both ends by ±0.22 on every axis, so the result is the
                    // smallest fraction over all nine lines.
                    double ox = x * RADIUS, oy = y * RADIUS, oz = z * RADIUS;
                    f = Math.min(f, world.clear(ax + ox, ay + oy, az + oz,
                            bx + ox, by + oy, bz + oz));
                }
            }
        }
        double len = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // A blocked result is pulled back by 0.08 blocks of travel: for length 4 and fraction 0.5
        // it becomes 0.48, and segments shorter than 0.08 drop to 0.
        return f >= 1D ? 1D : Math.max(0D, f - MARGIN / Math.max(MARGIN, len));
    }

    public static double[] move(CineDirector.Occlusion world, double ax, double ay, double az,
            double bx, double by, double bz) {
        double f = clearance(world, ax, ay, az, bx, by, bz);
        return new double[] {
                ax + (bx - ax) * f, ay + (by - ay) * f, az + (bz - az) * f
        };
    }

    /**
     * When the direct move is blocked, tries each movement axis separately and keeps the
     * legal point closest to the target, so the camera slides along walls.
     */
    public static double[] slide(CineDirector.Occlusion world, double ax, double ay, double az,
            double bx, double by, double bz) {
        double[] stopped = move(world, ax, ay, az, bx, by, bz);
        if (Math.abs(stopped[0] - bx) + Math.abs(stopped[1] - by)
                + Math.abs(stopped[2] - bz) < 1.0e-8D) {
            return stopped;
        }
        double[] best = stopped;
        double bestDistance = Double.MAX_VALUE;
        // Each axis candidate moves from the stopped point toward the target on that one axis and
        // is then re-checked from the original start; the candidate nearest the target wins, and
        // since bestDistance starts at MAX_VALUE the first candidate always replaces the stopped
        // point.
        for (int axis = 0; axis < 3; axis++) {
            double[] candidate = move(world, stopped[0], stopped[1], stopped[2],
                    axis == 0 ? bx : stopped[0],
                    axis == 1 ? by : stopped[1],
                    axis == 2 ? bz : stopped[2]);
            candidate = move(world, ax, ay, az, candidate[0], candidate[1], candidate[2]);
            double distance = (bx - candidate[0]) * (bx - candidate[0])
                    + (by - candidate[1]) * (by - candidate[1])
                    + (bz - candidate[2]) * (bz - candidate[2]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }
}
