/*
 * Keeps persistent arcade statistics in one JSON store and turns finished runs into records and
 * food rewards. The constructor validates loaded data. current rolls the daily reward counter and
 * the weekly bests forward when the day or ISO week changes. finish records a run once per receipt
 * and saves any reward as modernPending. settle hands that pending reward to AscyState and only
 * then removes it, so a reward that fails to arrive is retried on the next settle.
 */
package de.dranetor.modern.ascy.arcade;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.ascy.AscyState;
import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/** Arcade scores, weekly bests and daily food rewards, each settled once per receipt. */
public final class ArcadeStore {
    public record Result(int score, boolean record, int food) {}

    /**
     * Game keys this store accepts; finish and weekly(String) reject any other key.
     */
    public static final List<String> KEYS = List.of("regen", "bruecke", "bett", "sprung");

    private final JsonStore store;
    private final AscyState ascy;
    private final LongSupplier day;

    public ArcadeStore(Path directory, AscyState ascy) {
        // Default day source: the current date in a fixed time zone as an epoch day, so rewards
        // and weeks roll over at that zone's midnight.
        this(directory, ascy, () -> LocalDate.now(ZoneId.of("Europe/Berlin")).toEpochDay());
    }

    public ArcadeStore(Path directory, AscyState ascy, LongSupplier day) {
        this.ascy = ascy;
        this.day = day;
        // Load check: counters named best*, games, weekBest and rewards must read as finite,
        // non-negative whole numbers. Any pending reward needs a receipt of 32–36 hex or dash
        // characters and food from 0 to 3, and every stored run receipt must be such a string.
        // Anything else raises an error.
        store = new JsonStore(directory.resolve("ressourcen_regen.json"), d -> {
            for (Map.Entry<String, JsonElement> e : d.entrySet())
                if ((e.getKey().startsWith("best") || Set.of("games", "weekBest", "rewards").contains(e.getKey()))
                        && (!Double.isFinite(JsonStore.number(d, e.getKey(), Double.NaN))
                                || JsonStore.number(d, e.getKey(), -1) < 0
                                || JsonStore.number(d, e.getKey(), -1) != Math.rint(JsonStore.number(d, e.getKey(), -1))))
                    throw new IllegalArgumentException("Ungültiger Spielhallenstand");
            JsonStore.requireObject(d, "modernPending", "modernLast");
            if (d.has("modernPending")) {
                var pending = d.getAsJsonObject("modernPending");
                if (!JsonStore.text(pending, "receipt", "").matches("[a-f0-9-]{32,36}") || JsonStore.integer(pending, "food", -1, 0, 3) < 0)
                    throw new IllegalArgumentException("Ungültige offene Belohnung");
            }
            if (d.has("modernRunReceipts")) {
                if (!d.get("modernRunReceipts").isJsonArray())
                    throw new IllegalArgumentException("Ungültige Spielbelege");
                for (var raw : d.getAsJsonArray("modernRunReceipts"))
                    if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isString() || !raw.getAsString().matches("[a-f0-9-]{32,36}"))
                        throw new IllegalArgumentException("Ungültiger Spielbeleg");
            }
        });
    }

    /**
     * Encodes the ISO week as week-based year times 100 plus the week number, so week 7 of year Y
     * becomes Y07 and the value changes exactly at a week boundary.
     */
    private int week() {
        var date = LocalDate.ofEpochDay(day.getAsLong());
        return date.get(IsoFields.WEEK_BASED_YEAR) * 100 + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /**
     * When the day changes, the reward count goes back to 0. When the week changes, the overall
     * and per-game weekly bests go back to 0. Read methods apply this to their snapshot so stale
     * counters never show.
     */
    private void current(JsonObject d) {
        if (JsonStore.number(d, "rewardDay", -1) != day.getAsLong()) {
            d.addProperty("rewardDay", day.getAsLong());
            d.addProperty("rewards", 0);
        }
        if (JsonStore.number(d, "week", -1) != week()) {
            d.addProperty("week", week());
            d.addProperty("weekBest", 0);
            for (var key : KEYS)
                d.addProperty("week_" + key, 0);
        }
    }

    /**
     * Three rewards per day; clamped at 0 so an over-count never shows a negative number.
     */
    public int left() {
        var d = store.snapshot();
        current(d);
        return Math.max(0, 3 - (int) JsonStore.number(d, "rewards", 0));
    }

    /**
     * regen keeps its overall best under the bare key best, and other games use best_<key>.
     */
    public int best(String key) {
        return (int) JsonStore.number(store.snapshot(), key.equals("regen") ? "best" : "best_" + key, 0);
    }

    public int weekly() {
        var d = store.snapshot();
        current(d);
        return (int) JsonStore.number(d, "weekBest", 0);
    }

    public int weekly(String key) {
        if (!KEYS.contains(key))
            throw new IllegalArgumentException("Spiel");
        var d = store.snapshot();
        current(d);
        return (int) JsonStore.number(d, key.equals("regen") ? "weekBest" : "week_" + key, 0);
    }

    /**
     * Scores must be 0 to 10,000,000 and mode 0 to 2. Settling first clears any earlier pending
     * reward. A receipt equal to the stored last result returns that result unchanged, so a
     * repeated call cannot count a run twice.
     */
    public Result finish(String receipt, String key, int mode, int score) throws IOException {
        if (!KEYS.contains(key) || mode < 0 || mode > 2 || score < 0 || score > 10_000_000)
            throw new IllegalArgumentException("Ungültiges Spielresultat");
        settle();
        var old = JsonStore.object(store.snapshot(), "modernLast");
        if (receipt.equals(JsonStore.text(old, "receipt", ""))) return result(old);
        store.update(d -> {
            // The receipt list, capped at 256, decides whether this run is recorded. If claim
            // returns false, nothing is written and the stored last result is returned.
            if (!JsonStore.claim(d, "modernRunReceipts", receipt, 256))
                return;
            current(d);
            // regen bests are kept per mode (0 klassisch, 1 zeit, 2 chaos); classic mode also
            // counts the overall best, so its record bar is the higher of the two.
            var bestKey = key.equals("regen") ? "best_" + new String[]{"klassisch", "zeit", "chaos"}[mode] : "best_" + key;
            var previous = (int) JsonStore.number(d, bestKey, 0);
            if (key.equals("regen") && mode == 0) previous = Math.max(previous, best("regen"));
            var threshold = switch (key) {
                case "bruecke" -> 25;
                case "bett" -> 400;
                case "sprung" -> 250;
                default -> 500;
            };
            // food is -1 when the score is 0 or today's 3 rewards are used, 2 at or above the
            // game's threshold, and 0 below it. For example, bett with 450 and one reward used
            // gives 2, and rewards goes to 2. Only a food of 0 or more uses up a reward and
            // creates a pending entry.
            var food = score > 0 && JsonStore.number(d, "rewards", 0) < 3 ? score >= threshold ? 2 : 0 : -1;
            var last = new JsonObject();
            last.addProperty("receipt", receipt);
            last.addProperty("score", score);
            // A record needs a strictly higher score, so tying the best is not a record.
            last.addProperty("record", score > previous);
            last.addProperty("food", food);
            d.add("modernLast", last);
            d.addProperty("games", JsonStore.number(d, "games", 0) + 1);
            d.addProperty(bestKey, Math.max(score, previous));
            d.addProperty("week_" + key, Math.max(score, JsonStore.number(d, "week_" + key, 0)));
            if (key.equals("regen")) {
                d.addProperty("best", Math.max(score, JsonStore.number(d, "best", 0)));
                d.addProperty("weekBest", Math.max(score, JsonStore.number(d, "weekBest", 0)));
            }
            if (food >= 0) {
                d.addProperty("rewards", JsonStore.number(d, "rewards", 0) + 1);
                var pending = new JsonObject();
                pending.addProperty("receipt", receipt);
                pending.addProperty("food", food);
                d.add("modernPending", pending);
            }
        });
        // Delivers the reward just written before reading the result back.
        settle();
        return result(JsonStore.object(store.snapshot(), "modernLast"));
    }

    private static Result result(JsonObject data) {
        return new Result(
            JsonStore.integer(data, "score", 0, 0, 10_000_000),
            JsonStore.bool(data, "record"),
            JsonStore.integer(data, "food", -1, -1, 3)
        );
    }

    /**
     * The reward is passed to AscyState with its receipt before modernPending is removed. If
     * arcadeReward throws, the entry stays and a later settle tries again.
     */
    public void settle() throws IOException {
        var pending = JsonStore.object(store.snapshot(), "modernPending");
        var receipt = JsonStore.text(pending, "receipt", "");
        if (receipt.isEmpty())
            return;
        var food = JsonStore.integer(pending, "food", -1, 0, 3);
        if (food < 0)
            throw new IOException("Ungültige offene Spielbelohnung");
        ascy.arcadeReward(receipt, food);
        store.update(d -> d.remove("modernPending"));
    }

    /**
     * Runs only when the legacy file exists, then settles at once so any pending reward it brought
     * is delivered.
     */
    public void importLegacy(Path directory) throws IOException {
        Path source = directory.resolve("ressourcen_regen.json");
        if (Files.isRegularFile(source)) {
            store.importLegacy(source);
            settle();
        }
    }
}
