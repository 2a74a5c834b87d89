/*
 * Defines the emote table and turns a clip index plus elapsed time into per-part rotation values.
 * IDS, NAMES, ENGLISH and DURATION are parallel arrays indexed by clip: 18 built-in clips, then
 * the EmoteCollection clips, then six rank clips. weight gives a 0..1 blend factor that eases a
 * clip in and out. sample writes the pose into a caller-supplied array, handing collection clips
 * to EmoteCollection. heartVisibility adds a narrower timed window on top of the weight of clip
 * 15.
 */
package de.dranetor.client.module.general;

import java.util.Arrays;

/** Motion curves for emotes, sampled into per-part rotation arrays. */
public final class EmoteAnimation {
	/**
	 * The position in this array is the clip index used by every other method, so the built-in
	 * block must stay at 0 to 17, the collection block must start at 18, and the rank block must
	 * follow it.
	 */
	public static final String[] IDS = append(append(new String[] {"wave", "cheer", "dab", "salute", "clap", "facepalm", "tpose", "dance", "bow", "shrug", "thumbsup", "jumpingjack",
			"gg", "atelier_wave", "victory", "heart", "stretch", "sidestep"}, EmoteCollection.IDS), new String[] {"rank_star", "rank_crystal", "rank_phoenix", "rank_victory", "rank_orbit", "rank_ascend"});

	/**
	 * German display names, in the same order as IDS; adding or reordering an entry here without
	 * the same change in IDS and ENGLISH shifts the names onto the wrong clips.
	 */
	public static final String[] NAMES = append(append(new String[] {"Winken", "Jubeln", "Dab", "Salutieren", "Klatschen", "Facepalm", "T-Pose", "Tanzen", "Verbeugen", "Schulterzucken",
			"Daumen hoch", "Hampelmann", "Good Game", "Hey, du!", "Kleiner Triumph", "Herzgruß", "Strecken", "Seitenschritt"}, EmoteCollection.DE),
			new String[] {"Sternengruß", "Kristall-Fokus", "Phönix-Gruß", "Siegeswelle", "Orbit-Schritt", "Ascend-Aufstieg"});

	/**
	 * English display names, in the same order as IDS and NAMES.
	 */
	public static final String[] ENGLISH = append(append(new String[] {"Wave", "Cheer", "Dab", "Salute", "Clap", "Facepalm", "T-pose", "Dance", "Bow", "Shrug",
			"Thumbs up", "Jumping jack", "Good Game", "Hey, you!", "Little triumph", "Heart greeting", "Stretch", "Side step"}, EmoteCollection.EN),
			new String[] {"Star greeting", "Crystal focus", "Phoenix greeting", "Victory wave", "Orbit step", "Ascend rise"});

	/**
	 * Builds a new array holding first followed by more; neither input is changed.
	 */
	private static String[] append(String[] first, String[] more) {
		String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}
	/**
	 * Seconds per clip, where 0 marks a clip that loops until stopped (tpose, dance, jumpingjack,
	 * sidestep).
	 */
	public static final float[] DURATION = durations();

	private static float[] durations() {
		// copyOf pads the 18 built-in values with zeros up to IDS.length, and the two steps below
		// overwrite the collection and rank slots; if IDS.length is not 74, the writes at 68 to 73
		// throw.
		float[] all = java.util.Arrays.copyOf(new float[] {3.4f, 3.4f, 2.6f, 3.2f, 3.4f, 3.2f, 0f, 0f, 3.2f, 2.8f, 3f, 0f, 3.8f, 4f, 4.2f, 4.8f, 5.8f, 0f}, IDS.length);
		for (int i = 18; i < 68; i++) all[i] = EmoteCollection.duration(i - 18);
		// Rank animations follow the collection clips.
		System.arraycopy(new float[] {3.6f, 3.8f, 4f, 4f, 4.4f, 4.6f}, 0, all, 68, 6);
		return all;
	}

	private EmoteAnimation() {
	}

	/**
	 * Clamps v to 0..1, then applies the quintic 6v^5 - 15v^4 + 10v^3, whose slope is zero at both
	 * ends; for example v = 0.5 gives 0.125 * (0.5 * (3 - 15) + 10) = 0.5.
	 */
	public static float smooth(float v) {
		v = Math.max(0f, Math.min(1f, v));
		return Math.max(0f, Math.min(1f, v * v * v * (v * (v * 6f - 15f) + 10f)));
	}

	public static float weight(int clip, float time, boolean reduced) {
		// Invalid clips and negative or non-finite times give weight 0, so callers can pass raw
		// timers.
		if (clip < 0 || clip >= IDS.length || !Float.isFinite(time) || time < 0f) return 0f;
		float d = DURATION[clip];
		// Clips with zero duration loop indefinitely; timed emotes end at their duration
		// and ease out before it.
		if (d > 0f && time >= d) return 0f;
		// Fade-in length in seconds; clip 17 is tested first, so the 15..17 branch only applies to
		// 15 and 16, and the clip >= 18 branch also covers the rank clips.
		float in = clip == 17 ? 1.1f : clip >= 18 ? .65f : clip >= 15 && clip <= 17 ? .7f : .36f;
		float out = clip >= 18 ? .7f : clip >= 15 && clip <= 17 ? .9f : .5f;
		// Example: clip 0 (duration 3.4, in .36) at time .18 gives smooth(.5) = .5 times
		// smooth(6.44) = 1, so the weight is 0.5.
		return smooth(time / in) * (d > 0f ? smooth((d - time) / out) : 1f);
	}

	public static float heartVisibility(float time, boolean reduced) {
		if (!Float.isFinite(time) || time < 0f) return 0f;
		// The heart can never be more visible than the gesture itself.
		float gestureWeight = weight(15, time, reduced);
		// Reduced motion shows the heart for as long as the gesture is active.
		return gestureWeight * (reduced ? 1f : smooth((time - .65f) / .7f) * smooth((4.1f - time) / .75f));
	}

	// Eases the presenting phase of the heart gesture in and out.
	static float heartPresent(float time) { return smooth((time - 1.4f) / .8f) * smooth((3.8f - time) / .8f); }

	/**
	 * Each call first zeroes p, so every value a case does not set stays 0; cases write up to
	 * index 17, so p needs at least 18 entries.
	 */
	public static void sample(int clip, float time, boolean reduced, float[] p) {
		java.util.Arrays.fill(p, 0f);
		if (clip < 0 || clip >= IDS.length || !Float.isFinite(time) || time < 0f) return;
		if (clip >= 18 && clip < 68) {
			EmoteCollection.sample(clip - 18, time, reduced, p);
			return;
		}
		// Reduced motion freezes the clip at a fixed pose time; otherwise time is delayed by .36 s
		// (matching the fade-in of most clips) and clamped at 0, so the pose starts from its t = 0
		// values while the weight fades in.
		float t = reduced ? (clip >= 15 && clip <= 17 ? 1.8f : 1.15f) : Math.max(0f, time - (clip >= 15 && clip <= 17 ? 0f : .36f));
		// Shared oscillation used by the cheer, victory and dance cases.
		float s = (float) Math.sin(t * 5.2);
		switch (clip) {
			case 0, 13 -> {
				p[8] = 2.62f + (float) Math.sin(t * 6.8) * .22f; p[6] = -.18f; p[1] = -.12f; p[2] = -.055f; p[5] = -.035f; p[11] = -.06f;
				// Clip 13 reuses the wave pose and overrides p[1] with a slow sway and adds p[9].
				if (clip == 13) { p[1] = -.18f + (float) Math.sin(t * 2) * .08f; p[9] = -.15f; }
			}
			case 1, 14 -> {
				// Only clip 14 ramps in over .7 s; clip 1 starts at full amplitude.
				float a = clip == 14 ? smooth(t / .7f) : 1f;
				p[6] = -2.72f * a; p[9] = -2.72f * a; p[8] = .42f * a; p[11] = -.42f * a; p[0] = -.16f * a; p[3] = -.045f * a;
				if (clip == 14) p[4] = .1f * a;
				if (!reduced) { p[8] += s * .065f * a; p[11] -= s * .065f * a; p[2] = s * .025f; }
			}
			case 2 -> {
				float a = reduced ? 1f : 1f + .025f * (float) Math.sin(t * 3f);
				p[6] = -.65f * a; p[8] = 2.18f; p[9] = -1.95f; p[10] = .95f; p[0] = .38f; p[1] = .55f; p[4] = -.12f; p[5] = .08f;
			}
			case 3 -> {
				p[6] = -2.48f; p[7] = -.62f; p[8] = .15f; p[0] = -.07f + .08f * (float) Math.sin(t * 2.4); p[9] = .06f; p[12] = -.045f; p[15] = .045f;
			}
			case 4 -> {
				// (1 - cos) / 2 oscillates between 0 and 1, starting at 0 when t = 0.
				float a = (1f - (float) Math.cos(t * 6.4f)) * .5f;
				p[9] = -1.34f; p[6] = -1.34f; p[7] = -.1f - a * .38f; p[10] = .1f + a * .38f; p[0] = .08f + a * .035f; p[3] = a * .035f; p[12] = p[15] = -.025f * a;
			}
			case 5 -> {
				p[6] = -2.3f; p[7] = -.6f; p[0] = .35f; p[1] = -.1f; p[2] = .055f; p[3] = .045f; p[5] = .025f; p[9] = .08f;
			}
			// Fixed pose of plus and minus π/2 with no time dependence; the clip loops because its
			// duration is 0.
			case 6 -> { p[8] = 1.5707963f; p[11] = -1.5707963f; }
			case 7 -> {
				p[6] = -1.3f + s * .48f; p[9] = -1.3f - s * .48f; p[8] = .4f + s * .08f; p[11] = -.4f + s * .08f; p[12] = s * .3f; p[15] = -s * .3f; p[14] = .05f; p[17] = -.05f;
				p[1] = -s * .1f; p[2] = s * .07f; p[4] = s * .16f; p[5] = -s * .07f;
			}
			case 8 -> {
				// Own envelope that closes at t = 2.4, before the 3.2 s duration ends.
				float a = smooth(t / .55f) * smooth((2.4f - t) / .55f);
				p[0] = .38f * a; p[3] = .24f * a; p[6] = p[9] = .32f * a; p[8] = .07f; p[11] = -.07f;
			}
			case 9 -> { p[9] = -.6f; p[6] = -.6f; p[7] = .48f; p[10] = -.48f; p[8] = .7f; p[11] = -.7f; p[2] = -.11f; p[1] = .06f * (float) Math.sin(t * 2.4); p[5] = .025f; }
			case 10 -> { p[6] = -1.66f; p[7] = -.25f; p[8] = .05f; p[0] = -.10f + .06f * (float) Math.sin(t * 2.8); p[4] = -.06f; p[9] = .07f; }
			case 11 -> {
				float a = (1f - (float) Math.cos(t * 4.6f)) * .5f;
				p[8] = .12f + a * 2.55f; p[11] = -p[8]; p[14] = .03f + a * .28f; p[17] = -p[14]; p[0] = -.045f * a; p[3] = .025f * a;
			}
			case 12 -> {
				float a = smooth(t / .65f) * smooth((2.85f - t) / .7f);
				p[6] = p[9] = -.95f * a; p[7] = -.28f * a; p[10] = .28f * a; p[8] = .18f * a; p[11] = -.18f * a; p[0] = .20f * a; p[3] = .12f * a;
			}
			case 15 -> {
				// Two-palm gesture; the arms lift slightly while the heart is presented.
				float a = smooth(t / 1.05f) * smooth((4.45f - t) / 1.1f);
				// heartPresent peaks between roughly 2.2 and 3.0 s, so the arms lift while the
				// heart is shown.
				float presence = heartPresent(t);
				p[6] = p[9] = (-1.25f - .24f * presence) * a;
				p[7] = (-.64f + .08f * presence) * a; p[10] = (.64f - .08f * presence) * a;
				p[8] = .10f * a; p[11] = -.10f * a; p[0] = (.08f + .04f * presence) * a; p[2] = -.055f * a; p[3] = -.025f * a;
			}
			case 16 -> {
				float a = smooth(t / 1.45f) * smooth((5.35f - t) / 1.45f);
				p[6] = p[9] = -2.8f * a; p[8] = .36f * a; p[11] = -.36f * a; p[0] = -.18f * a; p[3] = -.055f * a;
				p[4] = (float) Math.sin(t * .95f) * .07f * a; p[1] = -p[4] * .4f; p[12] = .025f * a; p[15] = -.025f * a;
			}
			case 17 -> {
				// b lags a by .15 rad, so the arm swing trails the leg swing slightly.
				float a = (float) Math.sin(t * 2.6f), b = (float) Math.sin(t * 2.6f - .15f);
				p[12] = a * .27f; p[15] = -a * .27f; p[14] = .085f; p[17] = -.085f; p[6] = -.38f - b * .24f; p[9] = -.38f + b * .24f;
				p[8] = .16f; p[11] = -.16f; p[4] = a * .11f; p[5] = -a * .045f; p[1] = -a * .09f; p[2] = a * .025f;
			}
			case 68 -> { float a = smooth(t / .7f); p[6] = -2.15f * a; p[8] = .64f * a; p[9] = -.80f * a; p[11] = -.27f * a; p[1] = -.16f * a; p[0] = -.09f * a; if (!reduced) { p[7] = (float) Math.sin(t * 2.4) * .19f * a; p[3] = (float) Math.sin(t * 1.2) * .025f * a; } }
			case 69 -> { float a = smooth(t / .7f); p[6] = p[9] = -1.30f * a; p[7] = -.46f * a; p[10] = .46f * a; p[0] = .16f * a; p[8] = (.18f + (reduced ? 0f : (float) Math.sin(t * 2.1) * .075f)) * a; p[11] = -p[8]; p[3] = -.035f * a; }
			// Reduced motion holds the oscillation at .72; p[8] still eases in over .6 s.
			case 70 -> { float a = reduced ? .72f : (float) (.5 - .5 * Math.cos(t * 2.4)); p[8] = (.74f + a * .78f) * smooth(t / .6f); p[11] = -p[8]; p[9] = p[6] = -.33f; p[0] = -.11f; p[3] = -.04f; if (!reduced) p[2] = (float) Math.sin(t * 1.2) * .025f; }
			case 71 -> { float a = smooth(t / .7f); p[6] = -2.50f * a; p[9] = -2.05f * a; p[8] = (.48f + (reduced ? 0f : (float) Math.sin(t * 2.8) * .18f)) * a; p[11] = -.59f * a; p[0] = -.09f * a; p[5] = reduced ? 0f : (float) Math.sin(t * 1.6) * .028f * a; }
			case 72 -> { float a = reduced ? .35f : (float) Math.sin(t * 2.6f); p[6] = -1.15f + a * .44f; p[9] = -1.15f - a * .44f; p[8] = .48f; p[11] = -.48f; p[12] = a * .25f; p[15] = -a * .25f; p[4] = a * .085f; p[2] = a * .05f; p[13] = -.035f * a; p[16] = .035f * a; }
			case 73 -> { float a = smooth(t / 1.65f); p[6] = p[9] = -.35f - 2.15f * a; p[8] = .18f + .40f * a; p[11] = -p[8]; p[0] = -.18f * a; p[3] = -.065f * a; if (!reduced) { p[1] = (float) Math.sin(t * 1.6) * .075f * a; p[5] = (float) Math.sin(t * 1.6) * .025f * a; } }
			default -> { }
		}
	}
}
