package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.IChatComponent;

/**
 * Manuell gesetzte Team-Taktik: pro Spieler eine Rolle (Rush/Verteidigung/Mitte/Support). Der
 * Plan wird als Text an Mitspieler mit Ascend verteilt; neuere Versionen ersetzen aeltere.
 */
public final class TeamTactic {

	/**
	 * Columns: code used in the plan text and commands, German label, English label, color prefix.
	 */
	private static final String[][] ROLES = {
		{"R", "Rush", "Rush", "\u00A7h"},
		{"V", "Verteidigung", "Defense", "\u00A7g"},
		{"M", "Mitte", "Mid", "\u00A7e"},
		{"S", "Support", "Support", "\u00A7b"},
	};
	/** Planversion (Zeitstempel); groesser gewinnt, damit widerspruechliche Klicks konvergieren */
	private static volatile long stamp;
	/**
	 * Always replaced as a whole, never changed in place, so readers on other threads see a
	 * complete plan.
	 */
	private static volatile Map<String, String> plan = new LinkedHashMap<>();
	/** Bereits angekuendigte Planversion */
	private static long announced;

	private TeamTactic() {
	}

	private static String tr(String de, String en) {
		return Lang.english() ? en : de;
	}

	/** Ein Plan gilt 2 Stunden */
	private static boolean expired() {
		// 7200000 ms. With stamp 0 this is always true, so an unset plan counts as expired.
		return System.currentTimeMillis() - stamp > 2 * 60 * 60_000L;
	}

	private static String[] role(String code) {
		for (String[] r : ROLES) if (r[0].equals(code)) return r;
		return null;
	}

	/** Farbige Rolle des Spielers, "" ohne Plan */
	static String roleOf(String name) {
		if (expired()) return "";
		String[] r = role(plan.get(name));
		return r == null ? "" : r[3] + tr(r[1], r[2]);
	}

	/** Plan als Text "stamp|name:code,..."; "" ohne Plan oder wenn zu gross */
	static String outgoing() {
		// Format example: "<stamp>|A:R,B:V", in insertion order.
		if (stamp == 0L || plan.isEmpty() || expired()) return "";
		StringBuilder b = new StringBuilder().append(stamp).append('|');
		boolean first = true;
		for (Map.Entry<String, String> e : plan.entrySet()) {
			b.append(first ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
			first = false;
		}
		// Over 280 characters nothing is sent, so a receiver never gets a truncated plan.
		return b.length() > 280 ? "" : b.toString();
	}

	/** Empfangener Plan; nur neuere, nicht abgelaufene Versionen werden uebernommen */
	static void receive(String from, String text) {
		int bar = text.indexOf('|');
		// Rejects a missing separator and an empty stamp.
		if (bar < 1) return;
		long ts;
		try {
			ts = Long.parseLong(text.substring(0, bar));
		} catch (NumberFormatException e) {
			return;
		}
		// An equal stamp is ignored as well, so a plan sent again is taken and announced only
		// once.
		if (ts <= stamp || System.currentTimeMillis() - ts > 2 * 60 * 60_000L) return;
		Map<String, String> p = new LinkedHashMap<>();
		for (String part : text.substring(bar + 1).split(",")) {
			String[] kv = part.split(":");
			// Entries with a name outside 1–16 word characters or an unknown code are dropped; the
			// rest still count.
			if (kv.length == 2 && kv[0].matches("\\w{1,16}") && role(kv[1]) != null)
				p.put(kv[0], kv[1]);
		}
		// A plan with no valid entry leaves the current plan and stamp unchanged.
		if (p.isEmpty()) return;
		plan = p;
		stamp = ts;
		announce(from);
	}

	private static void announce(String from) {
		// Jede neue Planversion wird genau einmal angekuendigt
		if (announced == stamp) return;
		announced = stamp;
		Minecraft mc = Minecraft.func_71410_x();
		// The chat message and the sound run on the client thread.
		mc.func_152344_a(() -> {
			if (mc.field_71439_g == null) return;
			String me = roleOf(mc.field_71439_g.func_70005_c_());
			mc.field_71439_g.func_145747_a(SignalText.component("\u00A78\u00BB \u00A7d"
				+ tr("Team-Taktik", "Team tactic") + (from == null ? "" : " \u00A77"
					+ tr("von ", "from ") + from)
				+ (me.isEmpty() ? "" : " \u00A78\u00B7 \u00A77"
					+ tr("Deine Rolle: ", "Your role: ") + me)));
			mc.field_71439_g.func_85030_a("note.pling", 0.8F, 1.2F);
		});
	}

	public static void reset() {
		plan = new LinkedHashMap<>();
		stamp = 0L;
		// Also clears announced, so the next received plan is announced.
		announced = 0L;
	}

	/** Setzt (oder loescht bei ungueltiger Rolle) eine Rolle und zeigt den Plan neu */
	public static void set(String name, String code) {
		Map<String, String> p = new LinkedHashMap<>(plan);
		// Kopie aendern, nie die geteilte Map: sie kann parallel gelesen oder ersetzt werden
		if (role(code) == null) p.remove(name);
		else p.put(name, code);
		plan = p;
		stamp = System.currentTimeMillis();
		// Der eigene Plan wird nicht mit sich selbst angekuendigt
		announced = stamp;
		show();
	}

	private static void chat(IChatComponent c) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(c);
	}

	/** Zeigt Spielerliste mit klickbaren Rollen */
	public static void show() {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g == null) return;
		List<String> names = new ArrayList<>();
		// Own name comes first, followed by the linked teammates.
		names.add(mc.field_71439_g.func_70005_c_());
		names.addAll(TeamLink.mates().keySet());
		chat(SignalText.component("\u00A78\u00BB \u00A7d" + tr("Team-Taktik", "Team tactic")
			+ " \u00A77(" + tr("Klick vergibt die Rolle, alle Mitspieler mit Ascend sehen den Plan",
				"click assigns the role, all teammates with Ascend see the plan") + ")"));
		if (names.size() == 1) chat(SignalText.component("\u00A78" + tr(
			"Noch keine Mitspieler mit Ascend im Team-Modus \u2013 der Plan gilt dann nur f\u00FCr dich.",
			"No teammates with Ascend in team mode yet \u2013 the plan is only for you.")));
		for (String n : names) {
			IChatComponent line = SignalText.component(" \u00A7f" + n + " \u00A78\u00BB ");
			String cur = plan.get(n);
			for (String[] r : ROLES) {
				// The currently assigned role is shown in bold.
				ChatComponentText b = SignalText.component((r[0].equals(cur) ? "\u00A7l" : "") + r[3]
					+ "[" + tr(r[1], r[2]) + "] ");
				b.func_150255_a(new ChatStyle()
					.func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
						"/client taktik set " + n + " " + r[0]))
					.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
						SignalText.component("\u00A77" + n + " = " + tr(r[1], r[2])))));
				line.func_150257_a(b);
			}
			chat(line);
		}
		chat(SignalText.component("\u00A78" + tr("Zurücksetzen: /client taktik reset",
			"Reset: /client taktik reset")));
	}
}
