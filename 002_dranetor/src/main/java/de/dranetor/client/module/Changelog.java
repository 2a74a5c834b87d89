/*
 * Records which client version was last seen and shows its changes once after an update. A client
 * tick handler, registered in init, does two things once the player's field_70173_aa counter
 * reaches fixed values. At 80 it compares the stored version with "9.47.319", saves the new value
 * and prints the change list in chat. At 140 it reads a version file from the launcher and
 * suggests updating if that version is newer. The CHANGES map is keyed by version string, and the
 * newer and unseenVersions helpers rely on its keys being ordered newest first.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class Changelog extends Module {

	/** Zuletzt gesehene Client-Version (unsichtbar). */
	static final TextSetting LAST = (TextSetting) new TextSetting("lastVersion", "Letzte Version", "").maxLength(20).hidden();

	/** Neueste Version zuerst. */
	private static final Map<String, String[]> CHANGES = new LinkedHashMap<>();
	/**
	 * Set once per process before the launcher file is read, so the check never repeats, even if
	 * reading fails.
	 */
	private static boolean newerChecked;

	public Changelog() {
		super("changelog", "Changelog", "Zeigt nach einem Update kurz, was neu ist", Category.CLIENT);
	}

	@Override
	public String icon() { return "gear"; }

	@Override
	public void init() {
		add(LAST);
		// The header line is always shown; bullet lines appear only when CHANGES has an entry for
		// this exact version.
		add(new InfoSetting("list", "Neu in dieser Version", () -> {
			List<String> out = new ArrayList<>();
			String[] c = CHANGES.get("9.47.319");
			out.add("\u00a7f" + "Version " + "9.47.319");
			if (c != null) for (String s : c) out.add("\u00a77\u2022 " + Lang.t(s));
			return out;
		}).boxed());
		SafeEvents.register(this);
	}

	/** Die n neuesten Versionen, neueste zuerst. */
	public static List<Map.Entry<String, String[]>> recent(int n) {
		List<Map.Entry<String, String[]>> out = new ArrayList<>();
		// Checking the size before adding keeps at most n entries, so n of 0 or less gives an
		// empty list.
		for (Map.Entry<String, String[]> e : CHANGES.entrySet()) { if (out.size() >= n) break; out.add(e); }
		return out;
	}
	public static String lastSeenVersion() { return LAST.get(); }

	/** Wie viele Versionen es her nicht mehr gesehen wurden (höchst. 9). */
	public static int unseenVersions(String seen) {
		if (seen == null || seen.isEmpty()) return 1; // Erststart: nur die neueste
		int n = 0;
		for (String v : CHANGES.keySet()) {
			// Stops at the seen version or at the first key that is not newer, so only the leading
			// run of newer keys is counted.
			if (v.equals(seen) || !newer(v, seen)) break;
			n++;
		}
		return Math.min(n, 9);
	}

	/** Einmal pro Start prüft ob der Launcher schon eine neuere Version bereitgelegt hat. */
	private static void checkNewer() {
		newerChecked = true;
		String app = System.getenv("APPDATA");
		File f = app == null ? null : new File(app, ".ascend/launcher-version.txt");
		// Falls back to a second folder under APPDATA when the first file is absent.
		if (f != null && !f.isFile()) f = new File(app, ".bwclient/launcher-version.txt");
		if (f == null || !f.isFile()) return;
		try {
			String v = new String(Files.readAllBytes(f.toPath()),
					StandardCharsets.UTF_8).trim();
			// Only a strictly greater version triggers the hint; an equal or older one stays
			// silent.
			if (newer(v, "9.47.319")) {
				QolModules.chat("\u00a78\u00bb \u00a7e" + QolModules.tr("Im Launcher gibt es schon Version ", "The launcher already has version ")
					+ "\u00a7f" + v + "\u00a7e" + QolModules.tr(" (hier l\u00e4uft ", " (this is ") + "9.47.319" + ")");
				QolModules.chat("\u00a78  \u00a77" + QolModules.tr("Spiel schlie\u00dfen und den Launcher \u00f6ffnen \u2013 er legt die neue Version selbst in Lunar.",
						"Close the game and open the launcher \u2013 it puts the new version into Lunar for you."));
			}
		} catch (Exception e) { /* ignorieren */ }
	}

	/** a neuer als b? (Vergleich pro Punkt-Stelle als Zahl) */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// A missing part counts as 0, so "9.47" equals "9.47.0", while "9.47.10" beats
			// "9.47.9" because 10 > 9.
			int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q) return p > q;
		}
		return false;
	}
	/**
	 * Non-digits are stripped, so "3b" gives 3; an empty result makes parseInt throw, which yields
	 * 0.
	 */
	private static int num(String s) { try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { return 0; } }

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent e) {
		Minecraft mc = Minecraft.func_71410_x();

		if (e.phase == TickEvent.Phase.END && mc.field_71439_g != null && mc.field_71439_g.field_70173_aa == 140 && !newerChecked) {
			checkNewer();
		}
		if (e.phase == TickEvent.Phase.END && mc.field_71439_g != null && mc.field_71439_g.field_70173_aa == 80) {
			if ("9.47.319".equals(LAST.get())) return;
			// An empty stored value means a first start, which records the version without
			// printing any changes.
			boolean first = LAST.get().isEmpty();
			LAST.set("9.47.319");
			LAST.syncDraft();
			// Saving right away makes later starts return early at the equality check above.
			ClientConfig.save();
			String[] c = CHANGES.get("9.47.319");
			if (!first && c != null) {
				QolModules.chat("\u00a78\u00bb \u00a7d\u00a7l" + QolModules.tr("Neu in Ascend ", "New in Ascend ") + "9.47.319");
				for (String s : c) QolModules.chat("\u00a78  \u00a77\u2022 \u00a7f" + Lang.t(s));
			}
		}
	}
}
