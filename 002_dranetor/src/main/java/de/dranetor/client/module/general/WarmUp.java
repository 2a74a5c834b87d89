/*
 * Runs a fixed sequence of five training drills as a warm-up, taking one result per step and
 * comparing it with a history of earlier runs. start() saves the user's drill settings, forces
 * fixed sizes and launches the first drill. onResult() accepts one result from the running drill,
 * and next() moves on once the current step has a result. After the last step, end() scores the
 * run, rewrites the history setting, restores the settings and reports through chat, toast and
 * voice. All state is static, with step -1 meaning idle.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/** Aufwärmen: geführtes 5-Übungen-Ritual mit Trefferzahl und Tagesform. */
public final class WarmUp {

	/**
	 * STEPS and KEYS are parallel: KEYS[i] names STEPS[i] in the stored history string.
	 */
	private static final TrainingDrills.Drill[] STEPS = { TrainingDrills.Drill.DIAGONAL,
			TrainingDrills.Drill.BACKBRIDGE, TrainingDrills.Drill.TOWER, TrainingDrills.Drill.BEDBREAK,
			TrainingDrills.Drill.BOW };
	private static final String[] KEYS = { "diag", "back", "tower", "bed", "bow" };
	/**
	 * Results kept per drill; the oldest are dropped from the front.
	 */
	private static final int HISTORY = 10;
	private static int step = -1;
	private static long startedAt;
	/* NaN = für diesen Schritt liegt kein Ergebnis vor, er fließt nirgends ein. */
	private static final double[] RESULTS = new double[STEPS.length];
	private static final String[] SHOWN = new String[STEPS.length];
	/**
	 * User settings, in the order restore() reads them; null means there is nothing to restore, so
	 * a repeated restore() does nothing.
	 */
	private static Object[] saved;

	private WarmUp() { }

	static boolean active() { return step >= 0; }

	private static void say(String msg) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("§6[Aufwärmen] §f" + msg));
	}

	static void start() {
		if (active()) return;
		/* Eigene Einstellungen sichern und feste Drillwerte setzen. */
		saved = new Object[] { TrainingDrills.VARY.on(), TrainingDrills.DIAG_LEN.value(),
				TrainingDrills.BACK_LEN.value(), TrainingDrills.TOWER_H.value(),
				TrainingDrills.VARIANT.value(), TrainingDrills.BOW_T.value() };
		// Fixed drill sizes keep each step comparable with the history; the user's values return
		// in restore().
		TrainingDrills.VARY.set(false);
		TrainingDrills.DIAG_LEN.setClamped(20);
		TrainingDrills.BACK_LEN.setClamped(15);
		TrainingDrills.TOWER_H.setClamped(15);
		TrainingDrills.VARIANT.setClamped(26);
		TrainingDrills.BOW_T.setClamped(20);
		// NaN marks a step that has no result yet; next() waits until it is replaced.
		Arrays.fill(RESULTS, Double.NaN);
		Arrays.fill(SHOWN, "");
		step = 0;
		startedAt = System.currentTimeMillis();
		TrainingDrills.start(STEPS[0]);
		// If the first drill does not start, the settings are restored and the run is dropped
		// silently.
		if (!TrainingDrills.running()) { restore(); step = -1; return; }
		say("5 Übungen, je ein Versuch, ca. 5 Minuten. Los geht's: §e1/5 " + STEPS[0].title);
	}

	private static void restore() {
		if (saved == null) return;
		TrainingDrills.VARY.set((Boolean) saved[0]);
		TrainingDrills.DIAG_LEN.setClamped((Double) saved[1]);
		TrainingDrills.BACK_LEN.setClamped((Double) saved[2]);
		TrainingDrills.TOWER_H.setClamped((Double) saved[3]);
		TrainingDrills.VARIANT.setClamped((Double) saved[4]);
		TrainingDrills.BOW_T.setClamped((Double) saved[5]);
		saved = null;
		ClientConfig.save();
	}

	static void cancel() {
		if (!active()) return;
		step = -1;
		restore();
		say("Abgebrochen.");
	}

	/** Ein Drillergebnis als Messwert dieses Schritts. Nur der gerade laufende Drill zählt,
	 * dieselbe Zahl kann nie zweimal einfließen. */
	static boolean onResult(String key, double value) {
		// Rejects input when idle, for a step that already has a result, or when the running drill
		// or its result key does not match this step.
		if (!active() || key == null || !Double.isFinite(value) || !Double.isNaN(RESULTS[step])
				|| TrainingDrills.currentDrill() != STEPS[step]
				|| !key.equals(TrainingDrills.currentResultKey())) return false;
		/* Der Bogen liefert Treffer, die übrigen Drills Zeiten. */
		boolean bow = STEPS[step] == TrainingDrills.Drill.BOW;
		// The bow must report untimed hits (0 allowed), while the other drills must report timed,
		// positive seconds.
		if (TrainingDrills.currentResultTimed() == bow
				|| (bow ? value < 0 : value <= 0)) return false;
		/* Zeiten werden auf die Zahl im Ergebnisschlüssel normiert. */
		String n = key.replaceAll("\\D", "");
		double units = n.isEmpty() ? 1 : Math.max(1, Double.parseDouble(n));
		RESULTS[step] = bow ? value : value / units;
		SHOWN[step] = bow ? Math.round(value) + " Treffer"
				: String.format(Locale.GERMANY, "%.1f s", value);
		return true;
	}

	/** Naechster Schritt. false heisst: nicht aktiv oder der laufende Drill hat noch keines geliefert. */
	static boolean next() {
		if (!active() || Double.isNaN(RESULTS[step])) return false;
		step++;
		// Steps are shown 1-based to the player, e.g. step 1 prints "2/5".
		if (step < STEPS.length) { say("§e" + (step + 1) + "/5 " + STEPS[step].title); TrainingDrills.start(STEPS[step]); }
		else end();
		return true;
	}

	/* Persistiert als übung=wert,wert,…; — alles in einem Setting. */
	private static Map<String, List<Double>> history() {
		Map<String, List<Double>> m = new LinkedHashMap<>();
		// Stored format is key=v,v;…. Parts without a key are skipped, unparsable numbers are
		// dropped, and a repeated key keeps its last list; LinkedHashMap keeps the order for
		// rewriting.
		for (String part : TrainingDrills.WARM_HIST.get().split(";")) {
			int i = part.indexOf('=');
			if (i <= 0) continue;
			List<Double> l = new ArrayList<>();
			for (String v : part.substring(i + 1).split(",")) {
				try { l.add(Double.parseDouble(v)); } catch (NumberFormatException ignored) { }
			}
			m.put(part.substring(0, i), l);
		}
		return m;
	}

	private static void end() {
		step = -1;
		long took = (System.currentTimeMillis() - startedAt) / 1000L;
		Map<String, List<Double>> hist = history();
		double sum = 0; int n = 0;
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < STEPS.length; i++) {
			List<Double> h = hist.get(KEYS[i]);
			String cmp = "";
			// Compares only when the drill has history and today's result is positive.
			if (h != null && !h.isEmpty() && !Double.isNaN(RESULTS[i]) && RESULTS[i] > 0) {
				double avg = 0;
				for (double d : h) avg += d;
				avg /= h.size();
				/* Bei Zeiten ist weniger besser, beim Bogen mehr Treffer. */
				double pct = STEPS[i] == TrainingDrills.Drill.BOW
						? RESULTS[i] / Math.max(0.5, avg) - 1 : avg / RESULTS[i] - 1;
				sum += pct; n++;
				int p = (int) Math.round(pct * 100);
				// Changes between -3 % and +3 % are shown as ±0.
				cmp = " " + (p >= 3 ? "§g+" + p + " %" : p <= -3 ? "§h" + p + " %" : "§7±0 %");
			}
			lines.add("§7" + STEPS[i].title + ": §f" + SHOWN[i] + cmp);
			if (!Double.isNaN(RESULTS[i])) { /* Übersprungenes fließt nicht in den Verlauf ein. */
				// Today's value is added only after the comparison, so it never counts toward its
				// own average.
				List<Double> l = h == null ? new ArrayList<>() : new ArrayList<>(h);
				l.add(RESULTS[i]);
				while (l.size() > HISTORY) l.remove(0);
				hist.put(KEYS[i], l);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<Double>> e : hist.entrySet()) {
			sb.append(e.getKey()).append('=');
			for (int i = 0; i < e.getValue().size(); i++)
				sb.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "%.3f", e.getValue().get(i)));
			sb.append(';');
		}
		TrainingDrills.WARM_HIST.set(sb.toString());
		// Runs after the history is written; restore() then saves the config with it.
		restore();
		TrainingDrills.stop();
		// Formats minutes and zero-padded seconds, e.g. 251 s gives "4:11".
		String time = (took / 60) + ":" + String.format(Locale.ROOT, "%02d", took % 60);
		String form; String voice;
		if (n == 0) {
			form = "Erstes Aufwärmen – ab dem nächsten Mal siehst du deine Tagesform.";
			voice = "Aufwärmen fertig. Ab dem nächsten Mal sage ich dir deine Tagesform.";
		} else {
			// The average of the per-drill percentages over all compared drills.
			int p = (int) Math.round(sum / n * 100);
			form = "Tagesform: " + (p >= 3 ? "§g+" + p + " % §7(besser als dein Schnitt)"
					: p <= -3 ? "§h" + p + " % §7(heute etwas langsamer – erst mal ruhig angehen)"
					: "§f±0 % §7(wie immer)");
			voice = p >= 3 ? "Starke Tagesform: " + p + " Prozent besser als sonst."
					: p <= -3 ? "Heute etwas langsamer als sonst. Spiel erst mal ruhig." : "Tagesform wie immer.";
		}
		say("Fertig in " + time + ". " + form);
		for (String l : lines) say(l);
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g != null) {
			ChatComponentText link = SignalText.component("§6[Aufwärmen] §g§n» Jetzt zu Hypixel");
			link.func_150255_a(new ChatStyle().func_150241_a(
					new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client hypixel")));
			mc.field_71439_g.func_145747_a(link);
			mc.field_71439_g.func_85030_a("random.levelup", 0.8F, 1.2F);
		}
		ToastHud.notice(Lang.tr("Aufwärmen fertig · ", "Warm-up done · ")
				+ form.replaceAll("§.", "").replaceAll(" \\(.*", ""), 0xFFFACC15);
		if (Jarvis.ON.on()) Jarvis.say(voice);
		Career.warmUpDone();
	}

	static String hudLine() {
		// Whole minutes since the start, rounded down.
		return active() ? "§6Aufwärmen §f" + (step + 1) + "/5 §8· "
				+ (System.currentTimeMillis() - startedAt) / 60000 + " Min" : null;
	}

	/** Laufenden Drill beenden, die Welt verlassen und mit Hypixel verbinden. */
	public static void connectHypixel() {
		final Minecraft mc = Minecraft.func_71410_x();
		if (TrainingDrills.running()) TrainingDrills.stop();
		// The work waits 800 ms on a daemon thread, then passes a task to the Minecraft instance
		// that leaves the current world and opens a connecting screen.
		Thread t = new Thread(() -> {
			try { Thread.sleep(800); } catch (InterruptedException ignored) { }
			mc.func_152344_a(() -> {
				if (mc.field_71441_e != null) { mc.field_71441_e.func_72882_A(); mc.func_71403_a(null); }
				mc.func_147108_a(new GuiConnecting(new GuiMainMenu(), mc,
						new ServerData("Hypixel", "mc.hypixel.net", false)));
			});
		}, "Ascend-Hypixel");
		t.setDaemon(true);
		t.start();
	}

	/** Verlauf direkt setzen und einen Lauf ohne Drills auswerten. */
	public static String debugFinish(String hist, double[] results) {
		TrainingDrills.WARM_HIST.set(hist);
		// startedAt is set back by 251 s, so the report reads 4:11; step is set to 0 only to mark
		// the run as active.
		step = 0; startedAt = System.currentTimeMillis() - 251_000L;
		for (int i = 0; i < STEPS.length; i++) {
			RESULTS[i] = results[i];
			SHOWN[i] = i == 4 ? Math.round(results[i]) + " Treffer"
					: String.format(Locale.GERMANY, "%.1f s", results[i] * new int[] { 20, 15, 15, 2, 1 }[i]);
		}
		end();
		// Returns the history as end() rewrote it, with the given results appended.
		return TrainingDrills.WARM_HIST.get();
	}
}
