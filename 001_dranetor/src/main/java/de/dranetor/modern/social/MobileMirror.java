/*
 * Keeps a per-owner JSON file that mirrors a phone companion: local round summaries, the phone's
 * own mirror data (its rounds, notes and goal plan) and a pending food grant. Rounds enter through
 * record, collectDaily and importLegacy, each of which passes them through cleanRound and then
 * merge, which removes duplicates by id and receipt, drops rounds past retention and caps count
 * and size. accept stores what the phone sends and sets the in-memory confirmation, and payload
 * builds what goes back. Food grants wait as pending until settle hands them to the FoodSink and
 * records the acknowledged id. account, mirror and the note, voice and plan readers return empty
 * results unless the mirror is both enabled and confirmed.
 */
package de.dranetor.modern.social;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.module.general.MobileGoal;
import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class MobileMirror {
    /**
     * Ninety days in milliseconds (90 × 86,400,000 = 7,776,000,000); round ids are compared
     * against now minus this value.
     */
    private static final long RETENTION = 90L * 24 * 60 * 60 * 1000;

    private final JsonStore store;
    private final Path file;
    private final String owner;
    private final FoodSink food;
    /**
     * Set only by accept, from the phone's enabled flag. It is cleared by invalidate, by
     * enabled(boolean) and by an empty account in accept. It is not persisted, so each new
     * instance starts unconfirmed.
     */
    private boolean confirmed;

    public MobileMirror(Path directory, String owner, FoodSink food) {
        this.owner = owner;
        this.food = food;
        // The file name carries the hex of JsonStore.sha over the owner's UTF-8 bytes, so each
        // owner gets a separate file and the raw owner string stays out of the path.
        String hash = HexFormat.of().formatHex(JsonStore.sha(owner.getBytes(StandardCharsets.UTF_8)));
        file = directory.resolve("handy-privat-" + hash + ".json");
        // validate is handed to the store as its shape check for the document.
        store = new JsonStore(file, MobileMirror::validate);
    }

    /**
     * Throws IllegalArgumentException when a present field has the wrong shape; absent fields are
     * allowed. Stored rounds are checked with cleanRound at now = Long.MAX_VALUE, so no id counts
     * as lying in the future.
     */
    private static void validate(JsonObject o) {
        JsonStore.requireObject(o, "mirror", "pending");
        if (o.has("enabled") && (!o.get("enabled").isJsonPrimitive()
                || !o.getAsJsonPrimitive("enabled").isBoolean()))
            throw new IllegalArgumentException("Handy-Freigabe");
        if (o.has("device") && !JsonStore.text(o, "device", "").matches("[a-f0-9]{32}"))
            throw new IllegalArgumentException("Handy-Gerät");
        if (o.has("account") && !JsonStore.text(o, "account", "").matches("[A-Za-z0-9_]{3,20}"))
            throw new IllegalArgumentException("Handy-Konto");
        if (o.has("rounds")) {
            if (!o.get("rounds").isJsonArray() || o.getAsJsonArray("rounds").size() > 5000)
                throw new IllegalArgumentException("Handy-Runden");
            for (JsonElement r : o.getAsJsonArray("rounds"))
                if (!r.isJsonObject() || cleanRound(r.getAsJsonObject(), Long.MAX_VALUE) == null)
                    throw new IllegalArgumentException("Handy-Runde");
        }
        if (o.has("pending")) {
            JsonObject p = o.getAsJsonObject("pending");
            // A count outside 1..7 falls back to 0 and therefore fails the < 1 test.
            if (!uuid(JsonStore.text(p, "id", "")) || JsonStore.integer(p, "count", 0, 1, 7) < 1)
                throw new IllegalArgumentException("Offenes Futterpaket");
        }
        if (o.has("foodAck") && !uuid(JsonStore.text(o, "foodAck", "")))
            throw new IllegalArgumentException("Futter-Bestätigung");
    }

    /**
     * Accepts only lowercase hyphenated UUID text, the form UUID.toString produces.
     */
    private static boolean uuid(String s) {
        return s.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    public Path file() {
        return file;
    }

    public boolean enabled() {
        return store.bool("enabled");
    }

    /**
     * Requires both the persisted switch and a confirmation from accept in this session.
     */
    public boolean active() {
        return enabled() && confirmed;
    }

    public void invalidate() {
        confirmed = false;
    }

    public void enabled(boolean on) throws IOException {
        store.update(o -> {
            o.addProperty("enabled", on);
            // The device id is created once, as 32 lowercase hex characters matching validate's
            // pattern, and it is kept across later toggles.
            if (on && !o.has("device"))
                o.addProperty("device", UUID.randomUUID().toString().replace("-", ""));
        });
        // Any toggle means a fresh accept is needed before active() is true again.
        invalidate();
    }

    public String account() {
        return active() ? store.text("account", "") : "";
    }

    public JsonObject mirror() {
        return active() ? store.object("mirror") : new JsonObject();
    }

    /**
     * Locally recorded rounds, not gated by active(); recent returns the phone's rounds from the
     * mirror instead.
     */
    public List<JsonObject> rounds() {
        return list(store.snapshot(), "rounds");
    }

    public List<JsonObject> recent() {
        return list(mirror(), "rounds");
    }

    /**
     * Collects deep copies of the object entries of an array field and skips non-objects. A
     * missing or non-array field yields an empty list, and the returned list is unmodifiable.
     */
    private static List<JsonObject> list(JsonObject o, String key) {
        ArrayList<JsonObject> result = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray())
            for (JsonElement r : o.getAsJsonArray(key))
                if (r.isJsonObject())
                    result.add(r.getAsJsonObject().deepCopy());
        return List.copyOf(result);
    }

    public void record(String receipt, JsonObject round, long now) throws IOException {
        // The receipt must be UUID text and the round must pass cleanRound, or
        // IllegalArgumentException is thrown and nothing is stored.
        if (!uuid(receipt))
            throw new IllegalArgumentException("Rundenbeleg");
        JsonObject clean = cleanRound(round, now);
        if (clean == null)
            throw new IllegalArgumentException("Eigene Runde");
        clean.addProperty("receipt", receipt);
        merge(List.of(clean), now);
    }

    /**
     * Picks this owner's rounds from the history's modernHistory array, uses each round's started
     * time as its id, and merges only those that carry a valid receipt.
     */
    public void collectDaily(JsonObject history, long now) throws IOException {
        ArrayList<JsonObject> batch = new ArrayList<>();
        for (JsonObject r : list(history, "modernHistory")) {
            if (!owner.equals(JsonStore.text(r, "privateOwner", "")))
                continue;
            // A started value that is missing or outside 1..now becomes 0, which cleanRound then
            // rejects as an id.
            long started = integer(r, "started", 0, 1, now);
            JsonObject copy = r.deepCopy();
            copy.addProperty("id", started);
            JsonObject clean = cleanRound(copy, now);
            if (clean == null || started < now - RETENTION)
                continue;
            String receipt = JsonStore.text(r, "receipt", "");
            if (uuid(receipt)) {
                clean.addProperty("receipt", receipt);
                batch.add(clean);
            }
        }
        merge(batch, now);
    }

    /**
     * Rebuilds the stored rounds array from the current stored rounds plus the batch. Keying by id
     * in a TreeMap keeps the result ordered oldest first.
     */
    private void merge(List<JsonObject> batch, long now) throws IOException {
        if (batch.isEmpty())
            return;
        store.update(o -> {
            TreeMap<Long, JsonObject> merged = new TreeMap<>();
            HashSet<String> receipts = new HashSet<>();
            for (JsonObject r : rounds())
                if (JsonStore.number(r, "id", 0) >= now - RETENTION) {
                    merged.put((long) JsonStore.number(r, "id", 0), r);
                    receipts.add(JsonStore.text(r, "receipt", ""));
                }
            for (JsonObject r : batch) {
                String receipt = JsonStore.text(r, "receipt", "");
                // A batch round is added only if neither its receipt nor its id is already
                // present; on an id clash the stored round wins. Batch rounds are not filtered by
                // age here.
                if (!receipts.contains(receipt) && merged.putIfAbsent(
                        (long) JsonStore.number(r, "id", 0), r) == null)
                    receipts.add(receipt);
            }
            // Evicts the smallest ids, which are the oldest, until 5000 remain, the same limit
            // validate enforces.
            while (merged.size() > 5000)
                merged.pollFirstEntry();

            // Keep the newest rounds that fit into the byte budget.
            ArrayDeque<JsonObject> keep = new ArrayDeque<>();
            int bytes = 0;
            Gson json = new GsonBuilder().setPrettyPrinting().create();
            // Walks from newest to oldest, charging each round's pretty-printed UTF-8 size plus
            // 200 bytes, and stops at the first round that would push the total past 1,200,000.
            // addFirst keeps ascending id order. Example: rounds of 300 bytes each cost 500, so
            // 2400 of them fit.
            for (JsonObject r : merged.descendingMap().values()) {
                int size = json.toJson(r).getBytes(StandardCharsets.UTF_8).length + 200;
                if (bytes + size > 1_200_000)
                    break;
                bytes += size;
                keep.addFirst(r);
            }
            JsonArray all = new JsonArray();
            keep.forEach(all::add);
            o.add("rounds", all);
        });
    }

    /**
     * Builds a fresh object with only id, seconds, won, the four counters and a shortened map
     * name, or returns null. Null results from an id outside 1..now, seconds outside 0..21600 (six
     * hours), sim true, a non-empty sharedBy, won not a boolean, beds outside 0..8, or kills,
     * deaths or finals outside 0..1000.
     */
    public static JsonObject cleanRound(JsonObject r, long now) {
        long id = integer(r, "id", -1, 1, Long.MAX_VALUE);
        long seconds = integer(r, "seconds", -1, 0, 6L * 60 * 60);
        if (id < 1 || id > now || seconds < 0 || JsonStore.bool(r, "sim")
                || !JsonStore.text(r, "sharedBy", "").isEmpty()
                || !r.has("won") || !r.get("won").isJsonPrimitive()
                || !r.getAsJsonPrimitive("won").isBoolean())
            return null;
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("seconds", seconds);
        out.addProperty("won", JsonStore.bool(r, "won"));
        for (String key : List.of("kills", "deaths", "beds", "finals")) {
            int n = JsonStore.integer(r, key, -1, 0, key.equals("beds") ? 8 : 1000);
            if (n < 0)
                return null;
            out.addProperty(key, n);
        }
        out.addProperty("map", FriendSession.plain(JsonStore.text(r, "map", ""), 40));
        return out;
    }

    /**
     * Reads an exact integral number within min..max; absent, non-numeric, fractional, too large
     * or out-of-range values yield fallback. Example: 3.0 gives 3, while 3.5 throws
     * ArithmeticException inside and yields fallback.
     */
    private static long integer(JsonObject o, String key, long fallback,
                                long min, long max) {
        JsonElement value = o.get(key);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber())
            return fallback;
        try {
            long n = value.getAsBigDecimal().longValueExact();
            return n >= min && n <= max ? n : fallback;
        } catch (ArithmeticException | NumberFormatException bad) {
            return fallback;
        }
    }

    /**
     * Builds the message for the phone: up to 60 local rounds, the ascy snapshot, the device id,
     * the last acknowledged food id and an optional theme. Returns null when not active. A pending
     * grant is settled first so foodAck is current.
     */
    public JsonObject payload(JsonObject ascy, String theme, long now)
            throws IOException {
        if (!active())
            return null;
        settle();
        JsonObject saved = store.snapshot();
        JsonObject data = mirror();
        // These are the bounds of the rounds the phone reports holding; 0 means none are known.
        long oldest = integer(data, "oldest", 0, 0, Long.MAX_VALUE);
        long newest = integer(data, "newest", 0, 0, Long.MAX_VALUE);

        ArrayList<JsonObject> candidates = new ArrayList<>(rounds().stream()
                .filter(r -> JsonStore.number(r, "id", 0) >= now - RETENTION
                        && JsonStore.number(r, "id", 0) <= now)
                .toList());
        candidates.sort(Comparator.<JsonObject>comparingDouble(
                r -> JsonStore.number(r, "id", 0)).reversed());
        LinkedHashMap<Long, JsonObject> selected = new LinkedHashMap<>();
        // Three passes run over the newest-first list: rounds newer than the phone's newest, then
        // rounds older than its oldest (every round when oldest is 0), then the three newest as a
        // refresh. Example: with 100 candidates, 10 newer than newest and oldest 0, pass one takes
        // 10 and pass two fills up to 60, because putIfAbsent skips ids it already holds.
        for (JsonObject r : candidates)
            if (selected.size() < 60 && JsonStore.number(r, "id", 0) > newest)
                select(selected, r);
        for (JsonObject r : candidates)
            if (selected.size() < 60 && (oldest == 0
                    || JsonStore.number(r, "id", 0) < oldest))
                select(selected, r);
        for (int i = 0; i < Math.min(3, candidates.size()) && selected.size() < 60; i++)
            select(selected, candidates.get(i));

        JsonArray rounds = new JsonArray();
        selected.values().forEach(rounds::add);
        JsonObject out = new JsonObject();
        out.add("rounds", rounds);
        out.add("ascy", cleanAscy(ascy));
        out.addProperty("device", JsonStore.text(saved, "device", ""));
        out.addProperty("foodAck", JsonStore.text(saved, "foodAck", ""));
        // The theme is passed on only as six hex digits, a bar and up to 60 non-bar characters;
        // otherwise it is left out.
        if (theme.matches("[a-fA-F0-9]{6}\\|[^|]{0,60}"))
            out.addProperty("theme", theme);
        return out;
    }

    /**
     * The receipt is stripped from the copy, so receipts stay in the local file. The first copy
     * for an id is kept.
     */
    private static void select(Map<Long, JsonObject> selected, JsonObject r) {
        JsonObject copy = r.deepCopy();
        copy.remove("receipt");
        selected.putIfAbsent((long) JsonStore.number(r, "id", 0), copy);
    }

    /**
     * Copies eight fields with per-field ranges: stage 0..4, level 1..100000, hunger and mood
     * 0..100, and iron, gold, diamond and emerald 0..64. Any missing or out-of-range field throws,
     * so payload fails instead of sending a partial snapshot.
     */
    private static JsonObject cleanAscy(JsonObject input) {
        JsonObject out = new JsonObject();
        for (String k : List.of("stage", "level", "hunger", "mood", "iron", "gold",
                "diamond", "emerald")) {
            int min = k.equals("level") ? 1 : 0;
            int max = k.equals("stage") ? 4 : k.equals("level") ? 100_000
                    : (Set.of("hunger", "mood").contains(k) ? 100 : 64);
            int n = JsonStore.integer(input, k, -1, min, max);
            if (n < min)
                throw new IllegalArgumentException("Ascy-Schnappschuss");
            out.addProperty(k, n);
        }
        return out;
    }

    /**
     * Takes the phone's reply for an account and returns the number of food items that settle
     * applied, or 0. An empty account unlinks the phone by removing account, mirror, pending and
     * foodAck and clearing the confirmation.
     */
    public int accept(String account, JsonObject incoming, long now) throws IOException {
        if (!enabled())
            return 0;
        if (account.isEmpty()) {
            store.update(o -> {
                o.remove("account");
                o.remove("mirror");
                o.remove("pending");
                o.remove("foodAck");
            });
            invalidate();
            return 0;
        }
        if (!account.matches("[A-Za-z0-9_]{3,20}"))
            throw new IllegalArgumentException("Handy-Konto");
        // cleanMirror runs before the store is touched, so a malformed mirror throws without
        // changing the file.
        JsonObject clean = cleanMirror(incoming, now);
        boolean active = JsonStore.bool(incoming, "enabled");
        store.update(o -> {
            // Switching to a different account, compared ignoring case, discards the old account's
            // pending grant, acknowledgement and the announced and celebrated markers.
            if (!account.equalsIgnoreCase(JsonStore.text(o, "account", ""))) {
                o.remove("pending");
                o.remove("foodAck");
                o.remove("announced");
                o.remove("celebrated");
            }
            o.addProperty("account", account);
            o.add("mirror", clean);
            JsonObject grant = JsonStore.object(incoming, "grant");
            // A grant is stored only when the phone reports enabled; a malformed id or a count
            // outside 1..7 throws.
            if (active && !grant.entrySet().isEmpty()) {
                String id = JsonStore.text(grant, "id", "");
                int count = JsonStore.integer(grant, "count", 0, 1, 7);
                if (!uuid(id) || count < 1)
                    throw new IllegalArgumentException("Futterpaket");
                JsonObject pending = new JsonObject();
                pending.addProperty("id", id);
                pending.addProperty("count", count);
                o.add("pending", pending);
            }
        });
        // Confirmation follows the phone's enabled flag, and food is settled only when it is set.
        confirmed = active;
        return active ? settle() : 0;
    }

    /**
     * Hands a pending grant to the FoodSink, then marks it acknowledged and returns the applied
     * count, or 0 when nothing is pending. The receipt is a name-based UUID built from owner,
     * lower-cased account and grant id, so a retry of the same grant passes the same receipt. A
     * negative sink result throws before the update, which leaves the grant pending.
     */
    private int settle() throws IOException {
        JsonObject saved = store.snapshot();
        JsonObject pending = JsonStore.object(saved, "pending");
        if (pending.entrySet().isEmpty())
            return 0;
        String id = JsonStore.text(pending, "id", "");
        String receipt = UUID.nameUUIDFromBytes(
                (owner + ":" + JsonStore.text(saved, "account", "").toLowerCase(Locale.ROOT)
                        + ":" + id).getBytes(StandardCharsets.UTF_8)).toString();
        int applied = food.apply(receipt, JsonStore.integer(pending, "count", 0, 1, 7));
        if (applied < 0)
            throw new IOException("Futterpaket nicht gespeichert");
        store.update(o -> {
            o.addProperty("foodAck", id);
            o.remove("pending");
        });
        return applied;
    }

    /**
     * Rebuilds the phone's mirror from known fields only: the oldest, newest and updated values,
     * up to 130 rounds (each through cleanRound, with failures dropped), up to 100 notes and an
     * optional goal plan.
     */
    private static JsonObject cleanMirror(JsonObject input, long now) {
        JsonObject out = new JsonObject();
        for (String key : List.of("oldest", "newest", "updated")) {
            long n = integer(input, key, 0, 0, Long.MAX_VALUE);
            out.addProperty(key, n);
        }
        JsonArray rounds = new JsonArray();
        JsonElement raw = input.get("rounds");
        if (raw != null && raw.isJsonArray()) {
            if (raw.getAsJsonArray().size() > 130)
                throw new IllegalArgumentException("Handy-Rundenliste");
            for (JsonElement r : raw.getAsJsonArray())
                if (r.isJsonObject()) {
                    JsonObject clean = cleanRound(r.getAsJsonObject(), now);
                    if (clean != null)
                        rounds.add(clean);
                }
        }
        out.add("rounds", rounds);
        JsonObject notes = new JsonObject();
        JsonObject source = JsonStore.object(input, "notes");
        if (source.size() > 100)
            throw new IllegalArgumentException("Handy-Notizen");
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            // Note keys must be positive decimal numbers of up to 16 digits, matching
            // String.valueOf of a round id as used by note and voice; other entries are skipped.
            if (!entry.getKey().matches("[1-9][0-9]{0,15}")
                    || !entry.getValue().isJsonObject())
                continue;
            JsonObject value = entry.getValue().getAsJsonObject();
            JsonObject note = new JsonObject();
            note.addProperty("text", noteText(JsonStore.text(value, "text", "")));
            String mime = JsonStore.text(value, "mime", "");
            // Only these four audio types are kept. The mime value is what voice() checks to
            // report a voice note.
            if (Set.of("audio/ogg", "audio/webm", "audio/mp4", "audio/wav").contains(mime))
                note.addProperty("mime", mime);
            notes.add(entry.getKey(), note);
        }
        out.add("notes", notes);
        JsonObject plan = JsonStore.object(input, "plan");
        if (!plan.entrySet().isEmpty()) {
            String kind = JsonStore.text(plan, "kind", "");
            // created may lie up to 300,000 ms (five minutes) past now. target must be 1..20 for
            // wins and 5..180 for minutes, and an unknown kind or an out-of-range value throws.
            long created = integer(plan, "created", 0, 1, now + 300_000L);
            long target = integer(plan, "target", 0,
                    kind.equals("wins") ? 1 : 5, kind.equals("wins") ? 20 : 180);
            if (!Set.of("wins", "minutes").contains(kind) || created < 1 || target < 1)
                throw new IllegalArgumentException("Handy-Ziel");
            JsonObject safe = new JsonObject();
            safe.addProperty("kind", kind);
            safe.addProperty("created", created);
            safe.addProperty("target", target);
            safe.addProperty("progress", integer(plan, "progress",
                    0, 0, 10_000_000));
            out.add("plan", safe);
        }
        return out;
    }

    /**
     * Removes two-character sequences that start with §, turns CRLF and CR into \n and tabs into
     * spaces, drops other control and format characters, and then cuts the text to 1000
     * characters.
     */
    private static String noteText(String text) {
        String clean = text.replaceAll("§.", "").replace("\r\n", "\n")
                .replace('\r', '\n').replace('\t', ' ')
                .replaceAll("[\\p{Cntrl}&&[^\n]]", "")
                .replaceAll("\\p{Cf}", "");
        return clean.substring(0, Math.min(1000, clean.length()));
    }

    public String note(long round) {
        return JsonStore.text(JsonStore.object(JsonStore.object(mirror(), "notes"),
                String.valueOf(round)), "text", "");
    }

    public boolean voice(long round) {
        return JsonStore.object(JsonStore.object(mirror(), "notes"),
                String.valueOf(round)).has("mime");
    }

    /**
     * Merges phone rounds and local rounds into id, seconds and won (1 or 0) triples keyed by id,
     * with local entries replacing phone entries that share an id. Returns the larger of the
     * phone's stored progress and MobileGoal.progress over those triples.
     */
    public long progress(long runningStart, long now, boolean running) {
        JsonObject plan = JsonStore.object(mirror(), "plan");
        LinkedHashMap<Long, long[]> values = new LinkedHashMap<>();
        for (JsonObject r : recent())
            values.put((long) JsonStore.number(r, "id", 0), new long[] {
                    (long) JsonStore.number(r, "id", 0), (long) JsonStore.number(r, "seconds", 0),
                    JsonStore.bool(r, "won") ? 1 : 0
            });
        for (JsonObject r : rounds())
            values.put((long) JsonStore.number(r, "id", 0), new long[] {
                    (long) JsonStore.number(r, "id", 0), (long) JsonStore.number(r, "seconds", 0),
                    JsonStore.bool(r, "won") ? 1 : 0
            });
        return Math.max((long) JsonStore.number(plan, "progress", 0),
                MobileGoal.progress(JsonStore.text(plan, "kind", ""),
                        (long) JsonStore.number(plan, "created", 0),
                        new ArrayList<>(values.values()),
                        runningStart, now, running));
    }

    /**
     * Returns true once per plan: when progress reaches the target and created differs from the
     * stored celebrated marker, which it then writes. Without a plan, created is 0 and the result
     * is false, and a missing target falls back to Long.MAX_VALUE and is never reached.
     */
    public boolean celebrate(long runningStart, long now, boolean running)
            throws IOException {
        JsonObject plan = JsonStore.object(mirror(), "plan");
        long created = (long) JsonStore.number(plan, "created", 0);
        if (created < 1 || progress(runningStart, now, running)
                < JsonStore.number(plan, "target", Long.MAX_VALUE)
                || JsonStore.number(store.snapshot(), "celebrated", 0) == created)
            return false;
        store.update(o -> o.addProperty("celebrated", created));
        return true;
    }

    /**
     * Reads runden/index.json, at most 8 MiB, checked by reading one byte past the limit, with up
     * to 5000 entries. Rounds that fail cleanRound or are past retention are dropped. Receipts
     * come from owner and id, so a repeated import produces receipts that merge then skips.
     */
    public int importLegacy(Path directory, long now) throws IOException {
        Path source = directory.resolve("runden/index.json");
        byte[] bytes;
        try (InputStream in = Files.newInputStream(source)) {
            bytes = in.readNBytes(8 * 1024 * 1024 + 1);
        }
        if (bytes.length > 8 * 1024 * 1024)
            throw new IOException("Rundenindex zu groß");
        JsonArray entries = JsonParser.parseString(
                new String(bytes, StandardCharsets.UTF_8)).getAsJsonArray();
        if (entries.size() > 5000)
            throw new IOException("Zu viele Runden");
        ArrayList<JsonObject> batch = new ArrayList<>();
        for (JsonElement raw : entries) {
            if (!raw.isJsonObject())
                continue;
            JsonObject r = raw.getAsJsonObject().deepCopy();
            // Writing JsonNull when duration is absent makes seconds fall back to -1 in
            // cleanRound, so such a round is rejected even if the entry has its own seconds field.
            r.add("seconds", r.has("duration") ? r.get("duration") : JsonNull.INSTANCE);
            JsonObject clean = cleanRound(r, now);
            if (clean == null || JsonStore.number(clean, "id", 0) < now - RETENTION)
                continue;
            String receipt = UUID.nameUUIDFromBytes((owner + ":legacy:"
                    + (long) JsonStore.number(clean, "id", 0))
                    .getBytes(StandardCharsets.UTF_8)).toString();
            clean.addProperty("receipt", receipt);
            batch.add(clean);
        }
        merge(batch, now);
        return batch.size();
    }

    @FunctionalInterface
    public interface FoodSink {
        int apply(String receipt, int count) throws IOException;
    }
}
