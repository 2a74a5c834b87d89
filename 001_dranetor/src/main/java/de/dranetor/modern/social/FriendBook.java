/*
 * Keeps a per-account local JSON file with the friend list, the keys of notices already shown, and
 * the player's own arcade records. The file name comes from a SHA hash of the owner string, so
 * each account gets its own file. JsonStore is given a validator lambda that limits names to 200
 * Minecraft-style entries and seen keys to 250, and allows only known game keys with scores up to
 * 10,000,000. Reads go through snapshot(); the writes shown rebuild whole arrays or sections
 * inside store.update.
 */
package de.dranetor.modern.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.ascy.arcade.ArcadeStore;
import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class FriendBook {
    private final JsonStore store;
    private final Path file;

    public Path file() {
        return file;
    }

    public FriendBook(Path directory, String owner) {
        // The owner is hashed and hex-encoded, so the file name holds only hex characters and
        // never the raw owner string.
        String id = HexFormat.of().formatHex(JsonStore.sha(owner.getBytes(StandardCharsets.UTF_8)));
        file = directory.resolve("freunde-" + id + ".json");
        store = new JsonStore(file, o -> {
            if (o.has("names")) {
                // A names entry must be an array of at most 200 names of 1 to 16 letters, digits
                // or underscores.
                if (!o.get("names").isJsonArray() || o.getAsJsonArray("names").size() > 200)
                    throw new IllegalArgumentException("Freundesliste");
                for (JsonElement n : o.getAsJsonArray("names"))
                    if (!n.isJsonPrimitive() || !n.getAsString().matches("[A-Za-z0-9_]{1,16}"))
                        throw new IllegalArgumentException("Freundesname");
            }
            if (o.has("seen") && (!o.get("seen").isJsonArray() || o.getAsJsonArray("seen").size() > 250))
                throw new IllegalArgumentException("Handy-Hinweise");
            JsonStore.requireObject(o, "arcadeBest", "arcadeWeekly");
            for (String section : List.of("arcadeBest", "arcadeWeekly"))
                for (Map.Entry<String, JsonElement> e : JsonStore.object(o, section).entrySet())
                    if (!ArcadeStore.KEYS.contains(e.getKey()) || JsonStore.integer(JsonStore.object(o, section), e.getKey(), -1, 0, 10_000_000) < 0)
                        throw new IllegalArgumentException("Eigene Rekorde");
        });
    }

    public List<String> names() {
        JsonObject root = store.snapshot();
        // A missing "names" key means the list was never initialized, which is different from an
        // initialized empty list.
        if (!root.has("names")) return List.of();
        ArrayList<String> result = new ArrayList<>();
        root.getAsJsonArray("names").forEach(v -> result.add(v.getAsString()));
        return List.copyOf(result);
    }

    public boolean initialized() {
        return store.snapshot().has("names");
    }

    /**
     * This runs only once per file; later calls leave the list alone. Invalid names are skipped,
     * duplicates are compared ignoring case and the first spelling wins, and at most 200 are kept,
     * so ["Ann", "ann", "x y"] stores ["Ann"].
     */
    public void initialize(List<String> names) throws IOException {
        if (initialized()) return;
        store.update(o -> {
            JsonArray values = new JsonArray();
            HashSet<String> used = new HashSet<>();
            for (String name : names)
                if (values.size() < 200 && name.matches("[A-Za-z0-9_]{1,16}")
                        && used.add(name.toLowerCase(Locale.ROOT))) values.add(name);
            o.add("names", values);
        });
    }

    public Set<String> requested() {
        HashSet<String> names = new HashSet<>();
        names().forEach(n -> names.add(n.toLowerCase(Locale.ROOT)));
        return Set.copyOf(names);
    }

    public boolean add(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_]{1,16}"))
            throw new IllegalArgumentException("Minecraft-Name erforderlich");
        // The duplicate check ignores case: adding "ANN" when "Ann" exists returns false and
        // writes nothing.
        if (requested().contains(name.toLowerCase(Locale.ROOT))) return false;
        if (names().size() >= 200) throw new IllegalArgumentException("Höchstens 200 Freunde");
        store.update(o -> {
            JsonArray a = new JsonArray();
            // The array is rebuilt from the current snapshot and the new name appended; writing
            // "names" also marks the book as initialized.
            names().forEach(a::add);
            a.add(name);
            o.add("names", a);
        });
        return true;
    }

    public void remove(String name) throws IOException {
        store.update(o -> {
            JsonArray a = new JsonArray();
            // Every entry that matches ignoring case is removed. An absent name rewrites the list
            // unchanged, and an uninitialized book gains an empty list.
            names().stream().filter(n -> !n.equalsIgnoreCase(name)).forEach(a::add);
            o.add("names", a);
        });
    }

    /**
     * Returns true when at least one invite state or badge id has not been recorded before for
     * this account. An empty account writes nothing.
     */
    public boolean notices(String account, List<FriendSession.Invite> invites,
                           List<String> badges) throws IOException {
        if (account.isEmpty()) return false;
        boolean[] fresh = new boolean[1];
        store.update(o -> {
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            // Keys stored for a different account are discarded, so after an account switch every
            // current invite and badge counts as fresh.
            if (account.equalsIgnoreCase(JsonStore.text(o, "account", "")) && o.has("seen"))
                for (JsonElement v : o.getAsJsonArray("seen"))
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) seen.add(v.getAsString());
            for (FriendSession.Invite i : invites) {
                // The state is part of the key, so an invite whose state changes is reported
                // again.
                String key = "invite:" + i.id() + ":" + i.state();
                if (!seen.remove(key)) fresh[0] = true;
                seen.add(key); // Reihenfolge von Einladungen/Meldungen immer aktualisieren
            }
            for (String id : badges) {
                String key = "badge:" + id;
                if (!seen.remove(key)) fresh[0] = true;
                seen.add(key);
            }
            while (seen.size() > 250) seen.remove(seen.iterator().next());
            JsonArray a = new JsonArray();
            seen.forEach(a::add);
            o.add("seen", a);
            o.addProperty("account", account);
        });
        return fresh[0];
    }

    public void importLegacy(Path settings) throws IOException {
        JsonObject root = JsonStore.read(settings);
        // Names are split on commas, semicolons or whitespace, and invalid tokens are skipped.
        // add() ignores duplicates but throws once 200 names exist, which stops the import.
        String names = JsonStore.text(JsonStore.object(JsonStore.object(JsonStore.object(root, "modules"), "friends"), "settings"), "names", "");
        for (String n : names.split("[,;\\s]+")) if (n.matches("[A-Za-z0-9_]{1,16}")) add(n);
    }

    public int best(String game) {
        return JsonStore.integer(JsonStore.object(store.snapshot(), "arcadeBest"), game, 0, 0, 10_000_000);
    }

    public int weekly(String game, int week) {
        JsonObject o = store.snapshot();
        // Weekly scores count only for the week stored in arcadeWeek; any other week reads 0.
        return JsonStore.number(o, "arcadeWeek", 0) == week
                ? JsonStore.integer(JsonStore.object(o, "arcadeWeekly"), game, 0, 0, 10_000_000) : 0;
    }

    public void record(String game, int score, int week) throws IOException {
        if (!ArcadeStore.KEYS.contains(game) || score < 0 || score > 10_000_000)
            throw new IllegalArgumentException("Spielrekord");
        store.update(o -> {
            // A change of week first replaces arcadeWeekly with an empty object, so the scores of
            // the old week are lost.
            if (JsonStore.number(o, "arcadeWeek", 0) != week) {
                o.addProperty("arcadeWeek", week);
                o.add("arcadeWeekly", new JsonObject());
            }
            JsonObject weekly = JsonStore.ensure(o, "arcadeWeekly"), best = JsonStore.ensure(o, "arcadeBest");
            // Both sections keep the maximum, so recording 50 after 80 leaves 80.
            weekly.addProperty(game, Math.max(score, JsonStore.number(weekly, game, 0)));
            best.addProperty(game, Math.max(score, JsonStore.number(best, game, 0)));
        });
    }

    public void importRecords(ArcadeStore arcade, int week) throws IOException {
        for (String game : ArcadeStore.KEYS) {
            // For each game the weekly score is recorded first, and a second update then raises
            // best to the arcade's own best if that is higher.
            record(game, arcade.weekly(game), week);
            store.update(o -> JsonStore.ensure(o, "arcadeBest").addProperty(game,
                    Math.max(arcade.best(game), JsonStore.number(JsonStore.ensure(o, "arcadeBest"), game, 0))));
        }
    }

    public JsonObject sharedScores(int week) {
        JsonObject o = new JsonObject();
        o.addProperty("regenw", week);
        o.addProperty("arcade_w", week);
        // The game key "regen" is written unprefixed and every other game gets "arcade_". Each
        // score is capped at 100,000, so a weekly score of 150,000 is sent as 100,000.
        for (String g : ArcadeStore.KEYS) o.addProperty(g.equals("regen") ? "regen" : "arcade_" + g,
                Math.min(100_000, weekly(g, week)));
        return o;
    }
}
