package de.dranetor.client.module.general;

/**
 * The pet's silent life, free of Minecraft types.
 */
final class PetMotion {

	private PetMotion() {
	}

	/**
	 * Which model part a bone is, read from its name; paired parts match by prefix.
	 */
	static final int OTHER = 0;
	static final int ROOT = 1;
	static final int FACE = 2;
	static final int BLINK = 3;
	static final int TAIL = 4;
	static final int EAR = 5;
	static final int LEG = 6;
	static final int WING = 7;
	static final int FIN = 8;
	static final int ANTENNA = 9;
	static final int PROPELLER = 10;
	static final int TASSEL = 11;

	/**
	 * Bones named neither exactly nor by a known prefix are OTHER, and sample() leaves those at
	 * rest.
	 */
	static int role(String bone) {
		if (bone.equals("pet_root")) return ROOT;
		if (bone.equals("pet_face")) return FACE;
		if (bone.startsWith("pet_blink_")) return BLINK;
		if (bone.equals("pet_tail")) return TAIL;
		if (bone.startsWith("pet_ear_")) return EAR;
		if (bone.startsWith("pet_leg_")) return LEG;
		if (bone.startsWith("pet_wing_")) return WING;
		if (bone.startsWith("pet_fin_")) return FIN;
		if (bone.startsWith("pet_antenna_")) return ANTENNA;
		if (bone.equals("pet_propeller")) return PROPELLER;
		if (bone.equals("pet_tassel")) return TASSEL;
		return OTHER;
	}

	static final int BEE = 1;
	static final int BIRD = 2;
	static final int CRANE = 3;
	static final int SLIME = 4;
	static final int WATER = 5;
	static final int FOX = 6;
	static final int RABBIT = 7;
	static final int ROBOT = 8;
	static final int DRAGON = 9;
	static final int CRAB = 10;
	static final int MANTIS = 11;
	static final int SUBMARINE = 12;
	static final int CLOUD = 13;
	static final int LANTERN = 14;
	static final int GHOST = 15;
	static final int TURTLE = 16;
	static final int EYE = 17;

	/** The pet's family, derived from its model kind. */
	static int style(String model) {
		// Several models share one family's motion. Unknown models get OTHER and fall to the
		// default branches.
		switch (model) {
			case "slime": return SLIME;
			case "crab": return CRAB;
			case "rabbit": return RABBIT;
			case "bird": case "owl": case "peacock": case "moth": return BIRD;
			case "crane": return CRANE;
			case "koi": case "jelly": case "puffer": return WATER;
			case "submarine": return SUBMARINE;
			case "dragon": case "gecko": case "salamander": return DRAGON;
			case "fox": case "fennec": case "squirrel": case "mouse": return FOX;
			case "robot": case "pilot": case "rover": case "moonbot": case "golem": return ROBOT;
			case "mantis": return MANTIS;
			case "cloud": case "flame": return CLOUD;
			case "lantern": return LANTERN;
			case "bee": return BEE;
			case "ghost": return GHOST;
			case "turtle": return TURTLE;
			case "eye": return EYE;
			default: return OTHER;
		}
	}

	/** A deterministic phase in [0, 24) derived from the key's hash. */
	static float phase(String key) {
		// floorMod keeps negative hashes in range, so a hash of -1 gives 2399, which is 23.99.
		return Math.floorMod(key.hashCode(), 2400) / 100f;
	}

	/** Cycle time into [0, T), because Java's % keeps the dividend's sign. */
	static float cycle(float t, float period) {
		float m = t % period;
		return m < 0 ? m + period : m;
	}

	/** Smoothstep: 0 before the window, 1 after, eased around it. */
	static float ease(float x) {
		if (x <= 0) return 0;
		if (x >= 1) return 1;
		// The quintic 6x⁵ − 15x⁴ + 10x³ meets 0 and 1 with zero slope. For example, ease(0.5) is
		// 0.5.
		return x * x * x * (x * (x * 6 - 15) + 10);
	}

	/** A ride of 0 to 1 to 0 across its window, shaped like a hop. */
	static float bump(float x) {
		if (x <= 0 || x >= 1) return 0;
		float a = x * (1 - x);
		return 64 * a * a * a; // peaks at 1 in the middle
	}

	/** Length of the looping gesture clock, in seconds. */
	static final float PERIOD = 24f;

	static float lookYaw(float t) {
		// Sweeps from -14° to +14° between 3.05 s and 4.0 s of the cycle, inside the look
		// gesture's 2 to 5 s window.
		return -14f + 28f * ease((cycle(t, PERIOD) - 3.05f) / 0.95f);
	}

	static float nod(float t) {
		return (float) Math.sin((cycle(t, PERIOD) - 14f) * 4.8f);
	}

	/** The four idle gestures, each a swell in and out over its window. */
	static float action(float t, int which) {
		float c = cycle(t, PERIOD);
		// The windows run 2–5, 8–10.6, 14–16.4 and 20–22.8 s. They never overlap and all end
		// before the 24 s wrap.
		float start = which == 0 ? 2.0f : which == 1 ? 8.0f : which == 2 ? 14.0f : 20.0f;
		float len = which == 0 ? 3.0f : which == 1 ? 2.6f : which == 2 ? 2.4f : 2.8f;
		float x = (c - start) / len;
		if (x <= 0 || x >= 1) return 0;
		// Rises over the first 32% and fades over the last 38%. With the 3 s look window it is
		// full from 2.96 s to 3.86 s.
		float swell = ease(x / 0.32f);
		float fade = 1 - ease((x - 0.62f) / 0.38f);
		return swell * fade;
	}

	/**
	 * Eye openness: a short blink near the end of every 5.2-second cycle.
	 */
	static float blink(float t) {
		float m = cycle(t, 5.2f);
		if (m < 4.85f) return 1;
		if (m < 4.99f) return 1 - 0.94f * ease((m - 4.85f) / 0.14f);
		if (m < 5.04f) return 0.06f;
		// Reopening ends at exactly 5.2 s, so the eye is fully open again when the cycle wraps.
		return 0.06f + 0.94f * ease((m - 5.04f) / 0.16f);
	}

	/**
	 * The pose a bone assumes at time t: [0..2] translate, [3..5] rotate (deg),
	 * [6..8] scale. Unmoved axes stay at their identity value. Writes into out.
	 */
	static void sample(int role, String bone, int style, float time, float speed, boolean sat, float[] out) {
		// The output array is reused, so every call first resets it to the rest pose.
		for (int i = 0; i < 6; i++) out[i] = 0;
		out[6] = out[7] = out[8] = 1;
		if (sat || role == OTHER) return;
		float s = Math.max(0, Math.min(1, speed));
		float moving = ease(s);
		// Bones ending in "left" mirror their rotations.
		float sgn = bone.endsWith("left") ? -1f : 1f;
		// At full speed, gestures play at 15% strength.
		float idle = 1 - moving * 0.85f; // gestures fade out while the pet moves
		// Outer parts lag a little behind the body.
		float d = (role == TAIL || role == TASSEL) ? 0.18f
			: (role == FIN || role == ANTENNA) ? 0.12f
			: (role == ROOT || role == EAR) ? 0.08f
			: (role == LEG || role == WING) ? 0.05f : 0;
		// A negative delayed time is fine because cycle() folds it back into [0, PERIOD).
		float sec = time - d, ap = cycle(sec, PERIOD);
		float look = action(sec, 0) * idle, stretch = action(sec, 1) * idle;
		float greet = action(sec, 2) * idle, special = action(sec, 3) * idle;
		switch (role) {
			case ROOT: {
				// Hovering styles bob higher; every body breathes slightly.
				boolean hover = style == BEE || style == WATER || style == SUBMARINE
					|| style == CLOUD || style == GHOST || style == LANTERN;
				out[1] = (float) Math.sin(time * 1.7) * (hover ? 0.15f : 0.065f)
					+ (float) Math.sin(time * 0.83 + 0.4) * 0.025f;
				out[5] = (float) Math.sin(time * 0.9) * 0.65f;
				float breath = (float) Math.sin(time * 1.7) * 0.006f;
				// The sideways scale shrinks half as much as the height grows, so the breath reads
				// as squeeze rather than swelling.
				out[6] = out[8] = 1 - breath * 0.5f;
				out[7] = 1 + breath;
				// Slimes keep hopping, squashing on take-off and on landing.
				if (style == SLIME) {
					// Every 3.4 s the slime winds up at 0.05–0.6 s, flies at 0.45–1.65 s and lands
					// at 1.45–2.05 s. The greeting damps flight by up to 75%.
					float c = cycle(time, 3.4f);
					float flight = bump((c - 0.45f) / 1.2f) * (1 - greet * 0.75f);
					float wind = bump((c - 0.05f) / 0.55f);
					float land = bump((c - 1.45f) / 0.6f);
					out[1] += flight * 0.5f - wind * 0.06f - land * 0.025f;
					out[7] += flight * 0.05f - wind * 0.085f - land * 0.09f;
					out[6] += wind * 0.04f - flight * 0.025f + land * 0.05f;
					// Keeps the x and z scale equal.
					out[8] = out[6];
				}
				out[3] = -2 * stretch;
				out[4] = look * lookYaw(sec) * 0.25f;
				out[7] += stretch * 0.025f;
				out[6] -= stretch * 0.012f; out[8] -= stretch * 0.012f;
				if (style == RABBIT || style == SLIME) {
					float c = ap;
					// This extra hop sits inside the greeting window, so slimes hop a second time
					// there.
					float jump = bump((c - 14.35f) / 1.2f) * idle;
					float windUp = bump((c - 14.05f) / 0.5f) * idle;
					float land = bump((c - 15.4f) / 0.6f) * idle;
					out[1] += jump * 0.45f - windUp * 0.05f;
					out[7] += jump * 0.035f - windUp * 0.06f - land * 0.07f;
					out[6] += windUp * 0.03f + land * 0.035f;
					out[8] = out[6];
				} else {
					out[1] += greet * (hover ? 0.14f : 0.06f);
				}
				out[5] -= greet * 1.8f;
				out[0] -= greet * 0.035f;
				switch (style) {
					case SLIME: out[7] -= special * 0.16f; out[6] += special * 0.09f; out[8] += special * 0.09f; break;
					case WATER:
					case SUBMARINE: out[3] += special * 8f; out[1] -= special * 0.22f; out[5] += greet * 3.0f; break;
					// Subtracting the window start makes each wiggle begin at phase 0 as the
					// gesture starts.
					case ROBOT: out[4] += special * (float) Math.sin((ap - 20f) * 2.4) * 7f; break;
					case CRAB: out[0] += special * (float) Math.sin((ap - 20f) * 4.5) * 0.22f; break;
					case CLOUD: out[5] += special * (float) Math.sin((ap - 20f) * 8.5) * 2.5f; break;
					case LANTERN: out[5] += special * (float) Math.sin((ap - 20f) * 2.8) * 6f; break;
					case GHOST: out[1] += special * 0.3f; out[4] += special * 8f; break;
					case TURTLE: out[3] += special * 5f; break;
					default: out[5] += special * (float) Math.sin((ap - 20f) * 3f) * 1.5f; break;
				}
				break;
			}
			case FACE:
				out[4] = (float) Math.sin(time * 0.45) * 2 + look * lookYaw(sec);
				out[3] = (float) Math.sin(time * 0.9 + 0.6) * 0.8f
					- stretch * 4f + greet * nod(sec) * 4.5f;
				out[5] = -look * lookYaw(sec) * 0.16f;
				if (style == BIRD || style == CRANE) { out[3] += special * 12f; out[5] += special * 4f; }
				else if (style == EYE || style == ROBOT) out[4] += special * (float) Math.sin((ap - 20f) * 2.4) * 9f;
				else if (style == TURTLE) { out[2] += special * 0.25f; out[3] += special * 5f; }
				else out[4] += special * (float) Math.sin((ap - 20f) * 5.5) * 4.5f;
				break;
			case BLINK:
				// Uses undelayed time, so the blink stays in step with the clock.
				out[7] = PetMotion.blink(time);
				break;
			case TAIL:
				out[4] = (float) Math.sin(time * 1.8 - 0.55) * 3f + (float) Math.sin(time * 0.73)
					+ moving * (float) Math.sin(time * 3.1 - 0.2) * 9f
					+ greet * (float) Math.sin((ap - 14f) * 5.5) * 12f;
				out[5] = (float) Math.sin(time * 1.4 - 0.4) * 1.2f;
				out[3] = stretch * 6f + special * 7f;
				break;
			case EAR: {
				// Ears twitch every 6.4 s during 4.8–5.5 s. The ±0.06 s offset sets the two sides
				// 0.12 s apart.
				float side = sgn < 0 ? -1f : 1f, glance = (cycle(time + sgn * 0.06f, 6.4f) - 4.8f) / 0.7f;
				out[5] = side * bump(glance) * (float) Math.sin(glance * Math.PI * 2) * 5f;
				out[3] = -look * 8f + greet * 4f;
				out[5] += side * (stretch * 5f + special * (float) Math.sin((ap - 20f) * 5.5) * 5f);
				break;
			}
			case LEG: {
				// Diagonal pairs swing together, the other pair in opposition.
				float sign = (bone.contains("front_left") || bone.contains("back_right")) ? 1f : -1f;
				out[3] = sign * (float) Math.sin(time * 7f) * moving * 12f;
				if (bone.contains("front")) out[3] -= stretch * 8f;
				// Only the front right leg waves in the greeting.
				if (bone.equals("pet_leg_front_right")) {
					out[3] -= greet * 24f;
					out[5] = greet * (float) Math.sin((ap - 14f) * 7f) * 7f;
				}
				break;
			}
			case WING: {
				// A flap with a small second harmonic; the rate depends on the style.
				float rate = style == BEE ? 15f : style == BIRD ? 8f : style == CRANE ? 4.2f : 5.4f;
				float ph = time * rate, flap = (float) (Math.sin(ph) + 0.12 * Math.sin(ph * 2));
				out[5] = sgn * (flap * ((style == CRANE ? 11 : 19) + greet * 4f)
					+ stretch * 14f - special * 10f);
				out[3] = (float) Math.sin(ph - 0.35) * 2f + special * 4f;
				break;
			}
			case FIN:
				// A gentle paddle that also joins the stretch and the greeting.
				out[5] = sgn * ((float) Math.sin(time * 2.2 - 0.35) * 6.0f + stretch * 8f
					+ greet * (float) Math.sin((ap - 14f) * 7f) * 9f);
				out[3] = special * (float) Math.sin((ap - 20f) * (style == MANTIS || style == CRAB ? 4.5 : 2.8)) * 10f;
				break;
			case ANTENNA:
				out[5] = sgn * ((float) Math.sin(time * 1.7 - 0.2) * 3f + look * 6f
					+ greet * (float) Math.sin((ap - 14f) * 5f) * 4f);
				break;
			case PROPELLER:
				// Spins constantly, with an extra full turn during the greeting and the special gesture.
				out[5] = (time * 180f
					+ 360f * (ease((ap - 14f) / 2.4f) + ease((ap - 20f) / 2.8f))) % 360f;
				break;
			case TASSEL:
				out[5] = (float) Math.sin(time * 1.9 - 0.4) * 6f
					+ special * (float) Math.sin((ap - 20f) * 3f) * 7f;
				break;
		}
	}
}
