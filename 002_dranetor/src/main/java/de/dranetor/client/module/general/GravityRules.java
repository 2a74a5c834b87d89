/*
 * Holds the mode physics and the progress rules for three local gravity exercises. The mode and
 * flip direction choose a gravity, which corrects the vertical motion after the vanilla update.
 * Pad positions map to launch speeds, and Run is a per-tick state machine: callers feed it
 * positions through observe and touched pads through pad until it is finished.
 */
package de.dranetor.client.module.general;

/** Reine, einheitenfreie Regeln der lokalen Schwerkraft-Labore. */
public final class GravityRules {
/** Moduseigene Gravitationsvarianten. */
		public static final double VANILLA_GRAVITY = 0.08D, MOON_GRAVITY = 0.013333333333D, UP_GRAVITY = -0.035D;
		public enum Mode { MOON, PADS, REVERSE }
		public static final int[] PAD_X = {4, 10, 16};
		private GravityRules() {}

	/** Setzt nach Vanillas y-Bewegungsupdate die moduleigene Differenz ein. */
	public static double afterVanilla(double motion, double gravity) {
		if (!Double.isFinite(motion) || !Double.isFinite(gravity)) return 0D;
		// Vanilla subtracts 0.08 and then multiplies by 0.98, so adding (0.08 - g) * 0.98 gives (v
		// - g) * 0.98. For MOON this adds about 0.0653; the result is clamped to ±1.2.
		return Math.max(-1.2D, Math.min(1.2D, motion + (VANILLA_GRAVITY - gravity) * 0.98D));
	}

	public static double gravity(Mode mode, int direction) {
		// PADS always uses vanilla gravity, and REVERSE pulls upward only while direction is
		// negative.
		return mode == Mode.MOON ? MOON_GRAVITY : mode == Mode.REVERSE && direction < 0 ? UP_GRAVITY : VANILLA_GRAVITY;
	}

	public static int fieldAt(double px, double pz) {
		// Pads lie in a z band from -0.25 to 1.25, and each pad spans 0.75 either side of PAD_X +
		// 0.5; for example, px = 10.9 gives index 1.
		if (!Double.isFinite(px) || !Double.isFinite(pz) || Math.abs(pz - 0.5D) > 0.75D) return -1;
		for (int i = 0; i < PAD_X.length; i++) if (Math.abs(px - PAD_X[i] - .5D) <= .75D) return i;
		return -1;
	}
	/**
	 * Fields 0, 1 and 2 give 0.78, 0.88 and 0.98; out-of-range fields give 0.
	 */
	public static double launch(int field) { return field < 0 || field >= PAD_X.length ? 0D : .78D + field * .10D; }

	/** Ein einzelner, in sich konsistenter Übungsdurchlauf. */
	public static final class Run {
		public final Mode mode; private int progress, direction = 1, airTicks, lastAirTicks, landings, launches, ceilingTouches; private double maxRise; private boolean airborne, finished;
		public Run(Mode mode) { if (mode == null) throw new IllegalArgumentException("mode"); this.mode = mode; }
		public int progress() { return progress; } public int direction() { return direction; } public int airTicks() { return airTicks; }
		public int lastAirTicks() { return lastAirTicks; } public int landings() { return landings; } public int launches() { return launches; } public int ceilingTouches() { return ceilingTouches; } public double maxRise() { return maxRise; } public boolean finished() { return finished; }
		/** Startet denselben Durchlauf mit frischem Fortschritt neu. */
		public void retry() { progress = 0; direction = 1; airTicks = 0; lastAirTicks = 0; landings = 0; launches = 0; ceilingTouches = 0; maxRise = 0D; airborne = false; finished = false; }
		/** Liefert die konstante |v|-Änderung eines der drei Sprungfelder; eine Berührung löst nur in Reihenfolge aus. */
		public double pad(int index, boolean grounded) {
			// Only the next pad in order fires, and only when grounded, so repeated or skipped
			// touches return 0.
			if (mode != Mode.PADS || finished || !grounded || index != progress || index < 0 || index >= PAD_X.length) return 0D;
			progress++; launches++; return launch(index);
		}
		public void observe(double px, double py, boolean grounded, boolean hitHead) {
			if (finished || !Double.isFinite(px) || !Double.isFinite(py)) return;
			maxRise = Math.max(maxRise, py);
			// Air time counts only when not grounded and above 0.1.
			if (!grounded && py > .1D) { airborne = true; airTicks++; }
			if (grounded && airborne) { airborne = false; lastAirTicks = airTicks; airTicks = 0; landings++; }
			// Finished is recomputed each tick but stays true, because finished runs return early.
			if (mode == Mode.MOON) finished = grounded && px >= 10D && py >= 1.8D && maxRise >= 2.2D && landings > 0;
			else if (mode == Mode.PADS) finished = progress == PAD_X.length && grounded && px >= 23D;
			else {
				// The REVERSE course flips gravity upward past x = 5, takes a head hit between x
				// 12 and 20, flips back past x 20, and ends on a grounded landing near y = 0 past
				// x 26.
				if (progress == 0 && px >= 5D) direction = -1;
				if (progress == 0 && direction < 0 && px >= 12D && px < 20D && hitHead) { progress = 1; ceilingTouches++; }
				if (progress == 1 && px >= 20D) direction = 1;
				if (progress == 1 && direction > 0 && px >= 26D && py >= -.05D && py <= .1D && grounded) { progress = 2; finished = true; }
			}
		}
	}
}
