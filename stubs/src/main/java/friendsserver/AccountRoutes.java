// Part of the replacement for the client's own server (see FriendsServer): identity, friends, social, staff, cosmetics, shop, clans.
// A player is known by the 32-digit UUID his client sends with the token his client made: the first request of a UUID records
// the token (players.json), and later requests must bring the same one ("wrong token" otherwise). A new token for a known UUID
// needs the claim, whose proof is Mojang's joinServer; this replacement can't ask Mojang, so the claim stays refused.
package friendsserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class AccountRoutes {
    private AccountRoutes() { }

    static final Object LOCK = new Object();
    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    /** A player counts as online this long after his last beat (a beat comes every 45 s). */
    static final long ONLINE_MS = 90_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter ISO_WEEK = new DateTimeFormatterBuilder()
            .appendValue(IsoFields.WEEK_BASED_YEAR, 4).appendLiteral("-W").appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2)
            .toFormatter(Locale.ROOT);
    static AccountStore store;
    /** Claims started: UUID → server id. */
    private static final Map<String, String> CLAIMS = new HashMap<>();
    /** When each player last sent a problem report. */
    private static final Map<String, Long> REPORTED = new HashMap<>();
    /** Voice rooms by code (in memory: a call lasts as long as the server runs). */
    private static final Map<String, Room> ROOMS = new HashMap<>();

    static void register(HttpServer http, Path data) {
        store = new AccountStore(data);
        route(http, "/api/beat", AccountRoutes::beat);
        route(http, "/api/invite", AccountRoutes::invite);
        route(http, "/api/claim/", AccountRoutes::claim);
        route(http, "/api/account/linkcode", AccountRoutes::linkcode);
        route(http, "/api/social-client", AccountRoutes::socialClient);
        route(http, "/api/me/delete", AccountRoutes::deleteMe);
        route(http, "/api/telemetry", AccountRoutes::telemetry);
        route(http, "/api/discord", r -> store.read("discord.json"));
        route(http, "/api/report", AccountRoutes::report);
        route(http, "/api/cloud-settings", AccountRoutes::cloudSettings);
        route(http, "/api/friend-chat", AccountRoutes::friendChat);
        route(http, "/api/voice-room", AccountRoutes::voiceRoom);
        route(http, "/api/nick-counter/configurable", AccountRoutes::nickCounter);
        route(http, "/api/board", AccountRoutes::board);
        AccountCosmetics.register(http);
        AccountStaff.register(http);
        AccountClans.register(http);
    }

    /** The player (UUID) that the request's X-Ascend-UUID and X-Ascend-Token headers prove, or null. */
    static String caller(HttpExchange ex) {
        return check(ex.getRequestHeaders().getFirst("X-Ascend-UUID"), ex.getRequestHeaders().getFirst("X-Ascend-Token"));
    }

    /** The UUID when the token is the one on record for it (a UUID's first request records its token), else null. */
    static String check(String uuid, String token) {
        if (uuid == null || token == null || !uuid.matches("[a-f0-9]{32}") || token.length() < 16 || token.length() > 64) return null;
        synchronized (LOCK) {
            JsonObject players = store.read("players.json");
            JsonObject me = players.has(uuid) ? players.getAsJsonObject(uuid) : null;
            if (me != null) return token.equals(AccountStore.text(me, "token")) ? uuid : null;
            me = new JsonObject();
            me.addProperty("token", token);
            me.addProperty("joined", System.currentTimeMillis());
            players.add(uuid, me);
            store.write("players.json", players);
            return uuid;
        }
    }

    // --- the routes' frame ------------------------------------------------------------------------------------------

    /** A refusal: the status and the error text the clients show or check ("wrong token", "role", ...). */
    static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** One request: its exchange, raw body and (for JSON bodies) the parsed object. */
    static final class Request {
        final HttpExchange ex;
        final String path;
        final byte[] raw;
        final JsonObject body;

        Request(HttpExchange ex, byte[] raw) {
            this.ex = ex;
            this.path = ex.getRequestURI().getPath();
            this.raw = raw;
            JsonObject parsed = new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) parsed = e.getAsJsonObject();
            } catch (RuntimeException notJson) {
                // a text body (a report)
            }
            this.body = parsed;
        }

        String text(String key) {
            return AccountStore.text(body, key);
        }

        /** A query parameter, decoded ("" when missing). */
        String query(String key) {
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
            return "";
        }

        /** The proven player: headers first, then the body's uuid and token; refused with "wrong token" otherwise. */
        String player() {
            String uuid = ex.getRequestHeaders().getFirst("X-Ascend-UUID"), token = ex.getRequestHeaders().getFirst("X-Ascend-Token");
            if (uuid == null) { uuid = text("uuid"); token = text("token"); }
            if (uuid.isEmpty() && !query("uuid").isEmpty()) { uuid = query("uuid"); token = query("token"); }
            String proven = check(uuid, token);
            if (proven == null) throw new Refused(403, "wrong token");
            return proven;
        }
    }

    interface Handler {
        JsonObject handle(Request r) throws IOException;
    }

    static void route(HttpServer http, String context, Handler handler) {
        http.createContext(context, ex -> {
            int status = 200;
            JsonObject answer;
            try {
                Request r = new Request(ex, ex.getRequestBody().readAllBytes());
                if (!context.endsWith("/") && !r.path.equals(context) && !r.path.startsWith(context + "/")) throw new Refused(404, "not found");
                synchronized (LOCK) {
                    answer = handler.handle(r);
                }
                if (answer == null) throw new Refused(404, "not found");
                if (!answer.has("ok")) answer.addProperty("ok", true);
            } catch (Refused refused) {
                status = refused.status;
                answer = new JsonObject();
                answer.addProperty("ok", false);
                answer.addProperty("error", refused.getMessage());
            } catch (RuntimeException | IOException e) {
                System.err.println("FriendsServer: " + ex.getRequestURI() + ": " + e);
                status = 500;
                answer = new JsonObject();
                answer.addProperty("ok", false);
                answer.addProperty("error", "server");
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    // --- players ----------------------------------------------------------------------------------------------------

    static JsonObject players() {
        return store.read("players.json");
    }

    /** The UUID of the player with this name (any case), or null. */
    static String byName(JsonObject players, String name) {
        for (Map.Entry<String, JsonElement> e : players.entrySet())
            if (AccountStore.text(e.getValue().getAsJsonObject(), "name").equalsIgnoreCase(name)) return e.getKey();
        return null;
    }

    static boolean online(JsonObject player) {
        return System.currentTimeMillis() - AccountStore.number(player, "seen") < ONLINE_MS;
    }

    /** Whether a has put b's name into his friends list. */
    static boolean lists(JsonObject a, JsonObject b) {
        String name = AccountStore.text(b, "name");
        for (JsonElement f : AccountStore.array(a, "friends")) if (!name.isEmpty() && f.getAsString().equalsIgnoreCase(name)) return true;
        return false;
    }

    static boolean mutual(JsonObject a, JsonObject b) {
        return lists(a, b) && lists(b, a);
    }

    /** A message the player gets with his next beat ({from, text}); at most 50 wait. */
    static void deliver(JsonObject player, String from, String text) {
        JsonArray inbox = AccountStore.array(player, "inbox");
        JsonObject m = new JsonObject();
        m.addProperty("from", from);
        m.addProperty("text", text);
        inbox.add(m);
        while (inbox.size() > 50) inbox.remove(0);
    }

    /** The special rank the operator's roles.json gives the player (by UUID or name), "" for none. */
    static String role(String uuid, JsonObject player) {
        JsonObject roles = store.read("roles.json");
        String name = AccountStore.text(player, "name");
        if (roles.has(uuid)) return roles.get(uuid).getAsString();
        for (Map.Entry<String, JsonElement> e : roles.entrySet()) if (!name.isEmpty() && e.getKey().equalsIgnoreCase(name)) return e.getValue().getAsString();
        return "";
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String week(long millis) {
        return ISO_WEEK.format(Instant.ofEpochMilli(millis).atZone(BERLIN));
    }

    /** Monday 00:00 (Berlin) of the week of the time. */
    static ZonedDateTime monday(long millis) {
        return Instant.ofEpochMilli(millis).atZone(BERLIN).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(BERLIN);
    }

    // --- identity ---------------------------------------------------------------------------------------------------

    /** The heartbeat: what the player does and whom he counts as friends; back come his friends, messages, rank and clan. */
    private static JsonObject beat(Request r) {
        String uuid = r.player();
        JsonObject players = players(), me = players.getAsJsonObject(uuid);
        long now = System.currentTimeMillis();
        String name = r.text("name");
        if (name.matches("[A-Za-z0-9_]{1,16}")) me.addProperty("name", name);
        me.addProperty("status", r.text("status").isEmpty() ? "online" : r.text("status"));
        me.addProperty("version", r.text("version"));
        me.addProperty("seen", now);
        me.addProperty("inGame", AccountStore.bool(r.body, "inGame"));
        if (r.body.has("cape")) me.addProperty("cape", r.text("cape"));
        if (r.body.has("friends") && r.body.get("friends").isJsonArray()) me.add("friends", r.body.getAsJsonArray("friends"));
        if (r.body.has("stats") && r.body.get("stats").isJsonObject()) me.add("stats", r.body.getAsJsonObject("stats"));
        else me.remove("stats");
        if (r.body.has("fav")) me.addProperty("fav", r.text("fav"));
        if (r.body.has("rounds") && r.body.get("rounds").isJsonArray()) {
            // The shared rounds by their start time; the clans' weeks and months read them, so two months are kept.
            JsonObject rounds = AccountStore.object(me, "rounds");
            for (JsonElement e : r.body.getAsJsonArray("rounds")) {
                JsonObject round = e.getAsJsonObject();
                rounds.add(String.valueOf(AccountStore.number(round, "id")), round);
            }
            rounds.keySet().removeIf(id -> now - Long.parseLong(id) > 62L * 24 * 3600 * 1000);
        }
        // Who brought him: reported once, for a known player other than himself.
        String ref = r.text("ref"), referrer = ref.isEmpty() ? null : byName(players, ref);
        if (AccountStore.text(me, "refBy").isEmpty() && referrer != null && !referrer.equals(uuid)) {
            me.addProperty("refBy", referrer);
            deliver(players.getAsJsonObject(referrer), "Ascend", "[REF] " + AccountStore.text(me, "name") + "|new");
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        JsonArray friends = new JsonArray();
        for (JsonElement f : AccountStore.array(me, "friends")) {
            String id = byName(players, f.getAsString());
            JsonObject friend = id == null ? null : players.getAsJsonObject(id), row = new JsonObject();
            boolean mutual = friend != null && mutual(me, friend), on = mutual && online(friend);
            row.addProperty("name", friend == null ? f.getAsString() : AccountStore.text(friend, "name"));
            if (id != null) row.addProperty("uuid", id);
            row.addProperty("online", on);
            row.addProperty("mutual", mutual);
            row.addProperty("status", on ? AccountStore.text(friend, "status") : "");
            if (on && !AccountStore.text(friend, "cape").isEmpty()) row.addProperty("cape", AccountStore.text(friend, "cape"));
            if (mutual && friend.has("stats")) row.add("stats", friend.get("stats"));
            if (mutual && !AccountStore.text(friend, "fav").isEmpty()) row.addProperty("fav", AccountStore.text(friend, "fav"));
            if (mutual && !role(id, friend).isEmpty()) row.addProperty("role", role(id, friend));
            friends.add(row);
        }
        out.add("friends", friends);
        out.add("invites", AccountStore.array(me, "inbox"));
        me.add("inbox", new JsonArray());
        out.addProperty("role", role(uuid, me));
        out.addProperty("account", AccountStore.text(me, "account"));
        JsonObject clan = AccountClans.clanOf(uuid, me);
        if (clan == null) out.add("clan", JsonNull.INSTANCE);
        else {
            JsonObject badge = new JsonObject();
            badge.addProperty("tag", AccountStore.text(clan, "tag"));
            badge.addProperty("name", AccountStore.text(clan, "name"));
            badge.addProperty("color", AccountStore.text(clan, "color"));
            if (clan.has("crest")) badge.add("crest", clan.get("crest"));
            out.add("clan", badge);
        }
        int refs = 0, waiting = 0;
        for (Map.Entry<String, JsonElement> e : players.entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            if (!uuid.equals(AccountStore.text(p, "refBy"))) continue;
            if (AccountStore.object(p, "rounds").size() >= 3) refs++;
            else waiting++;
        }
        out.addProperty("refs", refs);
        out.addProperty("refWait", waiting);
        out.addProperty("refBy", AccountStore.text(me, "refBy").isEmpty() ? "" : AccountStore.text(players.getAsJsonObject(AccountStore.text(me, "refBy")), "name"));
        out.addProperty("refOpen", AccountStore.text(me, "refBy").isEmpty());
        out.add("sbadges", AccountStore.array(me, "badges"));
        out.add("sshown", AccountStore.array(me, "shown"));
        // The phone app's part of his record, for his linked account: its invites and badges (social), its view (companion).
        JsonObject social = AccountStore.object(me, "social").deepCopy();
        social.addProperty("account", AccountStore.text(me, "account"));
        out.add("social", social);
        if (me.has("companion")) out.add("companion", me.get("companion"));
        // His own arcade scores of the week he sent, and the best of each game the server has seen from him.
        JsonObject stats = me.has("stats") ? me.getAsJsonObject("stats") : new JsonObject(), arcade = new JsonObject(), scores = new JsonObject();
        JsonObject best = AccountStore.object(me, "arcadeBest");
        for (String key : stats.keySet()) {
            String game = key.equals("regen") ? key : key.startsWith("arcade_") && !key.equals("arcade_w") ? key.substring(7) : "";
            if (game.isEmpty()) continue;
            scores.addProperty(game, AccountStore.number(stats, key));
            best.addProperty(game, Math.max(AccountStore.number(stats, key), AccountStore.number(best, game)));
        }
        arcade.addProperty("week", AccountStore.number(stats, "arcade_w"));
        arcade.add("scores", scores);
        arcade.add("best", best);
        out.add("arcade", arcade);
        store.write("players.json", players);
        return out;
    }

    /** A short message to a player who has put the sender into his friends list; he gets it with his next beat. */
    private static JsonObject invite(Request r) {
        String uuid = r.player(), text = r.text("text");
        JsonObject players = players(), me = players.getAsJsonObject(uuid);
        String to = byName(players, r.text("to"));
        if (to == null) throw new Refused(404, "unknown");
        if (text.isEmpty() || text.length() > 500) throw new Refused(400, "text");
        if (!lists(players.getAsJsonObject(to), me)) throw new Refused(403, "not friends");
        deliver(players.getAsJsonObject(to), AccountStore.text(me, "name"), text);
        store.write("players.json", players);
        return new JsonObject();
    }

    /** start: a server id for Mojang's joinServer; finish: the proof, which needs Mojang's session server and so is refused. */
    private static JsonObject claim(Request r) {
        String uuid = r.text("uuid");
        if (!uuid.matches("[a-f0-9]{32}")) throw new Refused(400, "uuid");
        if (r.path.equals("/api/claim/start")) {
            String sid = hex(10);
            CLAIMS.put(uuid, sid);
            JsonObject out = new JsonObject();
            out.addProperty("serverId", sid);
            return out;
        }
        if (!r.path.equals("/api/claim/finish")) return null;
        if (!r.text("serverId").equals(CLAIMS.remove(uuid))) throw new Refused(403, "claim");
        // The proof would be Mojang's hasJoined for this name and server id; no session server answers here.
        throw new Refused(403, "claim refused");
    }

    /** Links the website account that the code (from linkcodes.json, which the website writes) stands for. */
    private static JsonObject linkcode(Request r) {
        String uuid = r.player(), code = r.text("code").toUpperCase(Locale.ROOT);
        JsonObject codes = store.read("linkcodes.json");
        if (!code.matches("[A-Z0-9]{6}") || !codes.has(code)) throw new Refused(404, "code");
        String user = codes.remove(code).getAsString();
        store.write("linkcodes.json", codes);
        JsonObject players = players();
        players.getAsJsonObject(uuid).addProperty("account", user);
        store.write("players.json", players);
        JsonObject out = new JsonObject();
        out.addProperty("user", user);
        return out;
    }

    /** Accepts or declines an open invitation of the linked phone app (its social.invites in the player's record). */
    private static JsonObject socialClient(Request r) {
        String uuid = r.player(), action = r.text("action");
        JsonObject players = players();
        for (JsonElement e : AccountStore.array(AccountStore.object(players.getAsJsonObject(uuid), "social"), "invites")) {
            JsonObject invite = e.getAsJsonObject();
            if (!AccountStore.text(invite, "id").equals(r.text("id")) || !AccountStore.text(invite, "state").equals("open")) continue;
            if (!action.equals("accept") && !action.equals("decline")) throw new Refused(400, "action");
            invite.addProperty("state", action.equals("accept") ? "accepted" : "declined");
            store.write("players.json", players);
            return new JsonObject();
        }
        throw new Refused(404, "invite");
    }

    /** Deletes all the player's data: his record, his chats and his shared images. */
    private static JsonObject deleteMe(Request r) throws IOException {
        String uuid = r.player();
        JsonObject players = players();
        players.remove(uuid);
        store.write("players.json", players);
        JsonObject chats = store.read("chats.json");
        chats.keySet().removeIf(key -> key.contains(uuid));
        store.write("chats.json", chats);
        AccountCosmetics.forget(uuid);
        return new JsonObject();
    }

    /** Anonymous usage data by its monthly id; delete drops the listed ids. */
    private static JsonObject telemetry(Request r) {
        JsonObject all = store.read("telemetry.json");
        if (r.path.equals("/api/telemetry/delete")) {
            for (JsonElement id : AccountStore.array(r.body, "ids")) all.remove(id.getAsString());
        } else {
            String id = r.text("id");
            if (!id.matches("[a-f0-9]{32}")) throw new Refused(400, "id");
            r.body.addProperty("day", LocalDate.now(BERLIN).toString());
            all.add(id, r.body);
        }
        store.write("telemetry.json", all);
        return new JsonObject();
    }

    /** A problem report (text body) of a known player, kept as a file in reports/; one per player in ten minutes. */
    private static JsonObject report(Request r) throws IOException {
        String uuid = r.player();
        if (r.raw.length == 0 || r.raw.length > 2_000_000) throw new Refused(400, "size");
        long now = System.currentTimeMillis();
        if (now - REPORTED.getOrDefault(uuid, 0L) < 600_000) throw new Refused(429, "wait");
        REPORTED.put(uuid, now);
        Path dir = store.dir().resolve("reports");
        Files.createDirectories(dir);
        String head = "uuid: " + uuid + "\nversion: " + r.query("v") + "\ndescription: " + r.query("desc") + "\n\n";
        Files.write(dir.resolve(System.currentTimeMillis() + "-" + uuid + ".txt"),
                (head + new String(r.raw, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        return new JsonObject();
    }

    /** The cloud backup's protocol and sign-in. The sign-in's proof is Mojang's joinServer: refused, so no bearer token exists. */
    private static JsonObject cloudSettings(Request r) {
        JsonObject out = new JsonObject();
        if (r.path.equals("/api/cloud-settings/capabilities")) {
            out.addProperty("protocol", "1");
            return out;
        }
        if (r.path.equals("/api/cloud-settings/session")) {
            String uuid = r.text("uuid");
            if (!uuid.matches("[a-f0-9]{32}")) throw new Refused(400, "uuid");
            if (!r.body.has("serverId")) {
                out.addProperty("serverId", hex(10));
                CLAIMS.put("cloud:" + uuid, out.get("serverId").getAsString());
                return out;
            }
            CLAIMS.remove("cloud:" + uuid);
            throw new Refused(403, "proof refused");
        }
        throw new Refused(401, "session");
    }

    // --- friends and social -----------------------------------------------------------------------------------------

    /** Private chat between two mutual friends: read, send (up to 200 kept), react (one reaction each, set or taken back). */
    private static JsonObject friendChat(Request r) {
        String uuid = r.player();
        JsonObject players = players(), me = players.getAsJsonObject(uuid);
        String peer = byName(players, r.text("to"));
        if (peer == null || !mutual(me, players.getAsJsonObject(peer))) throw new Refused(403, "not friends");
        String key = uuid.compareTo(peer) < 0 ? uuid + ":" + peer : peer + ":" + uuid;
        JsonObject chats = store.read("chats.json");
        JsonArray messages = AccountStore.array(chats, key);
        String op = r.text("op");
        if (op.equals("send")) {
            String id = r.text("id"), text = r.text("text"), reply = r.text("reply");
            if (!id.matches("[a-f0-9]{32}") || text.isEmpty() || text.length() > 500 || text.indexOf('\u00a7') >= 0
                    || text.chars().anyMatch(Character::isISOControl) || !(reply.isEmpty() || find(messages, reply) != null))
                throw new Refused(400, "message");
            // A resend of the same id (after a lost answer) is stored once.
            if (find(messages, id) == null) {
                JsonObject m = new JsonObject();
                m.addProperty("id", id);
                m.addProperty("from", uuid);
                m.addProperty("name", AccountStore.text(me, "name"));
                m.addProperty("text", text);
                m.addProperty("reply", reply);
                m.add("reactions", new JsonObject());
                messages.add(m);
                while (messages.size() > 200) messages.remove(0);
            }
        } else if (op.equals("react")) {
            JsonObject m = find(messages, r.text("id"));
            String reaction = r.text("reaction");
            if (m == null || !List.of("like", "love", "haha", "wow", "sad", "fire").contains(reaction)) throw new Refused(400, "reaction");
            JsonObject reactions = AccountStore.object(m, "reactions");
            if (reaction.equals(AccountStore.text(reactions, uuid))) reactions.remove(uuid);
            else reactions.addProperty(uuid, reaction);
        } else if (!op.equals("read")) throw new Refused(400, "op");
        store.write("chats.json", chats);
        JsonObject out = new JsonObject();
        out.add("messages", messages);
        return out;
    }

    private static JsonObject find(JsonArray messages, String id) {
        for (JsonElement e : messages) if (AccountStore.text(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** A call: its host, the guests and the audio streams between host and each guest. */
    private static final class Room {
        final String host;
        final List<String> invited = new ArrayList<>(), guests = new ArrayList<>();
        /** "from>to" → chunks not yet read ({sequence, eof, data}). */
        final Map<String, JsonArray> streams = new LinkedHashMap<>();
        final Map<String, Long> sent = new HashMap<>();

        Room(String host) {
            this.host = host;
        }
    }

    /** Relays a friends' call: create, invite, join, peers, send, read, leave, close. */
    private static JsonObject voiceRoom(Request r) {
        String uuid = r.player(), op = r.text("op"), code = r.text("room"), peer = r.text("peer");
        JsonObject out = new JsonObject();
        if (op.equals("create")) {
            code = hex(6);
            ROOMS.put(code, new Room(uuid));
            out.addProperty("room", code);
            return out;
        }
        Room room = ROOMS.get(code);
        if (room == null) throw new Refused(404, "room");
        boolean host = room.host.equals(uuid);
        switch (op) {
            case "invite" -> {
                JsonObject players = players(), me = players.getAsJsonObject(uuid);
                String to = byName(players, r.text("to"));
                if (!host || to == null || !mutual(me, players.getAsJsonObject(to))) throw new Refused(403, "not friends");
                room.invited.add(to);
                deliver(players.getAsJsonObject(to), AccountStore.text(me, "name"), "[VOICE] " + code);
                store.write("players.json", players);
            }
            case "join" -> {
                if (!room.invited.contains(uuid)) throw new Refused(403, "not invited");
                if (!room.guests.contains(uuid)) room.guests.add(uuid);
                out.addProperty("peer", room.host);
            }
            case "peers" -> {
                JsonArray peers = new JsonArray();
                room.guests.forEach(peers::add);
                out.add("peers", peers);
            }
            case "send" -> {
                if (!host && !room.host.equals(peer) || host && !room.guests.contains(peer)) throw new Refused(403, "peer");
                JsonArray queue = room.streams.computeIfAbsent(uuid + ">" + peer, k -> new JsonArray());
                if (queue.size() >= 48) {
                    out.addProperty("busy", true);
                    return out;
                }
                long sequence = room.sent.merge(uuid + ">" + peer, 1L, Long::sum);
                JsonObject chunk = new JsonObject();
                chunk.addProperty("sequence", sequence);
                chunk.addProperty("eof", AccountStore.bool(r.body, "eof"));
                chunk.addProperty("data", r.text("data"));
                queue.add(chunk);
            }
            case "read" -> {
                JsonArray queue = room.streams.computeIfAbsent(peer + ">" + uuid, k -> new JsonArray()), chunks = new JsonArray();
                long after = AccountStore.number(r.body, "after");
                for (int i = queue.size() - 1; i >= 0; i--) if (AccountStore.number(queue.get(i).getAsJsonObject(), "sequence") <= after) queue.remove(i);
                queue.forEach(chunks::add);
                if (!host && !room.guests.contains(uuid) || host && !room.guests.contains(peer)) {
                    // The other side has left: the stream ends.
                    JsonObject eof = new JsonObject();
                    eof.addProperty("sequence", room.sent.getOrDefault(peer + ">" + uuid, 0L) + 1);
                    eof.addProperty("eof", true);
                    eof.addProperty("data", "");
                    chunks.add(eof);
                }
                out.add("chunks", chunks);
            }
            case "leave", "close" -> {
                if (host && (op.equals("close") || peer.isEmpty())) ROOMS.remove(code);
                else if (host) room.guests.remove(peer);
                else room.guests.remove(uuid);
            }
            default -> throw new Refused(400, "op");
        }
        return out;
    }

    /**
     * Counters of un-nicked players that clients saw (source "Ascend"), searched for a nicked player's counters within the
     * tolerances. The outside nick databases (BSK, Splash) are not reachable from here: identity look-ups say so.
     */
    private static JsonObject nickCounter(Request r) {
        r.player();
        JsonObject out = new JsonObject();
        out.addProperty("settingsVersion", 1);
        out.addProperty("more", false);
        boolean ascend = false;
        for (JsonElement s : AccountStore.array(r.body, "sources")) ascend |= s.getAsString().equals("Ascend");
        JsonObject counters = store.read("nicks.json");
        if (r.body.has("nick")) {
            out.add("identityMatches", new JsonArray());
            out.addProperty("identityUnavailable", true);
            return out;
        }
        if (r.body.has("player")) {
            if (!ascend || !r.text("player").matches("[a-f0-9]{32}") || !r.text("name").matches("[A-Za-z0-9_]{1,16}")) return out;
            JsonObject seen = AccountStore.object(counters, r.text("player"));
            seen.addProperty("name", r.text("name"));
            for (String k : new String[] {"beds", "finals"}) if (r.body.has(k)) seen.addProperty(k, AccountStore.number(r.body, k));
            store.write("nicks.json", counters);
            return out;
        }
        long beds = AccountStore.number(r.body, "beds"), finals = AccountStore.number(r.body, "finals");
        boolean loose = AccountStore.bool(r.body, "allowApproximate");
        long bedTolerance = loose ? AccountStore.number(r.body, "bedTolerance") : 0, finalTolerance = loose ? AccountStore.number(r.body, "finalTolerance") : 0;
        List<String> matches = new ArrayList<>();
        boolean approximate = false;
        if (ascend && (beds > 0 || finals > 0)) for (JsonElement e : counters.entrySet().stream().map(Map.Entry::getValue).toList()) {
            JsonObject c = e.getAsJsonObject();
            long db = Math.abs(AccountStore.number(c, "beds") - beds), df = Math.abs(AccountStore.number(c, "finals") - finals);
            if ((beds == 0 || c.has("beds") && db <= bedTolerance) && (finals == 0 || c.has("finals") && df <= finalTolerance)) {
                matches.add(AccountStore.text(c, "name"));
                approximate |= db > 0 && beds > 0 || df > 0 && finals > 0;
            }
        }
        JsonArray names = new JsonArray();
        matches.stream().limit(5).forEach(names::add);
        out.add("matches", names);
        out.addProperty("more", matches.size() > 5);
        out.addProperty("approximate", approximate);
        return out;
    }

    /**
     * The weekly board among mutual friends who joined it: this week's totals, last week's with the improvement over the week
     * before (wins, in percent), and the weeks the player led.
     */
    private static JsonObject board(Request r) {
        String uuid = r.player();
        JsonObject players = players(), me = players.getAsJsonObject(uuid);
        if (r.body.has("enabled")) me.addProperty("weekly", AccountStore.bool(r.body, "enabled"));
        if (AccountStore.bool(me, "weekly") && r.body.has("weeks")) me.add("weeks", r.body.getAsJsonObject("weeks"));
        if (!AccountStore.bool(me, "weekly")) me.remove("weeks");
        store.write("players.json", players);
        long now = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        out.addProperty("enabled", AccountStore.bool(me, "weekly"));
        String week = week(now), last = week(now - 7L * 24 * 3600 * 1000), before = week(now - 14L * 24 * 3600 * 1000);
        out.addProperty("week", week);
        out.addProperty("lastWeek", last);
        out.addProperty("ends", monday(now).plusWeeks(1).toInstant().toEpochMilli());
        out.addProperty("now", now);
        List<JsonObject> board = new ArrayList<>();
        if (AccountStore.bool(me, "weekly")) for (Map.Entry<String, JsonElement> e : players.entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            if (AccountStore.bool(p, "weekly") && (e.getKey().equals(uuid) || mutual(me, p))) board.add(p);
        }
        out.add("players", rows(board, week, null));
        out.add("last", rows(board, last, before));
        JsonArray awards = new JsonArray();
        for (int back = 5; back >= 1; back--) {
            String w = week(now - back * 7L * 24 * 3600 * 1000);
            JsonObject best = null;
            int count = 0;
            for (JsonObject p : board) if (AccountStore.object(p, "weeks").has(w)) {
                count++;
                if (best == null || wins(p, w) > wins(best, w)) best = p;
            }
            if (count >= 2 && best == me) awards.add("Wochensieger " + w);
        }
        out.add("awards", awards);
        return out;
    }

    private static long wins(JsonObject player, String week) {
        return AccountStore.number(AccountStore.object(AccountStore.object(player, "weeks"), week), "wins");
    }

    private static JsonArray rows(List<JsonObject> board, String week, String before) {
        JsonArray rows = new JsonArray();
        for (JsonObject p : board) {
            JsonObject w = AccountStore.object(AccountStore.object(p, "weeks"), week), row = new JsonObject();
            if (w.size() == 0) continue;
            row.addProperty("name", AccountStore.text(p, "name"));
            for (String k : new String[] {"rounds", "wins", "kills", "finals", "beds"}) row.addProperty(k, AccountStore.number(w, k));
            if (before != null && AccountStore.object(p, "weeks").has(before)) {
                long was = wins(p, before);
                row.addProperty("improvement", (int) ((wins(p, week) - was) * 100 / Math.max(1, was)));
            }
            rows.add(row);
        }
        return rows;
    }
}
