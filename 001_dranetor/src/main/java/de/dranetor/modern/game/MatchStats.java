/*
 * Keeps Bedwars rounds for each account in one JSON file through JsonStore, whose validator
 * rejects any file with a bad shape or range in its accounts, rounds, fights or totals. begin
 * stores a round under "active". finish moves it into the bounded "rounds" history, adds its
 * counters to the account totals, and empties old round details when the file grows too large.
 * recover finishes any round left active from an earlier run as aborted. totals returns a copy,
 * and history returns the rounds newest first.
 */
package de.dranetor.modern.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Per-account round history and totals; round details are trimmed once the file exceeds 6 MiB. */
public final class MatchStats {
    /**
     * Converts RoundData to and from JSON trees, so RoundData's serialized field names must be the
     * keys that validateRound and finish read.
     */
    private static final Gson JSON = new Gson();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    /**
     * History limit per account. The validator enforces it on load, and finish enforces it on
     * write by keeping the newest 199 rounds and appending one.
     */
    private static final int MAX_ROUNDS = 200;
    private static final int MAX_BYTES = 6 * 1024 * 1024;
    private final JsonStore store;

    public MatchStats(Path directory) {
        // The lambda throws IllegalArgumentException at the first shape or range violation, so a
        // file is accepted only if every account passes.
        this.store = new JsonStore(directory.resolve("bedwars-stats.json"), root -> {
            JsonStore.requireObject(root, "accounts");
            if (root.has("version") && JsonStore.integer(root, "version", -1, 1, 1) != 1)
                throw new IllegalArgumentException("Statistikformat");
            for (var entry : JsonStore.object(root, "accounts").entrySet()) {
                // Account keys must be exactly 32 lowercase hex digits, so uppercase or hyphenated
                // ids are rejected.
                if (!entry.getKey().matches("[0-9a-f]{32}") || !entry.getValue().isJsonObject())
                    throw new IllegalArgumentException("Statistikkonto");
                JsonObject data = entry.getValue().getAsJsonObject();
                JsonStore.requireObject(data, "totals", "active");
                if (data.has("rounds") && !data.get("rounds").isJsonArray())
                    throw new IllegalArgumentException("Rundenverlauf");
                if (data.has("rounds") && data.getAsJsonArray("rounds").size() > MAX_ROUNDS)
                    throw new IllegalArgumentException("Zu viele Runden");
                // Only an active entry that carries an id is checked, so an empty active object
                // passes.
                if (data.has("active") && data.getAsJsonObject("active").has("id"))
                    validateRound(data.getAsJsonObject("active"), entry.getKey());
                if (data.has("rounds")) for (var row : data.getAsJsonArray("rounds")) {
                    if (!row.isJsonObject()) throw new IllegalArgumentException("Ungültige Runde");
                    validateRound(row.getAsJsonObject(), entry.getKey());
                }
                for (var item : JsonStore.object(data, "totals").entrySet())
                    if (!item.getValue().isJsonPrimitive() || !item.getValue().getAsJsonPrimitive().isNumber()
                            || JsonStore.number(JsonStore.object(data, "totals"), item.getKey(), -1) < 0)
                        throw new IllegalArgumentException("Ungültige Summe");
            }
        }, 8 * 1024 * 1024);
    }

    public boolean writable() { return store.writable(); }

    /**
     * The id must be 36 characters of lowercase hex and hyphens, and owner must equal the account
     * key. RUNNING is accepted because the active round is validated here as well.
     */
    private static void validateRound(JsonObject round, String owner) {
        if (!JsonStore.text(round, "id", "").matches("[a-f0-9-]{36}") || !owner.equals(JsonStore.text(round, "owner", ""))
                || !Set.of("RUNNING", "WIN", "LOSS", "ABORTED").contains(JsonStore.text(round, "outcome", "")))
            throw new IllegalArgumentException("Ungültiger Rundenbeleg");
        for (String key : new String[] {"started", "ended", "kills", "finals", "deaths", "finalDeaths", "beds", "clicks", "misses",
                "attempts", "hitsGiven", "hitsTaken", "unknownDamage"})
            if (!round.has(key) || JsonStore.number(round, key, -1) < 0)
                throw new IllegalArgumentException("Ungültiger Rundenwert");
        // Both arrays are required. A round holds at most 100 fights and 256 event strings, and
        // each event is at most 1024 characters.
        if (!round.has("fights") || !round.get("fights").isJsonArray()
                || round.getAsJsonArray("fights").size() > 100
                || !round.has("events") || !round.get("events").isJsonArray()
                || round.getAsJsonArray("events").size() > 256) throw new IllegalArgumentException("Ungültige Kampfereignisse");
        strings(round.getAsJsonArray("events"), 256);
        for (var entry : round.getAsJsonArray("fights")) {
            if (!entry.isJsonObject())
                throw new IllegalArgumentException("Ungültiger Kampf");
            JsonObject f = entry.getAsJsonObject();
            // Each fight needs an outcome of OPEN, WIN, LOSS or OTHER and an events array of at
            // most 128 strings.
            if (!Set.of("OPEN", "WIN", "LOSS", "OTHER").contains(JsonStore.text(f, "outcome", ""))
                    || !f.has("events") || !f.get("events").isJsonArray())
                throw new IllegalArgumentException("Ungültiger Kampfausgang");
            strings(f.getAsJsonArray("events"), 128);
            for (String key : new String[] {"started", "ended", "clicks", "misses", "attempts", "given",
                    "taken", "combo", "bestCombo", "sprintHits", "airHits", "ticks", "strafeTicks", "blockTicks",
                    "distanceSum", "strengthSum"})
                if (JsonStore.number(f, key, -1) < 0)
                    throw new IllegalArgumentException("Ungültiger Kampfwert");
        }
    }
    private static void strings(JsonArray array, int limit) {
        if (array.size() > limit) throw new IllegalArgumentException("Zu viele Ereignisse");
        for (var item : array)
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString() || item.getAsString().length() > 1024)
                throw new IllegalArgumentException("Ungültiges Ereignis");
    }

    public JsonObject snapshot() { return store.snapshot(); }

    /**
     * Each account whose active entry has an id gets that round finished as ABORTED. finish then
     * records it once and removes active, because the ids match.
     */
    public void recover(long now) throws java.io.IOException {
        for (var entry : JsonStore.object(store.snapshot(), "accounts").entrySet()) {
            JsonObject active = JsonStore.object(entry.getValue().getAsJsonObject(), "active");
            if (active.has("id")) { // a round still active from an earlier start is closed as aborted
                RoundData round = JSON.fromJson(active, RoundData.class);
                round.outcome = "ABORTED";
                round.reason = "Vorheriger Spielstart ohne Rundenabschluss";
                // ended is never earlier than started: started 5000 with now 4000 gives ended
                // 5000.
                round.ended = Math.max(round.started, now);
                finish(round);
            }
        }
    }

    /**
     * Calling begin again with the same id leaves the stored copy unchanged. A different id
     * replaces the previous active round without finishing it.
     */
    public void begin(RoundData round) throws java.io.IOException {
        store.update(root -> {
            // Every write stamps version 1, the only version the validator accepts.
            root.addProperty("version", 1);
            JsonObject accounts = JsonStore.ensure(root, "accounts");
            JsonObject account = JsonStore.ensure(accounts, round.owner);
            JsonObject previous = JsonStore.object(account, "active");
            if (!round.id.equals(JsonStore.text(previous, "id", "")))
                account.add("active", JSON.toJsonTree(round));
        });
    }

    public void finish(RoundData round) throws java.io.IOException {
        store.update(root -> {
            root.addProperty("version", 1);
            JsonObject account = JsonStore.ensure(JsonStore.ensure(root, "accounts"), round.owner);
            JsonArray rounds = account.has("rounds") ? account.getAsJsonArray("rounds") : new JsonArray();
            if (rounds.asList().stream().anyMatch(r -> r.isJsonObject() && round.id.equals(JsonStore.text(r.getAsJsonObject(), "id", ""))))
                return; // finishing twice never doubles statistics
            // Copies only the newest MAX_ROUNDS - 1 entries, so the appended round makes at most
            // 200. With 200 stored, i starts at 1 and keeps 199 plus the new one; with 5 stored, i
            // starts at 0.
            JsonArray bounded = new JsonArray();
            for (int i = Math.max(0, rounds.size() - MAX_ROUNDS + 1); i < rounds.size(); i++) bounded.add(rounds.get(i));
            bounded.add(JSON.toJsonTree(round));
            account.add("rounds", bounded);
            JsonObject active = JsonStore.object(account, "active");
            // active is removed only when it holds this same round, so finishing an older round
            // leaves a newer active one in place.
            if (round.id.equals(JsonStore.text(active, "id", ""))) account.remove("active");
            JsonObject totals = JsonStore.ensure(account, "totals");
            // Counters are read back from the serialized tree, so totals follow RoundData's JSON
            // field names, and a counter absent there adds 0.
            JsonObject rawRound = JSON.toJsonTree(round).getAsJsonObject();
            for (String key : new String[] {"kills", "finals", "deaths", "finalDeaths", "beds", "clicks", "misses",
                    "attempts", "hitsGiven", "hitsTaken", "unknownDamage"}) add(totals, key, JsonStore.number(rawRound, key, 0));
            add(totals, "observedSeconds", round.seconds());
            add(totals, "rounds", 1);
            // A win extends the streak and raises bestStreak to match it; for example, streak 2
            // and bestStreak 2 followed by a WIN give 3 and 3. A loss resets the streak to 0. Any
            // other outcome counts as aborted and leaves the streak unchanged.
            if (round.outcome.equals("WIN")) { add(totals, "wins", 1); add(totals, "streak", 1);
                totals.addProperty("bestStreak", Math.max(JsonStore.number(totals, "bestStreak", 0), JsonStore.number(totals, "streak", 0))); }
            else if (round.outcome.equals("LOSS")) { add(totals, "losses", 1); totals.addProperty("streak", 0); }
            else add(totals, "aborted", 1);
            if (round.partial) add(totals, "partial", 1);
            add(totals, "fights", round.fights.size());
            trimDetails(root);
        });
    }

    /**
     * Empties events and fights of rounds from all accounts, earliest started first, until the
     * pretty-printed root fits in MAX_BYTES or every round has been compacted. The list holds the
     * same objects as root, so each change lands in root directly.
     */
    private static void trimDetails(JsonObject root) {
        List<JsonObject> allRounds = new ArrayList<>();
        for (var accountEntry : JsonStore.object(root, "accounts").entrySet()) {
            JsonObject account = accountEntry.getValue().getAsJsonObject();
            if (account.has("rounds"))
                for (var round : account.getAsJsonArray("rounds")) allRounds.add(round.getAsJsonObject());
        }
        // The oldest rounds lose their events and fights first; totals stay untouched.
        allRounds.sort(Comparator.comparingDouble(round -> JsonStore.number(round, "started", 0)));
        int compacted = 0;
        // The whole root is serialized again after each compaction, and compacted ends the loop
        // when trimming cannot get under the limit.
        while (PRETTY.toJson(root).getBytes(StandardCharsets.UTF_8).length > MAX_BYTES && compacted < allRounds.size()) {
            JsonObject round = allRounds.get(compacted++);
            round.add("events", new JsonArray());
            round.add("fights", new JsonArray());
            round.addProperty("recordingTruncated", true);
        }
    }

    /**
     * Clamps both the old total and value to at least 0, then caps the sum at 9E15, below 2^53,
     * where doubles still hold every integer exactly. Example: an old total of -3 plus a value of
     * 4 stores 4.
     */
    private static void add(JsonObject totals, String key, double value) {
        totals.addProperty(key, Math.min(9E15, Math.max(0, JsonStore.number(totals, key, 0)) + Math.max(0, value)));
    }

    public JsonObject totals(String owner) {
        return JsonStore.object(JsonStore.object(JsonStore.object(store.snapshot(), "accounts"), owner), "totals").deepCopy();
    }

    /**
     * Deserializes each stored round and reverses the list so the most recently finished round
     * comes first. The returned list cannot be modified.
     */
    public java.util.List<RoundData> history(String owner) {
        JsonObject account = JsonStore.object(JsonStore.object(store.snapshot(), "accounts"), owner);
        java.util.List<RoundData> result = new ArrayList<>();
        if (account.has("rounds")) for (var entry : account.getAsJsonArray("rounds")) result.add(JSON.fromJson(entry, RoundData.class));
        Collections.reverse(result);
        return List.copyOf(result);
    }
}
