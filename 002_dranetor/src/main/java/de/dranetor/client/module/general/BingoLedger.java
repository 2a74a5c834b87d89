/*
 * Keeps an account's weekly Bingo cards in a sorted map keyed by each week's Monday. The task
 * catalogue is read once from a bundled JSON resource when the class initialises. card() returns
 * the stored card for a week, or draws a new one from a seed built from the account UUID and the
 * week, so the same account, week and catalogue always give the same nine tasks. Each card records
 * completions as a nine-bit mask, and its full lines give stickers. json() and read() turn the map
 * into JSON rows and back, and read() rejects any row that breaks the card rules.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The account ledger behind the weekly Bingo card (a 3x3 grid of tasks).
 * <p>
 * Every week an account receives one card derived deterministically from its UUID and the week
 * date. The ledger keeps only the selected task ids, the completed squares and the training time.
 * All tasks come from {@code assets/bwclient/bingo/tasks.json}; stored cards may only reference
 * ids from that catalogue.
 */
public final class BingoLedger {

    /** A catalogue task. */
    public static final class Task {
        public final String id;
        public final String de;
        public final String en;
        public final String condition;
        /** What a deferred task is still waiting for (empty for everything available). */
        public final String deferredDe, deferredEn;

        /**
         * Marks tasks that may take the middle square; only card() reads it, and a center task can
         * also land on an outer square as part of the ordinary pool.
         */
        private final boolean center;

        /**
         * The keys id, de, en and bedingung must exist in every catalogue row or this throws;
         * kommtMit, availableWith and mitte are optional and default to empty strings and false.
         */
        private Task(final JsonObject json) {
            id = json.get("id").getAsString();
            de = json.get("de").getAsString();
            en = json.get("en").getAsString();
            condition = json.get("bedingung").getAsString();
            deferredDe = json.has("kommtMit") ? json.get("kommtMit").getAsString() : "";
            deferredEn = json.has("availableWith") ? json.get("availableWith").getAsString() : "";
            center = json.has("mitte") && json.get("mitte").getAsBoolean();
        }

        /**
         * Availability depends only on deferredDe, so a task with an empty German deferral text
         * but a non-empty English one still counts as available.
         */
        public boolean available() {
            return deferredDe.isEmpty();
        }
    }

    /** One weekly card: nine catalogue tasks plus the completion bitmask. */
    public static final class Card {
        public final LocalDate week;
        private final List<Task> tasks;
        /**
         * Bit i is set when square i is done; squares run row by row, so index 4 is the middle and
         * the value stays within 0 to ALL.
         */
        private int mask;
        /**
         * Seconds counted toward the training task, kept between 0 and MAX_TRAINING by train() and
         * read().
         */
        private int trainingSeconds;

        private Card(final LocalDate week, final List<Task> tasks, final int mask, final int secs) {
            this.week = week;
            // The task list is copied and wrapped, so later changes to the caller's list cannot
            // alter the card.
            this.tasks = Collections.unmodifiableList(new ArrayList<>(tasks));
            this.mask = mask;
            this.trainingSeconds = secs;
        }

        public Task task(final int i) {
            return tasks.get(i);
        }

        public int mask() {
            return mask;
        }

        public int completed() {
            return Integer.bitCount(mask);
        }

        public boolean gold() {
            return mask == ALL;
        }

        /**
         * Counts fully completed rows, columns and diagonals from LINES; a gold card gives all
         * eight, and a card with squares 0, 1, 2 and 4 done gives one.
         */
        public int lines() {
            int n = 0;
            for (final int line: LINES)
                if ((mask & line) == line) n++;
            return n;
        }

        /**
         * True while the card holds the task and its square is still open, so a task that is not
         * on the card and a task already done both give false.
         */
        boolean needs(final String id) {
            for (int i = 0; i < tasks.size(); i++)
                if (id.equals(task(i).id) && (mask & 1 << i) == 0) return true;
            return false;
        }

        /**
         * Sets the bit of the first open square holding the id and reports whether anything
         * changed; calling it again for a finished task returns false and leaves the mask as it
         * is.
         */
        boolean mark(final String id) {
            for (int i = 0; i < tasks.size(); i++)
                if (id.equals(task(i).id) && (mask & 1 << i) == 0) {
                    mask |= 1 << i;
                    return true;
                }
            return false;
        }

        int training() {
            return trainingSeconds;
        }

        /** Marks all round tasks for one finished round. */
        boolean round(final int kills, final int beds, final int items, final boolean won,
                      final int seconds, final boolean friend) {
            // Each threshold is checked on its own, and |= keeps the result true once any mark
            // succeeds; a won round lasting between 600 and 900 seconds inclusive satisfies
            // neither time task.
            boolean changed = false;
            if (kills >= 5) changed |= mark("kills5");
            if (beds >= 2) changed |= mark("drei_betten");
            if (items >= 5) changed |= mark("smaragd5");
            if (won && seconds > 900) changed |= mark("letzte_minute");
            if (won && seconds < 600) changed |= mark("schnell");
            if (friend) changed |= mark("freund");
            return changed;
        }

        boolean train(final int add) {
            // Once the training task is done or not on the card, needs() is false and the time
            // stops growing.
            if (add <= 0 || !needs("training")) return false;
            // The addition is clamped twice so a huge add cannot overflow int; for example 290
            // seconds plus 25 gives min(300, 315) = 300, which then marks the training task.
            trainingSeconds = Math.min(MAX_TRAINING, trainingSeconds + Math.min(MAX_TRAINING, add));
            if (trainingSeconds == MAX_TRAINING) mark("training");
            return true;
        }
    }

    /**
     * Nine low bits, one per square; a mask equal to this value is a gold card.
     */
    private static final int ALL = 0x1ff;
    /**
     * Rows are squares 0-2, 3-5 and 6-8, columns are 0/3/6, 1/4/7 and 2/5/8, and the last two
     * masks are the diagonals 0/4/8 and 2/4/6.
     */
    private static final int[] LINES = {0b000000111, 0b000111000, 0b111000000, 0b001001001,
            0b010010010, 0b100100100, 0b100010001, 0b001010100};
    /** Upper bound for the number of counted line stickers. */
    public static final int STICKERS = 12;

    private static final int MAX_TRAINING = 300;
    /**
     * Built in the static initializer, so a missing or broken catalogue makes the class itself
     * fail to initialise.
     */
    private static final Map<String, Task> TASKS = loadCatalogue();

    /**
     * Keyed by the Monday of each week; natural date order lets history() and json() walk newest
     * first through descendingMap().
     */
    private final TreeMap<LocalDate, Card> cards = new TreeMap<>();

    private static Map<String, Task> loadCatalogue() {
        // LinkedHashMap keeps the file's order, which catalogue() exposes and card() depends on
        // for reproducible shuffles.
        final Map<String, Task> result = new LinkedHashMap<>();
        try (InputStreamReader reader = new InputStreamReader(
                BingoLedger.class.getResourceAsStream("/assets/bwclient/bingo/tasks.json"),
                StandardCharsets.UTF_8)) {
            final JsonArray rows = new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("aufgaben");
            for (final JsonElement row: rows) {
                final Task task = new Task(row.getAsJsonObject());
                // A repeated id throws here, and like any read or parse failure it is rewrapped in
                // the IllegalStateException below.
                if (result.put(task.id, task) != null)
                    throw new IllegalArgumentException("Duplicate Bingo task " + task.id);
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Could not read the Bingo catalogue", e);
        }
        return Collections.unmodifiableMap(result);
    }

    public static List<Task> catalogue() {
        // Returns a fresh list in catalogue order so callers cannot modify the shared map.
        return new ArrayList<>(TASKS.values());
    }

    /** The Monday of the week containing {@code epochMillis} in the given zone. */
    static LocalDate week(final long epochMillis, final ZoneId zone) {
        final LocalDate date = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate();
        // getValue() is 1 for Monday through 7 for Sunday, so a Wednesday steps back 2 days and a
        // Sunday 6 days to the same Monday.
        return date.minusDays(date.getDayOfWeek().getValue() - 1L);
    }

    /** Returns the existing card or deterministically creates the card for the given week. */
    Card card(final UUID account, final LocalDate week) {
        // A stored card is returned unchanged, even if the catalogue has changed since it was
        // drawn.
        final Card saved = cards.get(week);
        if (saved != null) return saved;
        // The seed mixes both UUID halves with the epoch day, so different accounts or weeks get
        // different draws while the same pair reproduces the card.
        final long seed = account.getMostSignificantBits() ^ Long.rotateLeft(account.getLeastSignificantBits(), 17)
                ^ week.toEpochDay() * -7046029254386353131L;
        final Random random = new Random(seed);
        final List<Task> pool = new ArrayList<>();
        final List<Task> centers = new ArrayList<>();
        for (final Task task: TASKS.values()) {
            if (!task.available()) continue;
            pool.add(task);
            if (task.center) centers.add(task);
        }
        // Needs at least one available center task and eight other available tasks; with fewer,
        // nextInt or subList throws.
        final Task center = centers.get(random.nextInt(centers.size()));
        pool.remove(center);
        Collections.shuffle(pool, random);
        final List<Task> chosen = new ArrayList<>(pool.subList(0, 8));
        // Inserting at index 4 puts the chosen center task on the middle square and shifts the
        // last four drawn tasks one place on.
        chosen.add(4, center);
        final Card card = new Card(week, chosen, 0, 0);
        // The new card is stored so that later calls for the same week return this object and its
        // progress.
        cards.put(week, card);
        return card;
    }

    /** All local cards, newest week first. */
    public List<Card> history() {
        // A snapshot list of the live Card objects, so marking through them still changes the
        // ledger.
        return new ArrayList<>(cards.descendingMap().values());
    }

    public int stickers() {
        int lines = 0;
        for (final Card card: cards.values()) lines += card.lines();
        // Lines from all cards are summed and then capped; cards with 7 and 8 lines give 15,
        // reported as 12.
        return Math.min(STICKERS, lines);
    }

    public int goldenStickers() {
        int n = 0;
        for (final Card card: cards.values()) if (card.gold()) n++;
        return n;
    }

    /**
     * Rows run newest first and stop after limit cards; includeTraining decides whether the
     * seconds are written, and read() treats a missing value as 0.
     */
    JsonArray json(final int limit, final boolean includeTraining) {
        final JsonArray result = new JsonArray();
        for (final Card card: cards.descendingMap().values()) {
            if (result.size() >= limit) break;
            final JsonObject row = new JsonObject();
            row.addProperty("week", card.week.toString());
            final JsonArray ids = new JsonArray();
            for (final Task task: card.tasks) ids.add(new JsonPrimitive(task.id));
            row.add("tasks", ids);
            row.addProperty("mask", card.mask);
            if (includeTraining) row.addProperty("training", card.trainingSeconds);
            result.add(row);
        }
        return result;
    }

    static BingoLedger read(final JsonArray rows) {
        final BingoLedger out = new BingoLedger();
        for (final JsonElement element: rows) {
            final JsonObject row = element.getAsJsonObject();
            final LocalDate week = LocalDate.parse(row.get("week").getAsString());
            // Each row's week must be a Monday not seen earlier in the array, matching how card()
            // keys weeks.
            if (week.getDayOfWeek().getValue() != 1 || out.cards.containsKey(week))
                throw new IllegalArgumentException("Invalid Bingo week");
            final List<Task> tasks = new ArrayList<>();
            final Set<String> seen = new HashSet<>();
            for (final JsonElement value: row.getAsJsonArray("tasks")) {
                final String id = value.getAsString();
                final Task task = TASKS.get(id);
                // Ids must exist in the current catalogue and appear only once per card; deferred
                // tasks are accepted here even though card() never draws them.
                if (task == null || !seen.add(id))
                    throw new IllegalArgumentException("Invalid Bingo task " + id);
                tasks.add(task);
            }
            final int mask = row.get("mask").getAsInt();
            final int training = row.has("training") ? row.get("training").getAsInt() : 0;
            // A card needs exactly nine tasks, a mask within the nine bits and training within 0
            // to MAX_TRAINING; any failure aborts the whole read instead of skipping the row.
            if (tasks.size() != 9 || mask < 0 || mask > ALL || training < 0 || training > MAX_TRAINING)
                throw new IllegalArgumentException("Invalid Bingo card");
            out.cards.put(week, new Card(week, tasks, mask, training));
        }
        return out;
    }
}
