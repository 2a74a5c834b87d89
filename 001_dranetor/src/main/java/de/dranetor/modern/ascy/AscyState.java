/*
 * Keeps the pet's hunger, mood, XP, food stock, accessories and progress in a JsonStore file named
 * ascy.json, which is checked by validate. Reads use snapshot(), and every change goes through
 * store.update with a lambda that edits the root object. The constructor fills in missing defaults
 * and then applies time decay. Rewards are claimed by receipt string, so a repeated receipt adds
 * nothing. The injected clock supplies every timestamp, and calendar days are counted in the
 * Europe/Berlin zone.
 */
package de.dranetor.modern.ascy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.ascy.AscyProgress;
import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Local Ascy pet model; this class owns the persisted state. */
public final class AscyState {
    /**
     * The index into FOOD is the food kind (0 to 3). It also selects the display name, the colour,
     * the EFFECT row and the reward kinds used in afterRound.
     */
    public static final String[] FOOD = {"eisen", "gold", "diamant", "smaragd"};
    public static final String[] FOOD_NAMES = {"Eisen", "Gold", "Diamant", "Smaragd"};
    public static final int[] FOOD_COLORS = {0xD8DCE2, 0xF2C14E, 0x6FE3F5, 0x34D399};
    /**
     * Each row holds the hunger, XP and mood gain for one food kind, which feed reads as columns
     * 0, 1 and 2.
     */
    private static final int[][] EFFECT = {{5, 5, 0}, {10, 15, 0}, {25, 40, 5}, {0, 60, 10}};
    /**
     * Each entry is the lowest level for stage index+1.
     */
    private static final int[] STAGES = {1, 25, 50, 100, 250};

    private final JsonStore store;
    private final LongSupplier clock;
    /**
     * decay sets this after a gap of more than three days. welcome() reports it once and then
     * clears it.
     */
    private boolean welcome;

    public boolean welcome() {
        boolean result = welcome;
        welcome = false;
        return result;
    }

    public AscyState(Path directory) throws IOException { this(directory, System::currentTimeMillis); }

    /**
     * Defaults are added only for missing keys, so saved values survive, and a new pet starts with
     * 3 Eisen and 1 Gold. A store that is not writable is left as it is.
     */
    public AscyState(Path directory, LongSupplier clock) throws IOException {
        this.clock = clock;
        store = new JsonStore(directory.resolve("ascy.json"), AscyState::validate);
        if (store.writable()) store.update(r -> {
            if (!r.has("hunger")) r.addProperty("hunger", 80);
            if (!r.has("mood")) r.addProperty("mood", 80);
            if (!r.has("xp")) r.addProperty("xp", 0);
            if (!r.has("ts")) r.addProperty("ts", clock.getAsLong());
            if (!r.has("food")) {
                JsonObject food = new JsonObject();
                food.addProperty("eisen", 3);
                food.addProperty("gold", 1);
                r.add("food", food);
            }
            JsonStore.ensure(r, "acc");
            new AscyProgress(r, level(r)); // constructed for its effect on the stored data
        });
        decay();
    }

    /**
     * Throws IllegalArgumentException for any bad shape. Mobile receipts must be at most 2048
     * lowercase UUID strings, food counts must be whole numbers from 0 to 64, bought_ flags must
     * be true, and counters must be non-negative whole numbers.
     */
    private static void validate(JsonObject root) {
        if (root.has("modernMobileReceipts")) {
            if (!root.get("modernMobileReceipts").isJsonArray() || root.getAsJsonArray("modernMobileReceipts").size() > 2048)
                throw new IllegalArgumentException("Handy-Futterbelege");
            for (JsonElement receipt : root.getAsJsonArray("modernMobileReceipts"))
                if (!receipt.isJsonPrimitive() || !receipt.getAsJsonPrimitive().isString()
                        || !receipt.getAsString().matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"))
                    throw new IllegalArgumentException("Handy-Futterbeleg");
        }
        JsonStore.requireObject(root, "food", "progress", "acc", "owned", "stageDates");
        for (String key : List.of("hunger", "mood", "xp", "ts")) if (root.has(key)
                && !Double.isFinite(JsonStore.number(root, key, Double.NaN))) throw new IllegalArgumentException("Ungültiger Ascy-Wert");
        for (String id : FOOD) {
            // An absent count uses the fallback 0 and passes, while a present key gets NaN as its
            // fallback.
            JsonObject f = JsonStore.object(root,"food"); double n = JsonStore.number(f,id,f.has(id)?Double.NaN:0);
            if(!Double.isFinite(n)||n<0||n>64||n!=Math.rint(n)) throw new IllegalArgumentException("Ungültiger Futtervorrat");
        }
        JsonObject progress = JsonStore.object(root, "progress");
        for (Map.Entry<String, JsonElement> e : progress.entrySet()) {
            if (e.getKey().startsWith("bought_") && !JsonStore.bool(progress, e.getKey()))
                throw new IllegalArgumentException("Ungültige Freischaltung");
            if (e.getKey().matches("dust|highestLevel|path[123]")) { double n = JsonStore.number(progress, e.getKey(), Double.NaN);
                if (!Double.isFinite(n) || n < 0 || n > Integer.MAX_VALUE || n != Math.rint(n))
                    throw new IllegalArgumentException("Ungültiger Fortschritt"); }
        }
        if (JsonStore.number(root, "xp", 0) < 0 || JsonStore.number(root, "xp", 0) > Integer.MAX_VALUE) throw new IllegalArgumentException("Ungültige XP");
    }

    public boolean writable() { return store.writable(); }
    public JsonObject snapshot() { return store.snapshot(); }
    /**
     * The cast applies before the division, so this is integer division: xp 119 gives level 2 and
     * xp 120 gives level 3.
     */
    private static int level(JsonObject root) { return 1 + (int) JsonStore.number(root, "xp", 0) / 60; }
    public int level() { return level(snapshot()); }
    /**
     * The result is the highest stage whose threshold the level reaches: level 60 meets 1, 25 and
     * 50, so the stage is 3.
     */
    public int stage() { int s = 1; for (int i = 0; i < STAGES.length; i++) if (level() >= STAGES[i]) s = i + 1; return s; }
    /**
     * Stored hunger and mood are read clamped to the range 50 to 100.
     */
    public float hunger() { return (float) Math.max(50, Math.min(100, JsonStore.number(snapshot(), "hunger", 80))); }
    public float mood() { return (float) Math.max(50, Math.min(100, JsonStore.number(snapshot(), "mood", 80))); }
    public int food(int kind) { checkFood(kind); return JsonStore.integer(JsonStore.object(snapshot(), "food"), FOOD[kind], 0, 0, 64); }
    private static void checkFood(int kind) { if(kind<0||kind>=FOOD.length) throw new IllegalArgumentException("Food kind"); }

    public AscyProgress progress() { JsonObject root = snapshot(); return new AscyProgress(root, level(root)); }
    /**
     * The chosen path counts only from stage 3 on, and below that it reads as 0.
     */
    public int path() { return stage() >= 3 ? JsonStore.integer(snapshot(), "weg", 0, 0, 3) : 0; }
    /**
     * Each row is an accessory id, its slot and its display name.
     */
    public static final String[][] ACCESSORIES = {
            {"hexenhut", "kopf", "Hexenhut"}, {"muetze", "kopf", "Strickmütze"}, {"sonnenbrille", "kopf", "Sonnenbrille"},
            {"wintermuetze", "kopf", "Wintermütze"}, {"kuerbismond", "mond", "Kürbis-Mond"}, {"schneeballmond", "mond", "Schneeball-Mond"},
            {"wasserballmond", "mond", "Wasserball-Mond"}, {"ring_halloween", "ring", "Orange/Lila"}, {"morsering", "ring", "Morse-Ring"},
            {"sternenspur", "spur", "Sternenspur"}
    };
    /**
     * An accessory counts as owned when its entry is true or a positive number; the grant methods
     * store a timestamp.
     */
    public boolean owns(String id) { JsonObject o = JsonStore.object(snapshot(), "owned"); return JsonStore.bool(o, id) || JsonStore.number(o, id, 0) > 0; }
    /**
     * An equipped id that is not owned reads as no accessory.
     */
    public String accessory(String slot) { String id = JsonStore.text(JsonStore.object(snapshot(), "acc"), slot, ""); return owns(id) ? id : ""; }
    public void cycleAccessory(String slot) throws IOException {
        if (!Set.of("kopf", "mond", "ring", "spur").contains(slot)) throw new IllegalArgumentException("Accessory slot");
        List<String> options = new ArrayList<>(); options.add("");
        for (String[] a : ACCESSORIES) if (a[1].equals(slot) && owns(a[0])) options.add(a[0]);
        // The options start with "" for none. An empty slot moves to the first owned item, the
        // last item wraps back to "", and with nothing owned the slot stays empty.
        String next = options.get((options.indexOf(accessory(slot)) + 1) % options.size());
        store.update(r -> JsonStore.ensure(r, "acc").addProperty(slot, next));
    }
    /**
     * Invalid paths, or a stage below 3, are ignored without an error.
     */
    public void path(int path) throws IOException { if (path < 0 || path > 3 || stage() < 3) return; store.update(r -> r.addProperty("weg", path)); }

    public void decay() throws IOException {
        if (!store.writable()) return;
        long now = clock.getAsLong(); JsonObject state = snapshot();
        // A missing ts defaults to now, which gives zero days. Gaps under 0.01 day return without
        // touching ts, so short gaps add up. Two days lower hunger by 20 and mood by 10, but never
        // below 50.
        double days = Math.max(0, (now - JsonStore.number(state, "ts", now)) / 86_400_000d);
        if (days < 0.01) return;
        store.update(r -> {
            r.addProperty("hunger", Math.max(50, JsonStore.number(r, "hunger", 80) - 10 * days));
            r.addProperty("mood", Math.max(50, JsonStore.number(r, "mood", 80) - 5 * days));
            r.addProperty("ts", now);
        });
        if (days > 3) welcome = true;
    }

    /**
     * Returns false when the stock is empty. Otherwise it spends one item and applies that food's
     * gains.
     */
    public boolean feed(int kind) throws IOException {
        checkFood(kind); if(food(kind)<=0)return false;
        store.update(r -> {
            JsonObject f = JsonStore.ensure(r,"food"); f.addProperty(FOOD[kind],JsonStore.number(f,FOOD[kind],0)-1);
            r.addProperty("hunger", Math.min(100, JsonStore.number(r, "hunger", 80) + AscyState.EFFECT[kind][0]));
            r.addProperty("mood", Math.min(100, JsonStore.number(r, "mood", 80) + AscyState.EFFECT[kind][2]));
            // An active comeback counter doubles the XP, so Diamant gives 80 instead of 40.
            int bonus = JsonStore.integer(r, "comeback", 0, 0, Integer.MAX_VALUE) > 0 ? 2 : 1;
            addXp(r, AscyState.EFFECT[kind][1] * bonus); r.addProperty("fed", Math.min(Integer.MAX_VALUE, JsonStore.number(r, "fed", 0) + 1));
            JsonStore.ensure(r, "types").addProperty(FOOD[kind], true);
            String day = LocalDate.ofInstant(Instant.ofEpochMilli(clock.getAsLong()),
                    ZoneId.of("Europe/Berlin")).toString();
            // Feeding on the same day leaves the streak as it is, feeding the next day adds one,
            // and any longer gap restarts it at 1.
            if (!day.equals(JsonStore.text(r, "fedDay", "")))
                r.addProperty("fedStreak", dayBefore(day).equals(JsonStore.text(r, "fedDay", ""))
                        ? (int) JsonStore.number(r, "fedStreak", 0) + 1 : 1);
            r.addProperty("fedDay", day);
        });
        return true;
    }

    private static String dayBefore(String day) { return LocalDate.parse(day).minusDays(1).toString(); }

    /**
     * Every stage threshold crossed by this gain gets a timestamp in stageDates. If several are
     * crossed, evolutionPending keeps the highest.
     */
    private void addXp(JsonObject r, int xp) {
        int old = level(r); r.addProperty("xp", Math.min(Integer.MAX_VALUE, JsonStore.number(r, "xp", 0) + xp));
        new AscyProgress(r, level(r)).rememberLevel(level(r));
        for (int i = 0; i < AscyState.STAGES.length; i++) if (old < AscyState.STAGES[i] && level(r) >= AscyState.STAGES[i]) {
            JsonStore.ensure(r, "stageDates").addProperty(String.valueOf(i + 1), clock.getAsLong());
            r.addProperty("evolutionPending", i + 1);
        }
    }

    public boolean pet() throws IOException {
        long now = clock.getAsLong();
        // A 20-second cooldown from petAt. A missing petAt counts as 0, so the first pet succeeds.
        if (now - JsonStore.number(snapshot(), "petAt", 0) < 20000) return false;
        store.update(r -> {
            r.addProperty("petAt", now); r.addProperty("mood", Math.min(100, JsonStore.number(r, "mood", 80) + 2));
            r.addProperty("pets", Math.min(Integer.MAX_VALUE, JsonStore.number(r, "pets", 0) + 1));
        });
        return true;
    }

    private static void addFood(JsonObject root, int kind, int count) {
        JsonObject foodJson = JsonStore.ensure(root, "food");
        // Stock is capped at 64, and the rest goes to convertOverflow: 63 plus 3 stores 64 and
        // passes 2.
        long total = (long) JsonStore.number(foodJson, AscyState.FOOD[kind], 0) + count;
        foodJson.addProperty(AscyState.FOOD[kind], Math.min(64, total));
        new AscyProgress(root, level(root))
                .convertOverflow(kind, (int) Math.min(Integer.MAX_VALUE, Math.max(0, total - 64)));
    }

    public void afterRound(boolean won, int beds, int finals, int streak) throws IOException {
        // A fresh random receipt means this overload is never treated as a duplicate.
        afterRound(UUID.randomUUID().toString(), won, beds, finals, streak);
    }

    public void afterRound(String receipt, boolean won, int beds, int finals, int streak) throws IOException {
        store.update(r -> {
            // An already claimed receipt leaves the round without any effect.
            if (!JsonStore.claim(r, "modernRoundReceipts", receipt, 128)) return;
            // Each round gives one Eisen, one Gold per destroyed bed, one Diamant for a win, and
            // one Smaragd for a final kill or a streak of at least 3.
            addFood(r, 0, 1);
            addFood(r, 1, Math.max(0, beds));
            if (won) addFood(r, 2, 1);
            if (finals > 0 || streak >= 3) addFood(r, 3, 1);
            AscyProgress progress = new AscyProgress(r, level(r));
            progress.pathRound(path());
            long day = LocalDate.ofInstant(Instant.ofEpochMilli(clock.getAsLong()),
                    ZoneId.of("Europe/Berlin")).toEpochDay();
            addXp(r, progress.adventureRound(won, beds, day));
            int comeback = JsonStore.integer(r, "comeback", 0, 0, Integer.MAX_VALUE);
            // The comeback counter goes down by one per counted round.
            if (comeback > 0) r.addProperty("comeback", comeback - 1);
        });
    }

    public boolean equip(String id) throws IOException {
        if (!progress().unlocked(AscyProgress.find(id))) return false;
        store.update(r -> new AscyProgress(r, level(r)).equip(id));
        return true;
    }

    public boolean buy(String id) throws IOException {
        AscyProgress.Reward reward = AscyProgress.find(id);
        // Buying needs a known reward with a positive cost that is not yet unlocked and enough
        // dust.
        if (reward == null || reward.cost <= 0 || progress().unlocked(reward) || progress().dust() < reward.cost) return false;
        store.update(r -> new AscyProgress(r, level(r)).buy(id));
        return true;
    }

    public boolean adventure(int choice) throws IOException {
        long day = LocalDate.ofInstant(Instant.ofEpochMilli(clock.getAsLong()),
                ZoneId.of("Europe/Berlin")).toEpochDay();
        // Adventures are offered per Berlin calendar day, and only choices 0 to 2 are accepted.
        if (choice < 0 || choice > 2 || !progress().adventureAvailable(day)) return false;
        store.update(r -> new AscyProgress(r, level(r)).chooseAdventure(choice, day));
        return true;
    }

    public void importLegacy(Path directory) throws IOException { store.importLegacy(directory.resolve("ascy.json")); decay(); }

    /** Unlocks the Morse ring accessory. */
    public void grantMorse() throws IOException {
        store.update(r -> JsonStore.ensure(r, "owned").addProperty("morsering", clock.getAsLong()));
    }

    /** Grants an event accessory or event food once per receipt. */
    public void eventReward(String receipt, String accessory, int kind, int amount) throws IOException {
        // A malformed receipt throws IllegalArgumentException here, before anything is written.
        UUID.fromString(receipt);
        // The reward is either a known accessory with kind -1 and amount 0, or no accessory with
        // kind 0 to 3 and an amount from 1 to 64.
        if ((!accessory.isEmpty() && Arrays.stream(ACCESSORIES).noneMatch(a -> a[0].equals(accessory)))
                || (accessory.isEmpty() && (kind < 0 || kind > 3 || amount < 1 || amount > 64))
                || (!accessory.isEmpty() && (kind != -1 || amount != 0))) throw new IllegalArgumentException("Event-Belohnung");
        store.update(r -> {
            if (!JsonStore.claim(r, "modernEventReceipts", receipt, 2048)) return;
            if (!accessory.isEmpty()) JsonStore.ensure(r, "owned").addProperty(accessory, clock.getAsLong());
            else addFood(r, kind, amount);
        });
    }

    /** Grants one Smaragd, and optionally the star trail, once per day. */
    public void dailyReward(long day, boolean trail) throws IOException {
        // The receipt is a name-based UUID derived from the day, so a second call for the same day
        // finds it already claimed.
        String receipt = UUID.nameUUIDFromBytes(("ascy-daily:" + day).getBytes(StandardCharsets.UTF_8)).toString();
        store.update(r -> {
            if (!JsonStore.claim(r, "modernDailyReceipts", receipt, 512)) return;
            addFood(r, 3, 1);
            if (trail) JsonStore.ensure(r, "owned").addProperty("sternenspur", clock.getAsLong());
        });
    }

    /** Adds one food of the given kind once per Arcade receipt. */
    public void arcadeReward(String receipt, int food) throws IOException {
        checkFood(food);
        store.update(r -> { if (JsonStore.claim(r, "modernArcadeReceipts", receipt, 256)) addFood(r, food, 1); });
    }

    /** Adds Eisen once per mobile receipt and returns the amount applied. */
    public int mobileFood(String receipt, int count) throws IOException {
        // The receipt must have the same lowercase UUID form that validate checks.
        if (!receipt.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}") || count < 1 || count > 7)
            throw new IllegalArgumentException("Handy-Futterpaket");
        int[] applied = {0};
        // applied stays 0 for a receipt that was already claimed. Otherwise it reports the
        // requested count, even if the 64 cap stored less.
        store.update(r -> { if (JsonStore.claim(r, "modernMobileReceipts", receipt, 2048)) { addFood(r, 0, count); applied[0] = count; } });
        return applied[0];
    }
}
