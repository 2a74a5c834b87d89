// Part of the replacement for the client's own server (see FriendsServer): sharing codes, replays and videos, training, live and events.
package friendsserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import friendsserver.SharingStore.Refused;

import static friendsserver.SharingStore.caller;
import static friendsserver.SharingStore.callerByQuery;
import static friendsserver.SharingStore.child;
import static friendsserver.SharingStore.jsonBody;
import static friendsserver.SharingStore.ok;
import static friendsserver.SharingStore.query;
import static friendsserver.SharingStore.send;
import static friendsserver.SharingStore.text;

final class SharingRoutes {
    /** A party's guests count as members while they polled within this time. */
    private static final long MEMBER_MS = 10_000;
    private final SharingStore store;

    private SharingRoutes(SharingStore store) { this.store = store; }

    static void register(HttpServer http, Path data) {
        SharingRoutes r = new SharingRoutes(new SharingStore(data));
        // share codes: one client stores a layout under a code, another loads it
        r.codes(http, "/api/hudcode", "hud", 8, true);
        r.codes(http, "/api/themecode", "theme", 8, true);
        r.codes(http, "/api/preset", "preset", 6, true);
        r.codes(http, "/api/quickbuycode", "quickbuy", 8, false);
        r.route(http, "/api/share", r::share);
        // the web profile, its clips, replays and videos
        r.route(http, "/api/web", r::web);
        r.route(http, "/api/clip", r::clip);
        r.route(http, "/api/replay", r::replay);
        r.route(http, "/api/replayvideo", r::replayVideo);
        r.route(http, "/api/video", r::video);
        r.route(http, "/api/videos", r::videos);
        r.route(http, "/api/party/", r::party);
        // training
        r.route(http, "/api/drill", r::drill);
        r.route(http, "/api/drills", r::drills);
        r.route(http, "/api/training/duel/", r::dailyBoard);
        r.route(http, "/api/bridge", r::bridge);
        r.route(http, "/api/ghost", r::ghost);
        r.route(http, "/api/ghosts", r::ghosts);
        r.route(http, "/api/training/sync", (ex, rest) -> r.keep(ex, "trainingsync"));
        r.route(http, "/api/heat/push", r::heat);
        r.route(http, "/api/duel/", new SharingDuels(r.store)::handle);
        SharingRooms rooms = new SharingRooms(r.store);
        r.route(http, "/api/training-room", (ex, rest) -> rooms.handle(ex, false));
        r.route(http, "/api/world-room", (ex, rest) -> rooms.handle(ex, true));
        // live and events
        r.route(http, "/api/live/frame", r::liveFrame);
        r.route(http, "/api/live/blocks", r::liveBlocks);
        r.route(http, "/api/live/end", r::liveEnd);
        r.route(http, "/api/liveevent", r::liveEvent);
        r.route(http, "/api/liveevent/solve", r::solve);
        r.route(http, "/api/event/add", r::eventAdd);
        r.route(http, "/api/event/total", r::eventTotal);
        r.route(http, "/api/weeklygoal", r::weeklyGoal);
    }

    private interface Handler { void handle(HttpExchange ex, String rest) throws Exception; }

    private void route(HttpServer http, String path, Handler h) { route(http, path, path.endsWith("/"), h); }

    /** A context whose handler gets the path after its prefix; without sub-paths it answers only its own path. */
    private void route(HttpServer http, String prefix, boolean subPaths, Handler h) {
        http.createContext(prefix, ex -> {
            try {
                String rest = ex.getRequestURI().getPath().substring(prefix.length());
                if (!subPaths && !rest.isEmpty()) throw new Refused(404, "not found");
                synchronized (store) { h.handle(ex, rest); }
            } catch (Refused r) {
                error(ex, r.status, r.getMessage());
            } catch (Exception e) {
                error(ex, 500, String.valueOf(e));
            } finally {
                ex.close();
            }
        });
    }

    private static void error(HttpExchange ex, int status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        try { send(ex, status, o); } catch (Exception ignored) { }
    }

    private static void method(HttpExchange ex, String method) throws Refused {
        if (!ex.getRequestMethod().equals(method)) throw new Refused(405, "method");
    }

    private static long number(Map<String, String> q, String key) {
        try { return Long.parseLong(q.getOrDefault(key, "0")); } catch (NumberFormatException e) { return 0; }
    }

    // ---------------- share codes ----------------

    /**
     * POST prefix (JSON, the caller proven by the query's uuid and token, or by the headers): stores the layout under a
     * new code, {"code"}. GET prefix/CODE: {"code","data","by","uses"}. POST prefix/CODE/use counts a use.
     */
    private void codes(HttpServer http, String prefix, String kind, int length, boolean queryAuth) {
        route(http, prefix, true, (ex, rest) -> {
            JsonObject all = store.json("codes-" + kind);
            if (rest.isEmpty()) {
                method(ex, "POST");
                String who = queryAuth ? callerByQuery(ex) : caller(ex, "", "");
                JsonObject data = jsonBody(ex, 64 * 1024);
                String code = SharingStore.code(all, length);
                JsonObject entry = new JsonObject();
                entry.addProperty("uuid", who);
                entry.add("data", data);
                entry.addProperty("uses", 0);
                entry.addProperty("at", System.currentTimeMillis());
                all.add(code, entry);
                store.save("codes-" + kind);
                JsonObject a = ok();
                a.addProperty("code", code);
                send(ex, 200, a);
                return;
            }
            String[] p = rest.substring(1).split("/");
            JsonObject entry = p.length > 0 && all.has(p[0]) ? all.getAsJsonObject(p[0]) : null;
            if (entry == null) throw new Refused(404, "unknown code");
            if (p.length == 2 && p[1].equals("use")) {
                method(ex, "POST");
                entry.addProperty("uses", entry.get("uses").getAsInt() + 1);
                store.save("codes-" + kind);
                send(ex, 200, ok());
            } else if (p.length == 1) {
                method(ex, "GET");
                JsonObject a = new JsonObject();
                a.addProperty("code", p[0]);
                a.add("data", entry.get("data"));
                a.addProperty("by", store.name(entry.get("uuid").getAsString()));
                a.addProperty("uses", entry.get("uses").getAsInt());
                send(ex, 200, a);
            } else throw new Refused(404, "not found");
        });
    }

    /** POST ?uuid&token, a JPEG: the shared picture is kept in share/. */
    private void share(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = callerByQuery(ex);
        byte[] jpg = SharingStore.body(ex, 20_000_000);
        if (jpg.length < 3 || (jpg[0] & 0xFF) != 0xFF || (jpg[1] & 0xFF) != 0xD8) throw new Refused(400, "no jpeg");
        String name = who + "-" + System.currentTimeMillis() + ".jpg";
        Files.write(store.file("share", name), jpg);
        JsonObject a = ok();
        a.addProperty("url", "/share/" + name);
        send(ex, 200, a);
    }

    // ---------------- web profile, clips, replays, videos ----------------

    /** POST {uuid,token,name,public,fields,monthly,ascydiscord}: a public profile is kept, a private one deleted. */
    private void web(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        JsonObject b = jsonBody(ex, 1_000_000);
        String who = caller(ex, b);
        store.rememberName(who, text(b, "name"));
        JsonObject web = store.json("web");
        if (b.has("public") && b.get("public").getAsBoolean()) {
            JsonObject p = child(web, who);
            p.addProperty("name", text(b, "name"));
            for (String k : new String[] {"fields", "monthly", "ascydiscord"}) if (b.has(k)) p.add(k, b.get(k));
            p.addProperty("at", System.currentTimeMillis());
        } else web.remove(who);
        store.save("web");
        send(ex, 200, ok());
    }

    /** The caller of a query-proven upload whose public profile is on this server (403 otherwise, as the clients read it). */
    private String publicCaller(HttpExchange ex) throws Refused {
        String who = callerByQuery(ex);
        if (!store.json("web").has(who)) throw new Refused(403, "profile not public");
        return who;
    }

    /** POST ?uuid&token&title, a GIF: one more clip on the profile. */
    private void clip(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = publicCaller(ex);
        byte[] gif = SharingStore.body(ex, 8_000_000);
        if (gif.length < 16 || !new String(gif, 0, 3, java.nio.charset.StandardCharsets.US_ASCII).equals("GIF")) throw new Refused(400, "no gif");
        JsonObject p = store.json("web").getAsJsonObject(who);
        if (!p.has("clips")) p.add("clips", new JsonArray());
        String name = who + "-" + System.currentTimeMillis() + ".gif";
        Files.write(store.file("clip", name), gif);
        JsonObject c = new JsonObject();
        c.addProperty("file", name);
        c.addProperty("title", query(ex).getOrDefault("title", ""));
        p.getAsJsonArray("clips").add(c);
        store.save("web");
        send(ex, 200, ok());
    }

    /** POST ?uuid&token&round&map&won&dur&kills&finals, the gzip replay of the round: kept as replay/<uuid>-<round>.json.gz. */
    private void replay(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = publicCaller(ex);
        Map<String, String> q = query(ex);
        long round = number(q, "round");
        byte[] gz = SharingStore.body(ex, 40_000_000);
        if (round <= 0 || gz.length < 2 || (gz[0] & 0xFF) != 0x1F || (gz[1] & 0xFF) != 0x8B) throw new Refused(400, "no gzip replay");
        Files.write(store.file("replay", who + "-" + round + ".json.gz"), gz);
        JsonObject r = child(store.json("replays"), who + "-" + round);
        r.addProperty("map", q.getOrDefault("map", ""));
        r.addProperty("won", Boolean.parseBoolean(q.get("won")));
        for (String k : new String[] {"dur", "kills", "finals"}) r.addProperty(k, number(q, k));
        store.save("replays");
        send(ex, 200, ok());
    }

    /**
     * POST ?uuid&token&round&kind&dur&offset[&done=1], one piece of the round's video: pieces are appended where the
     * server's copy ends; another offset gets 409 with "have", the bytes the server holds; done finishes the video.
     */
    private void replayVideo(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = publicCaller(ex);
        Map<String, String> q = query(ex);
        String kind = q.getOrDefault("kind", "");
        if (!kind.matches("[a-z]{1,16}") || number(q, "round") <= 0) throw new Refused(400, "round and kind");
        String name = who + "-" + number(q, "round") + "-" + kind;
        Path part = store.file("replayvideo", name + ".part");
        long have = Files.exists(part) ? Files.size(part) : 0;
        if (number(q, "offset") != have) {
            JsonObject a = new JsonObject();
            a.addProperty("have", have);
            send(ex, 409, a);
            return;
        }
        byte[] piece = SharingStore.body(ex, 24_000_000);
        if (have + piece.length > (kind.equals("full") ? 1_500_000_000L : 300_000_000L)) throw new Refused(413, "too large");
        Files.write(part, piece, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if ("1".equals(q.get("done"))) {
            Files.move(part, store.file("replayvideo", name + ".mp4"), StandardCopyOption.REPLACE_EXISTING);
            child(store.json("replays"), who + "-" + number(q, "round")).addProperty("video-" + kind, name + ".mp4");
            store.save("replays");
        }
        JsonObject a = ok();
        a.addProperty("have", have + piece.length);
        send(ex, 200, a);
    }

    /** POST ?uuid&token&title&map&dur[&challenge=1], an MP4: a video on the profile, {"url"} its page. */
    private void video(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = publicCaller(ex);
        Map<String, String> q = query(ex);
        byte[] mp4 = SharingStore.body(ex, 40_000_000);
        if (mp4.length < 12) throw new Refused(400, "no video");
        JsonObject videos = store.json("videos");
        String id = SharingStore.code(videos, 10);
        Files.write(store.file("video", id + ".mp4"), mp4);
        JsonObject v = child(videos, id);
        v.addProperty("uuid", who);
        v.addProperty("title", q.getOrDefault("title", ""));
        v.addProperty("map", q.getOrDefault("map", ""));
        v.addProperty("dur", number(q, "dur"));
        v.addProperty("challenge", "1".equals(q.get("challenge")));
        store.save("videos");
        JsonObject a = ok();
        a.addProperty("url", "/v/" + id);
        send(ex, 200, a);
    }

    /** GET ?challenge=1: the video challenge that the server's challenge.json sets ({"theme","themeEn"}), with its entries. */
    private void videos(HttpExchange ex, String rest) throws Exception {
        method(ex, "GET");
        JsonObject challenge = store.fresh("challenge");
        if (!challenge.has("theme")) throw new Refused(404, "no challenge");
        JsonObject a = challenge.deepCopy();
        JsonArray entries = new JsonArray();
        for (Map.Entry<String, JsonElement> e : store.json("videos").entrySet())
            if (e.getValue().getAsJsonObject().get("challenge").getAsBoolean()) {
                JsonObject v = e.getValue().getAsJsonObject().deepCopy();
                v.addProperty("url", "/v/" + e.getKey());
                v.addProperty("by", store.name(v.remove("uuid").getAsString()));
                entries.add(v);
            }
        a.add("videos", entries);
        send(ex, 200, a);
    }

    // ---------------- watching a replay together (Fabric part) ----------------

    /**
     * create (POST, the replay file): a new party with the caller as host, {"ok","code"}. CODE/meta: the host POSTs
     * {protocol,sha256,title}, everyone GETs it. CODE/file: the replay. CODE/state: the host POSTs its clock and camera in
     * the query, guests GET it with its age; both get the members.
     */
    private void party(HttpExchange ex, String rest) throws Exception {
        String who = callerByQuery(ex);
        JsonObject parties = store.json("parties");
        if (rest.equals("create")) {
            method(ex, "POST");
            byte[] file = SharingStore.body(ex, 40_000_000);
            if (file.length < 100) throw new Refused(400, "no replay");
            String code = SharingStore.code(parties, 6);
            Files.write(store.file("party", code + ".bin"), file);
            JsonObject p = child(parties, code);
            p.addProperty("host", who);
            p.addProperty("at", System.currentTimeMillis());
            store.save("parties");
            JsonObject a = ok();
            a.addProperty("code", code);
            send(ex, 200, a);
            return;
        }
        String[] p = rest.split("/");
        if (p.length != 2 || !parties.has(p[0])) throw new Refused(404, "unknown party");
        JsonObject party = parties.getAsJsonObject(p[0]);
        boolean host = party.get("host").getAsString().equals(who);
        boolean post = ex.getRequestMethod().equals("POST");
        if (post && !host) throw new Refused(403, "host only");
        child(party, "seen").addProperty(who, System.currentTimeMillis());
        switch (p[1]) {
            case "meta" -> {
                if (post) {
                    JsonObject m = jsonBody(ex, 4096);
                    party.add("meta", m);
                    store.save("parties");
                    send(ex, 200, ok());
                } else if (!party.has("meta")) throw new Refused(404, "no meta yet");
                else {
                    JsonObject a = party.getAsJsonObject("meta").deepCopy();
                    a.addProperty("ok", true);
                    send(ex, 200, a);
                }
            }
            case "file" -> send(ex, 200, "application/octet-stream", Files.readAllBytes(store.file("party", p[0] + ".bin")));
            case "state" -> {
                if (post) {
                    Map<String, String> q = query(ex);
                    JsonObject s = new JsonObject();
                    s.addProperty("t", number(q, "t"));
                    s.addProperty("paused", "1".equals(q.get("paused")));
                    s.addProperty("speed", number(q, "speed"));
                    for (String[] k : new String[][] {{"cx", "camX"}, {"cy", "camY"}, {"cz", "camZ"}, {"cyaw", "camYaw"}, {"cpitch", "camPitch"}})
                        s.addProperty(k[1], Double.parseDouble(q.getOrDefault(k[0], "0")));
                    s.addProperty("at", System.currentTimeMillis());
                    party.add("state", s);
                } else if (!party.has("state")) throw new Refused(404, "no state yet");
                JsonObject a = party.getAsJsonObject("state").deepCopy();
                a.addProperty("ok", true);
                a.addProperty("age", System.currentTimeMillis() - a.remove("at").getAsLong());
                JsonArray members = new JsonArray();
                long now = System.currentTimeMillis();
                for (Map.Entry<String, JsonElement> e : party.getAsJsonObject("seen").entrySet())
                    if (members.size() < 8 && (e.getKey().equals(party.get("host").getAsString()) || now - e.getValue().getAsLong() < MEMBER_MS))
                        members.add(store.name(e.getKey()));
                a.add("members", members);
                send(ex, 200, a);
            }
            default -> throw new Refused(404, "not found");
        }
    }

    // ---------------- training ----------------

    /** POST {uuid,token,key,value,lower}: the caller's best value of the drill (the lowest where lower is set). */
    private void drill(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        JsonObject b = jsonBody(ex, 4096);
        String who = caller(ex, b);
        String key = text(b, "key");
        double value = b.has("value") ? b.get("value").getAsDouble() : Double.NaN;
        if (!key.matches("[a-z0-9_]{1,40}") || !Double.isFinite(value) || value <= 0) throw new Refused(400, "key and value");
        JsonObject d = child(store.json("drills"), key);
        boolean lower = b.has("lower") && b.get("lower").getAsBoolean();
        d.addProperty("lower", lower);
        JsonObject rows = child(d, "rows");
        if (!rows.has(who) || (lower ? value < rows.get(who).getAsDouble() : value > rows.get(who).getAsDouble())) {
            rows.addProperty(who, value);
            store.save("drills");
        }
        send(ex, 200, ok());
    }

    /** The drill's rows, best first: {"uuid","value"}. */
    private List<Map.Entry<String, JsonElement>> ranked(JsonObject drill) {
        boolean lower = drill.get("lower").getAsBoolean();
        List<Map.Entry<String, JsonElement>> rows = new ArrayList<>(drill.getAsJsonObject("rows").entrySet());
        Comparator<Map.Entry<String, JsonElement>> by = Comparator.comparingDouble(e -> e.getValue().getAsDouble());
        rows.sort(lower ? by : by.reversed());
        return rows;
    }

    /** POST {uuid,token}: the boards among mutual friends: each drill that the caller and a mutual friend have results in, best first. */
    private void drills(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = caller(ex, jsonBody(ex, 4096));
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> d : store.json("drills").entrySet()) {
            JsonObject drill = d.getValue().getAsJsonObject();
            if (!drill.getAsJsonObject("rows").has(who)) continue;
            JsonArray rows = new JsonArray();
            for (Map.Entry<String, JsonElement> r : ranked(drill)) if (r.getKey().equals(who) || store.mutual(who, r.getKey())) rows.add(row(r, who));
            if (rows.size() < 2) continue;
            JsonObject o = new JsonObject();
            o.addProperty("key", d.getKey());
            o.addProperty("lower", drill.get("lower").getAsBoolean());
            o.add("rows", rows);
            out.add(o);
        }
        JsonObject a = ok();
        a.add("drills", out);
        send(ex, 200, a);
    }

    private JsonObject row(Map.Entry<String, JsonElement> r, String who) {
        JsonObject x = new JsonObject();
        x.addProperty("name", store.name(r.getKey()));
        x.addProperty("value", r.getValue().getAsDouble());
        x.addProperty("me", r.getKey().equals(who));
        return x;
    }

    /** GET /api/training/duel/CODE: the board of the day's drill CODE (key "duel" + code), for everyone. */
    private void dailyBoard(HttpExchange ex, String rest) throws Exception {
        method(ex, "GET");
        if (!rest.matches("[A-Za-z]{6}")) throw new Refused(404, "not found");
        String key = "duel" + rest.toLowerCase(Locale.ROOT);
        JsonObject drill = store.json("drills").has(key) ? store.json("drills").getAsJsonObject(key) : null;
        JsonObject a = ok();
        a.addProperty("key", key);
        a.addProperty("lower", drill == null || drill.get("lower").getAsBoolean());
        JsonArray rows = new JsonArray();
        if (drill != null) for (Map.Entry<String, JsonElement> r : ranked(drill)) rows.add(row(r, ""));
        a.add("rows", rows);
        send(ex, 200, a);
    }

    /** POST {uuid,token}: the bridge stations (keys straight|diag|back + length) of all players, with the caller's place. */
    private void bridge(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = caller(ex, jsonBody(ex, 4096));
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> d : store.json("drills").entrySet()) {
            if (!d.getKey().matches("(straight|diag|back)[0-9]{1,3}")) continue;
            List<Map.Entry<String, JsonElement>> ranked = ranked(d.getValue().getAsJsonObject());
            JsonObject o = new JsonObject();
            o.addProperty("key", d.getKey());
            o.addProperty("players", ranked.size());
            JsonArray rows = new JsonArray();
            for (int i = 0; i < ranked.size(); i++) {
                JsonObject x = new JsonObject();
                x.addProperty("name", store.name(ranked.get(i).getKey()));
                x.addProperty("sec", ranked.get(i).getValue().getAsDouble());
                if (i < 10) rows.add(x);
                if (ranked.get(i).getKey().equals(who)) {
                    x.addProperty("rank", i + 1);
                    o.add("me", x);
                }
            }
            o.add("rows", rows);
            out.add(o);
        }
        JsonObject a = ok();
        a.add("drills", out);
        send(ex, 200, a);
    }

    /** POST {uuid,token,course,time,path}: the caller's fastest run of the course with its path. */
    private void ghost(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        JsonObject b = jsonBody(ex, 64 * 1024);
        String who = caller(ex, b);
        String course = text(b, "course"), path = text(b, "path");
        long time = b.has("time") ? b.get("time").getAsLong() : 0;
        if (course.isEmpty() || course.length() > 64 || time <= 0 || path.isEmpty() || path.length() > 24_000) throw new Refused(400, "course, time and path");
        JsonObject runs = child(store.json("ghosts"), course);
        if (!runs.has(who) || time < runs.getAsJsonObject(who).get("time").getAsLong()) {
            JsonObject g = new JsonObject();
            g.addProperty("time", time);
            g.addProperty("path", path);
            runs.add(who, g);
            store.save("ghosts");
        }
        send(ex, 200, ok());
    }

    /** POST {uuid,token,course}: the fastest runs of the course, fastest first, the caller's marked "me". */
    private void ghosts(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        JsonObject b = jsonBody(ex, 4096);
        String who = caller(ex, b);
        JsonObject runs = child(store.json("ghosts"), text(b, "course"));
        List<Map.Entry<String, JsonElement>> all = new ArrayList<>(runs.entrySet());
        all.sort(Comparator.comparingLong(e -> e.getValue().getAsJsonObject().get("time").getAsLong()));
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : all.subList(0, Math.min(5, all.size()))) {
            JsonObject g = e.getValue().getAsJsonObject().deepCopy();
            g.addProperty("name", store.name(e.getKey()));
            g.addProperty("me", e.getKey().equals(who));
            out.add(g);
        }
        JsonObject a = ok();
        a.add("ghosts", out);
        send(ex, 200, a);
    }

    /** POST {uuid,token,...}: the body (without the token) is kept as the caller's entry of the file. */
    private void keep(HttpExchange ex, String file) throws Exception {
        method(ex, "POST");
        JsonObject b = jsonBody(ex, 4_000_000);
        String who = caller(ex, b);
        b.remove("token");
        b.addProperty("at", System.currentTimeMillis());
        store.json(file).add(who, b);
        store.save(file);
        send(ex, 200, ok());
    }

    /** POST ?uuid&token, the heatmaps (JSON): kept as the caller's entry of heat.json. */
    private void heat(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = callerByQuery(ex);
        store.json("heat").add(who, jsonBody(ex, 8_000_000));
        store.save("heat");
        send(ex, 200, ok());
    }

    // ---------------- live rounds ----------------

    /** POST {uuid,token,start,map,frame}: the caller's live round, its newest frame. */
    private void liveFrame(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        JsonObject b = jsonBody(ex, 1_000_000);
        String who = caller(ex, b);
        JsonObject l = new JsonObject();
        l.addProperty("start", b.get("start").getAsLong());
        l.addProperty("map", text(b, "map"));
        l.add("frame", b.get("frame"));
        l.addProperty("at", System.currentTimeMillis());
        store.json("live").add(who, l);
        store.save("live");
        send(ex, 200, ok());
    }

    /** POST ?uuid&token&start, the gzip blocks of the live round's map. */
    private void liveBlocks(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = callerByQuery(ex);
        Files.write(store.file("live", who + "-" + number(query(ex), "start") + ".blocks.gz"), SharingStore.body(ex, 20_000_000));
        send(ex, 200, ok());
    }

    /** POST {uuid,token,start}: the live round has ended. */
    private void liveEnd(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        JsonObject b = jsonBody(ex, 4096);
        String who = caller(ex, b);
        JsonObject live = store.json("live");
        if (live.has(who) && live.getAsJsonObject(who).get("start").getAsLong() == b.get("start").getAsLong()) {
            live.remove(who);
            store.save("live");
            Files.deleteIfExists(store.file("live", who + "-" + b.get("start").getAsLong() + ".blocks.gz"));
        }
        send(ex, 200, ok());
    }

    // ---------------- events ----------------

    /** The live event of liveevents.json ({"events":[{id,type,de,en,text_de,text_en,start,end,answer}]}) running today, or null. */
    private JsonObject runningEvent() {
        JsonObject f = store.fresh("liveevents");
        String today = LocalDate.now().toString();
        if (f.has("events")) for (JsonElement e : f.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            if (text(o, "start").compareTo(today) <= 0 && text(o, "end").compareTo(today) >= 0) return o;
        }
        return null;
    }

    /** POST {uuid}: the running live event ({"ok","active",...}, the answer left out), "solved" by the player. */
    private void liveEvent(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = text(jsonBody(ex, 4096), "uuid");
        JsonObject e = runningEvent();
        JsonObject a = e == null ? new JsonObject() : e.deepCopy();
        a.remove("answer");
        a.addProperty("ok", true);
        a.addProperty("active", e != null);
        if (e != null) a.addProperty("solved", child(store.json("solved"), text(e, "id")).has(who));
        send(ex, 200, a);
    }

    /** POST {uuid,token,id,guess}: whether the guess is the running event's answer (case and spaces aside); a right one is kept. */
    private void solve(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        JsonObject b = jsonBody(ex, 4096);
        String who = caller(ex, b);
        JsonObject e = runningEvent();
        if (e == null || !text(e, "id").equals(text(b, "id"))) throw new Refused(404, "no such event");
        boolean correct = text(b, "guess").trim().equalsIgnoreCase(text(e, "answer").trim());
        if (correct) {
            child(store.json("solved"), text(e, "id")).addProperty(who, System.currentTimeMillis());
            store.save("solved");
        }
        JsonObject a = ok();
        a.addProperty("correct", correct);
        send(ex, 200, a);
    }

    /** The sum that players reported for the event or goal. */
    private long total(String event) {
        long sum = 0;
        for (Map.Entry<String, JsonElement> e : child(store.json("eventcounts"), event).entrySet()) sum += e.getValue().getAsLong();
        return sum;
    }

    /** POST {uuid,token,event,n}: adds the caller's contribution (at most 20 a report), {"total"}. */
    private void eventAdd(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        JsonObject b = jsonBody(ex, 4096);
        String who = caller(ex, b);
        String event = text(b, "event");
        long n = b.has("n") ? b.get("n").getAsLong() : 0;
        if (event.isEmpty() || event.length() > 64 || n <= 0) throw new Refused(400, "event and n");
        JsonObject counts = child(store.json("eventcounts"), event);
        counts.addProperty(who, (counts.has(who) ? counts.get(who).getAsLong() : 0) + Math.min(n, 20));
        store.save("eventcounts");
        JsonObject a = ok();
        a.addProperty("total", total(event));
        send(ex, 200, a);
    }

    /** POST {event}: the event's total. */
    private void eventTotal(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        JsonObject a = ok();
        a.addProperty("total", total(text(jsonBody(ex, 4096), "event")));
        send(ex, 200, a);
    }

    /**
     * POST {uuid}: the week's community goal that weeklygoal.json sets ({id,metric,target,de,en,reward_de,reward_en}), with
     * the sum of what players reported for it, whether that reaches the target, and whether the player helped.
     */
    private void weeklyGoal(HttpExchange ex, String rest) throws Exception {
        method(ex, "POST");
        String who = text(jsonBody(ex, 4096), "uuid");
        JsonObject goal = store.fresh("weeklygoal");
        if (!goal.has("id")) throw new Refused(404, "no goal");
        JsonObject a = goal.deepCopy();
        long total = total(text(goal, "id"));
        a.addProperty("ok", true);
        a.addProperty("total", total);
        a.addProperty("reached", total >= goal.get("target").getAsLong());
        a.addProperty("eligible", child(store.json("eventcounts"), text(goal, "id")).has(who));
        send(ex, 200, a);
    }
}
