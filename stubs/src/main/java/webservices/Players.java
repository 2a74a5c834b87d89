// Part of the replacement for the public web services (see WebServices): one store of players (name, version-4 id, Bed Wars
// stats, cheater tags, PvP tiers) from players.json, served as the Hypixel API, the keyless bordic cache, Mojang's name lookup,
// the urchin and seraph cheater lists and the pvptiers and subtiers profiles.
package webservices;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import webservices.Listener.Reply;
import webservices.Listener.Request;

public final class Players {
    private static final JsonObject DATA = WebServices.json("players.json");
    private static final Map<String, long[]> WINDOWS = new HashMap<>();

    private Players() {}

    /**
     * The id a player of this name has: the store's version-4 id for a listed name (any case), else the offline id that a
     * server without sign-in gives.
     */
    public static UUID id(String name) {
        JsonObject p = byName(name);
        return p != null ? UUID.fromString(p.get("id").getAsString())
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The id of a real account of this name, as the game's servers give it: the store's id, else a version-4 id fixed by the name. */
    public static UUID account(String name) {
        JsonObject p = byName(name);
        if (p != null) return UUID.fromString(p.get("id").getAsString());
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        // Mojang gives accounts random version-4 ids; here the id is fixed by the name instead:
        // the version-3 name id from nameUUIDFromBytes with its version nibble cleared and set to
        // 4, so the same name always gives the same id.
        return new UUID(id.getMostSignificantBits() & ~0xF000L | 0x4000L, id.getLeastSignificantBits());
    }

    /** The id the consoles' join gives a player so named: "nick:<name>" is a nicked player, whose offline id is not of version 4; any other a real account's. */
    public static UUID joined(String given) {
        return given.startsWith("nick:") ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + given.substring(5)).getBytes(StandardCharsets.UTF_8)) : account(given);
    }

    static JsonObject byName(String name) {
        for (JsonElement e : DATA.getAsJsonArray("players"))
            if (e.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) return e.getAsJsonObject();
        return null;
    }

    /** The player with this id, given with or without dashes; null when the store has none. */
    static JsonObject byId(String id) {
        String hex = id.replace("-", "").toLowerCase(Locale.ROOT);
        for (JsonElement e : DATA.getAsJsonArray("players"))
            if (e.getAsJsonObject().get("id").getAsString().replace("-", "").equals(hex)) return e.getAsJsonObject();
        return null;
    }

    /** Whether the key is one of the service's valid keys in players.json. */
    static boolean keyValid(String service, String key) {
        if (key != null) for (JsonElement k : DATA.getAsJsonObject("keys").getAsJsonArray(service)) if (k.getAsString().equals(key)) return true;
        return false;
    }

    /** api.hypixel.net/v2/player?uuid= with the API-Key header: a missing or wrong key is refused, a key has its request window. */
    static Reply hypixel(Request r) {
        if (!r.path().equals("/v2/player")) return error(404, "Invalid endpoint");
        String key = r.header("API-Key");
        if (!keyValid("hypixel", key)) return error(403, "Invalid API key");
        return limited("hypixel", key, player(r, false));
    }

    /** api.bordic.xyz/v3/cache/hypixel?uuid=: the same answer without a key, 404 for a player outside the cache; a window per client. */
    static Reply bordic(Request r) {
        if (!r.path().equals("/v3/cache/hypixel")) return error(404, "Not found");
        return limited("bordic", r.client(), player(r, true));
    }

    private static Reply player(Request r, boolean cache) {
        String id = r.query().getOrDefault("uuid", "");
        if (!id.replace("-", "").matches("[0-9a-fA-F]{32}")) return error(422, "Malformed UUID");
        JsonObject p = byId(id);
        if (cache && (p == null || p.has("cached") && !p.get("cached").getAsBoolean())) return error(404, "Player not in cache");
        JsonObject root = new JsonObject();
        root.addProperty("success", true);
        root.add("player", p == null ? null : hypixelPlayer(p));
        return Reply.json(200, root);
    }

    /** The player object: uuid, displayname, the Bed Wars level computed from the experience, the Bed Wars stats. */
    private static JsonObject hypixelPlayer(JsonObject p) {
        // Only uuid, displayname, achievements.bedwars_level and stats.Bedwars are filled here;
        // Hypixel's player object carries many more fields and the stats of other games.
        JsonObject out = new JsonObject(), achievements = new JsonObject(), stats = new JsonObject();
        JsonObject bedwars = p.getAsJsonObject("bedwars");
        out.addProperty("uuid", p.get("id").getAsString().replace("-", ""));
        out.addProperty("displayname", p.get("name").getAsString());
        achievements.addProperty("bedwars_level", level(bedwars.has("Experience") ? bedwars.get("Experience").getAsLong() : 0));
        out.add("achievements", achievements);
        stats.add("Bedwars", bedwars);
        out.add("stats", stats);
        return out;
    }

    /** Bed Wars levels: every prestige of 100 levels takes 487,000 experience; its first four levels 500, 1,000, 2,000 and 3,500, the others 5,000. */
    static int level(long exp) {
        int level = (int) (exp / 487_000) * 100;
        long rest = exp % 487_000;
        for (int cost : new int[] {500, 1000, 2000, 3500}) {
            if (rest < cost) return level;
            rest -= cost;
            level++;
        }
        return level + (int) (rest / 5000);
    }

    /** Counts the request in the caller's window; past the limit 429 with Retry-After, else the reply with RateLimit headers. */
    private static Reply limited(String service, String caller, Reply reply) {
        JsonObject limit = DATA.getAsJsonObject("limits").getAsJsonObject(service);
        int max = limit.get("requests").getAsInt(), seconds = limit.get("seconds").getAsInt();
        long now = System.currentTimeMillis(), start, count;
        synchronized (WINDOWS) {
            long[] w = WINDOWS.computeIfAbsent(service + " " + caller, k -> new long[] {now, 0});
            if (now - w[0] >= seconds * 1000L) { w[0] = now; w[1] = 0; }
            start = w[0];
            count = ++w[1];
        }
        long reset = Math.max(1, (start + seconds * 1000L - now + 999) / 1000);
        if (count > max) {
            JsonObject body = new JsonObject();
            body.addProperty("success", false);
            body.addProperty("cause", "Key throttle");
            body.addProperty("throttle", true);
            return Reply.json(429, body).with("Retry-After", reset).with("RateLimit-Limit", max).with("RateLimit-Remaining", 0).with("RateLimit-Reset", reset);
        }
        return reply.with("RateLimit-Limit", max).with("RateLimit-Remaining", max - count).with("RateLimit-Reset", reset);
    }

    /** api.mojang.com/users/profiles/minecraft/<name>: id (32 hex digits) and name as stored, 404 for an unknown name. */
    static Reply mojang(Request r) {
        String prefix = "/users/profiles/minecraft/";
        if (!r.path().startsWith(prefix)) return Reply.status(404);
        String name = r.path().substring(prefix.length());
        JsonObject p = byName(name), out = new JsonObject();
        if (!name.matches("[A-Za-z0-9_]{1,25}")) {
            out.addProperty("errorMessage", "Invalid username");
            return Reply.json(400, out);
        }
        if (p == null) {
            out.addProperty("path", r.path());
            out.addProperty("errorMessage", "Couldn't find any profile with name " + name);
            return Reply.json(404, out);
        }
        out.addProperty("id", p.get("id").getAsString().replace("-", ""));
        out.addProperty("name", p.get("name").getAsString());
        return Reply.json(200, out);
    }

    /** api.urchin.gg/v3/player/tags?player=<uuid> with X-API-Key: the player's urchin tags. */
    static Reply urchin(Request r) {
        if (!r.path().equals("/v3/player/tags")) return Reply.status(404);
        if (!keyValid("urchin", r.header("X-API-Key"))) return error(401, "Invalid API key");
        return tags(r.query().getOrDefault("player", ""), "urchin");
    }

    /** api.seraph.si/cubelify/blacklist/<uuid> with the seraph-api-key header: the player's seraph tags. */
    static Reply seraph(Request r) {
        if (!r.path().startsWith("/cubelify/blacklist/")) return Reply.status(404);
        if (!keyValid("seraph", r.header("seraph-api-key"))) return error(403, "Invalid API key");
        return tags(r.path().substring("/cubelify/blacklist/".length()), "seraph");
    }

    private static Reply tags(String id, String list) {
        JsonObject p = byId(id), out = new JsonObject();
        if (p == null || !p.has(list)) return error(404, "No entry");
        out.addProperty("uuid", p.get("id").getAsString());
        out.add("tags", p.getAsJsonArray(list).deepCopy());
        return Reply.json(200, out);
    }

    /** pvptiers.com/api/profile/<uuid> and subtiers.net/api/v2/profile/<uuid>: name and rankings per mode, 404 for an unranked player. */
    static Reply tiers(Request r, String prefix, String list) {
        if (!r.path().startsWith(prefix)) return Reply.status(404);
        JsonObject p = byId(r.path().substring(prefix.length())), out = new JsonObject();
        if (p == null || !p.has(list)) return error(404, "Player not found");
        out.addProperty("uuid", p.get("id").getAsString().replace("-", ""));
        out.addProperty("name", p.get("name").getAsString());
        out.add("rankings", p.getAsJsonObject(list).deepCopy());
        return Reply.json(200, out);
    }

    private static Reply error(int status, String cause) {
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.addProperty("cause", cause);
        return Reply.json(status, body);
    }

    static JsonArray all() {
        return DATA.getAsJsonArray("players");
    }
}
