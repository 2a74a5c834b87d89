/*
 * Loads the bundled event catalogue and turns each event's JSON into an immutable Definition whose
 * methods answer time-based questions in Berlin local time. load reads an index array of ids and
 * hands each named file to parse, which checks id, time window, pass settings and tasks, then
 * keeps a deep copy of the raw JSON. Pass rewards, advent doors and the countdown are read from
 * that copy on each call, so reward entries are checked only when benefits runs.
 */
package de.dranetor.modern.events;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class EventRules {
    /**
     * Every timestamp in the event files and every day count is taken in this zone.
     */
    public static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    public record Task(String key, String title, String text, String metric, int target) {}
    public record Benefit(String key, String type, String id, int kind, int amount, String label) {}
    public record Definition(String id, String name, long start, long end, int levels, int perLevel, JsonObject raw, List<Task> tasks) {
        /**
         * Half-open window: active at start, no longer active at exactly end.
         */
        public boolean active(long now) { return now >= start && now < end; }
        /**
         * Counts calendar days in Berlin between the start date and today, not elapsed 24-hour
         * periods.
         */
        public long day(long now) { return ChronoUnit.DAYS.between(date(start), date(now)); }
        /**
         * Rotates tasks daily; floorMod keeps the index non-negative before start, so with 3 tasks
         * day 7 picks task 1 and day -1 picks task 2. Returns null when there are no tasks.
         */
        public Task task(long now) { return tasks.isEmpty() ? null : tasks.get(Math.floorMod(day(now), tasks.size())); }
        /**
         * With 30 points and perLevel 12 this gives 2; negative points count as 0 and the result
         * never exceeds levels.
         */
        public int level(int points) { return Math.min(levels, Math.max(0, points) / perLevel); }
        public int value(String key, int fallback) { return JsonStore.integer(JsonStore.object(raw, "points"), key, fallback, 0, 10_000); }
        public List<Benefit> benefits(int points, Set<Integer> opened) {
            ArrayList<Benefit> out = new ArrayList<>(); JsonObject pass = JsonStore.object(raw, "pass");
            if (pass.has("rewards")) for (JsonElement entry : pass.getAsJsonArray("rewards")) {
                // A fallback of -1 makes entries without a usable level fail the level > 0 check
                // and get skipped.
                JsonObject reward = entry.getAsJsonObject(); int level = JsonStore.integer(reward, "level", -1, 1, levels);
                // Keys look like "pass-3", one for each reward whose level is at or below the
                // current level.
                if (level > 0 && level <= level(points)) out.add(benefit("pass-" + level, reward));
            }
            JsonObject advent = JsonStore.object(raw, "advent"); if (advent.has("doors")) for (int index : opened)
                if (index >= 0 && index < advent.getAsJsonArray("doors").size())
                    out.add(benefit("door-" + index, advent.getAsJsonArray("doors").get(index).getAsJsonObject()));
            return List.copyOf(out);
        }
        /**
         * Counts the from day itself as door 1, so three days later 4 doors are open, capped at
         * the door count; 0 after the event ends or without a from date or doors array.
         */
        public int availableDoors(long now) {
            JsonObject advent = JsonStore.object(raw, "advent"); String from = JsonStore.text(advent, "from", "");
            if (from.isEmpty() || now >= end || !advent.has("doors")) return 0;
            return Math.clamp(ChronoUnit.DAYS.between(LocalDate.parse(from), date(now)) + 1, 0, advent.getAsJsonArray("doors").size());
        }
        public String countdown(long now) {
            JsonObject c = JsonStore.object(raw, "countdown"); String at = JsonStore.text(c, "at", ""), from = JsonStore.text(c, "from", "");
            // Shown only while now lies between from and at, both ends included; otherwise an
            // empty string.
            if (at.isEmpty() || from.isEmpty() || now < time(from) || now > time(at)) return "";
            // Seconds are rounded up, so 1 ms left shows 00:00:01 and 3,725,000 ms shows 01:02:05;
            // hours are not wrapped at 24.
            long s = (time(at) - now + 999) / 1000; return JsonStore.text(c, "de", "") + " · " + String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
    }
    private static Benefit benefit(String key, JsonObject o) {
        String type = JsonStore.text(o, "type", "");
        // Unknown types reject the whole benefits call with IllegalArgumentException.
        if (!Set.of("ascy", "ascyfood", "points", "tip", "title", "theme", "badge").contains(type)) throw new IllegalArgumentException("Event-Belohnung");
        // A theme without an id falls back to its name, which is the text settle compares against.
        return new Benefit(key, type, JsonStore.text(o, "id", type.equals("theme") ? JsonStore.text(o, "name", "") : ""),
                JsonStore.integer(o, "kind", 0, 0, 3), JsonStore.integer(o, "n", 0, 0, 64), JsonStore.text(o, "de", ""));
    }
    public static LocalDate date(long millis) { return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate(); }
    /**
     * Parses local date-time text without an offset as Berlin time; malformed text throws
     * DateTimeParseException.
     */
    public static long time(String text) { return LocalDateTime.parse(text).atZone(ZONE).toInstant().toEpochMilli(); }
    public static Definition parse(JsonObject o) {
        // Limited to 1–48 lowercase letters, digits, underscores or hyphens; load checks the same
        // pattern before building resource paths.
        String id = JsonStore.text(o, "id", ""); if (!id.matches("[a-z0-9_-]{1,48}")) throw new IllegalArgumentException("Event-ID");
        long start = time(JsonStore.text(o, "start", "")), end = time(JsonStore.text(o, "end", ""));
        // The window must be non-empty and span at most 366 days.
        if (end <= start || end - start > 366L * 86_400_000L) throw new IllegalArgumentException("Event-Zeitraum");
        JsonObject pass = JsonStore.object(o, "pass"); int levels = JsonStore.integer(pass, "levels", 10, 1, 100), per = JsonStore.integer(pass, "perLevel", 12, 1, 10_000);
        List<Task> tasks = new ArrayList<>();
        // More than 64 tasks rejects the event.
        if (o.has("tasks")) { JsonArray array = o.getAsJsonArray("tasks"); if (array.size() > 64) throw new IllegalArgumentException("Event-Aufgaben"); for (JsonElement entry : array) {
            JsonObject t = entry.getAsJsonObject(); String metric = JsonStore.text(t, "metric", "");
            // Allowed metrics are the keys EventModule records plus honor and streak.
            if (!Set.of("beds", "finals", "wins", "friendRounds", "honor", "bridge", "training", "invisBed", "gold", "bedIntact", "streak").contains(metric)) throw new IllegalArgumentException("Event-Messwert");
            // A target below zero, such as the -1 fallback for a missing entry, rejects the task.
            int target = JsonStore.integer(t, "target", -1, 1, 10_000); if (target < 0) throw new IllegalArgumentException("Event-Aufgabenziel");
            tasks.add(new Task(JsonStore.text(t, "key", ""), JsonStore.text(t, "de", ""), JsonStore.text(t, "text_de", ""), metric, target));
        }}
        // The name falls back to the id; the deep copy keeps later edits to the parsed object out
        // of the definition.
        return new Definition(id, JsonStore.text(JsonStore.object(o, "name"), "de", id), start, end, levels, per, o.deepCopy(), List.copyOf(tasks));
    }
    /**
     * Each id in the index array names its own file; a 33rd entry, or a missing index or event
     * file, fails the whole load.
     */
    public static List<Definition> load() {
        try (InputStream input = EventRules.class.getResourceAsStream("/assets/bwclient/events/index.json")) {
            ArrayList<Definition> out = new ArrayList<>(); for (JsonElement entry : JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8)).getAsJsonArray()) {
                String id = entry.getAsString(); if (!id.matches("[a-z0-9_-]{1,48}") || out.size() >= 32) throw new IOException("Event-Katalog");
                try (InputStream stream = EventRules.class.getResourceAsStream("/assets/bwclient/events/" + id + ".json")) {
                    out.add(parse(JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8)).getAsJsonObject()));
                }
            }
            return List.copyOf(out);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    private EventRules() {}
}
