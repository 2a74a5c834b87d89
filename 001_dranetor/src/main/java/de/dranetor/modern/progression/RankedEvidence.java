/*
 * Collects evidence about one ranked round from tab-list teams, sidebar lines and chat messages,
 * and turns it into a RankedRules.Entry. start opens a round. players, sidebar and message then
 * gather the own team, teammates, party, disconnect, placement and teammate scores. finish builds
 * the entry and reset ends tracking. players, sidebar and message do nothing while no round is
 * active.
 */
package de.dranetor.modern.progression;

import de.dranetor.client.rivalen.feature.KillParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class RankedEvidence {
	/**
	 * Matches sidebar lines such as R Red: ✓ or Blau: 3 YOU: an optional letter, the team name, a
	 * status that is a mark or a player count, and the rest of the line.
	 */
	private static final Pattern TEAM = Pattern.compile(
			"^(?:([RBGYAWPS])\\s+)?(Red|Blue|Green|Yellow|Aqua|White|Pink|Gray|Grey|Rot|Blau|Grün|Gelb|Weiß|Grau)\\s*:\\s*([✓✔✗✘❌]|\\d{1,2})(.*)$",
			java.util.regex.Pattern.CASE_INSENSITIVE);
	private static final Pattern DISCONNECT = Pattern.compile(
			"^(\\w+)\\s+(has disconnected|disconnected|left the game)\\.?$");
	private final Set<String> mates = new HashSet<>();
	/**
	 * Final kills plus broken beds per teammate; finish uses them to decide mvp.
	 */
	private final Map<String, Integer> scores = new HashMap<>();
	/**
	 * Every name seen in the tab list, used to resolve names in kill messages.
	 */
	private final Set<String> names = new HashSet<>();
	private boolean active, paused, party, disconnect;
	private long started;
	/**
	 * Last computed place of the own team and the most teams seen at once; 0 means unknown.
	 */
	private int place, teams;
	private char own = '?';

	public void start(long started, boolean paused) {
		// A start while a round is active is ignored, so the running round keeps its evidence.
		if (active)
			return;
		active = true;
		this.started = started;
		this.paused = paused;
		disconnect = false;
		party = false;
		teams = place = 0;
		own = '?';
		mates.clear();
		scores.clear();
		names.clear();
	}

	/**
	 * Keeps place, teams, party, disconnect and paused; the next start clears them.
	 */
	public void reset() {
		active = false;
		mates.clear();
		names.clear();
		scores.clear();
		own = '?';
	}

	public boolean active() {
		return active;
	}

	public void sidebar(java.util.List<String> lines, char mine) {
		if (!active)
			return;
		// Team letter -> eliminated
		var statuses = new LinkedHashMap<Character, Boolean>();
		// Team whose line holds a you word such as YOU or DU; it takes precedence over the
		// tab-list letter mine.
		char marked = '?';
		for (String raw : lines) {
			String line = raw.replaceAll("§.", "").strip();
			var m = TEAM.matcher(line);
			if (!m.find())
				continue;
			char team = m.group(1) != null ? Character.toUpperCase(m.group(1).charAt(0)) : letter(m.group(2));
			if (team == '?')
				continue;
			String state = m.group(3);
			// Only a cross counts as eliminated; a check mark or a player count means alive.
			statuses.put(team, Set.of("✗", "✘", "❌").contains(state));
			if (Pattern.compile("\\b(YOU|DU|TOI|TÚ|TU|JIJ|TY|VOCÊ|VOCE)\\b")
					.matcher(m.group(4).toUpperCase(java.util.Locale.ROOT)).find())
				marked = team;
		}
		if (marked != '?')
			own = marked;
		else if (mine != '?')
			own = mine;
		// A placement needs at least two teams with the own team among them.
		if (statuses.size() < 2 || !statuses.containsKey(own))
			return;
		teams = Math.max(teams, statuses.size());
		// Once the own team is eliminated, place keeps the value from the last update in which it
		// was alive.
		if (statuses.get(own))
			return;
		// While the own team is alive, its place is one behind every other team still alive
		int alive = 0;
		for (var e : statuses.entrySet())
			if (e.getKey() != own && !e.getValue())
				alive++;
		place = 1 + alive;
	}

	private static char letter(String name) {
		return switch (name.toLowerCase(java.util.Locale.ROOT)) {
			case "red", "rot" -> 'R';
			case "blue", "blau" -> 'B';
			case "green", "grün" -> 'G';
			case "yellow", "gelb" -> 'Y';
			case "aqua" -> 'A';
			case "white", "weiß" -> 'W';
			case "pink" -> 'P';
			case "gray", "grey", "grau" -> 'S';
			default -> '?';
		};
	}

	// Reads the team letter from a tab-list prefix such as "R " or "B"
	public static char prefix(String prefix) {
		String clean = prefix.replaceAll("§.", "").strip();
		// Color codes are stripped first. A word that starts with a team letter, such as Red,
		// gives '?' because its second character is not whitespace.
		return clean.length() >= 1 && "RBGYAWPS".indexOf(clean.charAt(0)) >= 0
				&& (clean.length() == 1 || Character.isWhitespace(clean.charAt(1)))
						? clean.charAt(0)
						: '?';
	}

	/**
	 * self is skipped as a teammate, ignoring case; any teammate found in mutualFriends marks the
	 * round as a party.
	 */
	public void players(Map<String, Character> players, String self, Set<String> mutualFriends) {
		if (!active)
			return;
		names.addAll(players.keySet());
		var me = players.get(self);
		if (me != null && me != '?')
			own = me;
		if (own == '?')
			return;
		for (var e : players.entrySet())
			if (!e.getKey().equalsIgnoreCase(self) && e.getValue() == own) {
				mates.add(e.getKey());
				if (mutualFriends.contains(e.getKey().toLowerCase(java.util.Locale.ROOT)))
					party = true;
			}
	}

	public void message(String raw, long now) {
		if (!active)
			return;
		String text = raw.replaceAll("§.", "").strip();
		var left = DISCONNECT.matcher(text);
		// A teammate leaving counts only within 300000 ms, five minutes, after started.
		if (now - started <= 300_000 && left.matches() && mates.contains(left.group(1)))
			disconnect = true;
		// Only names seen in the tab list are resolved, and only final kills by teammates are
		// scored.
		var kill = KillParser.parse(text, name -> names.contains(name) ? name : null);
		if (kill != null && kill.finalKill && mates.contains(kill.killer))
			scores.merge(kill.killer, 1, Integer::sum);
		var bed = Pattern.compile("^BED DESTRUCTION >.* by (\\w+)!$").matcher(text);
		if (bed.matches() && mates.contains(bed.group(1)))
			scores.merge(bed.group(1), 1, Integer::sum);
	}

	public RankedRules.Entry finish(long id, boolean won, int kills, int finals, int beds, int deaths, int seconds,
			String map) {
		var e = new RankedRules.Entry();
		e.id = id;
		e.won = won;
		e.kills = kills;
		e.finals = finals;
		e.beds = beds;
		e.deaths = deaths;
		e.durationSec = seconds;
		e.map = map;
		// A win is place 1. A loss reported as place 1 becomes 2, and an unknown place stays 0.
		e.place = won ? 1 : Math.max(place > 0 ? 2 : 0, place);
		e.teams = teams;
		// A paused round, or a loss with unknown place, is unrated.
		e.unrated = paused || !won && e.place == 0;
		e.party = party;
		e.disconnect = disconnect;
		// With 2 finals and 1 bed, 3 in all, teammate scores of 3 and 1 still give mvp, since ties
		// count; a teammate score of 4 would not.
		e.mvp = !mates.isEmpty() && finals + beds > 0 && scores.values().stream().allMatch(n -> n <= finals + beds);
		return e;
	}

	public int place() {
		return place;
	}

	public int teams() {
		return teams;
	}

	public boolean paused() {
		return paused;
	}
}
