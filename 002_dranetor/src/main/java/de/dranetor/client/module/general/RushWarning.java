/*
 * Gives a one-time warning shortly before enemies usually reach the player's bed on the current
 * map, using the arrival time that MapTips.arrival returns for that map name. The client tick
 * handler works on the static state below. It clears that state whenever the world object changes
 * and resolves the map and arrival lazily while a game is running. Once the round time passes
 * arrival minus the lead setting, it raises a toast, a sound and optionally voice and chat
 * messages. lines builds the HUD countdown from the same static state, and debugLines overwrites
 * that state to produce a preview.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Warnt vor der üblichen Ankunftszeit der Gegner an deinem Bett auf der aktuellen Map,
 * ermittelt aus deinen eigenen Aufnahmen.
 */
public final class RushWarning extends Module {

	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
	static final SliderSetting LEAD = new SliderSetting("lead", "Warnung vorher", 0, 60, 5, 20);
	static final BoolSetting CHAT = new BoolSetting("chat", "Warnung im Chat", true);
	static final BoolSetting VOICE = new BoolSetting("voice", "Jarvis sagt es an", true);

	/**
	 * The last world object seen; when a different object appears, warned, map and arrival are
	 * cleared.
	 */
	private static Object world;
	/**
	 * Set at most once per world, so the warning fires once, and stays unfired if it was skipped
	 * as too late.
	 */
	private static boolean warned;
	private static String map = "";
	private static double[] arrival; // [Sekunden ab Rundenstart bis Ankunft, Runden der Messung]

	public RushWarning() {
		super("rushwarning", "Rush-Warnung", "Countdown bis Gegner auf dieser Map meist an deinem Bett sind \u2013 aus deinen Aufnahmen",
				Category.HUD);
	}

	@Override
	public String icon() { return "clock"; }

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(LEAD.suffix(" s").desc("So viele Sekunden vor der \u00fcblichen Ankunft kommt die Warnung"));
		add(CHAT.desc("Warnung auch im Chat (sonst nur Meldung und HUD)"));
		add(VOICE.desc("Kurze Sprachansage, damit du nicht auf den Bildschirm schauen musst (Jarvis-Stimme)"));
		addHud(new TextHud("rushwarning", "Rush-Warnung", 0.5f, 0.16f, RushWarning::lines,
				() -> Arrays.asList("\u00a77Gegner am Bett in ~\u00a7f0:42 \u00a78(Sky Rise \u00b7 3 Runden)"),
				ON::on, () -> -1, () -> true, () -> true));
		SafeEvents.register(this);
	}

	private static String tr(String de, String en) { return Lang.english() ? en : de; }

	/**
	 * Rounds to whole seconds, clamps negatives to zero and pads seconds to two digits, e.g. 102.6
	 * becomes 103, which prints as "1:43".
	 */
	private static String mmss(double s) {
		int x = (int) Math.max(0, Math.round(s));
		return x / 60 + ":" + String.format(Locale.ROOT, "%02d", x % 60);
	}

	/** Sekunden seit dem Rundenstart ([BedwarsModules.RoundStats]), -1 ohne Rundenstart. */
	private static double elapsed() {
		long st = BedwarsModules.RoundStats.INSTANCE.start;
		// A start of 0 or below means no round start has been recorded; otherwise the result is
		// wall-clock seconds since that start.
		return st <= 0 ? -1 : (System.currentTimeMillis() - st) / 1000.0;
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71441_e == null || mc.field_71439_g == null) return;
		// The remaining work only runs when this player counter is a multiple of 10, which thins
		// the checks out.
		if (mc.field_71439_g.field_70173_aa % 10 != 0) return;
		if (world != mc.field_71441_e) { world = mc.field_71441_e; warned = false; map = ""; arrival = null; }
		if (!Bedwars.inGame(mc) || BedwarsSim.running()) return;
		// An empty map means it is not known yet, so the lookup is retried on later ticks until a
		// name is found.
		if (map.isEmpty()) map = Bedwars.cleanMapName(StatsPage.currentMap());
		if (arrival == null && !map.isEmpty()) arrival = MapTips.arrival(map);
		double t = elapsed();
		// Example: with an arrival of 90 s and a lead of 20, nothing happens before t = 70; from
		// then on the warning path runs exactly once.
		if (arrival == null || t < 0 || warned || t < arrival[0] - LEAD.value()) return;
		warned = true;
		// warned is already set, so a late join such as t = 106 against an arrival of 90
		// suppresses the warning for the rest of this world instead of firing it late.
		if (t > arrival[0] + 15) return; // zu spät für eine Warnung
		String msg = tr("Auf " + map + " sind Gegner meist nach " + mmss(arrival[0]) + " an deinem Bett \u2013 jetzt sch\u00fctzen!",
				"On " + map + " enemies usually reach your bed after " + mmss(arrival[0]) + " \u2013 protect it now!");
		// Uses the accessibility warning colour when colour-vision support is on, otherwise a
		// fixed orange ARGB value.
		ToastHud.notice("\u26a0 " + msg, Accessibility.colorVisionOn() ? SignalColors.warn() : 0xFFF97316);
		if (VOICE.on()) Jarvis.say(tr("Achtung, gleich kommen Gegner an dein Bett. Jetzt sch\u00fctzen!", "Heads up, enemies will reach your bed soon. Protect it now!"), true);
		mc.field_71439_g.func_85030_a("note.pling", 1f, 0.8f);
		if (CHAT.on()) mc.field_71439_g.func_145747_a(SignalText.component("\u00a76\u26a0 \u00a7i" + msg));
	}

	/**
	 * Returns nothing without an arrival or round start, more than 30 s after arrival, or during a
	 * simulation. At or after arrival it shows the "now" line. Before arrival it shows a
	 * countdown, switched to §h once within the lead time: arrival 90, t 75 and lead 20 give
	 * "0:15" in §h.
	 */
	private static List<String> lines() {
		double t = elapsed();
		if (arrival == null || t < 0 || t > arrival[0] + 30 || BedwarsSim.running()) return Collections.emptyList();
		// arrival[1] holds the number of measured rounds; it is truncated to int, and the singular
		// label is used only when it is exactly 1.
		String info = " \u00a78(" + map + " \u00b7 " + (int) arrival[1]
				+ tr(arrival[1] == 1 ? " Runde)" : " Runden)", arrival[1] == 1 ? " round)" : " rounds)");
		if (t >= arrival[0])
			return Collections.singletonList("\u00a7h\u00a7l" + tr("Gegner kommen meist jetzt!", "Enemies usually arrive now!") + info);
		String col = arrival[0] - t <= LEAD.value() ? "\u00a7h" : "\u00a7f";
		return Collections.singletonList("\u00a77" + tr("Gegner am Bett in ~", "Enemies at your bed in ~") + col + mmss(arrival[0] - t) + info);
	}

	/**
	 * Writes straight into the shared static map and arrival with a count of 2 rounds, and those
	 * values remain until the next world change clears them. Without a recorded round start the
	 * result is an empty list.
	 */
	public static String debugLines(String m, double fakeArrival) { map = m; arrival = new double[] { fakeArrival, 2 }; return String.valueOf(lines()); }
}
