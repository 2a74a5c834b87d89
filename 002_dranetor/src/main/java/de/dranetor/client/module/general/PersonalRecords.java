/*
 * Keeps, for each player account and each Bedwars mode, the best value reached for every record in
 * a bundled JSON catalogue, and rates values in four tiers using that catalogue's thresholds.
 * ready() loads the account's book into shared static state whenever the account changes.
 * afterRound() passes a finished round to record(), which updates streaks, daily wins and
 * per-record bests with a capped history, then writes the book and announces the first
 * improvement. get(), title(), value(), tierName() and next() read the same catalogue and book for
 * display, and record indices are positions in the catalogue array.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.ToastHud;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Keeps a per-mode book of personal records for finished Bedwars rounds and rates each
 * record in tiers defined by the bundled record catalogue.
 */
public final class PersonalRecords {

	public static final String[] MODES = { "Solo", "Doppel", "3v3v3v3", "4v4v4v4" };
	private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
	private static final String[] TIERS = { "bronze", "silber", "gold", "diamant" };
	private static final String[] EN_TIERS = { "Bronze", "Silver", "Gold", "Diamond" };
	private static final String[] DE_TIERS = { "Bronze", "Silber", "Gold", "Diamant" };
	/**
	 * Seven days in milliseconds, the window Result.recent() uses.
	 */
	private static final long NEW_MS = 7L * 86_400_000L;

	/**
	 * Read once at class load; if reading fails it is empty, so size() is 0 and record() updates
	 * no bests.
	 */
	private static final JsonArray DEFINITIONS = readDefinitions();
	private static String account = "";
	/**
	 * One object per mode name, each holding counters and one object per record id.
	 */
	private static JsonObject data = new JsonObject();
	/** Set when the account's file exists but cannot be read; afterRound() then leaves it as it is. */
	private static boolean unreadable;

	private PersonalRecords() {
	}

	private static JsonArray readDefinitions() {
		try (InputStreamReader in = new InputStreamReader(PersonalRecords.class.getResourceAsStream("/assets/bwclient/rekorde.json"), StandardCharsets.UTF_8)) {
			return new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("rekorde");
		} catch (Exception e) {
			BwLog.LOG.warn("Rekordkatalog nicht lesbar", e);
			return new JsonArray();
		}
	}

	/**
	 * Returns an index into MODES, or -1 for any other location; afterRound() ignores negative
	 * modes.
	 */
	static int mode(String location) {
		switch (location) {
			case "BEDWARS_EIGHT_ONE": return 0;
			case "BEDWARS_EIGHT_TWO": return 1;
			case "BEDWARS_FOUR_THREE": return 2;
			case "BEDWARS_FOUR_FOUR": return 3;
			default: return -1;
		}
	}

	public static String modeName(int mode) {
		// Only index 1 has an English name; a mode outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		return mode == 1 && Lang.english() ? "Doubles" : MODES[mode];
	}

	private static File file() {
		return ClientConfig.dataFile("rekorde-" + account + ".json");
	}

	/**
	 * Returns false unless the UUID is 32 lowercase hex digits and the config directory exists.
	 * The file is parsed only when the account changes; a parse failure leaves an empty book and
	 * sets unreadable.
	 */
	private static boolean ready() {
		String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
		if (uuid == null || !uuid.matches("[a-f0-9]{32}") || ClientConfig.dir() == null) return false;
		if (!uuid.equals(account)) {
			account = uuid;
			data = new JsonObject();
			unreadable = false;
			try {
				File f = file();
				if (f.isFile()) data = new JsonParser().parse(JsonFiles.read(f)).getAsJsonObject();
			} catch (Exception e) {
				BwLog.LOG.warn("Persönliche Rekorde nicht lesbar", e);
				unreadable = true;
			}
		}
		return true;
	}

	/**
	 * A missing or non-object value is replaced by a new empty object stored in parent, so writes
	 * into the result land in the book.
	 */
	private static JsonObject object(JsonObject parent, String key) {
		JsonElement v = parent.get(key);
		if (v != null && v.isJsonObject()) return v.getAsJsonObject();
		JsonObject o = new JsonObject();
		parent.add(key, o);
		return o;
	}

	/**
	 * A missing key reads as 0, which record() treats as no value yet.
	 */
	private static long number(JsonObject row, String key) {
		JsonElement v = row.get(key);
		return v == null ? 0 : v.getAsLong();
	}

	private static JsonArray history(JsonObject record) {
		if (!record.has("history")) record.add("history", new JsonArray());
		return record.getAsJsonArray("history");
	}

	public static final class Result {
		public final int value;
		public final long date;
		public final JsonArray history;

		Result(JsonObject r) {
			value = (int) number(r, "value");
			date = number(r, "date");
			history = r.has("history") ? r.getAsJsonArray("history") : new JsonArray();
		}

		public boolean recent(long now) {
			// True only for a set date that is not in the future and is less than seven days old.
			return date > 0 && now >= date && now - date < NEW_MS;
		}
	}

	/**
	 * Reading also creates empty mode and record entries in data through object(); when not ready,
	 * the Result has value 0 and date 0.
	 */
	public static Result get(int mode, int record) {
		JsonObject state = ready() ? object(data, MODES[mode]) : new JsonObject();
		return new Result(object(state, definition(record).get("id").getAsString()));
	}

	static final class Improvement {
		final int record;
		final int before;
		final int value;

		Improvement(int record, int before, int value) {
			this.record = record;
			this.before = before;
			this.value = value;
		}
	}

	static List<Improvement> record(JsonObject book, AiCoach.RoundLog round, long finished) {
		List<Improvement> changes = new ArrayList<>();
		if (round.sim || round.abrupt || round.recordMode < 0 || round.recordMode >= MODES.length || !round.recordFinished) return changes;
		JsonObject state = object(book, MODES[round.recordMode]);
		// A round whose start is not later than lastRound is skipped, so each round counts once
		// and older rounds are ignored.
		if (round.start <= number(state, "lastRound")) return changes;
		state.addProperty("lastRound", round.start);

		int streak = round.won ? (int) number(state, "streak") + 1 : 0;
		state.addProperty("streak", streak);
		// Calendar day in Berlin time. Example: stored day 19000 with dayWins 3, then a win on day
		// 19001 gives dayWins 1.
		int day = (int) Instant.ofEpochMilli(finished).atZone(BERLIN).toLocalDate().toEpochDay();
		int dayWins = (number(state, "day") == day ? (int) number(state, "dayWins") : 0) + (round.won ? 1 : 0);
		state.addProperty("day", day);
		state.addProperty("dayWins", dayWins);
		int noDeathWins = (int) number(state, "noDeathWins") + (round.won && !round.diedInGame() ? 1 : 0);
		state.addProperty("noDeathWins", noDeathWins);

		int duration = round.recordEndSec > 0 ? round.recordEndSec : round.durationSec;
		// Seconds until the bed was lost, or the whole duration if the bed was seen and never
		// lost, otherwise 0.
		int held = round.bedLostSec >= 0 ? round.bedLostSec : round.recordBedSeen ? duration : 0;
		int survived = 0;
		// Time from bed loss to the earliest final death at or after it, or to the end. Example:
		// bed lost at 300, final death at 420 → 120.
		if (round.bedLostSec >= 0) {
			int lastAlive = duration;
			for (AiCoach.Death d : round.deaths) if (d.finalDeath && d.sec >= round.bedLostSec) lastAlive = Math.min(lastAlive, d.sec);
			survived = Math.max(0, lastAlive - round.bedLostSec);
		}
		// Positions must match the catalogue order; the loop covers only the first min(size(), 12)
		// entries.
		int[] values = { round.won ? duration : 0, held, round.finals, round.kills, round.beds, streak, round.recordFirstBedSec, noDeathWins, round.won ? round.bedLostSec : 0, dayWins, round.collected[2], survived };
		for (int i = 0; i < Math.min(size(), values.length); i++) {
			int value = values[i];
			// Zero or negative means no result, so it never replaces a best.
			if (value <= 0) continue;
			JsonObject best = object(state, definition(i).get("id").getAsString());
			int old = (int) number(best, "value");
			// Example with lower(i) true: old 600, value 540 replaces it, while 660 does not.
			if (old == 0 || (lower(i) ? value < old : value > old)) {
				best.addProperty("value", value);
				best.addProperty("date", finished);
				JsonArray past = history(best);
				JsonObject point = new JsonObject();
				point.addProperty("value", value);
				point.addProperty("date", finished);
				past.add(point);
				// Keeps only the 32 newest points.
				if (past.size() > 32) {
					JsonArray trimmed = new JsonArray();
					for (int j = past.size() - 32; j < past.size(); j++) trimmed.add(past.get(j));
					best.add("history", trimmed);
				}
				changes.add(new Improvement(i, old, value));
			}
		}
		return changes;
	}

	static void afterRound(AiCoach.RoundLog round) {
		// The unreadable flag stops a file that failed to parse from being overwritten.
		if (round.sim || round.abrupt || round.recordMode < 0 || !round.recordFinished || !ready() || unreadable) return;
		// Example: a 900-second round finishes at start + 900000 ms.
		long finished = round.start + 1000L * (round.recordEndSec > 0 ? round.recordEndSec : round.durationSec);
		List<Improvement> changes = record(data, round, finished);
		try {
			// Saved before announcing; if the write fails there is no notice, though the in-memory
			// book is already updated.
			JsonFiles.writeAtomic(file(), data.toString());
		} catch (Exception e) {
			BwLog.LOG.warn("Persönliche Rekorde nicht gespeichert", e);
			return;
		}
		if (!changes.isEmpty()) {
			// Only the improvement with the lowest catalogue index is shown.
			Improvement best = changes.get(0);
			ToastHud.notice((Lang.english() ? "New record: " : "Neuer Rekord: ") + title(best.record) + " " + value(best.record, best.value) + (best.before > 0 ? (Lang.english() ? " (was " : " (vorher ") + value(best.record, best.before) + ")" : ""), 0xFF22C55E);
			UiSound.achievement(tier(best.record, best.value));
		}
	}

	private static JsonObject definition(int record) {
		return DEFINITIONS.get(record).getAsJsonObject();
	}

	public static int size() {
		return DEFINITIONS.size();
	}

	public static String title(int record) {
		return definition(record).get(Lang.english() ? "en" : "de").getAsString();
	}

	private static boolean lower(int record) {
		return "klein".equals(definition(record).get("besser").getAsString());
	}

	private static String unit(int record) {
		return definition(record).get("einheit").getAsString();
	}

	private static boolean timed(int record) {
		return "min".equals(unit(record)) || "sek".equals(unit(record));
	}

	/**
	 * "m:ss" becomes seconds; a plain number is minutes for the unit "min", otherwise it is used
	 * as is. Example: "2:30" → 150, "5" in min → 300.
	 */
	private static int threshold(int record, int tier) {
		String value = definition(record).getAsJsonObject("stufen").get(TIERS[tier]).getAsString();
		String[] time = value.split(":");
		int n = Integer.parseInt(time[0]);
		if (time.length == 2) return 60 * n + Integer.parseInt(time[1]);
		return "min".equals(unit(record)) ? 60 * n : n;
	}

	public static String value(int record, int value) {
		if (value <= 0) return "–";
		// Times print as m:ss, for example 150 → "2:30".
		return timed(record) ? String.format(Locale.ROOT, "%d:%02d", value / 60, value % 60) : Integer.toString(value);
	}

	/**
	 * Scans all four tiers and keeps the last one met, so a value of 0 or below, or one that meets
	 * none, gives -1.
	 */
	static int tier(int record, int value) {
		int best = -1;
		for (int i = 0; value > 0 && i < TIERS.length; i++) {
			int target = threshold(record, i);
			if (lower(record) ? value <= target : value >= target) best = i;
		}
		return best;
	}

	public static String tierName(int record, int value) {
		int tier = tier(record, value);
		return tier < 0 ? "–" : (Lang.english() ? EN_TIERS : DE_TIERS)[tier];
	}

	/**
	 * The name comes from rating the target itself, which reaches the next tier; at the top tier
	 * "–" is returned.
	 */
	public static String next(int record, int value) {
		int next = tier(record, value) + 1;
		if (next >= TIERS.length) return "–";
		int target = threshold(record, next);
		return tierName(record, target) + " · " + value(record, target);
	}
}
