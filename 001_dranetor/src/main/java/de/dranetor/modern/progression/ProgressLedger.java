/*
 * Keeps a player's progression in one JSON file through JsonStore, which is built with this
 * class's validate method and a 16 MiB limit. The file holds ranked round entries tagged with an
 * owner, modern and legacy career XP, per-source credit totals, and per-owner scopes with season
 * reward claims, a season goal and a pause flag. Every change runs as a lambda passed to
 * store.update on the root object. A successful change raises the in-memory revision counter.
 * ranked() rebuilds an owner's entries and passes them to RankedRules.compute, and rewards() and
 * enrichMobile() use the resulting state.
 */
package de.dranetor.modern.progression;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.social.FriendSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class ProgressLedger {
    private static final Gson JSON = new Gson();
    /**
     * Upper bound on the stored entries array, checked by validate, round and importLegacy.
     */
    public static final int MAX_ROUNDS = 10000;
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private final JsonStore store;
    private final java.nio.file.Path file;
    private final LongSupplier clock;
    /**
     * Lives only in memory and starts at 0 for each instance; it goes up once per mutation that
     * changed data and is read through revision().
     */
    private long revision;

    public ProgressLedger(java.nio.file.Path directory) {
        this(directory, System::currentTimeMillis);
    }

    /**
     * The clock gives the upper bound for round start times and the timestamp for credit XP, so a
     * fixed clock makes both repeatable.
     */
    public ProgressLedger(java.nio.file.Path directory, LongSupplier clock) {
        this.clock = clock;
        this.file = directory.resolve("progression.json");
        this.store = new JsonStore(this.file, ProgressLedger::validate, MAX_BYTES);
    }

    /**
     * Rejects a document by throwing IllegalArgumentException at the first bad section.
     */
    private static void validate(JsonObject root) {
        for (String key : List.of("modernXp", "legacyXp"))
            if (JsonStore.integer(root, key, root.has(key) ? -1 : 0, 0, Integer.MAX_VALUE) < 0)
                throw new IllegalArgumentException("Karriere-XP");
        JsonStore.requireObject(root, "dailyClaims", "days", "scopes", "legacyCareer", "imports");
        for (var scope : JsonStore.object(root, "scopes").entrySet()) {
            // Scope keys are owner strings and must pass the same owner rule as round entries.
            if (!validOwner(scope.getKey()) || !scope.getValue().isJsonObject())
                throw new IllegalArgumentException("Fortschrittskonto");
            JsonObject value = scope.getValue().getAsJsonObject();
            JsonStore.requireObject(value, "claimed", "goal");
            if (value.has("pause") && (!value.get("pause").isJsonPrimitive() || !value.getAsJsonPrimitive("pause").isBoolean()))
                throw new IllegalArgumentException("Ranked-Pause");
            // Claim keys are season numbers of one to six digits, and their values are tiers 0..6.
            for (var claim : JsonStore.object(value, "claimed").entrySet())
                if (!claim.getKey().matches("[0-9]{1,6}") || JsonStore.integer(JsonStore.object(value, "claimed"), claim.getKey(), -1, 0, 6) < 0)
                    throw new IllegalArgumentException("Saisonbeleg");
            if (value.has("goal")) {
                JsonObject goal = value.getAsJsonObject("goal");
                // A tier fallback of -2 rejects a missing or invalid tier while still accepting
                // -1, which stands for no goal.
                if (JsonStore.integer(goal, "season", -1, 0, 100000) < 0
                    || JsonStore.integer(goal, "tier", -2, -1, 6) < -1)
                    throw new IllegalArgumentException("Saisonziel");
            }
        }
        // Credit keys must be 36 characters of lowercase hex and dashes, the same shape as
        // receipts, and totals must be non-negative.
        for (var e : JsonStore.object(root, "dailyClaims").entrySet())
            if (!e.getKey().matches("[a-f0-9-]{36}")
                || JsonStore.integer(JsonStore.object(root, "dailyClaims"), e.getKey(), -1, 0, Integer.MAX_VALUE) < 0)
                throw new IllegalArgumentException("Tages-XP-Beleg");
        if (root.has("entries")) {
            if (!root.get("entries").isJsonArray()
                || root.getAsJsonArray("entries").size() > MAX_ROUNDS)
                throw new IllegalArgumentException("Ranked-Archivgrenze");
            for (var raw : root.getAsJsonArray("entries")) {
                if (!raw.isJsonObject())
                    throw new IllegalArgumentException("Ranked-Eintrag");
                JsonObject r = raw.getAsJsonObject();
                if (!validOwner(JsonStore.text(r, "owner", "")) || !JsonStore.text(r, "receipt", "").matches("[a-f0-9-]{36}"))
                    throw new IllegalArgumentException("Rundenbesitz");
                // Runs the full round check for its exceptions only and drops the result;
                // Long.MAX_VALUE removes the not-in-the-future bound for stored rounds.
                entry(r, Long.MAX_VALUE);
            }
        }
    }

    /**
     * An owner is valid if it has at most 280 characters, contains an @, and has no control
     * characters.
     */
    private static boolean validOwner(String owner) {
        return owner.length() <= 280 && owner.contains("@") && !owner.matches(".*[\\p{Cntrl}].*");
    }

    /**
     * A fallback of -1 makes the key required, because absence then throws; a fallback of 0 makes
     * it optional.
     */
    private static int number(JsonObject o, String key, int fallback, int max) {
        int n = JsonStore.integer(o, key, fallback, 0, max);
        if (n < 0)
            throw new IllegalArgumentException("Ungültige Runde: " + key);
        return n;
    }

    /**
     * Converts one JSON round into an Entry, throwing IllegalArgumentException on any bad field;
     * now is the latest start time accepted.
     */
    public static RankedRules.Entry entry(JsonObject input, long now) {
        long id;
        try {
            // longValueExact rejects fractional and overflowing ids, and a missing id fails inside
            // the try, so every such case becomes the same error.
            id = input.get("id").getAsBigDecimal().longValueExact();
        } catch (RuntimeException bad) {
            throw new IllegalArgumentException("Rundenbeginn");
        }
        if (id <= 0 || id > now)
            throw new IllegalArgumentException("Rundenbeginn");
        RankedRules.Entry e = new RankedRules.Entry();
        e.id = id;
        e.map = FriendSession.plain(JsonStore.text(input, "map", ""), 100);
        // Flags may be absent, but a flag that is present must be a JSON boolean; only won is
        // required.
        for (String k : List.of("won", "sim", "unrated", "mvp", "abrupt", "crashed", "disconnect", "party", "pause"))
            if (input.has(k) && (!input.get(k).isJsonPrimitive() || !input.getAsJsonPrimitive(k).isBoolean()))
                throw new IllegalArgumentException("Rundenkennzeichen");
        if (!input.has("won"))
            throw new IllegalArgumentException("Rundenergebnis");
        e.won=JsonStore.bool(input,"won");
        e.sim=JsonStore.bool(input,"sim"); e.sharedBy=JsonStore.text(input,"sharedBy","");
        e.unrated=JsonStore.bool(input,"unrated"); e.mvp=JsonStore.bool(input,"mvp");
        e.crashed=JsonStore.bool(input,"crashed"); e.abrupt=JsonStore.bool(input,"abrupt");
        e.disconnect=JsonStore.bool(input,"disconnect");
        e.party=JsonStore.bool(input,"party");
        // Kills, finals, beds and deaths are required, while score, duration, place and teams
        // default to 0.
        e.kills=number(input,"kills",-1,1000); e.finals=number(input,"finals",-1,1000); e.beds=number(input,"beds",-1,8); e.deaths=number(input,"deaths",-1,1000);
        e.score=number(input,"score",0,100);
        // Accepts the older key duration when durationSec is absent; both are capped at 21600
        // seconds, which is six hours.
        e.durationSec=number(input,input.has("durationSec")?"durationSec":"duration",0,6*60*60);
        e.place=number(input,"place",0,8); e.teams=number(input,"teams",0,8);
        // Place is only compared with teams when the team count is known; with teams 0, any place
        // from 0 to 8 passes.
        if(e.teams>0&&e.place>e.teams)throw new IllegalArgumentException("Endplatz");
        // Lobby uses -1 as both fallback and minimum, so a missing or invalid lobby becomes -1
        // instead of failing.
        e.lobby=JsonStore.integer(input,"lobby",-1,-1,1000);
        return e;
    }

    public java.nio.file.Path file() { return file; }

    public long revision() { return revision; }

    public JsonObject snapshot() { return store.snapshot(); }

    /**
     * Indexes every computed game by id across all seasons, then adds rating after the game and
     * rating change to each matching object in mobile's rounds array. Rounds without a match and
     * non-object items are left unchanged.
     */
    public static void enrichMobile(JsonObject mobile, RankedRules.State state) {
        HashMap<Long, RankedRules.Game> games = new HashMap<>();
        for (RankedRules.Season season : state.seasons)
            for (RankedRules.Game game : season.games)
                games.put(game.id, game);
        JsonElement rounds = mobile.get("rounds");
        if (rounds != null && rounds.isJsonArray())
            for (JsonElement raw : rounds.getAsJsonArray()) {
                if (!raw.isJsonObject())
                    continue;
                JsonObject r = raw.getAsJsonObject();
                RankedRules.Game game = games.get((long) JsonStore.number(r, "id", 0));
                if (game != null) {
                    r.addProperty("rp", game.after);
                    r.addProperty("delta", game.delta);
                }
            }
        // seasonStart is only added while the current season number is at least 1.
        if (state.current().number >= 1)
            mobile.addProperty("seasonStart", state.current().begins());
    }

    /**
     * Returns the live array when present, so changes made inside an update act on the stored
     * document; otherwise the caller must attach the new array itself.
     */
    private static JsonArray entries(JsonObject o) {
        return o.has("entries") ? o.getAsJsonArray("entries") : new JsonArray();
    }

    public RankedRules.State ranked(String owner, long now) {
        ArrayList<RankedRules.Entry> entries = new ArrayList<>();
        for (JsonElement raw : entries(store.snapshot())) {
            JsonObject r = raw.getAsJsonObject();
            // Rounds that start after now are filtered out here, before entry would reject them
            // for being in the future.
            if (owner.equals(JsonStore.text(r, "owner", "")) && JsonStore.number(r, "id", 0) <= now)
                entries.add(entry(r, now));
        }
        return RankedRules.compute(entries, null, now);
    }

    /**
     * Example: 3 kills, 1 final kill, 1 bed and a win give 5 + 6 + 5 + 8 + 30 = 54 XP.
     */
    public static int roundXp(RankedRules.Entry e) {
        return 5 + e.kills * 2 + e.finals * 5 + e.beds * 8 + (e.won ? 30 : 0);
    }

    /**
     * Non-positive amounts are ignored. The sums run in double, so the clamp at Integer.MAX_VALUE
     * holds without int overflow. XP is also added to the day bucket for the Europe/Berlin date of
     * time.
     */
    private static void xp(JsonObject root, int amount, long time, String reason) {
        if (amount <= 0)
            return;
        root.addProperty("modernXp", Math.min(Integer.MAX_VALUE, JsonStore.number(root, "modernXp", 0) + amount));
        JsonObject days = JsonStore.ensure(root, "days");
        String day = Instant.ofEpochMilli(time).atZone(ZoneId.of("Europe/Berlin")).toLocalDate().toString();
        days.addProperty(day, Math.min(Integer.MAX_VALUE, JsonStore.number(days, day, 0) + amount));
        root.addProperty("lastXp", amount);
        root.addProperty("lastReason", reason);
    }

    /**
     * An unrated round counts as paused by default.
     */
    public boolean round(String receipt, String owner, RankedRules.Entry e) throws IOException {
        return round(receipt, owner, e, e.unrated);
    }

    /**
     * Returns false without storing anything for simulated or shared rounds, and for duplicates. A
     * duplicate is a round with the same receipt, or the same owner with the same start id.
     */
    public boolean round(String receipt, String owner, RankedRules.Entry e, boolean paused) throws IOException {
        if (!receipt.matches("[a-f0-9-]{36}") || !validOwner(owner))
            throw new IllegalArgumentException("Rundenbeleg");
        if (e.sim || !e.sharedBy.isEmpty()) return false;
        JsonObject data = JSON.toJsonTree(e).getAsJsonObject();
        // Re-checks the serialized entry against the current clock, so a start time in the future
        // throws before the store is touched.
        entry(data, clock.getAsLong());
        data.addProperty("owner", owner); data.addProperty("receipt", receipt);
        data.addProperty("pause", paused);
        // The lambda cannot assign a local variable, so a one-element array carries the result out
        // of the update.
        boolean[] added = new boolean[1];
        store.update(root -> {
            JsonArray all = entries(root);
            for (JsonElement raw : all) {
                JsonObject r = raw.getAsJsonObject();
                if (receipt.equals(JsonStore.text(r, "receipt", "")) || owner.equals(JsonStore.text(r, "owner", "")) && JsonStore.number(r, "id", 0) == e.id)
                    return;
            }
            // A full archive throws, so no XP or counters are recorded for a round that was not
            // stored.
            if (all.size() >= MAX_ROUNDS)
                throw new IllegalArgumentException("Ranked-Archiv voll");
            all.add(data);
            root.add("entries", all);
            // Crashed rounds are archived but earn no XP and do not count toward rounds, wins or
            // finals.
            if (!e.crashed) {
                // The round start id serves as the XP timestamp, so XP lands in the day the round
                // began.
                xp(root, roundXp(e), e.id, "Hypixel-Runde" + (e.won ? " gewonnen" : ""));
                root.addProperty("rounds", JsonStore.number(root, "rounds", 0) + 1.0);
                root.addProperty("wins", JsonStore.number(root, "wins", 0) + (e.won ? 1 : 0));
                root.addProperty("finals", JsonStore.number(root, "finals", 0) + e.finals);
            }
            added[0] = true;
        });
        if (added[0]) revision++;
        return added[0];
    }

    public void daily(String source, int total) throws IOException {
        credit(source, total, "Ascy-Tagesaufgaben");
    }

    public void training(String source, int total) throws IOException {
        credit(source, total, "Training");
    }

    /**
     * total is cumulative for a source, and only the increase over the recorded total is credited.
     * Example: recorded 40, total 100 gives 60 XP and records 100, and a later call with 100 or 80
     * changes nothing. daily and training share the dailyClaims map.
     */
    private void credit(String source, int total, String reason) throws IOException {
        if (!source.matches("[a-f0-9-]{36}") || total < 0)
            throw new IllegalArgumentException("Karriere-XP");
        boolean[] added = new boolean[1];
        store.update(root -> {
            JsonObject claims = JsonStore.ensure(root, "dailyClaims");
            int previous = JsonStore.integer(claims, source, 0, 0, Integer.MAX_VALUE);
            if (total <= previous)
                return;
            xp(root, total - previous, clock.getAsLong(), reason);
            claims.addProperty(source, total);
            added[0] = true;
        });
        if (added[0]) revision++;
    }

    /**
     * Sums modern and legacy XP and clamps the result to the int range.
     */
    public int xp() {
        JsonObject d = store.snapshot();
        return (int) Math.min(Integer.MAX_VALUE, JsonStore.number(d, "modernXp", 0) + JsonStore.number(d, "legacyXp", 0));
    }

    /**
     * need(1) = 150 and need(2) = 225; each level costs 75 XP more than the one before.
     */
    public static int need(int level) {
        return 150 + 75 * (level - 1);
    }

    /**
     * Returns level, XP into that level, and XP needed for it. Example: 400 XP minus 150 leaves
     * 250, minus 225 leaves 25, which gives {3, 25, 300}.
     */
    public int[] level() {
        int xp = xp(), level = 1;
        for (; xp >= need(level); level++)
            xp -= need(level);
        return new int[] { level, xp, need(level) };
    }

    public static int displayLevel(int raw) {
        return Math.min(raw, 250);
    }

    /**
     * Example: raw 500 gives 1 star and raw 300 gives 0; the result reaches its cap of 10 at raw
     * 2750.
     */
    public static int stars(int raw) {
        return raw <= 250 ? 0 : Math.min(10, (raw - 250) / 250);
    }

    public static String title(int level) {
        return level >= 30 ? "Legende" : level >= 20 ? "Clutch-König"
            : level >= 15 ? "Bett-Brecher" : level >= 10 ? "Rusher"
            : level >= 5 ? "Bridger" : "Neuling";
    }

    /**
     * Creates the scopes object and the owner's object if missing, so it is only called inside
     * updates.
     */
    private static JsonObject scope(JsonObject root, String owner) {
        return JsonStore.ensure(JsonStore.ensure(root, "scopes"), owner);
    }

    /**
     * Counts the owner's unrated rounds whose pause flag is set; entries without a pause key fall
     * back to their legacy flag.
     */
    public long pausedRounds(String owner) {
        return entries(store.snapshot()).asList().stream().map(JsonElement::getAsJsonObject)
            .filter(r -> owner.equals(JsonStore.text(r, "owner", "")) && JsonStore.bool(r, "unrated")
                && (r.has("pause") ? JsonStore.bool(r, "pause") : JsonStore.bool(r, "legacy"))).count();
    }

    public boolean paused(String owner) {
        // Reads without creating anything, so an unknown owner simply gives the value
        // JsonStore.bool returns for an absent key.
        return JsonStore.bool(JsonStore.object(store.object("scopes"), owner), "pause");
    }

    public void paused(String owner, boolean value, boolean running) throws IOException {
        // The pause state may only change between rounds, so round accounting cannot switch during
        // a match.
        if (running)
            throw new IllegalStateException("Pause nur vor einer Runde ändern");
        store.update(root -> scope(root, owner).addProperty("pause", value));
        // Increments the revision unconditionally, even when the value is unchanged.
        revision++;
    }

    public int goal(String owner, long now) {
        JsonObject goal = JsonStore.object(JsonStore.object(store.object("scopes"), owner), "goal");
        // A goal only applies in the season it was set for; in any other season the result is -1.
        return JsonStore.number(goal, "season", -1) == RankedRules.season(now)
            ? JsonStore.integer(goal, "tier", -1, -1, 6) : -1;
    }

    /**
     * Steps the goal to the next tier, starting one above the current peak. Example: peak tier 2
     * gives a minimum of 3, then 3, 4, 5 and 6, then 7, which turns into -1. After -1, the next
     * call begins again at 3.
     */
    public void cycleGoal(String owner, RankedRules.State s, long now) throws IOException {
        int min = RankedRules.tier(s.current().peak) + 1;
        int old = goal(owner, now);
        int next = old < 0 ? min : old + 1;
        store.update(root -> {
            JsonObject goal = new JsonObject();
            goal.addProperty("season", RankedRules.season(now));
            goal.addProperty("tier", next < 7 && min < 7 ? Math.max(next, min) : -1);
            scope(root, owner).add("goal", goal);
        });
        revision++;
    }

    /**
     * Pays each finished season with at least one round once, recording the peak tier under the
     * season number so repeated calls pay nothing. The current season goal pays once, guarded by a
     * goalDone key for that season.
     */
    public void rewards(String owner, RankedRules.State s, long now) throws IOException {
        boolean[] changed = new boolean[1];
        store.update(root -> {
            JsonObject scoped = scope(root, owner);
            JsonObject claims = JsonStore.ensure(scoped, "claimed");
            for (RankedRules.Season season : s.seasons)
                if (season.number >= 1 && season.finished(now) && season.rounds > 0
                    && !claims.has(String.valueOf(season.number))) {
                    int tier = RankedRules.tier(season.peak);
                    claims.addProperty(String.valueOf(season.number), tier);
                    xp(root, RankedRules.rewardXp(tier), now,
                        "Saison " + season.number + " · " + RankedRules.TIERS[tier]);
                    changed[0] = true;
                }
            JsonObject goal = JsonStore.object(scoped, "goal");
            int g = JsonStore.number(goal, "season", -1) == RankedRules.season(now)
                ? JsonStore.integer(goal, "tier", -1, -1, 6) : -1;
            String key = "goalDone" + RankedRules.season(now);
            if (g >= 0 && RankedRules.goalReached(s, g) && !scoped.has(key)) {
                scoped.addProperty(key, g);
                xp(root, RankedRules.goalXp(s, g), now, "Saisonziel " + RankedRules.TIERS[g]);
                changed[0] = true;
            }
        });
        if (changed[0]) revision++;
    }

    /**
     * Imports up to three older files from directory for owner and returns the number of rounds
     * prepared from them, which can include rounds already stored. A matching content hash from an
     * earlier import returns 0 without writing.
     */
    public int importLegacy(java.nio.file.Path directory, String owner) throws IOException {
        if (!validOwner(owner))
            throw new IllegalArgumentException("Kontozuordnung");
        ArrayList<JsonObject> rounds = new ArrayList<>();
        JsonObject career = new JsonObject(), ranked = new JsonObject();
        StringBuilder hashes = new StringBuilder();
        for (String name : List.of("runden/index.json", "karriere.json", "ranked.json")) {
            java.nio.file.Path p = directory.resolve(name);
            if (!java.nio.file.Files.isRegularFile(p))
                continue;
            byte[] bytes;
            try (InputStream in = java.nio.file.Files.newInputStream(p)) {
                // Reading one byte past the limit is how an oversized file is detected without
                // loading all of it.
                bytes = in.readNBytes(8 * 1024 * 1024 + 1);
            }
            if (bytes.length > 8 * 1024 * 1024)
                throw new IOException("Legacy-Datei zu groß");
            // The hex SHA values of the files present are joined in fixed order, so a change to
            // any file changes the import hash.
            hashes.append(java.util.HexFormat.of().formatHex(JsonStore.sha(bytes)));
            // Malformed JSON makes the Gson parser throw, which aborts the import.
            JsonElement json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (name.startsWith("runden")) {
                if (!json.isJsonArray() || json.getAsJsonArray().size() > 5000)
                    throw new IOException("Rundenindex");
                for (JsonElement raw : json.getAsJsonArray()) {
                    if (!raw.isJsonObject())
                        continue;
                    // Invalid rows throw IllegalArgumentException from entry and are skipped,
                    // while the rest of the file still imports.
                    try {
                        RankedRules.Entry e = entry(raw.getAsJsonObject(), clock.getAsLong());
                        if (e.sim || !e.sharedBy.isEmpty())
                            continue;
                        JsonObject copy = JSON.toJsonTree(e).getAsJsonObject();
                        copy.addProperty("owner", owner);
                        // Name-based UUID from owner and start id, so the same legacy round always
                        // gets the same receipt.
                        copy.addProperty("receipt", UUID.nameUUIDFromBytes((owner + ":legacy:" + e.id)
                            .getBytes(StandardCharsets.UTF_8)).toString());
                        copy.addProperty("legacy", true);
                        rounds.add(copy);
                    } catch (IllegalArgumentException ignored) {
                        // Invalid history rows are skipped.
                    }
                }
            } else if (name.equals("karriere.json")) {
                career = json.getAsJsonObject();
                if (JsonStore.integer(career, "xp", -1, 0, Integer.MAX_VALUE) < 0)
                    throw new IOException("Legacy-Karriere-XP");
            } else ranked = json.getAsJsonObject();
        }
        if (hashes.isEmpty())
            throw new IOException("Kein Legacy-Fortschritt");
        String hash = hashes.toString();
        if (hash.equals(JsonStore.text(store.object("imports"), owner, "")))
            return 0;
        if (!store.writable())
            throw new IOException("Beschädigter Fortschritt bleibt erhalten");
        if (java.nio.file.Files.exists(file))
            java.nio.file.Files.copy(file, file.resolveSibling(file.getFileName() + ".before-import-" + System.nanoTime() + ".json"));
        // career and ranked are reassigned in the loop, so the lambda needs these effectively
        // final copies.
        JsonObject base = career, oldRanked = ranked;
        ArrayList<RankedRules.Entry> imported = new ArrayList<>();
        for (JsonObject r : rounds)
            imported.add(entry(r, clock.getAsLong()));
        // Computes seasons from the imported rounds alone to find which ones are already finished.
        RankedRules.State importState = RankedRules.compute(imported, null, clock.getAsLong());
        store.update(root -> {
            JsonArray all = entries(root);
            HashSet<String> ids = new HashSet<>();
            for (JsonElement existing : all) {
                JsonObject stored = existing.getAsJsonObject();
                ids.add(JsonStore.text(stored, "owner", "") + ":" + (long) JsonStore.number(stored, "id", 0));
            }
            for (JsonObject queued : rounds)
                if (ids.add(owner + ":" + (long) JsonStore.number(queued, "id", 0)))
                    all.add(queued);
            if (all.size() > MAX_ROUNDS)
                throw new IllegalArgumentException("Ranked-Archivgrenze");
            root.add("entries", all);
            if (!base.entrySet().isEmpty()) {
                // Takes the maximum instead of adding, so a repeated import never doubles legacy
                // XP.
                root.addProperty("legacyXp", Math.max(JsonStore.number(root, "legacyXp", 0), JsonStore.number(base, "xp", 0)));
                root.add("legacyCareer", base.deepCopy());
            }
            JsonObject scoped = scope(root, owner);
            JsonObject claims = JsonStore.ensure(scoped, "claimed");
            for (RankedRules.Season season : importState.seasons)
                if (season.number >= 1 && season.rounds > 0 && season.finished(clock.getAsLong()))
                    claims.addProperty(String.valueOf(season.number), RankedRules.tier(season.peak));
            for (var claim : JsonStore.object(oldRanked, "claimed").entrySet())
                if (claim.getKey().matches("[0-9]{1,6}")
                    && JsonStore.integer(JsonStore.object(oldRanked, "claimed"), claim.getKey(), -1, 0, 6) >= 0)
                    claims.add(claim.getKey(), claim.getValue().deepCopy());
            for (var carried : oldRanked.entrySet())
                if (carried.getKey().matches("goalDone[0-9]{1,6}"))
                    scoped.add(carried.getKey(), carried.getValue().deepCopy());
            JsonObject g = JsonStore.object(oldRanked, "goal");
            // The old goal is copied if its tier is -1 to 6 and its season is 0 or more.
            if (JsonStore.integer(g, "tier", -2, -1, 6) >= -1 && JsonStore.number(g, "season", -1) >= 0)
                scoped.add("goal", g.deepCopy());
            JsonStore.ensure(root, "imports").addProperty(owner, hash);
        });
        revision++;
        return rounds.size();
    }
}
