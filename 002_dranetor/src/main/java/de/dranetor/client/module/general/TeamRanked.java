/*
 * Reports the result of a round played with friends as a fixed team to the friends server, and
 * shows ratings, roles and the role-sharing switch in chat. There are two entry paths. Outside
 * Hypixel, onRound relies on lobby, team and matesAt, which are set elsewhere. On Hypixel,
 * hypixelRound takes a snapshot of the friend roster and onHypixelRound posts it when the round
 * ends. Both paths end in report, which does its network work on a daemon thread and hands chat
 * output and lastReport updates to the game's main thread through func_152344_a; reviewRoles later
 * reads lastReport to fetch the roles that teammates shared for that round.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.HypixelLocation;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.IChatComponent;

/**
 * Client-Seite der Team-Elo: meldet Rundenergebnisse fester Teams an den Freunde-Server und
 * zeigt Ratings, Rollen und die Rollenfreigabe an.
 */
public final class TeamRanked {

	// Lobby und Teamfarbe der aktuellen Party
	static volatile String lobby = "";
	/**
	 * '?' means the team is unknown, and onRound will not report while it holds this value.
	 */
	static volatile char team = '?';
	/** Wann die Party-Daten zuletzt frisch gelesen wurden (0 = nie) */
	static volatile long matesAt;

	/**
	 * The same path is posted with different bodies: auth only (show), a round body (report), auth
	 * plus key and round (reviewRoles), or auth plus enabled (changeRoleSharing).
	 */
	private static final String ROLES_PATH = "/api/teamranked/roles";

	/**
	 * Written only inside tasks scheduled on the main thread, and replaced only by a report whose
	 * start is the same or later.
	 */
	private static ReviewRef lastReport;
	/**
	 * Blocks overlapping toggles; it is set before the request thread starts and cleared on the
	 * main thread when that thread finishes.
	 */
	private static boolean changingSharing;

	/**
	 * Identifies a reported round: start is the local review start, while key and round come from
	 * the server's reply.
	 */
	private static final class ReviewRef {
		final long start;
		final long round;
		final String key;

		ReviewRef(long start, String key, long round) {
			this.start = start;
			this.key = key;
			this.round = round;
		}
	}

	/** Eine Hypixel-Runde zusammen mit Ascend-Freunden im selben Team. */
	static final class HypixelRound {
		final Object world;
		final String instance;
		final String mode;
		/**
		 * The server address and the own UUID at detection time; onHypixelRound drops the report
		 * if either has changed by the end of the round.
		 */
		final String relay;
		final String self;
		final long start;
		final char team;
		/**
		 * A TreeMap from UUID to name, so the joined roster string comes out in a fixed, sorted
		 * order.
		 */
		final Map<String, String> members;

		HypixelRound(Object world, String instance, String mode, long start, char team,
				Map<String, String> members, String relay, String self) {
			this.world = world;
			this.instance = instance;
			this.mode = mode;
			this.start = start;
			this.team = team;
			this.members = members;
			this.relay = relay;
			this.self = self;
		}

		/**
		 * Number of teams in the mode, for example BEDWARS_EIGHT_TWO gives 8, BEDWARS_TWO_FOUR
		 * gives 2, and every other mode gives 4.
		 */
		int teamCount() {
			return "BEDWARS_EIGHT_TWO".equals(mode) ? 8 : "BEDWARS_TWO_FOUR".equals(mode) ? 2 : 4;
		}
	}

	/** Erkennt eine Zeile der Rundenzusammenfassung ("Winner - ...", "1st Killer - ..."). */
	static boolean endSummary(String text) {
		// For example "Winner - Red" is accepted; "Winner - " fails the length check, and any line
		// that contains a colon is rejected.
		int split = text.indexOf(" - ");
		if (split < 0 || split + 3 >= text.length() || text.indexOf(':') >= 0) return false;
		switch (text.substring(0, split)) {
			case "Winner":
			case "1st Killer":
			case "Gewinner":
			case "Sieger":
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns null unless every precondition holds, the lobby and mode are recognised, and the
	 * player's team holds between 2 and capacity listed members.
	 */
	static HypixelRound hypixelRound(Minecraft mc, long start) {
		if (!FriendsOnline.ON.on() || !DrillBoard.ready() || !ServerGuard.isHypixel()
				|| mc.func_71356_B() || BedwarsSim.running() || mc.field_71439_g == null
				|| mc.func_147114_u() == null) return null;
		String instance = HypixelLocation.gameServer(mc);
		String mode = HypixelLocation.bedwarsMode();
		// The instance must look like "mini" plus 1 to 6 digits plus up to 4 letters, for example
		// "mini123A".
		if (!instance.matches("mini[0-9]{1,6}[A-Za-z]{0,4}")) return null;

		// capacity is the number of players per team; BEDWARS_EIGHT_TWO allows 2, so there the
		// roster must be exactly self plus one friend.
		int capacity;
		switch (mode) {
			case "BEDWARS_TWO_FOUR": capacity = 4; break;
			case "BEDWARS_FOUR_FOUR": capacity = 4; break;
			case "BEDWARS_FOUR_THREE": capacity = 3; break;
			case "BEDWARS_EIGHT_TWO": capacity = 2; break;
			default: return null;
		}

		NetworkPlayerInfo own = mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
		char side = Bedwars.teamOf(own);
		// The team letter must also appear in the map returned by Bedwars.teams(mc).
		if (side == '?' || !Bedwars.teams(mc).containsKey(side)) return null;
		List<String> friends = FriendsOnline.allFriendNames();
		Map<String, String> members = new TreeMap<>();
		String self = FriendsOnline.myUuid(mc);
		// The own entry is always present, so at least one matching friend is needed to reach the
		// minimum of two.
		members.put(self, mc.func_110432_I().func_111285_a());
		for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
			if (Bedwars.teamOf(info) != side || info.func_178845_a() == null ||
					info.func_178845_a().getId() == null) continue;
			String name = info.func_178845_a().getName();
			// Friend names are matched without regard to case; a tab entry with no profile or no
			// id was already skipped.
			if (name != null && friends.stream().anyMatch(name::equalsIgnoreCase))
				members.put(info.func_178845_a().getId().toString().replace("-", ""), name);
		}
		if (members.size() < 2 || members.size() > capacity) return null;
		return new HypixelRound(mc.field_71441_e, instance, mode, start, side, members,
				FriendsOnline.serverAddress(), self);
	}

	static void onHypixelRound(HypixelRound round, int kills, int finals, int beds, int deaths,
			boolean won) {
		if (!FriendsOnline.ON.on() || !DrillBoard.ready()) return;
		// Guards against reporting under a different account or server than the one active when
		// the round was detected.
		if (!round.relay.equals(FriendsOnline.serverAddress()) ||
				!round.self.equals(FriendsOnline.myUuid(Minecraft.func_71410_x()))) return;
		JsonObject body = auth();
		body.addProperty("lobby", round.instance);
		body.addProperty("mode", round.mode);
		body.addProperty("team", String.valueOf(round.team));
		body.addProperty("started", round.start);
		body.addProperty("ended", System.currentTimeMillis());
		// Roster UUIDs are joined with "+" in sorted key order, for example "aaa+bbb".
		body.addProperty("roster", String.join("+", round.members.keySet()));
		// The stats array is in the order kills, finals, beds, deaths.
		TeamLink.afterHypixelRound(round, round.self, new int[] {kills, finals, beds, deaths});
		// hypixel=true makes report use round.start as the review start and skip the rating
		// follow-up.
		report("/api/teamranked/completed", body, kills, finals, beds, deaths, won, round.start, true);
	}

	private TeamRanked() {
	}

	private static String tr(String german, String en) {
		return Lang.english() ? en : german;
	}

	private static void say(String m) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(
			SignalText.component("\u00A78\u00BB \u00A7b[Team-Ranked] \u00A7r" + m));
	}

	/**
	 * Eine Runde endet. Ausserhalb von Hypixel wird nur gemeldet, wenn Lobby, Team und ein
	 * frischer Partyscan (hoechstens 5 Minuten alt, nach Rundenstart) vorliegen.
	 */
	static void onRound(int kills, int finals, int beds, int deaths, boolean won, long start) {
		// Hypixel rounds are reported only through onHypixelRound.
		if (ServerGuard.isHypixel()) return;
		// The party scan must come after the round start and be at most 300000 ms old; a scan 6
		// minutes old, for example, blocks the report.
		if (lobby.isEmpty() || team == '?' || matesAt < start
				|| System.currentTimeMillis() - matesAt > 5 * 60_000L) return;
		if (!DrillBoard.ready()) return;
		JsonObject body = auth();
		body.addProperty("lobby", lobby);
		body.addProperty("team", String.valueOf(team));
		report("/api/teamranked/report", body, kills, finals, beds, deaths, won, start, false);
	}

	private static void report(String path, JsonObject body, int kills, int finals, int beds,
			int deaths, boolean won, long start, boolean hypixel) {
		// Falls back to the last logged round when the current one is missing or started more than
		// 15 s away from start.
		AiCoach.RoundLog coach = AiCoach.currentRound();
		if (coach == null || Math.abs(coach.start - start) > 15_000L) coach = AiCoach.lastRound();
		// For example, coach.start 5000 ms after start counts as the same round; simulated rounds
		// never match.
		boolean sameRound = coach != null && !coach.sim && Math.abs(coach.start - start) <= 15_000L;
		// 0 means no review reference is stored for this report.
		long reviewStart = hypixel ? start : sameRound ? coach.start : 0L;
		// Gems are the sum of collected slots 2 and 3.
		int gems = sameRound ? coach.collected[2]
			+ coach.collected[3] : 0;
		// With durationSec 0, the stored counts are subtracted from the current totals, and each
		// slot is clamped at 0; for example, totals 7 against stored 3 give 4.
		if (sameRound && coach.durationSec == 0) {
			int[] collected = ResourceRate.totals();
			gems = Math.max(0, collected[2] - coach.collected[2])
				+ Math.max(0, collected[3] - coach.collected[3]);
		}
		// An empty role skips the consent request entirely.
		String role = sameRound
			? ProStats.teamRole(coach.bed, coach.path, coach.purchases, gems, beds)
			: "";
		String server = FriendsOnline.serverAddress();
		Thread t = new Thread(() -> {
			try {
				if (!role.isEmpty()) try {
					// At this point body holds only the auth and lobby or round fields; the stats
					// are added afterwards.
					JsonObject consent = FriendsOnline.post(server, ROLES_PATH, body);
					// Role and consent are attached only when the server returns a non-empty
					// consent key; any failure here still lets the report go out.
					String key = consent.has("consent") ? consent.get("consent").getAsString() : "";
					if (!key.isEmpty()) {
						body.addProperty("consent", key);
						body.addProperty("role", role);
					}
				} catch (Exception ignored) {
				}
				body.addProperty("won", won);
				body.addProperty("kills", kills);
				body.addProperty("finals", finals);
				body.addProperty("beds", beds);
				body.addProperty("deaths", deaths);
				JsonObject r = FriendsOnline.post(server, path, body);
				// Nothing more happens unless the server confirms the round counted for a team.
				if (!r.has("team") || !r.get("team").getAsBoolean()) return;
				if (reviewStart != 0L && r.has("key") && r.has("round")) {
					// Runs on the main thread so lastReport is never written from this worker
					// thread.
					Minecraft.func_71410_x().func_152344_a(() -> {
						if (lastReport == null || lastReport.start <= reviewStart)
							lastReport = new ReviewRef(reviewStart, r.get("key").getAsString(),
								r.get("round").getAsLong());
					});
				}
				// Hypixel reports stop here, without waiting or polling the rating.
				if (hypixel) return;
				String names = r.get("names").getAsString();
				int before = r.get("rating").getAsInt();
				// Server-Fenster abwarten, dann das neue Rating abholen und die Aenderung melden
				long wait = r.has("wait") ? r.get("wait").getAsLong() : 90_000L;
				// The shown seconds are max(10, wait/1000): the default 90000 ms shows 90, and
				// 4000 ms shows 10.
				Minecraft.func_71410_x().func_152344_a(() -> say("\u00A77"
					+ tr("Gemeldet f\u00FCrs Team ", "Reported for team ") + "\u00A7f" + names
					+ " \u00A78\u00B7 \u00A77" + tr("Ergebnis in ", "result in ")
					+ "~" + Math.max(10, wait / 1000) + " s"));
				// Sleeps 5 s past the server window, which is 95 s with the default wait.
				Thread.sleep(wait + 5_000);
				JsonObject mine = FriendsOnline.post(FriendsOnline.serverAddress(),
					"/api/teamranked/mine", auth());
				for (JsonElement e : mine.getAsJsonArray("teams")) {
					JsonObject o = e.getAsJsonObject();
					// The team is found by exact equality of its names string with the one the
					// report returned.
					if (!o.get("names").getAsString().equals(names)) continue;
					int now = o.get("rating").getAsInt();
					// For example, before 1000 and now 1012 gives "+12"; a negative d already
					// carries its own minus sign.
					int d = now - before;
					String line = "\u00A7f" + names + " \u00A78\u00B7 " + (d >= 0 ? "\u00A7g+" : "\u00A7h")
						+ d + " \u00A77\u2192 \u00A7f" + now + " Elo \u00A78("
						+ Lang.t(o.get("rank").getAsString()) + ")";
					Minecraft.func_71410_x().func_152344_a(() -> say(line));
				}
			} catch (Exception e) {
				// Any failure, including a missing JSON field, is only logged and nothing is shown
				// in chat.
				BwLog.LOG.info("Team-Ranked nicht gemeldet: " + e);
			}
		}, "Ascend-TeamRanked");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A new object on every call, so the fields report adds to one body never reach other
	 * requests.
	 */
	private static JsonObject auth() {
		JsonObject body = new JsonObject();
		body.addProperty("uuid", FriendsOnline.myUuid(Minecraft.func_71410_x()));
		body.addProperty("token", FriendsOnline.TOKEN.get());
		return body;
	}

	/**
	 * Any unknown or empty code maps to "Unknown".
	 */
	public static String roleName(String role) {
		switch (role) {
			case "rusher": return tr("Rusher", "Rusher");
			case "defender": return tr("Verteidiger", "Defender");
			case "collector": return tr("Sammler", "Collector");
			case "allrounder": return tr("Allrounder", "All-rounder");
			default: return tr("Unbekannt", "Unknown");
		}
	}

	/** Holt die geteilten Rollen der zuletzt gemeldeten Runde fuer die Rundenauswertung. */
	public static void reviewRoles(Consumer<Map<String, String>> update) {
		ReviewRef ref = lastReport;
		// When it bails out, the callback runs at once on the caller's thread with an empty map.
		if (ref == null || ref.start != TeamLink.reviewStart() || !DrillBoard.ready()) {
			update.accept(Collections.emptyMap());
			return;
		}
		JsonObject request = auth();
		request.addProperty("key", ref.key);
		request.addProperty("round", ref.round);
		String server = FriendsOnline.serverAddress();
		Thread t = new Thread(() -> {
			// Keeps the server's order; names are lowercased with Locale.ROOT.
			Map<String, String> roles = new LinkedHashMap<>();
			try {
				JsonObject response = FriendsOnline.post(server, ROLES_PATH, request);
				for (JsonElement e : response.getAsJsonArray("players")) {
					JsonObject o = e.getAsJsonObject();
					roles.put(o.get("name").getAsString().toLowerCase(Locale.ROOT),
						o.get("role").getAsString());
				}
			} catch (Exception ignored) {
				// Partial results are dropped, so a failed request yields an empty map.
				roles.clear();
			}
			// Checks the review start again because the review may have moved to another round
			// while the request ran.
			Minecraft.func_71410_x().func_152344_a(() ->
				update.accept(TeamLink.reviewStart() == ref.start ? roles : Collections.emptyMap()));
		}, "Ascend-TeamReviewRoles");
		t.setDaemon(true);
		t.start();
	}

	public static void changeRoleSharing(boolean enabled) {
		if (changingSharing) return;
		String server = FriendsOnline.serverAddress();
		// Needs both a server address and a token before anything is sent.
		if (server == null || server.isEmpty() || FriendsOnline.TOKEN.get().isEmpty()) {
			say(tr("Kein Freunde-Server verbunden.", "No friends server connected."));
			return;
		}
		changingSharing = true;
		JsonObject request = auth();
		request.addProperty("enabled", enabled);
		Thread t = new Thread(() -> {
			try {
				FriendsOnline.post(server, ROLES_PATH, request);
				Minecraft.func_71410_x().func_152344_a(() -> say(enabled
					? tr("Rollenfreigabe an. Nur deine festen Teams sehen deine Rollen.",
					"Role sharing on. Only your fixed teams see your roles.")
					: tr("Rollenfreigabe aus. Deine geteilten Rollen wurden gel\u00F6scht.",
					"Role sharing off. Your shared roles were deleted.")));
			} catch (Exception e) {
				Minecraft.func_71410_x().func_152344_a(() ->
					say(tr("Rollenfreigabe konnte nicht ge\u00E4ndert werden.", "Could not change role sharing.")));
			} finally {
				// Clears the flag on the main thread whether the request succeeded or failed.
				Minecraft.func_71410_x().func_152344_a(() -> changingSharing = false);
			}
		}, "Ascend-TeamRoleConsent");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Shows a clickable link whose command flips the current state: when enabled is true it runs
	 * "roles off".
	 */
	private static void sharingLink(boolean enabled) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g == null) return;
		IChatComponent text = SignalText.component("\u00A78\u00BB \u00A7b[Team-Ranked] \u00A7r" + (
			enabled ? tr("\u00A7nRollenfreigabe widerrufen", "\u00A7nRevoke role sharing")
				: tr("\u00A7nMeine Rolle mit festen Teams teilen", "\u00A7nShare my role with fixed teams")));
		text.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
			"/client teamranked roles " + (enabled ? "off" : "on")));
		mc.field_71439_g.func_145747_a(text);
	}

	/**
	 * The combo is a comma-separated list of role codes, for example "rusher,defender" becomes
	 * "Rusher + Defender".
	 */
	private static void appendAnalysis(StringBuilder out, JsonObject analysis) {
		for (JsonElement row : analysis.getAsJsonArray("players")) {
			JsonObject player = row.getAsJsonObject();
			out.append("\u00A77  ").append(player.get("name").getAsString())
				.append(" \u00B7 ").append(roleName(player.get("role").getAsString())).append('\n');
		}
		String combo = analysis.get("combo").getAsString();
		if (!combo.isEmpty()) {
			List<String> labels = new ArrayList<>();
			for (String role : combo.split(",")) labels.add(roleName(role));
			out.append("\u00A7a").append(tr("Eure Sieg-Kombination", "Your winning lineup"))
				.append(" \u00B7 ").append(String.join(" + ", labels))
				.append(" (").append(analysis.get("comboWins").getAsInt())
				.append(tr(" Siege)", " wins)")).append('\n');
		}
		if (analysis.get("defenseGap").getAsBoolean()) out.append("\u00A7e")
			.append(tr("Bei euren Niederlagen hat oft niemand verteidigt.",
				"In your losses, there often was no defender.")).append('\n');
	}

	public static void show() {
		if (!DrillBoard.ready()) {
			say("\u00A77" + tr("Daf\u00FCr braucht es den Freunde-Server und \u201EMeine Werte teilen\u201C.",
				"This needs the friends server and \u201Cshare my stats\u201D."));
			return;
		}
		Thread t = new Thread(() -> {
			try {
				JsonObject mine = FriendsOnline.post(FriendsOnline.serverAddress(),
					"/api/teamranked/mine", auth());
				StringBuilder sb = new StringBuilder();
				for (JsonElement e : mine.getAsJsonArray("teams")) {
					JsonObject o = e.getAsJsonObject();
					// Teams with no games are skipped, so an empty sb means the "no team games"
					// hint is shown.
					if (o.get("games").getAsInt() == 0) continue;
					sb.append("\u00A7f").append(o.get("names").getAsString())
						.append(" \u00A78\u00B7 \u00A7e").append(o.get("rating").getAsInt()).append(" Elo")
						.append(" \u00A77").append(Lang.t(o.get("rank").getAsString()))
						.append(" \u00A78\u00B7 \u00A7g").append(o.get("wins").getAsInt())
						.append("\u00A77/").append(o.get("games").getAsInt()).append('\n');
					if (o.has("analysis")) appendAnalysis(sb, o.getAsJsonObject("analysis"));
				}
				// Stays null if the state request fails or the reply has no consent field, and in
				// that case the sharing hint and link are hidden.
				Boolean sharing = null;
				try {
					JsonObject state = FriendsOnline.post(FriendsOnline.serverAddress(),
						ROLES_PATH, auth());
					// A non-empty consent key means sharing is on.
					if (state.has("consent")) sharing = !state.get("consent").getAsString().isEmpty();
				} catch (Exception ignored) {
				}
				// An effectively final copy so the lambda can capture it.
				Boolean roleSharing = sharing;
				String base = AscendWeb.base();
				Minecraft.func_71410_x().func_152344_a(() -> {
					if (sb.length() == 0) say("\u00A77" + tr("Noch keine Team-Runden. Spielt zusammen"
						+ " als gegenseitige Ascend-Freunde und teilt eure Werte.",
						"No team games yet. Play together as mutual Ascend friends and share your stats."));
					else for (String l : sb.toString().split("\n")) say(l);
					if (roleSharing != null) {
						say("\u00A77" + tr("Nur Mitglieder deiner festen Teams sehen die freiwillig geteilte Rolle.",
							"Only members of your fixed teams see the role you choose to share."));
						sharingLink(roleSharing);
					}
					// The leaderboard link appears only when AscendWeb.base() is non-empty.
					if (!base.isEmpty()) say("\u00A78" + tr("Rangliste: ", "Leaderboard: ") + base + "/teams");
				});
			} catch (Exception e) {
				// If the team list fails to load, nothing is shown in chat.
				BwLog.LOG.info("Team-Ranked nicht geladen: " + e);
			}
		}, "Ascend-TeamRanked");
		t.setDaemon(true);
		t.start();
	}
}
