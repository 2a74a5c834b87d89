/*
 * Holds six planes of four coefficients each, plus the absolute normal values, and answers whether
 * an axis-aligned box may lie inside them. An invalid plane set or bad box input makes visible
 * return true, so a box is reported hidden only when it lies wholly outside one plane.
 */
package de.dranetor.client.core;

/** Conservative six-plane frustum test for one particle pass. */
public final class ParticleFrustum {
	private final float[] planes = new float[24];
	private final float[] absolute = new float[18];
	private boolean valid;

	public void clear() {
		valid = false;
	}

	public void set(float[][] source) {
		valid = false;
		if (source == null || source.length != 6)
			return;
		for (int i = 0; i < 6; i++) {
			if (source[i] == null || source[i].length < 4)
				return;
			for (int j = 0; j < 4; j++) {
				float v = source[i][j];
				if (Float.isNaN(v) || Float.isInfinite(v))
					return;
				planes[i * 4 + j] = v;
				if (j < 3)
					absolute[i * 3 + j] = Math.abs(v);
			}
			// A plane whose normal is almost all zero leaves the frustum invalid.
			if (absolute[i * 3] + absolute[i * 3 + 1] + absolute[i * 3 + 2] < 0.00000001F)
				return;
		}
		valid = true;
	}

	public boolean visible(double x, double y, double z, double halfX, double halfY, double halfZ) {
		if (!valid || !finite(x) || !finite(y) || !finite(z) || !finite(halfX) || !finite(halfY) || !finite(halfZ)
				|| halfX < 0 || halfY < 0 || halfZ < 0)
			return true;
		for (int i = 0; i < 6; i++) {
			int p = i * 4;
			int a = i * 3;
			// The centre distance plus the half sizes weighted by the absolute normal is the
			// largest signed distance of any box corner. For plane x >= 0, a centre at x = -2 with
			// half size 1 gives -1, so the box is hidden.
			double furthest = planes[p] * x + planes[p + 1] * y + planes[p + 2] * z + planes[p + 3]
					+ absolute[a] * halfX + absolute[a + 1] * halfY + absolute[a + 2] * halfZ;
			if (furthest < -0.0001)
				return false;
		}
		return true;
	}

	static double extent(float centre, float firstAxis, float secondAxis, float size) {
		// Half-extent along one axis from two scaled axis vectors, plus slack of four ulps per
		// value and 0.001; axes of 0.5 and -0.5 at size 0.2 give about 0.201.
		float first = firstAxis * size, second = secondAxis * size;
		return Math.abs((double) first) + Math.abs((double) second)
				+ 4.0 * (Math.ulp(centre) + Math.ulp(first) + Math.ulp(second)) + 0.001;
	}

	private static boolean finite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}
}
