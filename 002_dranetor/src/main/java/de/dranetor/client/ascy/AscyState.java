/*
 * Keeps the companion's persistent state (hunger, mood, XP, food stock, streaks, accessories, path
 * rounds) in one JSON object that every static method shares, loaded from and written back to a
 * data file. data() loads the object once, fills defaults, runs migration, raises hunger and mood
 * to the floor and applies offline decay; the public methods reach the object through it, and most
 * changes end with save(). Feeding, round results, petting and rewards change the values and pass
 * progress on to AscyProgress, achievements, bingo and toasts. The public methods that use the
 * shared object or the lazily built progress lock on the class.
 */
package de.dranetor.client.ascy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.general.BingoProgress;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.Geheim;
import de.dranetor.client.module.general.MonthlyProgress;
import de.dranetor.client.module.general.Rewards;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

/**
 * Ascy: Zustand des Begleiters. 4 Futterarten mit je eigener Wirkung.
 * Werte werden gespeichert und sinken offline.
 */
public final class AscyState {
    // Futtertypen. Eisen = Basis (jede Runde), Gold = je Bett,
    // Diamant = Sieg, Smaragd = Finals / Siegesserie.
    public static final int IRON = 0, GOLD = 1, DIAMOND = 2, EMERALD = 3;
    /**
     * Index i belongs to the food constant with value i; the strings are the keys of the saved
     * "food" and "types" objects, so changing one leaves stored counts under the old key.
     */
    public static final String[] FOOD_IDS = {"eisen", "gold", "diamant", "smaragd"};
    /**
     * One colour per food kind, indexed like FOOD_IDS.
     */
    public static final int[] FOOD_COLOR = {-2564894, -868018, -9444363, -13315175};

    // {Hunger, XP, Laune}
    private static final int[][] EFFECT = {
            {5, 5, 0},      // Eisen
            {10, 15, 0},    // Gold
            {25, 40, 0},    // Diamant
            {0, 60, 10},    // Smaragd
    };
    /** Level-Schwellen der Entwicklungsstufen. */
    public static final int[] STAGE_LEVEL = {1, 25, 50, 100, 250};
    private static final float MIN = 50f; // Untergrenze für Hunger und Laune

    /**
     * Takes the XP column of EFFECT and doubles it while the comeback counter is above zero, e.g.
     * diamond gives 40, or 80 with the bonus; afterRound also uses it to predict feeding XP.
     */
    public static int foodXp(int kind) {
        return EFFECT[kind][1] * (comebackBonusActive() ? 2 : 1);
    }

    /**
     * addFood clamps each stock to this value and turns the excess into stardust;
     * debugSetExperience writes counts without this limit.
     */
    public static final int FOOD_CAP = 64;
    /**
     * Set by decay after more than three days away; volatile so threads reading it without the
     * class lock see the write.
     */
    static volatile boolean welcomeBack;

    /**
     * Null until the first data() call; debugReload sets it back to null to force a reload, and
     * acceptMobileFood swaps in a snapshot when its write fails.
     */
    private static JsonObject data;
    /** Set when the file exists but cannot be read; saves then leave the file as it is. */
    private static boolean unreadable;
    /**
     * Built over the same JSON object as data, so it is reset to null whenever data is replaced
     * and then rebuilt by progress().
     */
    private static AscyProgress progress;

    private AscyState() {}

    private static String tr(String de, String en) { return Lang.english() ? en : de; }
    private static File file() { return ClientConfig.dataFile("ascy.json"); }

    /**
     * The field is assigned before decay() and save() run, so their calls back into data() return
     * the object being set up instead of loading it again.
     */
    private static synchronized JsonObject data() {
        if (data == null) {
            try {
                // A missing or unparsable file starts from an empty object. An unparsable file is
                // never written over.
                File dataFile = file();
                // A top-level value that is not a JSON object makes getAsJsonObject throw, which
                // also lands in the catch and marks the file unreadable.
                data = dataFile.isFile()
                        ? new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()),
                                StandardCharsets.UTF_8)).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception ex) { data = new JsonObject(); unreadable = true; }
            // A new object gets the current time as "ts", so the decay below sees zero elapsed
            // days.
            long now = System.currentTimeMillis();
            def("hunger", 80); def("mood", 80); def("xp", 0);
            // Migration sees hunger, mood and xp already present; its result only decides whether
            // the load ends with a save.
            boolean migrated = AscyLeveling.migrate(data);
            def("ts", now);
            // A new save starts with 3 iron and 1 gold; food() reads absent kinds as 0.
            if (!data.has("food")) {
                JsonObject f = new JsonObject();
                // Start: 3 Eisen, 1 Gold
                f.addProperty("eisen", 3); f.addProperty("gold", 1); data.add("food", f);
            }
            if (!data.has("acc")) {
                JsonObject a = new JsonObject();
                // The "mond" slot is not seeded here; accessory() returns "" for any missing slot.
                a.addProperty("kopf", ""); a.addProperty("ring", ""); a.addProperty("spur", "");
                data.add("acc", a);
            }
            // Hunger und Laune nie unter MIN
            data.addProperty("hunger", Math.max(MIN, data.get("hunger").getAsDouble()));
            data.addProperty("mood", Math.max(MIN, data.get("mood").getAsDouble()));
            decay(); // offline vergeht Zeit
            // decay() already saves when time has passed, so this covers a migration on a load
            // without elapsed time.
            if (migrated) save();
        }
        return data;
    }
    /**
     * Fills only missing keys and never overwrites stored values.
     */
    private static void def(String key, double value) {
        if (!data.has(key)) data.addProperty(key, value);
    }

    /**
     * Calling data() first means a save before any load triggers the load; a file marked
     * unreadable is left untouched, and a failed write is only logged while the in-memory state
     * stays.
     */
    static synchronized void save() {
        JsonObject d = data();
        if (unreadable) return;
        try { JsonFiles.writeAtomic(file(), d.toString()); }
        catch (Exception ex) { BwLog.LOG.warn("Ascy nicht gespeichert", ex); }
    }

    /**
     * Gson returns null for an absent key, so this throws for keys not set by defaults; callers
     * guard optional keys with has().
     */
    private static double num(String key) { return data().get(key).getAsDouble(); }

    /** Offline-Verfall: 10 Hunger und 5 Laune pro Tag, nie unter 50. */
    private static void decay() {
        long now = System.currentTimeMillis();
        long ts = data.get("ts").getAsLong();
        // Fractional days since "ts"; a clock set back gives 0. Example: 36 hours away is 1.5
        // days, so hunger 80 becomes 65 and mood 80 becomes 72.5.
        double days = Math.max(0, (now - ts) / 86_400_000d);
        // Below 0.01 days (14.4 minutes) it returns without moving "ts", so short gaps add up
        // instead of being lost.
        if (days < 0.01) return;
        if (days > 3) welcomeBack = true; // länger als drei Tage weg gewesen
        // Values already under MIN, as debug setters can leave them, are raised to MIN here.
        data.addProperty("hunger", Math.max(MIN, Math.min(data.get("hunger").getAsDouble(), data.get("hunger").getAsDouble() - 10 * days)));
        data.addProperty("mood", Math.max(MIN, Math.min(data.get("mood").getAsDouble(), data.get("mood").getAsDouble() - 5 * days)));
        // "ts" moves forward only after the loss has been applied, so each interval is counted
        // once.
        data.addProperty("ts", now);
        save();
    }

    /** Höchstens einmal pro Minute: Verfall und Satt-Streak prüfen. */
    public static synchronized void tick() {
        long now = System.currentTimeMillis();
        // lastDecayCheck starts at 0, so the first call always runs the check.
        if (now - lastDecayCheck > 60_000) {
            lastDecayCheck = now;
            // decay() and sattDay() read the field directly, so the object must be loaded first.
            data();
            decay();
            sattDay();
        }
    }
    private static long lastDecayCheck;

    /** "Satt-Streak": Tage in Folge, an denen der Hunger bei mindestens 50 lag. */
    private static void sattDay() {
        if (num("hunger") < 50) return; // nicht satt -> heute nicht
        // Days are ISO date strings in the system default time zone, compared as text.
        String today = LocalDate.now().toString();
        String last = data.has("sattDay") ? data.get("sattDay").getAsString() : "";
        if (today.equals(last)) return;
        // The streak grows only when the last counted day was yesterday; otherwise it restarts at
        // 1. Example: last day yesterday with streak 4 gives 5, a gap gives 1.
        int streak = last.equals(LocalDate.now().minusDays(1).toString()) && data.has("sattStreak")
                ? data.get("sattStreak").getAsInt() + 1 : 1;
        data.addProperty("sattStreak", streak);
        data.addProperty("sattDay", today);
        // sattBest keeps the highest streak ever reached and never goes down.
        data.addProperty("sattBest", Math.max(streak, data.has("sattBest") ? data.get("sattBest").getAsInt() : 0));
        save();
    }
    public static synchronized int fedCount() { return data().has("fed") ? (int) num("fed") : 0; }
    public static synchronized int sattBest() { return data().has("sattBest") ? data.get("sattBest").getAsInt() : 0; }

    public static synchronized float hunger() { return (float) num("hunger"); }
    public static synchronized float mood() { return (float) num("mood"); }
    /**
     * Negative stored XP reads as 0.
     */
    public static synchronized long xp() { return Math.max(0, data().get("xp").getAsLong()); }
    /**
     * Not synchronized itself; the XP read goes through the locked xp().
     */
    public static int level() { return AscyLeveling.level(xp()); }
    public static long xpInLevel() { return xp() - AscyLeveling.xpForLevel(level()); }
    public static long xpForNextLevel() { return AscyLeveling.xpForNextLevel(level()); }

    /**
     * AscyProgress works on the shared JSON object and the current level; saving right after
     * construction writes whatever the constructor put into that object.
     */
    public static synchronized AscyProgress progress() {
        if (progress == null) {
            progress = new AscyProgress(data(), level());
            save();
        }
        return progress;
    }

    /**
     * Not synchronized and does not save; feed and afterRound call it under the lock and save
     * afterwards.
     */
    private static void addXp(int amount) {
        if (amount <= 0) return;
        int oldLevel = level();
        int oldStage = stage();
        data().addProperty("xp", AscyLeveling.addXp(xp(), amount));
        progress().rememberLevel(level());
        // Integer division finds a crossed multiple of five. Example: level 9 to 11 gives 1 and 2,
        // so a toast; 10 to 14 gives 2 and 2, so none.
        if (level() / 5 > oldLevel / 5) {
            AscyProgress.Reward next = progress().nextReward(oldLevel);
            if (next != null) ToastHud.notice(Lang.tr("Ascy: ", "Ascy: ")
                    + next.name(Lang.english()), Theme.accent());
        }
        if (AscyProgress.stars(level()) > AscyProgress.stars(oldLevel)) {
            ToastHud.notice(AscyProgress.starTitle(AscyProgress.stars(level()), Lang.english()), Theme.accent());
        }
        // Records a timestamp for every stage passed, including skipped ones, keeping dates
        // already stored, and leaves the newest stage in "evolutionPending" for takeEvolution.
        if (stage() > oldStage) {
            JsonObject dates = data.has("stageDates") ? data.getAsJsonObject("stageDates") : new JsonObject();
            for (int s = oldStage + 1; s <= stage(); s++)
                if (!dates.has(String.valueOf(s))) dates.addProperty(String.valueOf(s), System.currentTimeMillis());
            data.add("stageDates", dates);
            data.addProperty("evolutionPending", stage());
            AscyEvents.stageUp(stage());
        }
    }
    /** Ausstehende Evolutionsstufe liefern und danach löschen. */
    public static synchronized int takeEvolution() {
        // Returns 0 when nothing is pending; a pending stage is removed and saved, so each
        // evolution is handed out once.
        int pending = data().has("evolutionPending") ? data.get("evolutionPending").getAsInt() : 0;
        if (pending > 0) { data.remove("evolutionPending"); save(); }
        return pending;
    }
    /**
     * The stage is one more than the index of the highest threshold reached. Example: level 60
     * reaches 1, 25 and 50, giving stage 3; level 0 stays at 1.
     */
    public static int stage() {
        int l = level(); int s = 1;
        for (int i = 0; i < STAGE_LEVEL.length; i++) if (l >= STAGE_LEVEL[i]) s = i + 1;
        return s;
    }
    /** Stufen-Erreichdaten. Trägt den aktuellen Meilenstein vorher selbst nach. */
    public static synchronized java.util.Map<Integer, Long> stageDates() {
        checkStageMilestone();
        java.util.Map<Integer, Long> out = new java.util.LinkedHashMap<>();
        if (data().has("stageDates")) {
            JsonObject d = data.getAsJsonObject("stageDates");
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : d.entrySet())
                out.put(Integer.parseInt(e.getKey()), e.getValue().getAsLong());
        }
        return out;
    }
    /** Speichert den Zeitpunkt, zu dem die aktuelle Stufe erstmals erreicht wurde. */
    private static synchronized void checkStageMilestone() {
        int s = stage();
        JsonObject d = data().has("stageDates") ? data.getAsJsonObject("stageDates") : new JsonObject();
        if (!d.has(String.valueOf(s))) {
            d.addProperty(String.valueOf(s), System.currentTimeMillis());
            data.add("stageDates", d);
            save();
        }
    }

    // --- Futter ---
    public static synchronized int food(int kind) {
        // data() always creates the "food" object, so only the kind's key can be absent, which
        // reads as 0.
        JsonObject f = data().getAsJsonObject("food");
        return f.has(FOOD_IDS[kind]) ? f.get(FOOD_IDS[kind]).getAsInt() : 0;
    }
    public static void giveFood(int kind, int n) { addFood(kind, n); save(); }

    /** Nimmt ein mobiles Futterpaket an: jede Quittung wirkt nur einmal; überzählige
     *  Futterstücke werden nicht verworfen, sondern in Sternenstaub umgerechnet. */
    public static synchronized int acceptMobileFood(String receipt, int count) {
        // Returns -1 for a receipt not in 8-4-4-4-12 hex form, a count outside 1 to 7, an
        // unreadable file or a failed write; 0 for a receipt already stored; otherwise the count
        // credited.
        if (receipt == null || !receipt.matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")
                || count < 1 || count > 7) return -1;
        // Loads the data, which sets the unreadable flag, and builds progress before the snapshot
        // is taken.
        progress();
        // An unreadable file is never written, so the receipt could not be stored and nothing is
        // credited.
        if (unreadable) return -1;
        JsonArray receipts = data().has("mobileReceipts")
                ? data().getAsJsonArray("mobileReceipts") : new JsonArray();
        for (com.google.gson.JsonElement r : receipts)
            if (receipt.equals(r.getAsString())) return 0; // bereits wirksam
        // A copy made by serialising and reparsing, so the later changes do not reach it.
        JsonObject previous = new JsonParser().parse(data().toString()).getAsJsonObject();
        // Goes through addFood, so iron beyond FOOD_CAP becomes stardust.
        addFood(IRON, count);
        receipts.add(new JsonPrimitive(receipt));
        // Keeps only the newest 128 receipts; the duplicate check above covers just those.
        if (receipts.size() > 128) {
            JsonArray bounded = new JsonArray();
            for (int i = receipts.size() - 128; i < receipts.size(); i++) bounded.add(receipts.get(i));
            receipts = bounded;
        }
        // Needed because the list may be a new array, either freshly created or trimmed.
        data().add("mobileReceipts", receipts);
        try {
            // Written directly instead of via save() so a failure is seen and the credit undone.
            JsonFiles.writeAtomic(file(), data().toString());
        } catch (Exception ex) {
            // Keine Teilgutschrift: ohne gespeicherte Quittung darf das Futter nicht im
            // Speicher stehenbleiben, sonst könnte es nach einem Neustart erneut gewährt werden.
            data = previous;
            // The old progress object referred to the discarded data, so it is rebuilt on next
            // use.
            progress = null;
            BwLog.LOG.warn("Futter-Paket konnte nicht gespeichert werden", ex);
            return -1;
        }
        return count;
    }

    /**
     * The sum is taken as long so a large n cannot overflow int. Example: 60 stored plus 10 stores
     * 64 and turns 6 into stardust; convertOverflow is also called with 0.
     */
    static synchronized void addFood(int kind, int n) {
        if (n <= 0) return;
        int stored = food(kind);
        long total = (long) stored + n;
        data().getAsJsonObject("food").addProperty(FOOD_IDS[kind],
                (int) Math.min((long) FOOD_CAP, total));
        // Überschuss über FOOD_CAP wird zu Sternenstaub.
        long overflow = Math.max(0, total - FOOD_CAP);
        progress().convertOverflow(kind, (int) Math.min(Integer.MAX_VALUE, overflow));
    }
    /**
     * Any kind other than 0, 1 or 2 is named emerald.
     */
    public static String foodName(int kind) {
        switch (kind) {
            case IRON: return tr("Eisen", "Iron");
            case GOLD: return "Gold";
            case DIAMOND: return tr("Diamant", "Diamond");
            default: return tr("Smaragd", "Emerald");
        }
    }
    public static String rank() { return AscyLines.rank(level()); }

    public static synchronized boolean feed(int kind) {
        if (food(kind) <= 0) return false;
        // food(kind) is read again here; under the lock it still matches the check above.
        data().getAsJsonObject("food").addProperty(FOOD_IDS[kind], food(kind) - 1);
        // Hunger is capped at 100, e.g. 97 plus iron's 5 gives 100.
        data.addProperty("hunger", Math.min(100, num("hunger") + EFFECT[kind][0]));
        addXp(foodXp(kind));
        // Diamond adds 5 mood on top of its table value of 0; emerald adds its 10.
        data.addProperty("mood", Math.min(100, num("mood") + EFFECT[kind][2] + (kind == DIAMOND ? 5 : 0)));
        // dauerhafte Zähler: wie vielfältig ernährst du dein Ascy?
        int fed = (int) (data.has("fed") ? num("fed") : 0) + 1;
        data.addProperty("fed", fed);
        // Keeps the set of kinds ever fed; its size is reported as the food-type count.
        JsonObject types = data.has("types") ? data.getAsJsonObject("types") : new JsonObject();
        types.addProperty(FOOD_IDS[kind], true);
        data.add("types", types);
        // Futter-Streak: an aufeinanderfolgenden TAGEN gefüttert
        String today = LocalDate.now().toString();
        String last = data.has("fedDay") ? data.get("fedDay").getAsString() : "";
        if (!today.equals(last)) {
            // Same rule as the satt streak: continues from yesterday, otherwise 1. The first
            // feeding of a day always writes "fedStreak", so the read below finds it.
            int streak = last.equals(LocalDate.now().minusDays(1).toString())
                    ? (data.has("fedStreak") ? data.get("fedStreak").getAsInt() : 0) + 1 : 1;
            data.addProperty("fedStreak", streak);
            data.addProperty("fedDay", today);
        }
        progress().journey().fed(kind);
        sattDay(); // Füttern zählt als Aufmerksamkeit
        // Saved before the achievement reports so the stored state already holds the new counts.
        save();
        Erfolge.report("ascy_fed", fed);
        Erfolge.report("ascy_food_types", types.entrySet().size());
        Erfolge.report("ascy_fed_streak_days", data.get("fedStreak").getAsInt());
        Erfolge.report("ascy_stage", stage()); // gezählt wird die ERREICHTE Stufe
        checkStageMilestone();
        BingoProgress.mark("ascy_feed");
        return true;
    }
    public static synchronized void petted() {
        long now = System.currentTimeMillis();
        // A second pet within 20 seconds is ignored without changing anything.
        if (data().has("petAt") && now - data.get("petAt").getAsLong() < 20_000) return; // Anti-Spam
        data.addProperty("petAt", now);
        data.addProperty("mood", Math.min(100, num("mood") + 2));
        int pets = (int) (data.has("pets") ? num("pets") : 0) + 1;
        data.addProperty("pets", pets);
        save();
        Erfolge.report("ascy_pets", pets);
    }
    /** Belohnung in derselben Währung (Futter) wie der Rest. */
    public static synchronized void reward(int kind, int n) { addFood(kind, n); save(); }

    /** Rundenende: Futter nach Rundenergebnis -> Eisen/Gold/Diamant/Smaragd. */
    public static synchronized void afterRound(boolean won, int beds, int finals, int winStreak) {
        // The stock before the round lets the report show what was actually added after the cap.
        int[] previous = {food(0), food(1), food(2), food(3)};
        int dustBefore = progress().dust();
        // Example: a win with 2 beds and a win streak of 3 gives 1 iron, 2 gold, 1 diamond and 1
        // emerald; zero or negative beds add no gold.
        addFood(IRON, 1);
        addFood(GOLD, beds);
        if (won) { addFood(DIAMOND, 1); data().addProperty("mood", Math.min(100, num("mood") + 5)); }
        if (finals > 0 || winStreak >= 3) addFood(EMERALD, 1);
        int path = AscyPath.current();
        int masteryBefore = progress().masteryTier(path);
        progress().pathRound(path);
        progress().journey().round();
        if (progress().masteryTier(path) > masteryBefore) AscyEvents.masteryUp(path);
        // The adventure is keyed by the day number in the Europe/Berlin zone; a positive result is
        // added as XP.
        int bonus = progress().adventureRound(won, beds,
                LocalDate.now(java.time.ZoneId.of("Europe/Berlin")).toEpochDay());
        if (bonus > 0) {
            addXp(bonus);
            ToastHud.notice(tr("Ascy-Abenteuer: +120 XP · +30 Sternenstaub",
                    "Ascy adventure: +120 XP · +30 stardust"), Theme.accent());
        }
        // The comeback counter drops once per round before the report is built, so the predicted
        // XP below uses the rate that applies after this round.
        int left = (int) (data().has("comeback") ? num("comeback") : 0);
        if (left > 0) data().addProperty("comeback", left - 1);
        JsonObject report = new JsonObject();
        int potential = 0;
        // Predicted feeding XP of the food gained. Example without comeback: 1 iron, 2 gold, 1
        // diamond, 1 emerald give 5 + 30 + 40 + 60 = 135.
        for (int k = 0; k < 4; k++) {
            int gained = food(k) - previous[k];
            report.addProperty(FOOD_IDS[k], gained);
            if (gained > 0) potential += gained * foodXp(k);
        }
        // Subtracts the 30 stardust the adventure toast announces, so only overflow stardust is
        // reported.
        int dust = progress().dust() - dustBefore - (bonus > 0 ? 30 : 0);
        report.addProperty("dust", dust);
        report.addProperty("xp", potential);
        report.addProperty("bonus", bonus);
        data().add("lastRoundAscy", report);
        String toast = "Ascy: " + lastRoundFood();
        // The toast is trimmed to 700 and shown for 6500.
        ToastHud.notice(Render.trim(toast, 700), Theme.accent(), 6500);
        save();
    }
    /** Was Ascy in der letzten Runde bekommen hat. */
    public static synchronized String lastRoundFood() {
        if (!data().has("lastRoundAscy")) return "";
        JsonObject r = data.getAsJsonObject("lastRoundAscy");
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < 4; k++) {
            int n = r.get(FOOD_IDS[k]).getAsInt();
            if (n > 0) {
                if (s.length() > 0) s.append(" · ");
                s.append("+").append(n).append(" ").append(foodName(k));
            }
        }
        int potential = r.get("xp").getAsInt();
        int dust = r.get("dust").getAsInt();
        int bonus = r.get("bonus").getAsInt();
        if (potential > 0) s.append(tr(" → beim Füttern +", " → feeding gives +")).append(potential).append(" XP");
        // The separator is added only when text comes before it.
        if (dust > 0) s.append(s.length() > 0 ? " · " : "").append("+").append(dust)
                .append(tr(" Sternenstaub (Vorrat voll)", " stardust (storage full)"));
        if (bonus > 0) s.append(s.length() > 0 ? " · " : "")
                .append(tr("Abenteuer +120 XP / +30 Staub", "Adventure +120 XP / +30 dust"));
        return s.toString();
    }

    /**
     * These wrappers save only when the progress call reports success, so a refused action writes
     * nothing.
     */
    public static synchronized boolean equipProgress(String id) {
        boolean ok = progress().equip(id);
        if (ok) save();
        return ok;
    }

    public static synchronized boolean buyProgress(String id) {
        boolean ok = progress().buy(id);
        if (ok) save();
        return ok;
    }

    public static synchronized boolean chooseJourney(String id) {
        // The journey choice is checked against the highest level progress has recorded, not the
        // current one.
        boolean ok = progress().journey().choose(AscyProgress.find(id), progress().highestLevel());
        if (ok) save();
        return ok;
    }

    public static synchronized boolean claimJourneyChapter() {
        boolean ok = progress().journey().claimChapter(progress().highestLevel());
        if (ok) save();
        return ok;
    }

    public static synchronized boolean chooseAdventure(int choice) {
        boolean ok = progress().chooseAdventure(choice,
                LocalDate.now(java.time.ZoneId.of("Europe/Berlin")).toEpochDay());
        if (ok) save();
        return ok;
    }

    // --- Comeback-Bonus: doppelte Futter-XP für eine Anzahl Runden ---
    public static synchronized void setComebackBonus(int rounds) {
        // Replaces any remaining rounds rather than adding to them.
        data().addProperty("comeback", rounds); save();
    }
    public static synchronized boolean comebackBonusActive() {
        return (int) (data().has("comeback") ? num("comeback") : 0) > 0;
    }

    // --- Accessoires ---
    // {id, slot, DE, EN}
    public static final String[][] ACCESSORIES = {
            {"hexenhut", "kopf", "Hexenhut", "Witch hat"},
            {"muetze", "kopf", "Strickmütze", "Beanie"},
            {"sonnenbrille", "kopf", "Sonnenbrille", "Sunglasses"},
            {"wintermuetze", "kopf", "Wintermütze", "Winter hat"},
            {"kuerbismond", "mond", "Kürbis-Mond", "Pumpkin moon"},
            {"schneeballmond", "mond", "Schneeball-Mond", "Snowball moon"},
            {"wasserballmond", "mond", "Wasserball-Mond", "Beach ball moon"},
            {"ring_halloween", "ring", "Orange/Lila", "Orange/purple"},
            {"morsering", "ring", "Morse-Ring", "Morse ring"},
            {"sternenspur", "spur", "Sternenspur", "Star trail"},
    };

    /**
     * A new item gets the time it was acquired and is put straight into its slot; an id missing
     * from ACCESSORIES is owned but equipped nowhere. An item already owned changes nothing and
     * reports nothing.
     */
    public static synchronized void grant(String id) {
        JsonObject own = data().has("owned") ? data.getAsJsonObject("owned") : new JsonObject();
        if (own.has(id)) return;
        // neu erhaltenes Stück direkt anlegen
        own.addProperty(id, System.currentTimeMillis());
        data.add("owned", own);
        for (String[] entry : ACCESSORIES) {
            if (entry[0].equals(id)) data.getAsJsonObject("acc").addProperty(entry[1], id);
        }
        save();
        Erfolge.report("ascy_accessories", own.entrySet().size());
    }
    public static synchronized boolean owns(String id) {
        return data().has("owned") && data.getAsJsonObject("owned").has(id);
    }
    /** Slot durchschalten: aus -> jedes besessene Stück -> aus. */
    public static synchronized void cycle(String slot) {
        String cur = accessory(slot);
        String next = "";
        boolean after = cur.isEmpty();
        for (String[] entry : ACCESSORIES) {
            if (!entry[1].equals(slot) || !owns(entry[0])) continue;
            if (after) { next = entry[0]; break; }
            after = entry[0].equals(cur);
        }
        data().getAsJsonObject("acc").addProperty(slot, next);
        save();
    }
    /**
     * Unknown ids give "".
     */
    public static String accessoryName(String id) {
        for (String[] entry : ACCESSORIES) if (entry[0].equals(id)) return Lang.english() ? entry[3] : entry[2];
        return "";
    }
    /** Befüllt die Pose mit allem, was Ascy gerade trägt. */
    public static void applyTo(AscyPose pose) {
        // Monatskrone nur am eigenen, nicht am geteilten Ascy
        pose.monthCrown = !pose.shared && MonthlyProgress.crown();
        // Not synchronized itself; each accessory() call takes the lock on its own.
        String h = accessory("kopf"), m = accessory("mond"), r = accessory("ring");
        pose.trail = accessory("spur").equals("sternenspur") ? 1 : 0;
        // Fixed codes per table entry, with 0 for empty or unknown ids.
        pose.head = h.equals("hexenhut") ? 1
                : h.equals("muetze") ? 2
                : h.equals("sonnenbrille") ? 3
                : h.equals("wintermuetze") ? 4 : 0;
        pose.moonSkin = m.equals("kuerbismond") ? 1 : m.equals("schneeballmond") ? 2
                : m.equals("wasserballmond") ? 3 : 0;
        pose.ringSkin = r.equals("ring_halloween") ? 1 : r.equals("morsering") ? 2 : 0;
        // Belohnungen
        pose.rHut = Rewards.active("ascy_hut");
        // Geburtstag: der Geburtstagshut wird automatisch getragen.
        if (Geheim.isBirthday()) pose.rHut = "geburtstag";
        pose.rRing = Rewards.active("ascy_ring");
        pose.rMond = Rewards.active("ascy_mond");
        pose.rAntenne = Rewards.active("ascy_antenne");
        pose.rSpur = Rewards.active("ascy_spur");
        pose.rSkin = Rewards.active("ascy_skin");
        // Fortschritts-Optik (Auren, Evolution)
        AscyProgressVisual.apply(pose, progress());
    }

    public static synchronized String accessory(String slot) {
        JsonObject a = data().getAsJsonObject("acc");
        return a.has(slot) ? a.get(slot).getAsString() : "";
    }
    /**
     * "weg" reads 0 until a path is set.
     */
    public static synchronized int path() { return data().has("weg") ? data.get("weg").getAsInt() : 0; }
    public static synchronized void setPath(int path) { data().addProperty("weg", path); save(); }

    /** Wurde bereits ein Weg vorgeschlagen? */
    public static synchronized boolean pathSuggested() {
        return data().has("wegVorschlag") && data.get("wegVorschlag").getAsBoolean();
    }
    public static synchronized void setPathSuggested() { data().addProperty("wegVorschlag", true); save(); }

    // --- Geloggte Runden für den Weg (höchstens 50) ---
    public static synchronized com.google.gson.JsonArray pathRounds() {
        // Returns the stored array itself, or a new empty one that is not stored.
        return data().has("wegRunden") ? data.getAsJsonArray("wegRunden") : new com.google.gson.JsonArray();
    }
    public static synchronized void debugClearPathRounds() {
        data().add("wegRunden", new com.google.gson.JsonArray());
        save();
    }
    /**
     * Keeps at most 50 rounds. Example: with 50 stored, start is 1, so 49 old ones plus the new
     * one remain.
     */
    public static synchronized void addPathRound(float k, float b, float s) {
        com.google.gson.JsonArray old = pathRounds();
        com.google.gson.JsonArray out = new com.google.gson.JsonArray();
        int start = Math.max(0, old.size() - 49); // die letzten 49 + die neue 50
        for (int i = start; i < old.size(); i++) out.add(old.get(i));
        com.google.gson.JsonArray r = new com.google.gson.JsonArray();
        r.add(new com.google.gson.JsonPrimitive(k));
        r.add(new com.google.gson.JsonPrimitive(b));
        r.add(new com.google.gson.JsonPrimitive(s));
        out.add(r);
        data.add("wegRunden", out);
        save();
    }

    /**
     * Converts the legacy XP number before the shared setter.
     */
    public static synchronized void debugSet(float hunger, float mood, int xp, int iron, int gold, int dia, int em) {
        debugSetExperience(hunger, mood, AscyLeveling.fromLegacyXp(xp), iron, gold, dia, em);
    }

    public static synchronized void debugSetExperience(float hunger, float mood, long xp,
                                                       int iron, int gold, int dia, int em) {
        data().addProperty("hunger", hunger);
        data.addProperty("mood", mood);
        data.addProperty("xp", xp);
        // Only an existing progress object is updated; one built later reads the level itself.
        if (progress != null) progress.rememberLevel(level());
        JsonObject f = data.getAsJsonObject("food");
        f.addProperty("eisen", iron); f.addProperty("gold", gold);
        f.addProperty("diamant", dia); f.addProperty("smaragd", em);
        save();
    }

    /**
     * Saves first, then drops all state, including the unreadable flag, so the next read below
     * reloads the file.
     */
    public static synchronized String debugReload() {
        save(); data = null; progress = null; unreadable = false;
        return "Hunger " + (int) hunger() + ", Laune " + (int) mood()
                + ", XP " + xp() + ", Eisen " + food(IRON) + ", Diamant " + food(DIAMOND);
    }

    /** Hat Ascy irgendein Futter vorrätig? */
    public static synchronized boolean hasFood() {
        for (int k = 0; k < FOOD_IDS.length; k++) if (food(k) > 0) return true;
        return false;
    }

    /**
     * Moves "ts" back by the given days and applies decay at once. Example: 2 days lowers hunger
     * by 20 and mood by 10, down to 50 at most.
     */
    public static synchronized void debugAge(double days) {
        data().addProperty("ts", System.currentTimeMillis() - (long) (days * 86_400_000d));
        decay();
    }
}
