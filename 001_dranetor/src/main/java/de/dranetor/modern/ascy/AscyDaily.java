/*
 * Manages one daily task per calendar day and keeps its progress in a JsonStore file. Rewards are
 * paid through AscyState and an optional CareerSink. round() records each finished round once per
 * receipt, updates the day counters, checks automatic tasks against the round and its evidence,
 * and appends history; honor() completes manual tasks. Completion only writes pending values, the
 * reward day and owed XP. settle() turns those into the actual payouts, and public mutators call
 * it before and after their update so anything left by an earlier failed payout is retried.
 */
package de.dranetor.modern.ascy;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class AscyDaily {
    public record Task(String id, String text, boolean auto, String check) {}

    public record Round(boolean won, int kills, int deaths, int beds, int finals, int seconds, int firstBed, boolean bedLost) {}
    @FunctionalInterface public interface CareerSink { void credit(String source, int xp) throws IOException; }
    public static final List<Task> TASKS = load();
    /**
     * Reads the bundled task list once at class load. A missing resource fails with a
     * NullPointerException from requireNonNull, and read errors are rethrown unchecked, so the
     * class cannot initialise without the list.
     */
    private static List<Task> load() {
        try (var in = AscyDaily.class.getResourceAsStream("/assets/bwclient/ascy/fragt.json")) {
            List<Task> out = new ArrayList<>();
            for (var raw : JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("aufgaben")) {
                var t = raw.getAsJsonObject();
                out.add(new Task(JsonStore.text(t, "id", ""), JsonStore.text(t, "de", ""),
                        JsonStore.text(t, "erkennung", "").equals("auto"), JsonStore.text(t, "pruefung", "")));
            }
            return List.copyOf(out);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private final JsonStore store;
    private final AscyState state;
    private final LongSupplier day;
    private CareerSink career;
    /**
     * Setting the sink immediately pays out any career XP still owed from earlier completions.
     */
    public void career(CareerSink sink) throws IOException { career = sink; settleCareer(); }
    public AscyDaily(Path directory, AscyState state) {
        this(directory, state, () -> LocalDate.now(ZoneId.of("Europe/Berlin")).toEpochDay());
    }
    /**
     * All "today" comparisons use the supplied day number. The two-argument constructor uses the
     * epoch day in the Europe/Berlin zone.
     */
    public AscyDaily(Path directory, AscyState state, LongSupplier day) {
        this.state = state;
        this.day = day;
        store = new JsonStore(directory.resolve("ascy_fragt.json"), AscyDaily::validate);
    }

    /**
     * Rejects a stored document whose counters are negative, fractional or non-finite, whose
     * career source is not a 36-character hex/dash string, whose receipts are not 32–36-character
     * hex/dash strings, or whose history or done flag has the wrong type.
     */
    private static void validate(JsonObject d) {
        for (var key : List.of("careerXpIssued", "careerXpPaidThrough")) if (d.has(key) && JsonStore.integer(d, key, -1, 0, Integer.MAX_VALUE) < 0) throw new IllegalArgumentException("Karriere-Tages-XP");
        if (d.has("modernCareerSource") && !JsonStore.text(d, "modernCareerSource", "").matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Karriere-Tagesquelle");
        JsonStore.requireObject(d, "wonMaps", "seenMaps", "modernTotals");
        if (d.has("modernHistory")) {
            if (!d.get("modernHistory").isJsonArray()) throw new IllegalArgumentException("Ungültige Rundenübersicht");
            for (var raw : d.getAsJsonArray("modernHistory")) if (!raw.isJsonObject()) throw new IllegalArgumentException("Ungültige Runde");
        }
        for (var key : List.of("day", "lastAuto", "rounds", "winRow", "autoDays", "best", "total", "modernPendingReward", "careerXpOwed")) if (d.has(key)) {
            double n = JsonStore.number(d, key, Double.NaN);
            if (!Double.isFinite(n) || n < 0 || n != Math.rint(n)) throw new IllegalArgumentException("Ungültige Tagesaufgabe");
        }
        if (d.has("done") && (!d.get("done").isJsonPrimitive() || !d.getAsJsonPrimitive("done").isBoolean()))
            throw new IllegalArgumentException("Ungültiger Tagesabschluss");
        if (d.has("modernRoundReceipts")) {
            if (!d.get("modernRoundReceipts").isJsonArray()) throw new IllegalArgumentException("Ungültige Rundenbelege");
            for (var raw : d.getAsJsonArray("modernRoundReceipts")) if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isString() || !raw.getAsString().matches("[a-f0-9-]{32,36}")) throw new IllegalArgumentException("Ungültiger Rundenbeleg");
        }
    }

    public Task today() { return task(day.getAsLong()); }
    public static boolean supported(String key) { return TASKS.stream().anyMatch(t -> t.auto && t.check.equals(key)); }
    /**
     * Picks the task by floorMod(day·17+3, size), which stays non-negative for negative days. With
     * 20 tasks, day 0 gives index 3 and day 1 gives 20 mod 20 = 0. An empty task list makes this
     * throw.
     */
    public static Task task(long day) { return TASKS.get(Math.floorMod(day * 17L + 3L, TASKS.size())); }
    public boolean done() {
        var d = store.snapshot();
        return JsonStore.number(d, "day", -1) == day.getAsLong() && JsonStore.bool(d, "done");
    }

    /**
     * When the stored day is not today, the day, done flag, round count and win streak are reset
     * before any counting. Totals, history and owed XP carry over.
     */
    private void current(JsonObject d) {
        if (JsonStore.number(d, "day", -1) != day.getAsLong()) {
            d.addProperty("day", day.getAsLong());
            d.addProperty("done", false);
            d.addProperty("rounds", 0);
            d.addProperty("winRow", 0);
        }
    }
    private static void complete(JsonObject d, boolean auto) {
        d.addProperty("done", true);
        d.addProperty("total", JsonStore.number(d, "total", 0) + 1);
        // autoDays falls back to the stored "best" value when it has never been written.
        if (auto) d.addProperty("autoDays", JsonStore.number(d, "autoDays", JsonStore.number(d, "best", 0)) + 1);
        // The reward is only recorded as pending here; settle() pays it and clears it. Owed and
        // issued career XP both grow by 40, capped at Integer.MAX_VALUE.
        d.addProperty("modernPendingReward", JsonStore.number(d, "day", 0));
        d.addProperty("careerXpOwed", Math.min(Integer.MAX_VALUE, JsonStore.number(d, "careerXpOwed", 0) + 40));
        if (d.has("careerXpIssued")) d.addProperty("careerXpIssued", Math.min(Integer.MAX_VALUE, JsonStore.number(d, "careerXpIssued", 0) + 40));
    }

    /**
     * Manual completion works only for tasks that are not automatic and only once per day. It
     * returns false otherwise.
     */
    public boolean honor() throws IOException {
        settle();
        if (today().auto || done()) return false;
        store.update(d -> { current(d); complete(d, false); });
        settle();
        return true;
    }
    public void round(String receipt, Round round) throws IOException {
        round(receipt, round, AscyRoundEvidence.Snapshot.missing());
    }

    public void round(String receipt, Round round, AscyRoundEvidence.Snapshot facts) throws IOException {
        round(receipt, round, facts, 0, "");
    }

    public void round(String receipt, Round round, AscyRoundEvidence.Snapshot facts, long started, String owner) throws IOException {
        settle();
        store.update(d -> {
            // A receipt that claim rejects leaves the whole round uncounted, so reporting the same
            // round twice has no effect.
            if (!JsonStore.claim(d, "modernRoundReceipts", receipt, 128)) return;
            current(d);
            d.addProperty("rounds", JsonStore.number(d, "rounds", 0) + 1);
            // A loss resets the win streak to 0, and a win extends it.
            d.addProperty("winRow", round.won ? JsonStore.number(d, "winRow", 0) + 1 : 0);
            // The check sees the counts after this round is added. It runs before this round's map
            // is written into wonMaps, so a first win on a map still counts as a new map.
            if (today().auto && !JsonStore.bool(d, "done") && check(today().check, round,
                    (int) JsonStore.number(d, "rounds", 0), (int) JsonStore.number(d, "winRow", 0), facts, JsonStore.object(d, "wonMaps")))
                complete(d, true);
            if (facts.knows("map")) JsonStore.ensure(d, "seenMaps").addProperty(facts.map().toLowerCase(Locale.ROOT), true);
            if (round.won && facts.knows("map")) JsonStore.ensure(d, "wonMaps").addProperty(facts.map().toLowerCase(Locale.ROOT), true);
            history(d, receipt, round, facts, started, owner);
        });
        settle();
    }
    /**
     * Pays the pending daily reward with the stored day and a flag that is true once seven or more
     * automatic days are counted. The entry is removed only after dailyReward returns, so a
     * failure keeps it for the next settle.
     */
    public void settle() throws IOException {
        var d = store.snapshot();
        if (d.has("modernPendingReward")) {
            long pending = (long) JsonStore.number(d, "modernPendingReward", -1);
            if (pending >= 0) {
                state.dailyReward(pending, JsonStore.number(d, "autoDays", JsonStore.number(d, "best", 0)) >= 7);
                store.update(next -> next.remove("modernPendingReward"));
            }
        }
        settleCareer();
    }
    /**
     * The sink always receives the cumulative total of issued XP under a fixed random source id,
     * not the increment. Example: on the first payout, 40 owed and no issued value set issued to
     * 40 and call credit(id, 40), leaving 0 owed. The next completion raises issued to 80, so
     * credit(id, 80) is called and owed becomes 80 − 80 = 0. If credit throws, owed is unchanged
     * and the same total is offered again.
     */
    private void settleCareer() throws IOException {
        if (career == null) return;
        var current = store.snapshot();
        if (JsonStore.number(current, "careerXpOwed", 0) <= 0) return;
        store.update(d -> {
            if (!d.has("modernCareerSource")) d.addProperty("modernCareerSource", UUID.randomUUID().toString());
            if (!d.has("careerXpIssued")) d.addProperty("careerXpIssued", JsonStore.number(d, "careerXpOwed", 0));
        });
        var d = store.snapshot();
        String source = JsonStore.text(d, "modernCareerSource", "");
        int total = JsonStore.integer(d, "careerXpIssued", -1, 0, Integer.MAX_VALUE);
        if (total < 0) throw new IOException("Ungültige Tages-XP");
        career.credit(source, total);
        store.update(next -> {
            next.addProperty("careerXpPaidThrough", total);
            // Owed becomes whatever was issued beyond the credited total and never drops below
            // zero.
            next.addProperty("careerXpOwed", Math.max(0, JsonStore.number(next, "careerXpIssued", 0) - total));
        });
    }

    /**
     * Checks the task keys that need only the round result and the day counters. Unknown keys
     * never complete. A negative firstBed fails the bed-time check.
     */
    public static boolean check(String key, Round r, int rounds, int wins) {
        return switch (key) {
            case "win_no_death" -> r.won && r.deaths == 0;
            case "bed_under_120" -> r.firstBed >= 0 && r.firstBed < 120;
            case "finals_3" -> r.finals >= 3;
            case "beds_2" -> r.beds >= 2;
            case "kills_8" -> r.kills >= 8;
            // A duration of zero or less is excluded, so a win without a recorded duration does
            // not count as fast.
            case "win_under_10min" -> r.won && r.seconds > 0 && r.seconds < 600;
            case "game_25min" -> r.seconds >= 1500;
            case "win_without_bed" -> r.won && r.bedLost;
            case "win_bed_intact" -> r.won && !r.bedLost;
            case "rounds_today_3" -> rounds >= 3;
            case "wins_row_2" -> wins >= 2;
            case "win_final_bed" -> r.won && r.finals > 0 && r.beds > 0;
            case "win_no_kills" -> r.won && r.kills == 0 && r.finals == 0;
            default -> false;
        };
    }

    /**
     * Checks the keys that rely on evidence facts and fails when the needed fact group is not
     * known. Resource indices 0 to 3 are read for the iron, gold, diamond and emerald keys. Any
     * other key falls back to the four-argument check.
     */
    public static boolean check(String key, Round r, int rounds, int wins, AscyRoundEvidence.Snapshot f, JsonObject wonMaps) {
        return switch (key) {
            case "win_no_armor" -> f.knows("purchases") && r.won && f.armor() < 0;
            // The purchase list must be non-empty, and every purchase must match one of the four
            // substrings in English or German.
            case "win_wool_swords" -> f.knows("purchases") && r.won && !f.purchases().isEmpty()
                    && f.purchases().stream().allMatch(p -> p.contains("wool") || p.contains("sword") || p.contains("wolle") || p.contains("schwert"));
            case "win_no_pickaxe" -> f.knows("purchases") && r.won && f.pickaxe() < 0;
            case "win_no_sword" -> f.knows("purchases") && r.won && f.sword() < 0;
            case "armor_under_90" -> f.knows("purchases") && f.armor() >= 0 && f.armor() <= 90;
            case "blocks_10" -> f.knows("purchases") && f.blocks() >= 10;
            case "win_no_diamonds" -> f.knows("resources") && r.won && f.resources().get(2) == 0;
            case "emeralds_5" -> f.knows("resources") && f.resources().get(3) >= 5;
            case "gold_40" -> f.knows("resources") && f.resources().get(1) >= 40;
            case "iron_200" -> f.knows("resources") && f.resources().get(0) >= 200;
            case "bridge_30" -> f.knows("bridge") && f.bridge() >= 30;
            case "invis_bed" -> f.knows("resources") && f.invisBed();
            // The key also needs at least 120 seconds of play, so a round that ends almost at once
            // does not count.
            case "no_void_death" -> f.knows("deaths") && f.unknownDeaths() == 0 && f.voids() == 0 && r.seconds >= 120;
            case "theme_kaffee" -> f.knows("theme") && f.theme().equals("Kaffee");
            case "theme_matrix" -> f.knows("theme") && f.theme().equals("Matrix");
            case "win_new_map" -> r.won && f.knows("map") && !wonMaps.has(f.map().toLowerCase(Locale.ROOT));
            default -> check(key, r, rounds, wins);
        };
    }
    /**
     * Adds the round to the running totals, where beds_saved counts wins. It then appends one
     * entry to the history, dropping the oldest entries so at most 128 remain.
     */
    private static void history(JsonObject d, String receipt, Round r, AscyRoundEvidence.Snapshot f, long started, String owner) {
        var totals = JsonStore.ensure(d, "modernTotals");
        for (var e : Map.of("beds_saved", r.won ? 1 : 0, "finals", r.finals, "voids", f.voids(), "beds_broken", r.beds).entrySet())
            totals.addProperty(e.getKey(), JsonStore.number(totals, e.getKey(), 0) + e.getValue());
        var history = d.has("modernHistory") && d.get("modernHistory").isJsonArray() ? d.getAsJsonArray("modernHistory") : new JsonArray();
        while (history.size() >= 128) history.remove(0);
        var item = new JsonObject();
        item.addProperty("receipt", receipt);
        // The entry id is the wall-clock time in milliseconds, not the receipt.
        item.addProperty("id", System.currentTimeMillis());
        item.addProperty("won", r.won);
        item.addProperty("kills", r.kills);
        item.addProperty("finals", r.finals);
        item.addProperty("beds", r.beds);
        item.addProperty("voids", f.voids());
        item.addProperty("map", f.map());
        item.addProperty("deaths", r.deaths);
        item.addProperty("seconds", r.seconds);
        // Start time and owner are stored only when both are present.
        if (started > 0 && !owner.isEmpty()) {
            item.addProperty("started", started);
            item.addProperty("privateOwner", owner);
        }
        history.add(item);
        d.add("modernHistory", history);
    }
    public JsonObject history() { return store.snapshot(); }

    /**
     * Adds maps from an existing round index to wonMaps. Only won rounds that are not simulated,
     * not shared and have a non-empty cleaned map name are used. A missing index is ignored.
     */
    public void importArchive(Path directory) throws IOException {
        Path source = directory.resolve("runden/index.json");
        if (!Files.isRegularFile(source)) return;
        JsonArray rounds;
        try (InputStream stream = Files.newInputStream(source)) {
            // One byte more than the 8 MiB limit is read so that an oversized file can be told
            // apart from one of exactly 8 MiB.
            byte[] bytes = stream.readNBytes(8 * 1024 * 1024 + 1);
            if (bytes.length > 8 * 1024 * 1024) throw new IOException("Rundenindex ist zu groß");
            // Parse errors and a non-array root are both reported as IOException.
            try { rounds = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonArray(); }
            catch (RuntimeException invalid) { throw new IOException("Ungültiger Rundenindex"); }
        }
        if (rounds.size() > 5000) throw new IOException("Zu viele Runden im Index");
        store.update(d -> {
            JsonObject won = JsonStore.ensure(d, "wonMaps");
            for (JsonElement raw : rounds) {
                if (!raw.isJsonObject()) continue;
                JsonObject r = raw.getAsJsonObject();
                String map = AscyRoundEvidence.cleanMap(JsonStore.text(r, "map", ""));
                if (JsonStore.bool(r, "won") && !JsonStore.bool(r, "sim") && JsonStore.text(r, "sharedBy", "").isEmpty() && !map.isEmpty()) won.addProperty(map.toLowerCase(Locale.ROOT), true);
            }
        });
    }

    /**
     * An existing legacy task file is imported first, then the round archive, so maps won earlier
     * count for "win_new_map".
     */
    public void importLegacy(Path directory) throws IOException {
        Path source = directory.resolve("ascy_fragt.json");
        if (Files.isRegularFile(source)) store.importLegacy(source);
        importArchive(directory);
    }
}
