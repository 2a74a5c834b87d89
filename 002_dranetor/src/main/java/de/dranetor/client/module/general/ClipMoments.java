/*
 * Scores moments of one round from cleaned chat lines and callbacks and stores up to 512 marks as
 * millisecond offsets. chat, rescue and alive update the state during the round. finish closes the
 * round, adds the end-of-round bonuses once, and returns the best merged clip window. After
 * finish, chat and rescue are ignored, and further finish calls only recompute the best window.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.rivalen.feature.KillParser;

/** Collects scored moments of a round from chat events and picks the best clip window. */
final class ClipMoments {

	/**
	 * These bit flags are OR-ed into Clip.kinds, and all six together make 63, which is
	 * ClipDayStore's upper bound.
	 */
	static final int BED = 1, FINAL = 2, CLUTCH = 4, SAVE = 8, LAST = 16, COMEBACK = 32;
	private static final java.util.regex.Pattern BED_MESSAGE =
			java.util.regex.Pattern.compile("^BED DESTRUCTION > [A-Za-z ]+ Bed .* by ([A-Za-z0-9_]{1,16})!?$");
	/**
	 * Parallel arrays are filled up to count; once all 512 slots are used, further marks are
	 * dropped.
	 */
	private final long[] times = new long[512];
	private final int[] points = new int[512];
	private final int[] types = new int[512];
	private int count, combo, bonus;
	/**
	 * -1 means no combo or kill yet. The -10000 start makes the first line at any time of 0 or
	 * later at least 10000 ms after it, so that line is never treated as a duplicate.
	 */
	private long comboStart = -1, lastKill = -1, lastChatAt = -10000;
	private String lastChat = "";
	private boolean bedLost, lastVisibleOwn, dead, finished;

	static final class Clip {

		final long from, to, at;
		final int score, kinds;

		Clip(long from, long to, long at, int score, int kinds) {
			this.from = from;
			this.to = to;
			this.at = at;
			this.score = score;
			this.kinds = kinds;
		}

		Clip bounded(long duration) {
			// Clamps the window and the peak to 0..duration; the score and kinds stay unchanged.
			return new Clip(Math.max(0, from), Math.min(duration, to), Math.min(duration, at), score, kinds);
		}

	}

	private static boolean own(String name, String self, String alias) {
		// Matching ignores case. A null name never matches, and a null alias simply never equals
		// anything.
		return name != null && (name.equalsIgnoreCase(self) || name.equalsIgnoreCase(alias));
	}

	private void mark(long at, int score, int kind) {
		// Times below 0 or beyond three hours, non-positive scores and marks beyond full arrays
		// are silently ignored.
		if (at < 0 || at > 3L * 60L * 60L * 1000L || count == times.length || score <= 0)
			return;
		times[count] = at;
		points[count] = score;
		types[count++] = kind;
	}

	void chat(String raw, String self, String alias, long at, float health,
			java.util.function.Function<String, String> knownPlayer) {
		if (finished || raw == null || raw.length() > 512 || at < 0 || raw.indexOf(':') >= 0)
			return;
		// Strips § colour and format codes, in any case, before any matching.
		String line = raw.replaceAll("(?i)§[0-9a-fk-or]", "").trim();
		// The same text within 1000 ms counts as a repeat: a line at 5000 followed by the same
		// line at 5600 is dropped.
		if (line.equals(lastChat) && at - lastChatAt < 1000)
			return;
		lastChat = line;
		lastChatAt = at;
		// The player's own bed loss is only remembered; it pays off as COMEBACK if finish reports
		// a win.
		if (line.startsWith("BED DESTRUCTION > Your Bed ")) {
			bedLost = true;
			return;
		}
		java.util.regex.Matcher bm = BED_MESSAGE.matcher(line);
		if (bm.matches()) {
			if (own(bm.group(1), self, alias))
				mark(at, 30, BED);
			return;
		}
		KillParser.Kill k = KillParser.parse(line,
				n -> own(n, self, alias) ? n : knownPlayer == null ? null : knownPlayer.apply(n));
		if (k == null) {
			// A non-kill line that starts with the player's name, ends in '.' and mentions void,
			// died or fell still counts as a death.
			if ((line.startsWith(self + " ") || (alias != null && line.startsWith(alias + " ")))
					&& line.endsWith(".") && (line.contains("void") || line.contains("died") || line.contains("fell")))
				dead = true;
			return;
		}
		if (own(k.victim, self, alias)) {
			dead = true;
			bonus = 0;
			combo = 0;
		}
		// finish reads this flag, so a later kill by someone else cancels the LAST bonus.
		lastVisibleOwn = own(k.killer, self, alias);
		if (!lastVisibleOwn)
			return;
		dead = false;
		lastKill = at;
		if (health > 0 && health < 4)
			mark(at, 35, CLUTCH);
		if (!k.finalKill)
			return;
		mark(at, 20, FINAL);
		// Example: final kills at 0, 3000 and 8000 score 20; 20 plus 25 (the second comes within
		// 5000 ms); and then 20 plus 50 - 25. A second kill at 7000 would earn no 25, and the
		// third would then get the full 50.
		if (combo == 0 || at - comboStart > 10000) {
			combo = 1;
			comboStart = at;
			bonus = 0;
			return;
		}
		combo++;
		if (combo == 2 && at - comboStart <= 5000) {
			mark(at, 25, FINAL);
			bonus = 25;
		}
		if (combo == 3) {
			mark(at, 50 - bonus, FINAL);
			combo = 0;
			bonus = 0;
		}
	}

	/**
	 * Adds 25 as SAVE, but only while the player is alive and the round is still open.
	 */
	void rescue(long at) {
		if (!finished && !dead)
			mark(at, 25, SAVE);
	}

	void alive() {
		dead = false;
	}

	boolean dead() {
		return dead;
	}

	Clip finish(boolean won, long end) {
		// A second call adds no bonuses and only recomputes the best window.
		if (finished)
			return best(end);
		finished = true;
		// The 40 for LAST is placed at the time of the last kill, which must be the player's own
		// and within 10 s of the end.
		if (won && lastVisibleOwn && lastKill >= 0 && end - lastKill <= 10000)
			mark(lastKill, 40, LAST);
		if (won && bedLost)
			mark(end, 30, COMEBACK);
		return best(end);
	}

	/** Merges overlapping moment windows (8s before, 4s after) and returns the highest-scoring one. */
	private Clip best(long end) {
		java.util.List<Integer> order = new java.util.ArrayList<>();
		// Marks after end are left out. The rest are sorted by time so that overlapping windows
		// lie next to each other.
		for (int i = 0; i < count; i++)
			if (times[i] <= end)
				order.add(i);
		java.util.Collections.sort(order, (a, b) -> Long.compare(times[a], times[b]));
		Clip best = null, current = null;
		for (int i : order) {
			long from = Math.max(0, times[i] - 8000), to = times[i] + 4000;
			// Example: marks at 10000 and 15000 give windows 2000–14000 and 7000–19000. They
			// overlap, so they merge into 2000–19000 with at 10000 and the scores summed. A strict
			// > keeps the earlier window on ties, and with no marks the result is null.
			if (current == null || from > current.to) {
				if (current != null && (best == null || current.score > best.score))
					best = current;
				current = new Clip(from, to, times[i], points[i], types[i]);
			} else
				current = new Clip(current.from, Math.max(current.to, to), current.at, current.score + points[i],
						current.kinds | types[i]);
		}
		if (current != null && (best == null || current.score > best.score))
			best = current;
		return best;
	}

}
