/*
 * Builds FFmpeg filter graphs for the montage looks, re-encodes a rendered video with them, and
 * persists the chosen look, lighting and actor setting. The static fields choice, lighting and
 * fullActors are the shared state: saveChoice writes them, restoreChoice reads them back, and the
 * short graph overload falls back to the current lighting. graph branches on the clamped look.
 * Mode 0 passes frames through, and Film and still Ranked use filmGraph's grade with letterbox
 * bars. Ranked with motion goes to MontageRankedEffects, and the remaining looks build a zoom/eq
 * chain driven by pulse expressions over hit and cut times. apply writes the chosen graph to a
 * script file and replaces the video with the encoded result.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Montage look and FFmpeg grading. */
public final class MontageEffects {
	/** Cinematic film look. */
	public static final int FILM = 3;
	/** Ranked film look. */
	public static final int RANKED = 4;
	/**
	 * Lighting indices, a range (0 to 6) separate from the look modes above; gradeLight grades
	 * every value from 3 up like Soft.
	 */
	public static final int CLEAN_SKY = 5;
	public static final int SILDUR = 6;

	public static int lighting = 5;
	public static boolean fullActors = true;

	public static int choice = FILM;

	private MontageEffects() {}

	/**
	 * The label arrays are indexed by the clamped mode, so out-of-range values get the nearest
	 * label instead of throwing.
	 */
	public static String name(int mode) {
		return Lang.english()
				? new String[] {"Off", "Subtle", "Dynamic", "Film", "Ranked Film"}[clamp(mode)]
				: new String[] {"Aus", "Dezent", "Dynamisch", "Film", "Ranked-Film"}[clamp(mode)];
	}

	public static String lightName(int light) {
		return Lang.english()
				? new String[] {
						"Neutral", "Soft", "Warm", "Fullbright · Day sky",
						"Fullbright · Night sky", "Fullbright · Clean sky",
						"Sildur (Replay-POV)"
				}[clampLight(light)]
				: new String[] {
						"Neutral", "Weich", "Warm", "Fullbright · Taghimmel",
						"Fullbright · Nachthimmel", "Fullbright · Filmhimmel",
						"Sildur (Replay-POV)"
				}[clampLight(light)];
	}

	static int clampLight(int light) { return Math.max(0, Math.min(6, light)); }

	/** Fullbright and Sildur lighting are graded like Soft. */
	static int gradeLight(int light) { return light >= 3 ? 1 : clampLight(light); }

	private static int clamp(int mode) {
		return Math.max(0, Math.min(RANKED, mode));
	}

	public static boolean cinematic(int mode) {
		return mode == FILM || mode == RANKED;
	}

	public static void saveChoice() {
		try {
			// Values are clamped before writing; version 5 lets restoreChoice tell a saved Soft
			// lighting apart from older saves.
			JsonFiles.writeAtomic(ClientConfig.dataFile("montage-effects.json"),
					"{\"version\":5,\"look\":" + clamp(choice)
							+ ",\"lighting\":" + clampLight(lighting)
							+ ",\"fullActors\":" + fullActors + "}");
		} catch (Exception ex) {
			BwLog.LOG.warn("Montage look", ex);
		}
	}

	public static void restoreChoice() {
		try {
			File f = ClientConfig.dataFile("montage-effects.json");
			if (!f.isFile()) return;
			JsonObject o = new JsonParser().parse(
					new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
					.getAsJsonObject();
			// A missing look key makes get return null and throws into the catch, leaving all
			// three fields as they were.
			int saved = clamp(o.get("look").getAsInt());
			// An unversioned save holding look 2 is read as FILM; versioned saves keep the stored
			// look.
			choice = !o.has("version") && saved == 2 ? FILM : saved;
			// Saves without lighting, and older saves with Soft, fall back to the clean sky.
			lighting = o.has("lighting") ? clampLight(o.get("lighting").getAsInt()) : CLEAN_SKY;
			if (lighting == 1 && (!o.has("version") || o.get("version").getAsInt() < 5)) {
				lighting = CLEAN_SKY;
			}
			fullActors = !o.has("fullActors") || o.get("fullActors").getAsBoolean();
		} catch (Exception ex) {
			// A failure after some assignments keeps those new values; the fields after it keep
			// their previous ones.
			BwLog.LOG.warn("Montage look", ex);
		}
	}

	/**
	 * Height of each bar that trims a landscape frame to width/2.4, kept even. For 1920x1080:
	 * 1920/2.4 = 800, (1080 - 800) / 4 = 70, times 2 gives 140 px top and bottom. Portrait frames
	 * get 0.
	 */
	static int filmBar(int width, int height) {
		return width > height ? Math.max(0, (int) Math.round((height - width / 2.4) / 4.0) * 2) : 0;
	}

	static String filmGraph(int width, int height, double end, boolean motion, int light) {
		return filmGraph(width, height, end, motion, light, "1");
	}

	static String filmGraph(int width, int height, double end, boolean motion, int light,
			String outsidePov) {
		// Read before gradeLight folds CLEAN_SKY into Soft, because only the clean sky gets the
		// higher saturation.
		boolean clean = light == CLEAN_SKY;
		light = gradeLight(light);
		// Every grading filter is enabled only while t is before end, so later frames stay
		// ungraded.
		String live = "lt(t," + n(end) + ")";
		String master = light == 0
				? "0/0.012 0.20/0.18 0.50/0.51 0.80/0.82 1/0.985"
				: "0/0.014 0.20/0.215 0.50/0.515 0.80/0.81 1/0.975";
		// Warm (2) bends red up and blue down more strongly; other lightings use milder red and
		// blue curves and leave green alone.
		String channels = light == 2
				? ":r='0/0 0.25/0.258 0.75/0.780 1/1'"
						+ ":g='0/0 0.25/0.251 0.75/0.758 1/0.995'"
						+ ":b='0/0.008 0.25/0.252 0.75/0.728 1/0.970'"
				: ":r='0/0 0.25/0.248 0.75/0.755 1/1'"
						+ ":b='0/0.008 0.25/0.255 0.75/0.748 1/0.992'";
		String grade = "eq=saturation=" + (clean ? "1.16" : "0.96") + ":enable='" + live + "'"
				+ ",curves=master='" + master + "'" + channels + ":enable='" + live + "'"
				+ ",vignette=angle=PI/" + (light == 0 ? 14 : 18) + ":dither=0:enable='" + live + "'";
		int bar = filmBar(width, height);
		if (bar > 0) {
			// With POV ranges the bars show only on frames outside them; "1" means no enable
			// option at all.
			String matte = "1".equals(outsidePov) ? "" : ":enable='" + outsidePov + "'";
			grade += ",drawbox=x=0:y=0:w=iw:h=" + bar + ":color=black:t=fill" + matte
					+ ",drawbox=x=0:y=ih-" + bar + ":w=iw:h=" + bar + ":color=black:t=fill" + matte;
		}
		return grade + (motion ? ",fade=t=in:d=0.35" : "") + ",format=yuv420p";
	}

	/**
	 * Accepts a finite, non-negative time more than 0.12 s after the last stored one, up to 96
	 * entries. Only the last entry is compared, so times must arrive in ascending order or they
	 * are dropped.
	 */
	static void event(List<Double> times, double at) {
		if (Double.isFinite(at) && at >= 0 && (times.isEmpty()
				|| at - times.get(times.size() - 1) > 0.12) && times.size() < 96) {
			times.add(at);
		}
	}

	private static String n(double d) {
		return String.format(Locale.ROOT, "%.6f", d);
	}

	/** Turns event timestamps into a compact FFmpeg pulse expression. */
	static String pulse(List<Double> times, String clock, double width) {
		StringBuilder out = new StringBuilder("min(1,0");
		for (double at : times) {
			if (Double.isFinite(at) && at >= 0) {
				out.append("+pow(max(0,1-abs(").append(clock).append('-').append(n(at))
						.append(")/").append(n(width)).append("),2)");
			}
		}
		return out.append(')').toString();
	}

	static String graph(int mode, boolean motion, int width, int height, int fps, double beat,
			double phase, double end, List<Double> hits, List<Double> cuts) {
		return graph(mode, motion, width, height, fps, beat, phase, end, hits, cuts, lighting);
	}

	static String graph(int mode, boolean motion, int width, int height, int fps, double beat,
			double phase, double end, List<Double> hits, List<Double> cuts, int light) {
		return graph(mode, motion, width, height, fps, beat, phase, end, hits, cuts,
				light, Collections.emptyList(), 0);
	}

	/**
	 * Yields 1 for frames outside every POV range. boundaries holds start/end frame pairs, and an
	 * unpaired last start runs to frames. For [100, 200] the result is
	 * not(0+gte(f,100)*lt(f,200)), which is 1 for f below 100 or from 200 on.
	 */
	private static String outsidePov(List<Long> boundaries, long frames, String frame) {
		if (boundaries.isEmpty()) return "1";
		StringBuilder outside = new StringBuilder("not(0");
		for (int i = 0; i < boundaries.size(); i += 2) {
			long end = i + 1 < boundaries.size() ? boundaries.get(i + 1) : frames;
			outside.append("+gte(").append(frame).append(',').append(boundaries.get(i))
					.append(")*lt(").append(frame).append(',').append(end).append(')');
		}
		return outside.append(')').toString();
	}

	static String graph(int mode, boolean motion, int width, int height, int fps, double beat,
			double phase, double end, List<Double> hits, List<Double> cuts,
			int light, List<Long> boundaries, long frames) {
		mode = clamp(mode);
		// "null" is FFmpeg's pass-through video filter, so mode 0 still yields a valid graph.
		if (mode == 0) return "null";
		String outside = outsidePov(boundaries, frames, "round(t*" + fps + ")");
		if (mode == RANKED && motion) {
			// Cuts within 0.15 s of a POV range are dropped. At 60 fps, frames 600 to 1200 remove
			// cuts from 9.85 s to 20.15 s.
			List<Double> exteriorCuts = new ArrayList<>(cuts);
			for (int i = 0; i < boundaries.size(); i += 2) {
				double from = boundaries.get(i) / (double) fps - .15;
				double to = (i + 1 < boundaries.size() ? boundaries.get(i + 1) : frames)
						/ (double) fps + .15;
				exteriorCuts.removeIf(exteriorCut -> exteriorCut != null
						&& exteriorCut >= from && exteriorCut <= to);
			}
			return MontageRankedEffects.graph(width, height, fps, end, hits, exteriorCuts,
					light, outside, outsidePov(boundaries, frames, "on"));
		}
		if (mode == RANKED) return filmGraph(width, height, end, false, light, outside);
		if (mode == FILM) {
			String grade = filmGraph(width, height, end, motion, light, outside);
			// The directional blur needs motion, the clean sky and at least one event; otherwise
			// the plain grade is returned.
			if (!motion || light != CLEAN_SKY
					|| (hits.isEmpty() && cuts.isEmpty())) return grade;
			// A single hit (width 0.09) passes the 0.5 threshold only within about 0.026 s, since
			// (1 - d/0.09)^2 > 0.5 needs d < 0.0264.
			String movement = pulse(hits, "t", .09) + "+" + pulse(cuts, "t", .075);
			return "dblur=angle=0:radius=2:enable='lt(t," + n(end) + ")*gt("
					+ movement + ",0.5)" + ("1".equals(outside) ? "" : "*" + outside)
					+ "',"
					+ grade;
		}
		// Modes 1 and 2 remain: Dynamic (2) runs at full strength and Subtle (1) at half.
		double amount = mode == 2 ? 1.0 : .5;
		String live = "lt(t," + n(end) + ")";
		String hit = pulse(hits, "t", .18);
		String cut = pulse(cuts, "t", .12);
		List<String> filters = new ArrayList<>();
		if (motion) {
			String zhit = pulse(hits, "on/" + fps, .24);
			// After phase, a pulse fires every beat*2 seconds and fades over 0.18 s; a beat of 0
			// or less disables it.
			String rhythm = beat > 0 ? "gte(on/" + fps + "," + n(phase)
					+ ")*pow(max(0,1-mod(max(0,on/" + fps + "-" + n(phase)
					+ ")," + n(beat * 2.0) + ")/0.18),2)" : "0";
			// At full strength a hit adds up to 2.8 % zoom and the beat another 0.4 %, only before
			// end.
			String zoom = "1+lt(on/" + fps + "," + n(end) + ")*("
					+ n(.028 * amount) + "*" + zhit + "+" + n(.004 * amount)
					+ "*" + rhythm + ")";
			String kick = mode == 2 ? "iw*0.0012*" + zhit + "*sin(on*1.7)" : "0";
			String kickY = mode == 2 ? "ih*0.0008*" + zhit + "*sin(on*2.3)" : "0";
			// The frame is doubled before zoompan, whose s option scales the output back to width
			// x height.
			filters.add("scale=iw*2:ih*2:flags=bilinear");
			filters.add("zoompan=z='" + zoom + "':x='max(0,min(iw-iw/zoom,iw/2-iw/(2*zoom)+"
					+ kick + "))':y='max(0,min(ih-ih/zoom,ih/2-ih/(2*zoom)+" + kickY
					+ "))':d=1:s=" + width + "x" + height + ":fps=" + fps);
		}
		String pulseLight = motion ? n(.018 * amount) + "*" + hit + "-"
				+ n(.075 * amount) + "*" + cut : "0";
		filters.add("eq=contrast=" + n(1 + .035 * amount) + ":saturation="
				+ n(1 + .07 * amount) + ":brightness='" + pulseLight + "':eval=frame:enable='" + live + "'");
		filters.add("unsharp=5:5:0.2:5:5:0:enable='" + live + "'");
		filters.add("vignette=angle=PI/7:dither=0:enable='" + live + "'");
		if (motion && mode == 2) {
			filters.add("rgbashift=rh=2:bh=-2:edge=smear:enable='" + live + "*gt(" + hit + ",0.3)'");
		}
		if (motion) {
			filters.add("gblur=sigma=" + n(1.1 * amount) + ":enable='" + live + "*gt(" + cut + ",0.3)'");
		}
		filters.add("format=yuv420p");
		return String.join(",", filters);
	}

	/** Applies the look to one rendered MP4 through a temporary file. */
	static boolean apply(String ff, File video, int mode, boolean motion, boolean portrait,
			int fps, double beat, double phase, double end, List<Double> hits,
			List<Double> cuts, int light, List<Long> boundaries, long frames) throws Exception {
		if (mode == 0) return false;
		File script = new File(video.getPath() + ".effects.txt");
		File temp = new File(video.getPath() + ".effects.mp4");
		Process process = null;
		try {
			Files.write(script.toPath(), graph(mode, motion, portrait ? 1080 : 1920,
					portrait ? 1920 : 1080, fps, beat, phase, end, hits, cuts,
					light, boundaries, frames)
					.getBytes(StandardCharsets.UTF_8));
			// Ranked with motion is a filter_complex whose [v] output is mapped, while other looks
			// filter the first video stream. The "-/" prefix makes FFmpeg read the graph from the
			// script file, and audio is copied if present.
			boolean complex = mode == RANKED && motion;
			process = new ProcessBuilder(ff, "-y", "-v", "error", "-threads", "2",
					"-filter_threads", "2", "-filter_complex_threads", "2",
					"-i", video.getAbsolutePath(),
					complex ? "-/filter_complex" : "-/filter:v",
					script.getAbsolutePath(),
					"-map", complex ? "[v]" : "0:v:0", "-map", "0:a?",
					"-c:v", "libx264", "-threads", "2", "-preset", "fast",
					"-crf", "17", "-c:a", "copy", "-movflags", "+faststart",
					temp.getAbsolutePath())
					.redirectErrorStream(true)
					.redirectOutput(new File(ClientConfig.dir(), "ffmpeg/letzte-effekte.log"))
					.start();
			// A timeout, a non-zero exit or an output under 1000 bytes leaves the original video
			// untouched.
			if (!process.waitFor(10, TimeUnit.MINUTES)
					|| process.exitValue() != 0 || temp.length() < 1000) {
				throw new IOException("Montage effects failed; see letzte-effekte.log");
			}
			Files.move(temp.toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (complex) {
				MontageRankedEffects.Plan plan = new MontageRankedEffects.Plan(
						hits, cuts, end, fps);
				BwLog.LOG.info("[RankedMontage] flash=" + plan.flashes + " neon="
						+ plan.neons + " motionCuts=" + plan.whips);
			}
			BwLog.LOG.info("[MontageEffects] applied look=" + mode + " lighting=" + light
					+ " motion=" + motion + " impacts=" + hits.size() + " cuts=" + cuts.size());
			return true;
		} finally {
			// Kills an FFmpeg process still running after a timeout or exception, then removes the
			// script and any leftover output.
			if (process != null && process.isAlive()) process.destroyForcibly();
			Files.deleteIfExists(script.toPath());
			Files.deleteIfExists(temp.toPath());
		}
	}

}
