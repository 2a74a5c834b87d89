/*
 * Draws short emote particle effects and looping idle details as pure functions of the elapsed
 * time, a seed and the particle index. Each particle's start delay, direction, speed and colour
 * comes from rnd with its own salt, so any frame can be drawn on its own. The entry points burst,
 * idle and inspect pick an effect by emote name and combine shared primitives such as flash, ring,
 * sparks and confetti. These emit FlexMesh draw calls, and every push is matched by a pop and
 * every emissive(true) by emissive(false) within the same helper.
 */
package de.dranetor.client.module.general;

/** Per-emote particles. {@code time} is the time since the effect started; everything is derived
*  from numbered particles so nothing has to be simulated stepwise or stored. */
final class FlexFx {
	/**
	 * Shared tints, packed as 0xRRGGBB ints like every other colour literal passed to FlexMesh
	 * here.
	 */
	private static final int GOLD = 0xffd36b, WHITE = 0xffffff;
	/**
	 * Palettes are indexed by particle index modulo length, so a colour that appears more than
	 * once in an array is drawn more often.
	 */
	private static final int[] PARTY = { 0xff5c7a, 0x5cd3ff, 0xffd84d, 0x8cf06b, 0xc08cff, 0xff9f43 };
	private static final int[] GOLDS = { 0xffe08a, 0xf6c453, 0xfff3c4, 0xe9a93a };
	private static final int[] CRUMBS = { 0xbd8347, 0x9c6634, 0xe2b57c };
	private static final int[] SPRINKLES = { 0xf27bb0, 0x7fd3f0, 0xffe07a, 0x9be38a };
	private static final int[] FIRE = { 0xfff2b0, 0xffc44d, 0xff7a1f, 0xe0361b };

	/**
	 * Only static helpers, so the class is never instantiated.
	 */
	private FlexFx() {
	}

	/**
	 * Dispatches on the emote name and draws one frame of its burst; an unknown name draws
	 * nothing. wild only changes the spinner and phone variants, and seed makes the random layout
	 * repeatable for the same play.
	 */
	static void burst(final String name, final double time, final int seed, final boolean wild) {
		// Cut-off past 2.2 s: the longest-lived burst element here is trophy confetti with life
		// 1.9 plus a start delay under 0.06, so nothing visible is lost.
		if (time > 2.2) {
			return;
		}
		switch (name) {
			case "trophy", "champions" -> {
				// The champions variant gets a smaller flash, 0.26 instead of 0.4, because it adds
				// its own gold sprite below.
				flash(0, 0.15, 0.12, time, GOLD, name.equals("champions") ? 0.26 : 0.4);
				ring(0, 0.12, 0.08, time, 0.6, 0.62, GOLD, 0.85);
				confetti(46, 0, 0.24, 0, time, 0.95, -1.7, 1.9, PARTY, seed);
				sparks(18, 0, 0.2, 0.08, time, 0.7, 1.0, 0.6, -0.5, 1.1, 0.05, GOLDS, 1, seed);
				if (name.equals("champions")) {
					// Extra gold sprite for the champions variant.
					FlexMesh.sprite(0, 0.14, 0.10, 0.2 * env(time, 0.05, 0.7), GOLD, 0.75 * env(time, 0.05, 0.7), 1, time * 2);
				}
			}
			case "spinner" -> {
				// The wild variant swaps to a red palette; colors[0] also tints the ring and
				// colors[1] the flash below.
				final int[] colors = wild ? new int[] { 0xff3b3f, WHITE, 0xff8a8c } : new int[] { 0x81dbe6, 0xc3a9ff, WHITE };
				for (int i = 0; i < 24; i++) {
					// Sprite i appears 0.035 s after sprite i-1 and lives 0.6 s, so the last (i =
					// 23) ends at 0.805 + 0.6 = 1.405 s.
					final double d = time - i * 0.035;
					if (d < 0 || d > 0.6) {
						continue;
					}
					// Angle steps 0.9 rad per sprite, offset by seed, while the radius grows from
					// 0.17 to 0.5 over the sprite's life, giving an outward spiral.
					final double a = i * 0.9 + seed;
					final double r = 0.17 + d * 0.55;
					FlexMesh.sprite(Math.cos(a) * r, Math.sin(a) * r, 0.05, 0.05 * (1 - d / 0.6), colors[i % colors.length], 1 - d / 0.6, 1, a);
				}
				ring(0, 0, 0.05, time, 0.5, 0.55, colors[0], 0.8);
				flash(0, 0, 0.06, time, colors[1], 0.3);
			}
			case "airhorn" -> {
				// Four expanding rings, slightly staggered.
				for (int i = 0; i < 4; i++) {
					// Ring i starts 0.11 s later and sits 0.02 higher than ring i-1 and reaches a
					// larger radius (0.55 up to 0.79), alternating white and orange.
					ring(0, 0.29 + i * 0.02, 0.15 + i * 0.02, time - i * 0.11, 0.55, 0.55 + i * 0.08, i % 2 == 0 ? WHITE : 0xf58a4a, 0.9);
				}
				sparks(22, 0, 0.27, 0.14, time, 1.1, 0.45, 0.9, -0.2, 0.55, 0.035, new int[] { WHITE, 0xffd2a8, 0xf58a4a }, 1, seed);
				flash(0, 0.27, 0.14, time, 0xffe2c4, 0.45);
			}
			case "prism" -> {
				flash(0.03, 0.01, 0.1, time, 0x9fe3ff, 0.6);
				ring(0, 0, 0.08, time, 0.45, 0.6, 0x9fe3ff, 0.9);
				// Seven jagged bolts, staggered in time.
				for (int b = 0; b < 7; b++) {
					// bolt staggers each index by 0.04 s, so the seven bolts start between 0 and
					// 0.24 s.
					bolt(b, time, seed);
				}
				sparks(16, 0, 0, 0.1, time, 0.8, 1.0, 0.0, -0.3, 0.6, 0.04, new int[] { WHITE, 0xbae8ff, 0x7db8ff }, 1, seed);
			}
			case "cookie" -> {
				// Crumbs and sprinkles fly out, with a warm flash and ring.
				confetti(26, 0, 0.08, 0.05, time, 0.8, -1.8, 1.4, CRUMBS, seed, 0.026);
				// seed + 7 gives the sprinkles a different random layout from the crumbs, which
				// use the same salts.
				confetti(34, 0, 0.12, 0.06, time, 1.05, -1.4, 1.6, SPRINKLES, seed + 7, 0.020);
				flash(0, 0.10, 0.08, time, 0xffe7b8, 0.22);
				ring(0, 0.08, 0.06, time, 0.45, 0.5, 0xffd9a0, 0.7);
				sparks(12, 0, 0.12, 0.06, time, 0.7, 1.0, 0.4, -0.5, 0.8, 0.045, SPRINKLES, 1, seed);
			}
			case "gate" -> fire(time, seed);
			case "ducks" -> {
				// Glows rise alternately on both sides; confetti on top.
				for (int i = 0; i < 10; i++) {
					// Even glows start on the left in yellow, odd ones on the right in blue, each
					// 0.06 s after the previous.
					rise(i, (i % 2 == 0 ? -0.11 : 0.11), 0.12, 0.05, time, 0.18 + i * 0.06, i % 2 == 0 ? 0xffe45c : 0x68b8ea, 0.07, seed);
				}
				confetti(20, 0, 0.10, 0, time, 0.7, -1.6, 1.4, PARTY, seed);
				ring(0, 0, 0.05, time, 0.5, 0.5, 0xffe45c, 0.6);
			}
			case "cake" -> {
				// Smoke puffs rise one after another, then confetti for the cheer.
				for (int i = 0; i < 10; i++) {
					// Smoke puffs start near x = -0.053 with up to ±0.015 jitter, matching the
					// cake idle flame position.
					rise(i, -0.053 + (rnd(i, 6, seed) - 0.5) * 0.030, 0.21, -0.008, time, 0.00 + i * 0.06, 0x8e939c, 0.05 + 0.05 * rnd(i, 7, seed), seed, true);
				}
				confetti(36, 0, 0.15, 0.02, time, 0.85, -1.5, 1.8, PARTY, seed);
				sparks(10, 0, 0.15, 0.04, time, 0.6, 1.0, 0.5, -0.5, 0.9, 0.04, GOLDS, 1, seed);
			}
			case "snake" -> {
				// Falling green sparks with a flash and ring.
				sparks(20, 0.025, 0.14, 0.09, time, 0.75, 0.5, 0.6, -1.2, 0.8, 0.035, new int[] { 0x93ed8a, 0xc8ff6b, WHITE }, 0, seed);
				flash(0.025, 0.14, 0.10, time, 0x93ed8a, 0.35);
				ring(0.025, 0.14, 0.08, time, 0.45, 0.4, 0x93ed8a, 0.6);
			}
			case "snowflake" -> {
				// A starburst of crystals plus a bright pop, framed by cold rings.
				flash(0, 0.0, 0.05, time, 0xddf6ff, 0.55);
				ring(0, 0, 0.04, time, 0.55, 0.7, 0xa8e6ff, 0.9);
				ring(0, 0, 0.04, time - 0.15, 0.6, 0.85, WHITE, 0.5);
				sparks(26, 0, 0, 0.04, time, 0.85, 1.0, 0, -0.25, 1.2, 0.06, new int[] { WHITE, 0xc6e7f1, 0xa8e6ff }, 1, seed);
				crystals(time, seed);
			}
			case "ball" -> boom(time, seed);
			case "cup" -> {
				// Foam puffs rising, with a ripple ring and splashing droplets.
				for (int i = 0; i < 20; i++) {
					// Twenty foam puffs, 0.045 s apart, scattered ±0.12 in x and 0.0 to 0.12 in z
					// with random sizes 0.05 to 0.09.
					rise(i, (rnd(i, 3, seed) - 0.5) * 0.24, 0.22, (rnd(i, 4, seed) - 0.5) * 0.12 + 0.06, time, i * 0.045, 0x5cd6e6, 0.05 + 0.040 * rnd(i, 5, seed), seed, true);
				}
				ring(0, 0.23, 0.05, time, 0.45, 0.45, 0x7fe6f2, 0.8);
				flash(0, 0.24, 0.06, time, 0xbff6ff, 0.18);
				// Shape 0 and strong downward gravity make these fall as droplets rather than
				// rise.
				sparks(14, 0.08, 0.34, 0, time, 0.7, 0.8, 1.0, -1.6, 0.8, 0.03, new int[] { 0x7fe6f2, WHITE }, 0, seed);
			}
			case "bear" -> {
				// Hearts drift up, with a pink burst.
				for (int i = 0; i < 9; i++) {
					heart(i, time, seed);
				}
				sparks(14, 0, 0.05, 0.12, time, 0.6, 1.0, 0.3, -0.4, 0.8, 0.04, new int[] { 0xff8fb8, WHITE }, 1, seed);
				flash(0, 0.05, 0.12, time, 0xff8fb8, 0.35);
			}
			case "vct" -> {
				// Rotating rays in gold and teal, plus a gold burst.
				for (int i = 0; i < 8; i++) {
					// Eight rays 45 degrees apart rotate together at 0.8 rad/s, each ray's length
					// pulsing on its own phase of sin(time * 6 + i).
					final double a = i * Math.PI / 4 + time * 0.8;
					FlexMesh.sprite(Math.cos(a) * 0.05, Math.sin(a) * 0.05, 0.04, (0.18 + 0.1 * Math.sin(time * 6 + i)) * env(time, 0.15, 1.1), i % 2 == 0 ? GOLD : 0xace3d9, 0.7 * env(time, 0.15, 1.1), 1, a);
				}
				flash(0, 0, 0.05, time, GOLD, 0.55);
				sparks(20, 0, 0, 0.05, time, 0.7, 1.0, 0.1, -0.3, 1, 0.045, GOLDS, 1, seed);
			}
			case "shark" -> {
				spray(time, seed);
				// Ripple ring where the water comes out.
				ring(0, 0.01, 0.26, time, 0.4, 0.3, 0xcff7ff, 0.6);
			}
			case "smile" -> {
				// Seed parity picks one of two tints for this play.
				final int color = seed % 2 == 0 ? 0xf498db : 0xa7ebcf;
				sparks(30, 0, 0, 0.05, time, 0.9, 1.0, 0.2, -0.4, 1.0, 0.05, new int[] { color, WHITE, 0xffd6f2 }, 1, seed);
				ring(0, 0, 0.04, time, 0.5, 0.6, color, 0.85);
				flash(0, -0.05, 0.05, time, color, 0.4);
			}
			case "rose" -> petals(time, seed);
			case "phone" -> {
				if (wild) {
					// Three staggered rings with green sparks and a flash.
					for (int i = 0; i < 3; i++) {
						// Rings start 0.16 s apart and all share the same position, size and
						// colour.
						ring(0.1, 0.405, 0, time - i * 0.16, 0.7, 0.42, 0x7cff9a, 0.8);
					}
					sparks(14, 0.1, 0.405, 0, time, 0.55, 1.0, 0.2, -0.4, 0.7, 0.035, new int[] { 0x7cff9a, 0xc8ffd4 }, 1, seed);
					flash(0, 0.07, 0.07, time, 0x7cff9a, 0.32);
				} else {
					// A row of small glows rises and fades.
					for (int i = 0; i < 6; i++) {
						// Each glow starts 0.07 s after the previous and lives 1 s, so the row
						// rises as a wave.
						final double d = time - i * 0.07;
						if (d < 0 || d > 1.0) {
							continue;
						}
						// x spans -0.12 to 0.12 in 0.048 steps across the six glows.
						final double x = -0.12 + 0.048 * i;
						// Rises 0.55 per second with a small sideways-looking wobble of ±0.02 in
						// y.
						final double y = 0.08 + d * 0.55 + Math.sin(d * 9 + i) * 0.02;
						FlexMesh.glow(x, y, 0.08, 0.06 * (1 - d * 0.5), (new int[] { 0x76dbcd, 0xb4a2ff, 0xf3c778 })[i % 3], 0.95 * (1 - d));
					}
					ring(0, 0.05, 0.06, time, 0.55, 0.5, 0x82dce8, 0.7);
					flash(0, 0.05, 0.07, time, 0x82dce8, 0.35);
					sparks(10, 0, 0.13, 0.06, time, 0.5, 0.8, 0.4, -0.6, 0.8, 0.03, new int[] { WHITE, 0x82dce8 }, 1, seed);
				}
			}
			case "banner" -> {
				// One of five colours chosen by seed; it appears twice in the confetti palette, so
				// it covers about half the pieces.
				final int color = (new int[] { 0xc8424f, 0x3f7fd0, 0x46b07a, 0xe0a23c, 0x9a5bd6 })[seed % 5];
				confetti(44, 0, 0.12, 0.02, time, 0.9, -1.5, 1.8, new int[] { color, color, WHITE, GOLD }, seed);
				sparks(10, 0.01, 0.10, 0.02, time, 0.6, 1.0, 0.4, -0.5, 0.9, 0.04, GOLDS, 1, seed);
				flash(0.01, 0.10, 0.03, time, color, 0.35);
			}
			case "robot" -> {
				// Expanding rings overhead, twin glows flashing.
				for (int i = 0; i < 5; i++) {
					// Five rings emitted 0.12 s apart from the same point, alternating green and
					// white.
					ring(0, 0.25, 0.02, time - i * 0.12, 0.75, 0.45, i % 2 == 0 ? 0xb9f28a : WHITE, 0.85);
				}
				for (final int side : new int[] { -1, 1 }) {
					// Twin glows fade in over 0.03 s and out by 0.9 s with env.
					FlexMesh.glow(side * 0.05, 0.035, 0.16, 0.09 * env(time, 0.03, 0.9), 0xb2f2a1, env(time, 0.03, 0.9));
				}
				sparks(22, 0, 0.25, 0.02, time, 0.9, 1.0, -0.1, -0.3, 0.9, 0.045, new int[] { 0xb9f28a, WHITE, 0x8ac447 }, 1, seed);
				flash(0, 0.03, 0.15, time, 0xb2f2a1, 0.3);
			}
			case "sandwich" -> {
				confetti(30, 0, 0.05, 0.05, time, 0.85, -1.8, 1.4, new int[] { 0xb88d58, 0xf4e8ce, 0x983451 }, seed, 0.026);
				flash(0, 0, 0.08, time, 0xffe7b8, 0.4);
				ring(0, 0.02, 0.06, time, 0.45, 0.5, 0xf4e8ce, 0.7);
				sparks(10, 0, 0.05, 0.06, time, 0.7, 1.0, 0.4, -0.5, 0.8, 0.04, new int[] { 0xffe7b8, 0xff7aa8 }, 1, seed);
			}
			case "penalty" -> {
				// Seed parity picks yellow or red for this play.
				final int color = seed % 2 == 0 ? 0xffe15a : 0xff4a4a;
				flash(0, 0.05, 0.06, time, color, 0.7);
				ring(0, 0.03, 0.05, time, 0.4, 0.65, color, 0.95);
				// Second white ring starts 0.12 s later and reaches a larger radius.
				ring(0, 0.03, 0.05, time - 0.12, 0.50, 0.8, WHITE, 0.6);
				sparks(18, 0, 0.05, 0.05, time, 0.9, 0.9, 0.3, -0.4, 0.7, 0.045, new int[] { color, WHITE }, 1, seed);
			}
			case "cards" -> {
				// Sparkles trail along the pulse path, followed by a larger glint.
				final double open = FlexMotion.pulse(time, false);
				for (int i = 0; i < 12; i++) {
					final double d = time - i * 0.05;
					if (d < 0 || d > 0.8) {
						continue;
					}
					// Each sparkle samples the pulse at an earlier time (0.05 s per index), so
					// sparkles lag behind the glint and form a trail.
					final double trail = FlexMotion.pulse(Math.max(0.0, time - i * 0.05), false);
					FlexMesh.sprite(0.12 * trail, 0.18 * trail, 0.11, 0.045 * (1 - d / 0.8), (new int[] { 0x76dbcd, 0xb4a2ff, 0xf3c778 })[(seed + i) % 3], 1 - d / 0.8, 1, i);
				}
				FlexMesh.sprite(0.12 * open, 0.18 * open, 0.12, 0.22 * env(time, 0.08, 0.7), 0xe2c27a, 0.9 * env(time, 0.08, 0.7), 1, time * 3);
				flash(0.12 * open, 0.18 * open, 0.12, time, 0xc6e7dd, 0.3);
			}
			default -> {
			}
		}
	}

	/** Sparkles for the inspect animation; nothing is drawn after 1.5 s. */
	static void inspect(final double time) {
		// Nothing is drawn past 1.5 s; env already reaches zero at 1.4 s.
		if (time > 1.5) {
			return;
		}
		// Four sparkles trace a figure-eight once over 1.4 s.
		final double t = Math.min(1, time / 1.4);
		for (int i = 0; i < 4; i++) {
			// The four sparkles are a quarter turn apart; x follows cos(a) and y follows sin(2a),
			// giving the figure-eight.
			final double a = t * Math.PI * 2 + i * Math.PI / 2;
			FlexMesh.sprite(Math.cos(a) * 0.24, Math.sin(a * 2) * 0.12 + 0.05, 0.12, 0.06 * env(time, 0.1, 1.4), 0xffffff, 0.8 * env(time, 0.1, 1.4), 1, a * 2);
		}
	}

	/** Subtle looping detail per emote. */
	static void idle(final String name, final double time) {
		// Oscillates between 0 and 1 with period 2π/2.3, about 2.73 s, and modulates glow size or
		// alpha in several cases.
		final double breath = 0.5 + 0.5 * Math.sin(time * 2.3);
		switch (name) {
			case "phone" -> FlexMesh.glow(0.0, 0.02, 0.06, 0.24, 0x6fd8e8, 0.16);
			case "trophy" -> twinkle(time, 0.1, 0.22, 0.12, GOLD);
			case "champions" -> twinkle(time, 0.0, 0.14, 0.09, GOLD);
			case "prism" -> {
				FlexMesh.glow(0.055, 0.01, 0.12, 0.10 + 0.03 * breath, 0xbae8ff, 0.55);
				FlexMesh.glow(0.0, 0.0, 0.08, 0.3, 0x7db8ff, 0.12);
			}
			case "gate" -> {
				for (final int side : new int[] { -1, 1 }) {
					FlexMesh.glow(side * 0.038, 0.04, 0.06, 0.035, 0xd9ffaa, 0.6 + 0.3 * breath);
				}
			}
			case "robot" -> {
				for (final int side : new int[] { -1, 1 }) {
					FlexMesh.glow(side * 0.05, 0.035, 0.15, 0.04, 0xb2f2a1, 0.55 + 0.25 * breath);
				}
			}
			case "snowflake" -> {
				FlexMesh.glow(0, 0, 0.03, 0.16 + 0.03 * breath, 0xcff2ff, 0.3);
				twinkle(time, 0, 0.235, 0.02, WHITE);
			}
			case "vct" -> FlexMesh.glow(0, 0, 0.04, 0.12, GOLD, 0.18 + 0.12 * breath);
			case "cake" -> {
				// Flickering flame glow.
				FlexMesh.glow(-0.053, 0.205, -0.008, 0.05 + 0.012 * Math.sin(time * 17), 0xffc45c, 0.75);
			}
			case "smile" -> {
				// Faint steady haze.
				FlexMesh.glow(0, 0.02, 0.02, 0.26, 0xf498db, 0.08);
			}
			case "shark" -> {
				// Two small steady glows, one per side.
				for (final int side : new int[] { -1, 1 }) {
					FlexMesh.glow(side * 0.095, 0.08, 0.15, 0.03, 0xf0d275, 0.45);
				}
			}
			case "snake" -> {
				for (final int side : new int[] { -1, 1 }) {
					FlexMesh.glow(side * 0.065 + 0.025, 0.175, 0.08, 0.026, 0xb5e976, 0.6);
				}
			}
			default -> {
			}
		}
	}

	/** Stable pseudo-random value in [0, 1) per particle and salt, so no RNG has to be stored. */
	private static double rnd(final int i, final int salt, final int seed) {
		// Hashes index, salt and seed through a scaled sine; different salts give unrelated values
		// for the same particle.
		final double v = Math.sin(i * 12.9898 + salt * 78.233 + seed * 37.719) * 43758.5453;
		// Keeps only the fractional part; v - floor(v) is in [0, 1) for any finite v, including
		// negatives.
		return v - Math.floor(v);
	}

	/**
	 * Linear fade-in from 0 to 1 over [0, in], then an eased fade-out to 0 at out; outside [0,
	 * out] it is 0. Example: env(0.05, 0.1, 1.4) = 0.5, and env(0.75, 0.1, 1.4) = 0.5^1.4, about
	 * 0.38.
	 */
	private static double env(final double t, final double in, final double out) {
		if (t < 0 || t > out) {
			return 0;
		}
		return t < in ? t / in : Math.pow(1 - (t - in) / (out - in), 1.4);
	}

	/**
	 * Draws a 0.3 s pop: a colour glow that grows from 0.6 to 1.2 times size while fading, plus a
	 * smaller white core.
	 */
	private static void flash(final double x, final double y, final double z, final double time, final int color, final double size) {
		if (time < 0 || time > 0.3) {
			return;
		}
		// f runs 1 to 0; at time 0.15, f = 0.5, so alpha is 0.25 and the colour glow is 0.9 times
		// size.
		final double f = 1 - time / 0.3;
		FlexMesh.glow(x, y, z, size * (0.6 + 0.6 * (1 - f)), color, f * f);
		FlexMesh.glow(x, y, z, size * 0.35, WHITE, f * f * 0.9);
	}

	/**
	 * A single expanding ring sprite (shape 2) that eases out and fades quadratically over life;
	 * negative time, used for staggering, draws nothing.
	 */
	private static void ring(final double x, final double y, final double z, final double time, final double life, final double radius, final int color, final double alpha) {
		if (time < 0 || time > life) {
			return;
		}
		final double p = time / life;
		// Cubic ease-out: at p = 0.5 the size is 0.04 + 0.875 * radius and alpha is a quarter of
		// the given alpha.
		FlexMesh.sprite(x, y, z, 0.04 + radius * (1 - Math.pow(1 - p, 3)), color, alpha * (1 - p) * (1 - p), 2, 0);
	}

	/** A short sparkle flash that repeats every ~1.8s while idle. */
	private static void twinkle(final double time, final double x, final double y, final double z, final int color) {
		// Phase repeats every 1/0.55, about 1.82 s; the sparkle shows only while phase is at most
		// 0.18, about 0.33 s.
		final double phase = (time * 0.55) % 1.0;
		if (phase > 0.18) {
			return;
		}
		// Half a sine wave, so size and alpha rise from 0 to full and back within the visible
		// window.
		final double a = Math.sin(phase / 0.18 * Math.PI);
		FlexMesh.sprite(x, y, z, 0.07 * a, color, 0.9 * a, 1, time);
	}

	/** Burst of particles with drag and gravity. */
	private static void sparks(final int count, final double px, final double py, final double pz, final double time,
			final double speed, final double spread, final double up, final double gravity, final double life,
			final double size, final int[] colors, final int shape, final int seed) {
		for (int i = 0; i < count; i++) {
			// Each spark starts up to 0.08 s late, so a burst is not perfectly simultaneous.
			final double start = rnd(i, 1, seed) * 0.08;
			final double t = time - start;
			if (t < 0 || t > life) {
				continue;
			}
			final double azimuth = rnd(i, 2, seed) * Math.PI * 2;
			// spread scales the tilt out of the x-y plane; spread 1 gives up to ±90 degrees.
			final double polar = (rnd(i, 3, seed) - 0.5) * Math.PI * spread;
			// Speed varies from 0.45 to 1.2 times the given speed.
			final double velocity = speed * (0.45 + 0.75 * rnd(i, 4, seed));
			final double vx = Math.cos(azimuth) * Math.cos(polar) * velocity;
			// up adds a vertical bias scaled by velocity, so positive up tilts the burst upward
			// and negative up tilts it down.
			final double vy = (Math.sin(azimuth) * Math.cos(polar) + up) * velocity;
			// Always positive, so every spark moves toward +z.
			final double vz = (Math.abs(Math.sin(polar)) * 0.6 + 0.25) * velocity;
			final double drag = Math.exp(-t * 1.6);
			// grow is the integral of the drag decay, so the displacement settles at v / 1.6.
			// Example: t = 0.5 gives drag 0.449 and grow 0.344.
			final double grow = (1 - drag) / 1.6;
			final double x = px + vx * grow;
			// Gravity is applied without drag, so it keeps pulling after the horizontal motion has
			// stopped.
			final double y = py + vy * grow + 0.5 * gravity * t * t;
			final double z = pz + vz * grow;
			final double fade = 1 - t / life;
			// Size shrinks from 1.2 to 0.6 times size as fade drops; the rotation mixes the
			// spark's own angle with a spin of 6 rad/s.
			FlexMesh.sprite(x, y, z, size * (0.6 + 0.6 * fade), colors[i % colors.length], fade, shape, azimuth + t * 6);
		}
	}

	/** Falling tumbling rectangles with a cone spread — confetti. */
	private static void confetti(final int count, final double px, final double py, final double pz, final double time,
			final double speed, final double gravity, final double life, final int[] colors, final int seed) {
		// Uses the default paper half-width of 0.016.
		confetti(count, px, py, pz, time, speed, gravity, life, colors, seed, 0.016);
	}

	private static void confetti(final int count, final double px, final double py, final double pz, final double time,
			final double speed, final double gravity, final double life, final int[] colors, final int seed,
			final double size) {
		for (int i = 0; i < count; i++) {
			final double start = rnd(i, 11, seed) * 0.06;
			final double t = time - start;
			if (t < 0 || t > life) {
				continue;
			}
			// Yaw stays within ±1.2 rad, so cos(yaw) is at least 0.36 and every piece starts
			// moving upward.
			final double yaw = (rnd(i, 12, seed) - 0.5) * 2.4;
			final double velocity = speed * (0.5 + 0.7 * rnd(i, 13, seed));
			final double vx = Math.sin(yaw) * velocity * 0.8;
			final double vy = Math.cos(yaw) * velocity;
			// Offset by 0.3, not 0.5, so more pieces move toward +z than away.
			final double vz = (rnd(i, 14, seed) - 0.3) * velocity * 0.6;
			final double drag = Math.exp(-t * 2.2);
			final double grow = (1 - drag) / 2.2;
			// Sideways flutter grows with t, so pieces sway more as they fall.
			final double flutter = Math.sin(t * 7 + i) * 0.02 * t;
			final double x = px + vx * grow + flutter;
			// Gravity is scaled by 0.55 so confetti falls slower than sparks with the same
			// gravity.
			final double y = py + vy * grow + 0.5 * gravity * t * t * 0.55;
			final double z = pz + vz * grow;
			// Full size until the last 0.3 s of life, then shrinks linearly to zero.
			final double fade = t > life - 0.3 ? (life - t) / 0.3 : 1;
			final double paper = size * fade;
			// Skips zero-size pieces exactly at t = life.
			if (paper <= 0) {
				continue;
			}
			FlexMesh.push();
			FlexMesh.tr(x, y, z);
			// Tumble rates and directions differ per piece through rnd; i * 40 staggers the
			// starting orientation.
			FlexMesh.rz(t * 540 * (rnd(i, 15, seed) - 0.5) + i * 40);
			FlexMesh.rx(t * 720 * (rnd(i, 16, seed) - 0.3));
			FlexMesh.box(-paper, -paper * 0.7, -0.002, paper, paper * 0.7, 0.002, colors[i % colors.length]);
			FlexMesh.pop();
		}
	}

	/** A particle rising from a launch point and fading. */
	private static void rise(final int i, final double px, final double py, final double pz, final double time,
			final double start, final int color, final double size, final int seed) {
		// Draws a plain glow rather than a puff.
		rise(i, px, py, pz, time, start, color, size, seed, false);
	}

	private static void rise(final int i, final double px, final double py, final double pz, final double time,
			final double start, final int color, final double size, final int seed, final boolean spark) {
		// start is the delay before this particle appears; all rise particles live 1.1 s.
		final double t = time - start;
		final double life = 1.1;
		if (t < 0 || t > life) {
			return;
		}
		final double p = t / life;
		if (spark) {
			// Growing puff, with a small bright core on every other one.
			FlexMesh.puff(px + Math.sin(t * 6 + i * 1.7) * 0.04 * p, py + t * 0.42, pz + 0.02, size * (0.6 + p), color, 0.75 * (1 - p));
			if (i % 2 == 0) {
				// The core is offset up and right by a quarter of the size from the puff centre.
				FlexMesh.glow(px + Math.sin(t * 6 + i * 1.7) * 0.04 * p + size * 0.25, py + t * 0.42 + size * 0.25, pz + 0.03, size * 0.35, 0xffffff, 0.6 * (1 - p));
			}
			return;
		}
		FlexMesh.glow(px + Math.sin(t * 6 + i * 1.7) * 0.04 * p, py + t * 0.42, pz + 0.02, size * (0.6 + p), color, 0.85 * (1 - p));
	}

	/** One heart drifting up, rocking as it goes. */
	private static void heart(final int i, final double time, final int seed) {
		// Hearts start 0.08 s apart; with nine hearts the last ends at 0.64 + 1.2 = 1.84 s.
		final double t = time - i * 0.08;
		final double life = 1.2;
		if (t < 0 || t > life) {
			return;
		}
		final double p = t / life;
		final double x = (rnd(i, 21, seed) - 0.5) * 0.3 + Math.sin(t * 5 + i) * 0.03;
		final double y = 0.1 + t * 0.45;
		final double z = 0.14;
		final double s = 0.032 * (1 - p * 0.4);
		FlexMesh.push();
		FlexMesh.tr(x, y, z);
		FlexMesh.rz(Math.sin(t * 4 + i) * 15);
		FlexMesh.emissive(true);
		// Two spheres side by side form the lobes, and the box turned by 45 degrees below them
		// forms the point.
		FlexMesh.sphere(-s * 0.55, s * 0.2, 0, s * 0.6, s * 0.6, s * 0.4, 0xff5c93);
		FlexMesh.sphere(s * 0.55, s * 0.2, 0, s * 0.6, s * 0.6, s * 0.4, 0xff5c93);
		FlexMesh.rz(45);
		FlexMesh.box(-s * 0.62, -s * 0.62, -s * 0.32, s * 0.62, s * 0.62, s * 0.32, 0xff5c93);
		FlexMesh.emissive(false);
		FlexMesh.pop();
		// The pink halo is drawn after pop at the heart's own coordinates.
		FlexMesh.glow(x, y, z, s * 2.6, 0xff8fb8, 0.5 * (1 - p));
	}

	/** Growing, fading flame puffs plus sparks and a ring. */
	private static void fire(final double time, final int seed) {
		// Flickering glow at the source for the first 1.3 s.
		if (time < 1.3) {
			FlexMesh.glow(0, -0.01, 0.15, 0.08 + 0.03 * Math.sin(time * 40), 0xffe2a0, 0.9 * (1 - time / 1.3));
		}
		for (int i = 0; i < 56; i++) {
			// 56 puffs born every 0.016 s, so emission runs until 0.88 s.
			final double born = i * 0.016;
			final double t = time - born;
			// Life 0.55 to 0.75 s, so the last puff ends by 1.63 s.
			final double life = 0.55 + 0.20 * rnd(i, 31, seed);
			if (t < 0 || t > life) {
				continue;
			}
			final double p = t / life;
			final double speed = 0.85 + 0.4 * rnd(i, 32, seed);
			final double sx = (rnd(i, 33, seed) - 0.5) * 0.5;
			final double sy = 0.12 + (rnd(i, 34, seed) - 0.5) * 0.35;
			final double x = (0.55 + sx) * t * speed;
			final double y = -0.01 + (0.32 + sy) * t * speed + 0.2 * t * t;
			final double z = 0.15 + 0.45 * t * speed;
			// Colour steps through FIRE as the puff ages: p = 0.3 gives index 1, and p from 0.75
			// to 1 gives the last entry; the min keeps p = 1 in range.
			final int color = FIRE[Math.min(3, (int) (p * 4))];
			FlexMesh.puff(x, y, z, 0.05 + 0.16 * p, color, Math.min(1, (1 - p) * 1.15));
			// Hot core inside the flame.
			if (i % 3 == 0) {
				FlexMesh.glow(x, y, z, 0.02 + 0.04 * p, 0xffffff, (1 - p) * 0.6);
			}
		}
		// Sparks start 0.1 s after the fire.
		sparks(18, 0.05, 0.02, 0.17, time - 0.1, 0.9, 0.5, 0.6, -0.6, 0.9, 0.035,
				new int[] { 0xffc44d, 0xff7a1f }, 1, seed);
		ring(0, -0.01, 0.15, time, 0.35, 0.3, 0xffc44d, 0.7);
	}

	/** Jagged bolts stepping outward along a random angle, staggered in time. */
	private static void bolt(final int index, final double time, final int seed) {
		final double life = 0.55;
		// Bolt index starts 0.04 s after the previous one and lasts 0.55 s.
		final double born = index * 0.04;
		final double t = time - born;
		if (t < 0 || t > life) {
			return;
		}
		final double fade = 1 - t / life;
		// Rapid flicker between 0.1 and 1.0; different bolts are out of phase.
		final double flicker = 0.55 + 0.45 * Math.sin(time * 60 + index * 3);
		double angle = rnd(index, 41, seed) * Math.PI * 2;
		double x = 0.055;
		double y = 0.01;
		for (int step = 0; step < 7; step++) {
			final double length = 0.045;
			// Random walk: each of seven 0.045-long segments turns up to ±0.7 rad from the last,
			// keyed by a per-bolt, per-step index.
			angle += (rnd(index * 7 + step, 42, seed) - 0.5) * 1.4;
			x += Math.cos(angle) * length;
			y += Math.sin(angle) * length;
			// Alpha tapers along the bolt; the last step gets 1 - 6/9, a third of the first.
			FlexMesh.glow(x, y, 0.11, 0.03, step % 2 == 0 ? WHITE : 0x9fe3ff, fade * flicker * (1 - step / 9.0));
		}
	}

	/** Tumbling petals that rise briefly and then fall, plus a soft burst. */
	private static void petals(final double time, final int seed) {
		// Seed mod 3 picks the base colour; every third petal uses a lighter pink instead.
		final int base = seed % 3 == 0 ? 0xe43985 : seed % 3 == 1 ? 0xbf3b6c : 0x9e61c0;
		for (int i = 0; i < 28; i++) {
			final double start = i * 0.025;
			final double t = time - start;
			final double life = 1.7;
			if (t < 0 || t > life) {
				continue;
			}
			final double p = t / life;
			final double angle = rnd(i, 51, seed) * Math.PI * 2;
			final double spread = 0.25 + 0.25 * rnd(i, 52, seed);
			// Outward spread stops growing after 0.6 s, leaving only the sway.
			final double x = Math.cos(angle) * spread * Math.min(t, 0.6) + Math.sin(t * 3 + i) * 0.04;
			// Vertical motion is 0.12t - 0.2t², which peaks at t = 0.3 and then falls.
			final double y = 0.14 + Math.sin(angle) * 0.10 * Math.min(t, 0.5) + 0.12 * t - 0.2 * t * t;
			final double z = 0.05 + rnd(i, 53, seed) * 0.15 * t;
			FlexMesh.push();
			FlexMesh.tr(x, y, z);
			FlexMesh.rz(t * 200 + i * 30);
			FlexMesh.rx(t * 260);
			// A flattened sphere, 0.006 thick, stands in for a petal and shrinks to 70% over its
			// life.
			FlexMesh.sphere(0, 0, 0, 0.034 * (1 - p * 0.3), 0.020, 0.006, i % 3 == 0 ? 0xf76baa : base);
			FlexMesh.pop();
		}
		sparks(16, 0, 0.14, 0.04, time, 0.6, 1.0, 0.4, -0.3, 1.0, 0.045, new int[] { 0xffb3d6, WHITE }, 1, seed);
		ring(0, 0.14, 0.04, time, 0.5, 0.5, 0xff8fc8, 0.7);
		flash(0, 0.14, 0.05, time, 0xffb3d6, 0.25);
	}

	/** Arcing water droplets. */
	private static void spray(final double time, final int seed) {
		for (int i = 0; i < 40; i++) {
			// Forty droplets emitted 0.018 s apart, so emission runs until 0.70 s.
			final double start = i * 0.018;
			final double t = time - start;
			final double life = 0.75;
			if (t < 0 || t > life) {
				continue;
			}
			final double p = t / life;
			final double speed = 1.0 + 0.25 * rnd(i, 81, seed);
			final double jitterY = (rnd(i, 82, seed) - 0.5) * 0.12;
			final double jitterZ = (rnd(i, 83, seed) - 0.5) * 0.12;
			// x uses the same jitter as y, so droplets thrown higher also travel farther.
			final double x = (0.5 + jitterY) * t * speed;
			// Parabola with apex near t = 0.28 for speed 1; later droplets fall below the start.
			final double y = 0.02 + (1.05 + jitterY) * t * speed - 1.9 * t * t;
			final double z = 0.25 + (0.25 + jitterZ) * t * speed;
			FlexMesh.glow(x, y, z, 0.03 + 0.02 * p, i % 4 == 0 ? WHITE : 0x8de4f3, (1 - p) * 0.9);
		}
		flash(0, 0.02, 0.27, time, 0xbff6ff, 0.25);
	}

	/** Eight six-armed crystals flying outward. */
	private static void crystals(final double time, final int seed) {
		for (int i = 0; i < 8; i++) {
			// t does not depend on i, so all eight crystals appear and vanish together, and the
			// return leaves the whole loop at once.
			final double t = time - 0.05;
			final double life = 1.3;
			if (t < 0 || t > life) {
				return;
			}
			final double p = t / life;
			// Crystals start 45 degrees apart, with up to 0.4 rad of random extra rotation.
			final double angle = i * Math.PI / 4 + rnd(i, 61, seed) * 0.4;
			// Despite its name this is distance: it eases from 0.1 toward 0.55.
			final double speed = 0.1 + 0.45 * (1 - Math.exp(-t * 3));
			final double x = Math.cos(angle) * speed;
			final double y = Math.sin(angle) * speed - 0.1 * t * t;
			final double z = 0.06;
			FlexMesh.push();
			FlexMesh.tr(x, y, z);
			FlexMesh.rz(t * 220 + i * 45);
			final double s = 0.05 * (1 - p * 0.6);
			FlexMesh.emissive(true);
			// Three bars turned 0, 60 and 120 degrees give the six arms.
			for (int arm = 0; arm < 3; arm++) {
				FlexMesh.push();
				FlexMesh.rz(arm * 60);
				FlexMesh.box(-s, -0.004, -0.003, s, 0.004, 0.003, 0xeaf8ff);
				FlexMesh.pop();
			}
			FlexMesh.emissive(false);
			FlexMesh.pop();
			FlexMesh.glow(x, y, z, s * 2.2, 0xa8e6ff, 0.5 * (1 - p));
		}
	}

	/** Rise to the apex, then flash, shock rings, sparks and smoke puffs. */
	private static void boom(final double time, final int seed) {
		// Time of the apex; before it only the rising glow is drawn, after it the explosion is
		// timed from t = time - hit.
		final double hit = 0.30;
		if (time < hit) {
			// Glow grows until the apex.
			final double y = 0.02 + FlexMotion.pulse(time, false) * 0.32;
			// Alpha ramps linearly from 0 to 0.5 as time reaches hit.
			FlexMesh.glow(0, y - 0.08, 0, 0.12, 0xffb24d, 0.5 * (time / hit));
			return;
		}
		final double t = time - hit;
		// Explosion height is frozen at the pulse value at hit, so the burst stays put while the
		// object moves on.
		final double y = 0.02 + FlexMotion.pulse(hit, false) * 0.32;
		flash(0, y, 0.05, t, 0xffb24d, 0.85);
		ring(0, y, 0.05, t, 0.5, 0.8, 0xffc44d, 1.0);
		// The white ring lags 0.08 s behind the gold one and reaches a larger radius.
		ring(0, y, 0.05, t - 0.08, 0.6, 1.0, WHITE, 0.5);
		sparks(36, 0, y, 0.05, t, 1.5, 1.0, 0, -1.2, 0.9, 0.05,
				new int[] { 0xffe7a0, 0xffb24d, 0xff6a2a, WHITE }, 1, seed);
		for (int i = 0; i < 10; i++) {
			// Smoke puffs start 0.05 s after the hit and 0.02 s apart, then drift outward and
			// upward while growing and fading over 1.2 s.
			final double s0 = t - 0.05 - i * 0.02;
			final double life = 1.2;
			if (s0 < 0 || s0 > life) {
				continue;
			}
			final double p = s0 / life;
			final double a = rnd(i, 71, seed) * Math.PI * 2;
			FlexMesh.puff(Math.cos(a) * 0.18 * p, y + Math.sin(a) * 0.12 * p + 0.15 * s0, 0.05, 0.06 + 0.12 * p,
					0x6e727a, 0.55 * (1 - p));
		}
	}
}
