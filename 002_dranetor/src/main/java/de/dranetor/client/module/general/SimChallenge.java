package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

import java.util.TimeZone;

/**
 * Daily challenge variants for the simulator: one optional rule or map twist per day, derived from
 * the local date. The rules live here as data; the shop and the play loop consult them (see
 * {@link #blocked} for rules the shop enforces).
 */
final class SimChallenge {
	private SimChallenge() {
	}

	/**
	 * A challenge: teams/mode/style override the simulator settings when set, the shop rules are
	 * checked separately.
	 */
	static final class Def {
		final String id;
		final String german;
		final String english;
		final String teams;
		final String mode;
		final String style;
		final boolean hard;

		Def(String id, String german, String english, String teams, String mode, String style,
				boolean hard) {
			this.id = id;
			this.german = german;
			this.english = english;
			this.teams = teams;
			this.mode = mode;
			this.style = style;
			this.hard = hard;
		}
	}

	static final Def[] ALL = {
			new Def("stone", "Gewinne nur mit Holz- und Steinschwert", "Win with only wooden and stone swords",
					null, null, null, false),
			new Def("noarmor", "Gewinne, ohne Rüstung zu kaufen", "Win without buying armor", null, null,
					null, false),
			new Def("nodeath", "Gewinne, ohne ein einziges Mal zu sterben",
					"Win without dying once", null, null, null, false),
			new Def("fast", "Gewinne in unter 12 Minuten", "Win in under 12 minutes", null, null, null,
					false),
			new Def("beds3", "Zerstöre 3 Betten und gewinne", "Break 3 beds and win", null, null, null,
					false),
			new Def("team4", "Gewinne ein 4v4 mit deinen Bot-Mitspielern",
					"Win a 4v4 with your bot teammates", "4 Teams", "4v4", null, false),
			new Def("eight", "Gewinne gegen 7 Teams (8 Teams, Doppel)",
					"Win against 7 teams (8 teams, doubles)", "8 Teams", "Doppel", null, false),
			new Def("nether", "Gewinne auf der Nether-Map gegen schwere Bots",
					"Win on the Nether map against hard bots", null, null, "Nether", true),
			new Def("notools", "Gewinne ohne Spitzhacke und Axt", "Win without a pickaxe or axe", null,
					null, null, false),
	};

	/** The challenge of the local day (time zone offset added so the day turns at local midnight). */
	static Def today() {
		long now = System.currentTimeMillis();
		// The offset shifts the day boundary to local midnight. With +1 h, 23:30 UTC already
		// counts as the next day.
		long day = (now + TimeZone.getDefault().getOffset(now)) / 86_400_000L;
		// 5 and 9 share no factor, so all 9 entries appear once every 9 days. Days 0, 1, 2, 3 give
		// indices 0, 5, 1, 6. A list length that is a multiple of 5 would break the full cycle.
		return ALL[(int) (day * 5 % ALL.length)]; // *5: step through the list without repeats in row
	}

	static String text(Def d) {
		return Lang.english() ? d.english : d.german;
	}

	/**
	 * Message when the active challenge forbids buying this shop item, otherwise null.
	 */
	static String blocked(Def d, SimShop.Offer o) {
		if (d.id.equals("stone")
				&& (o.id.equals("ironsword") || o.id.equals("diasword")))
			return "Challenge: stone swords only!";
		if (d.id.equals("noarmor") && o.kind == SimShop.Kind.ARMOR)
			return "Challenge: no armor!";
		if (d.id.equals("notools")
				&& (o.kind == SimShop.Kind.PICK || o.kind == SimShop.Kind.AXE))
			return "Challenge: no pickaxe or axe!";
		return null;
	}

	/** True for a won match that also meets the challenge's extra condition, if it has one. */
	static boolean met(Def d, SimReport.Stats st) {
		// Only result 1 passes. Every other result fails every challenge.
		if (st.result != 1)
			return false;
		if (d.id.equals("nodeath"))
			return st.deaths == 0;
		if (d.id.equals("fast"))
			return st.endAt < 720; // 720s = 12 min
		if (d.id.equals("beds3"))
			return st.beds >= 3;
		// Challenges enforced through the shop or the setup need only the win.
		return true;
	}

	/** Starts today's challenge. */
	static void startToday() {
		start(today());
	}

	/** Applies the challenge setup (teams/mode/style/difficulty) and starts the match. */
	static void start(Def d) {
		if (d.teams != null)
			BedwarsSim.TEAMS.set(d.teams);
		if (d.mode != null)
			BedwarsSim.MODE.set(d.mode);
		if (d.style != null)
			BedwarsSim.STYLE.set(d.style);
		// Hard challenges force Schwer. Otherwise a difficulty index of 0 or 1 is raised to
		// Automatisch, and higher indices are kept.
		if (d.hard)
			BedwarsSim.DIFF.set("Schwer");
		else if (BedwarsSim.DIFF.index() <= 1)
			BedwarsSim.DIFF.set("Automatisch");
		// Assigned before start() is called.
		BedwarsSim.nextChallenge = d;
		BedwarsSim.start();
	}
}
