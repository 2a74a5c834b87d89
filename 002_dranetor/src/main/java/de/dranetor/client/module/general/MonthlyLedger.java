/*
 * Keeps round statistics per calendar month in Berlin time, in a Gson object keyed by year-month
 * strings that holds at most the current and previous month. The constructor checks stored data
 * and throws IllegalArgumentException on values outside the limits; after that the object is
 * changed in place. round records a game, ranked attaches a rating change to the last recorded
 * round, and best and goal add unique keys. round, ranked, best, goal and upload all prune old
 * months first.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MonthlyLedger {
  static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
  /**
   * Each month object holds rounds, rp, lastRound, lastRanked and the arrays first, last, best and
   * goals.
   */
  final JsonObject months;

  MonthlyLedger(JsonObject months) {
    // prune never leaves more than two months, so a larger object is rejected; a missing field
    // makes get return null and the following call throws.
    if (months.entrySet().size() > 2) throw new IllegalArgumentException("monthly storage");
    for (Map.Entry<String, JsonElement> e : months.entrySet()) {
      // A malformed key throws DateTimeParseException.
      YearMonth.parse(e.getKey());
      JsonObject s = e.getValue().getAsJsonObject();
      int rounds = s.get("rounds").getAsInt();
      // first and last must each hold min(15, rounds) entries, matching how round fills them.
      if (rounds < 0 || rounds > 50000 || Math.abs(s.get("rp").getAsLong()) > 10000000L
          || s.get("lastRound").getAsLong() < 0L || s.get("lastRanked").getAsLong() < 0L
          || s.getAsJsonArray("first").size() != Math.min(15, rounds)
          || s.getAsJsonArray("last").size() != Math.min(15, rounds)
          || s.getAsJsonArray("best").size() > 64 || s.getAsJsonArray("goals").size() > 32)
        throw new IllegalArgumentException("monthly storage");
    }
    this.months = months;
  }

  /**
   * A time of 23:30 UTC on a month's last day is already past midnight in Berlin, so it falls in
   * the next month's key.
   */
  static String period(long now) { return YearMonth.from(Instant.ofEpochMilli(now).atZone(ZONE)).toString(); }

  // Keeps only the current and the previous month.
  void prune(long now) {
    String current = period(now);
    // For a March key the prior is February; every other key, older or newer, is removed.
    String prior = YearMonth.parse(current).minusMonths(1L).toString();
    List<String> remove = new ArrayList<>();
    for (Map.Entry<String, JsonElement> e : months.entrySet())
      if (!e.getKey().equals(current) && !e.getKey().equals(prior)) remove.add(e.getKey());
    // Keys are removed only after the loop, so the entry set is not changed while it is being
    // iterated.
    for (String k : remove) months.remove(k);
  }

  JsonObject current(long now) {
    prune(now);
    String key = period(now);
    // A fresh month is all zeros with empty arrays, which passes the constructor's checks.
    if (!months.has(key)) {
      JsonObject s = new JsonObject();
      s.addProperty("rounds", 0); s.addProperty("rp", 0); s.addProperty("lastRound", 0); s.addProperty("lastRanked", 0);
      for (String k : new String[] { "first", "last", "best", "goals" }) s.add(k, new JsonArray());
      months.add(key, s);
    }
    return months.getAsJsonObject(key);
  }

  boolean round(long id, int kills, int deaths, int finals, int beds, boolean won, boolean simulated, long now) {
    // The id must lie in 1..now, and counts above the fixed caps are refused rather than clamped.
    if (simulated || id <= 0L || id > now || kills < 0 || kills > 1000 || deaths < 0 || deaths > 1000
        || finals < 0 || finals > 100 || beds < 0 || beds > 100) return false;
    JsonObject s = current(now);
    // Ids must increase within a month, so a repeated or older id is not counted twice.
    if (id <= s.get("lastRound").getAsLong() || s.get("rounds").getAsInt() >= 50000) return false;
    JsonObject r = new JsonObject();
    r.addProperty("k", kills); r.addProperty("d", deaths); r.addProperty("f", finals);
    r.addProperty("b", beds); r.addProperty("w", won ? 1 : 0);
    JsonArray first = s.getAsJsonArray("first"), last = s.getAsJsonArray("last");
    // first keeps the month's first 15 rounds and then stops growing.
    if (first.size() < 15) first.add(r);
    // last is a sliding window: at 15 entries it is rebuilt without its oldest item, so after 20
    // rounds it holds rounds 6 to 20.
    if (last.size() == 15) { JsonArray tail = new JsonArray(); for (int i = 1; i < 15; i++) tail.add(last.get(i)); last = tail; s.add("last", last); }
    last.add(r); s.addProperty("rounds", s.get("rounds").getAsInt() + 1); s.addProperty("lastRound", id);
    return true;
  }

  boolean ranked(long id, int delta, long now) {
    if (id <= 0L || Math.abs((long) delta) > 10000L) return false;
    prune(now);
    for (Map.Entry<String, JsonElement> e : months.entrySet()) {
      JsonObject s = e.getValue().getAsJsonObject();
      // Only the id stored as lastRound matches, and only once, because lastRanked is then set to
      // it.
      if (s.get("lastRound").getAsLong() != id || id <= s.get("lastRanked").getAsLong()) continue;
      s.addProperty("lastRanked", id);
      // The running total is clamped to plus or minus 10,000,000, matching the constructor's
      // check.
      s.addProperty("rp", Math.max(-10000000L, Math.min(10000000L, s.get("rp").getAsLong() + delta)));
      return true;
    }
    return false;
  }

  /**
   * Adds key only when value strictly beats old, downward when lower is set; a null or non-finite
   * old value means no previous best, so nothing is recorded.
   */
  boolean best(String key, Double old, double value, boolean lower, long now) {
    if (old == null || !Double.isFinite(old) || !Double.isFinite(value)
        || (lower ? value >= old : value <= old)) return false;
    return unique(current(now), "best", key, 64);
  }

  boolean goal(String key, long now) { return unique(current(now), "goals", key, 32); }

  /**
   * Keys must be 1 to 96 of letters, digits, _, :, . or -; duplicates and full arrays are refused
   * without error.
   */
  private boolean unique(JsonObject s, String kind, String key, int limit) {
    if (key == null || !key.matches("[a-zA-Z0-9_:.\\-]{1,96}")) return false;
    JsonArray a = s.getAsJsonArray(kind);
    for (JsonElement x : a) if (key.equals(x.getAsString())) return false;
    if (a.size() >= limit) return false;
    a.add(new JsonPrimitive(key));
    return true;
  }

  JsonObject upload(boolean rank, long now) {
    // Reparsing the serialised text yields an independent copy, so removing fields leaves the
    // stored data untouched.
    prune(now); JsonObject copy = new JsonParser().parse(months.toString()).getAsJsonObject();
    for (Map.Entry<String, JsonElement> e : copy.entrySet()) {
      JsonObject s = e.getValue().getAsJsonObject(); s.remove("lastRound"); s.remove("lastRanked");
      // Without rank, rp is kept but zeroed.
      if (!rank) s.addProperty("rp", 0);
    }
    JsonObject body = new JsonObject(); body.addProperty("enabled", true); body.add("months", copy); return body;
  }
}
