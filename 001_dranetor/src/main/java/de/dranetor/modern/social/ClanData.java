/*
 * Checks JSON replies about clans and turns them into immutable records: a badge, a weekly goal
 * and a season ranking. The goal and season parsers first require the "ok" flag. All three parsers
 * then read fields through shared helpers that bound text length, array size and integer range. A
 * check that fails throws a runtime exception, in most cases an IllegalArgumentException with a
 * short German label, so a caller gets either a fully checked record or an exception. Record lists
 * are built with List.copyOf and cannot be modified.
 */
package de.dranetor.modern.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public final class ClanData {
    /**
     * color is the RGB value parsed from the hex string, e.g. "#FF8000" gives 0xFF8000 = 16744448.
     */
    public record Badge(String tag, String name, int color) {
    }

    public record Standing(String league, String tag, String name, int points, int size, int place) {
    }

    /**
     * member false marks the non-member placeholder, with empty strings, zeros and empty lists;
     * goals holds three non-decreasing thresholds and top holds up to three "name · points"
     * strings.
     */
    public record Goal(boolean member, String tag, String name, String week, int points, int mine, int members,
                       int tier, List<Integer> goals, List<String> top) {
    }

    public record Season(int number, String start, String end, List<Standing> rows) {
    }

    /**
     * A missing key or JSON null means "no badge" and yields null rather than an error; any other
     * non-object is rejected.
     */
    public static Badge badge(JsonElement raw) {
        if (raw == null || raw.isJsonNull()) return null;
        if (!raw.isJsonObject()) throw new IllegalArgumentException("Clan-Abzeichen");
        JsonObject o = raw.getAsJsonObject();
        String color = JsonStore.text(o, "color", "");
        // Only '#' plus exactly six hex digits passes, so three-digit shorthand, alpha digits and
        // the "" default for a missing key all fail.
        if (!color.matches("#[a-fA-F0-9]{6}")) throw new IllegalArgumentException("Clan-Farbe");
        return new Badge(tag(o), text(o, "name", 48), Integer.parseInt(color.substring(1), 16));
    }

    public static Goal goal(JsonObject o) {
        ok(o);
        // If the "clan" flag is false or absent, the non-member Goal is returned without checking
        // any other field.
        if (!JsonStore.bool(o, "clan")) return new Goal(false, "", "", "", 0, 0, 0, 0, List.of(), List.of());
        String week = text(o, "week", 10);
        // The date is parsed only to reject a week that is not an ISO date; a failure throws
        // DateTimeParseException, not the labelled exception.
        LocalDate.parse(week);
        JsonArray g = array(o, "goals", 3);
        // array() already caps the size at 3; this also requires exactly 3.
        if (g.size() != 3) throw new IllegalArgumentException("Clan-Ziele");
        ArrayList<Integer> goals = new ArrayList<>();
        for (JsonElement e : g) goals.add(number(e, 10_000_000));
        // Thresholds must not decrease: [100, 100, 500] passes and [500, 100, 900] fails.
        if (goals.get(0) > goals.get(1) || goals.get(1) > goals.get(2))
            throw new IllegalArgumentException("Clan-Zielstufen");
        ArrayList<String> top = new ArrayList<>();
        for (JsonElement e : array(o, "top", 3)) {
            // An entry that is not an object makes getAsJsonObject throw IllegalStateException
            // instead of a labelled error.
            JsonObject row = e.getAsJsonObject();
            top.add(text(row, "name", 32) + " · " + number(row.get("pts"), 10_000_000));
        }
        return new Goal(true, tag(o), text(o, "name", 48), week, num(o, "pts", 10_000_000),
                num(o, "mine", 10_000_000), num(o, "members", 1_000), num(o, "tier", 3),
                List.copyOf(goals), List.copyOf(top));
    }

    public static Season season(JsonObject o) {
        ok(o);
        String start = text(o, "start", 10), end = text(o, "end", 10);
        // Equal start and end dates pass; only an end before the start is rejected.
        if (LocalDate.parse(end).isBefore(LocalDate.parse(start)))
            throw new IllegalArgumentException("Clan-Saison");
        ArrayList<Standing> rows = new ArrayList<>();
        JsonObject leagues = JsonStore.object(o, "leagues");
        // Leagues are read in the fixed order small, medium, large, so rows stay grouped that way.
        // Each key must be an array of at most 20 entries, which gives at most 60 rows.
        for (String league : List.of("small", "medium", "large"))
            for (JsonElement e : array(leagues, league, 20)) {
                JsonObject row = e.getAsJsonObject();
                rows.add(new Standing(league, tag(row), text(row, "name", 48),
                        num(row, "pts", 10_000_000), num(row, "size", 1_000), num(row, "place", 100_000)));
            }
        return new Season(num(o, "season", 100_000), start, end, List.copyOf(rows));
    }

    private static void ok(JsonObject o) {
        if (!JsonStore.bool(o, "ok")) throw new IllegalArgumentException("Clan-Antwort");
    }

    private static String tag(JsonObject o) {
        String value = text(o, "tag", 10);
        // The tag must be 2 to 6 uppercase letters or digits.
        if (!value.matches("[A-Z0-9]{2,6}")) throw new IllegalArgumentException("Clan-Tag");
        return value;
    }

    private static String text(JsonObject o, String key, int max) {
        String value = JsonStore.text(o, key, "");
        // A value is rejected if it is blank, too long, or changed by FriendSession.plain at the
        // same limit, so it must already be in the form plain returns.
        if (value.isBlank() || value.length() > max || !value.equals(FriendSession.plain(value, max)))
            throw new IllegalArgumentException("Clan-Text");
        return value;
    }

    private static JsonArray array(JsonObject o, String key, int max) {
        JsonElement v = o.get(key);
        if (v == null || !v.isJsonArray() || v.getAsJsonArray().size() > max)
            throw new IllegalArgumentException("Clan-Liste");
        return v.getAsJsonArray();
    }

    private static int num(JsonObject o, String key, int max) {
        return number(o.get(key), max);
    }

    /**
     * intValueExact rejects fractions such as 1.5 and values outside the int range. The catch
     * turns those failures, wrong types and the range check into the single "Clan-Zahl" error.
     */
    private static int number(JsonElement raw, int max) {
        try {
            if (raw == null || !raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isNumber())
                throw new IllegalArgumentException();
            int n = raw.getAsBigDecimal().intValueExact();
            if (n < 0 || n > max) throw new IllegalArgumentException();
            return n;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Clan-Zahl");
        }
    }

    private ClanData() {
    }
}
