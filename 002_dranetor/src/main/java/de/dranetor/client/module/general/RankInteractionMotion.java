/*
 * Checks whether two players stand level, close, facing each other and with touching footprints
 * for a paired interaction, and rounds coordinates to a fixed grid. aligned rejects non-finite
 * input, height gaps over 0.1, horizontal distances outside 0.8–1.5, and any yaw whose facing
 * cosine toward the other is below 0.85.
 */
package de.dranetor.client.module.general;

/** Geometry checks for paired cosmetic interactions. */
public final class RankInteractionMotion {
	public static final double CONTACT_DISTANCE = 1.171875d;
	private static final double UNIT = 0.05859375d;
	private static final double SIDE = 0.322265625d;
	private static final double FORWARD = 0.52734375d;
	private static final double HALF_WIDTH = UNIT * 1.5d;
	private static final double HALF_DEPTH = UNIT;

	private RankInteractionMotion() {
	}

	/** Rounds a finite, in-range value to a 1/4096 grid; other values pass through. */
	public static double wireCoordinate(double value, double min, double max) {
		if (!Double.isFinite(value) || value < min || value > max)
			return value;
		// For example, 0.3 × 4096 = 1228.8 rounds to 1229, which gives 1229/4096.
		return Math.rint(value * 4096d) / 4096d;
	}

	public static boolean aligned(double ax, double ay, double az, float yawA, double bx, double by, double bz,
			float yawB) {
		if (!Double.isFinite(ax + ay + az + bx + by + bz) || !Float.isFinite(yawA) || !Float.isFinite(yawB))
			return false;
		if (Math.abs(by - ay) > 0.1d)
			return false;
		double dx = bx - ax, dz = bz - az;
		double d = Math.sqrt(dx * dx + dz * dz);
		if (d < 0.8d || d > 1.5d)
			return false;
		double a = Math.toRadians(yawA), b = Math.toRadians(yawB);
		double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
		if ((-sa * dx + ca * dz) / d < 0.85d || (sb * dx - cb * dz) / d < 0.85d)
			return false;
		// Each player's point is moved FORWARD along its own facing and SIDE sideways, A to one
		// side and B to the other. p is the gap between the two points.
		double px = dx + SIDE * cb - FORWARD * sb + SIDE * ca + FORWARD * sa;
		double pz = dz + SIDE * sb + FORWARD * cb + SIDE * sa - FORWARD * ca;
		double parallel = Math.abs(ca * cb + sa * sb), cross = Math.abs(-ca * sb + sa * cb);
		// The two footprint rectangles must overlap on both players' side and forward axes. Each
		// bound adds both rectangles' half extents projected onto that axis, and epsilon absorbs
		// rounding.
		double width = HALF_WIDTH * (1d + parallel) + HALF_DEPTH * cross;
		double depth = HALF_DEPTH * (1d + parallel) + HALF_WIDTH * cross;
		double epsilon = 1e-7d;
		return Math.abs(px * ca + pz * sa) <= width + epsilon && Math.abs(-px * sa + pz * ca) <= depth + epsilon
				&& Math.abs(px * cb + pz * sb) <= width + epsilon && Math.abs(-px * sb + pz * cb) <= depth + epsilon;
	}
}
