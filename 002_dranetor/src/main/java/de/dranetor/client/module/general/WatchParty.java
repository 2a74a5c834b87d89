/*
 * Runs watch parties over the friends server's /api/party endpoints, one daemon thread per
 * request. host() uploads the file, gets a code and then posts metadata with the protocol and a
 * SHA-256; join() reads that metadata, downloads the file, checks the hash and saves both beside
 * the other recordings. sync() is called in a blocking way per round and turns the answer into a
 * clamped State. Every request goes through open(), which appends uuid and token, and read(),
 * which caps the answer size. Callbacks of host, join and invite are handed to func_152344_a,
 * never called on the worker thread.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.JsonFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Watching a real replay together ("Gemeinsam ansehen") through the friends server. The host
 * uploads the recording and gets a six-character code; guests download it, check its hash and
 * play it in step with the host's clock and camera. Reactions and world pings go to everyone in
 * the party. Requests carry the account's uuid and token; answers are limited in size.
 */
public final class WatchParty {
    /** Protocol of the uploaded recording, so other clients reject what they cannot play. */
    static final String PROTOCOL = "ascend-1.8.9-echtreplay-v1";
    /**
     * MAX_FILE bounds the upload and the file download; MAX_JSON bounds every other answer.
     */
    static final long MAX_FILE = 40_000_000L;
    private static final int MAX_JSON = 65_536;

    private WatchParty() {}

    /** The shared state of a party as the server last saw it. */
    public static final class State {
        /** Host's replay time in ms, and how old that value is. */
        public final long t, age;
        public final boolean paused;
        public final int speed;
        public final double camX, camY, camZ;
        public final float camYaw, camPitch;
        public final String host;
        public final List<String> members;
        /** {name, reaction id, Long age in ms}. */
        public final List<Object[]> reactions;
        /** {Double x, Double y, Double z, Long age in ms}. */
        public final List<Object[]> pings;

        State(JsonObject o) {
            // A negative t becomes 0; age is clamped to 0–5000 ms and is 0 when missing.
            t = Math.max(0, o.get("t").getAsLong());
            age = Math.max(0, Math.min(5_000, o.has("age") ? o.get("age").getAsLong() : 0));
            paused = o.get("paused").getAsBoolean();
            // A missing or negative speed becomes 0.
            speed = Math.max(0, o.has("speed") ? o.get("speed").getAsInt() : 0);
            camX = num(o, "camX"); camY = num(o, "camY"); camZ = num(o, "camZ");
            // Pitch is clamped, so 120 becomes 90 and -100 becomes -90.
            camYaw = (float) num(o, "camYaw"); camPitch = (float) Math.max(-90, Math.min(90, num(o, "camPitch")));
            host = o.has("host") ? o.get("host").getAsString() : "";
            List<String> m = new ArrayList<>();
            // Only the first 8 members are kept; the rest are skipped.
            if (o.has("members")) for (JsonElement e : o.getAsJsonArray("members")) if (m.size() < 8) m.add(e.getAsString());
            members = Collections.unmodifiableList(m);
            List<Object[]> r = new ArrayList<>(), p = new ArrayList<>();
            if (o.has("reactions")) for (JsonElement e : o.getAsJsonArray("reactions")) {
                JsonObject x = e.getAsJsonObject();
                // A reaction or ping missing a field throws here, which sync() catches and reports
                // as null.
                r.add(new Object[] {x.get("name").getAsString(), x.get("id").getAsString(), x.get("age").getAsLong()});
            }
            if (o.has("pings")) for (JsonElement e : o.getAsJsonArray("pings")) {
                JsonObject x = e.getAsJsonObject();
                p.add(new Object[] {x.get("x").getAsDouble(), x.get("y").getAsDouble(), x.get("z").getAsDouble(), x.get("age").getAsLong()});
            }
            reactions = Collections.unmodifiableList(r);
            pings = Collections.unmodifiableList(p);
        }

        private static double num(JsonObject o, String k) {
            double v = o.has(k) ? o.get(k).getAsDouble() : 0;
            // A coordinate outside the world is treated as no camera.
            return Double.isFinite(v) && Math.abs(v) <= 30_000_000 ? v : 0;
        }
    }

    /** Six letters or digits, upper case; anything else throws. */
    static String code(String raw) {
        // Null fails like any bad input; " ab12cd " is trimmed and upper-cased to "AB12CD".
        String c = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (!c.matches("[A-Z0-9]{6}")) throw new IllegalArgumentException("Party code");
        return c;
    }

    /** Shares the recording; {@code done} gets the party code, or null, on the client thread. */
    public static void host(EchtReplay.Info info, Consumer<String> done) {
        async("Host", () -> {
            String code = null;
            try {
                // Size is checked before the file is read into memory: under 100 bytes or over
                // MAX_FILE is rejected.
                if (info.file.length() < 100 || info.file.length() > MAX_FILE) throw new IOException("Recording size");
                byte[] bytes = Files.readAllBytes(info.file.toPath());
                // The raw bytes create the party; the returned code is validated before it is put
                // into a request path.
                JsonObject created = parse(send("create", "application/octet-stream", bytes));
                code = code(created.get("code").getAsString());
                JsonObject meta = new JsonObject();
                meta.addProperty("protocol", PROTOCOL);
                meta.addProperty("sha256", sha256(bytes));
                meta.add("info", describe(info));
                // Metadata goes second because its path needs the code; a failure here still hands
                // null to done, even though the party was created.
                parse(send(code + "/meta", "application/json", meta.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                BwLog.LOG.info("Gemeinsam: nicht geteilt: " + e);
                code = null;
            }
            String result = code;
            // result is a final copy of code for the lambda.
            Minecraft.func_71410_x().func_152344_a(() -> done.accept(result));
        });
    }

    /** The recording's metadata as the guest needs it for its copy. */
    static JsonObject describe(EchtReplay.Info info) {
        JsonObject o = new JsonObject();
        o.addProperty("start", info.start);
        o.addProperty("duration", info.duration);
        o.addProperty("round", info.round);
        o.addProperty("map", info.map);
        o.addProperty("won", info.won);
        o.addProperty("kills", info.kills);
        o.addProperty("finals", info.finals);
        o.addProperty("beds", info.beds);
        JsonArray marks = new JsonArray();
        // Each mark becomes [Long, String, String]; a first entry that is not a Long throws
        // ClassCastException, which host's catch turns into a null code.
        for (Object[] m : info.marks) {
            JsonArray a = new JsonArray();
            a.add(new com.google.gson.JsonPrimitive((Long) m[0]));
            a.add(new com.google.gson.JsonPrimitive(String.valueOf(m[1])));
            a.add(new com.google.gson.JsonPrimitive(String.valueOf(m[2])));
            marks.add(a);
        }
        o.add("marks", marks);
        return o;
    }

    /**
     * Joins a party: downloads and checks the recording, stores it with the other real replays
     * and hands its Info to {@code done} on the client thread (null on failure).
     */
    public static void join(String raw, Consumer<EchtReplay.Info> done) {
        async("Join", () -> {
            EchtReplay.Info info = null;
            try {
                String code = code(raw);
                // Metadata is fetched first, so a wrong protocol is rejected before the large
                // download.
                JsonObject meta = parse(get(code + "/meta", MAX_JSON));
                if (!PROTOCOL.equals(meta.get("protocol").getAsString())) throw new IOException("Not a 1.8.9 recording");
                String expected = meta.get("sha256").getAsString();
                byte[] bytes = get(code + "/file", MAX_FILE);
                // Both sides are lowercase hex from sha256(), so plain string equality is enough.
                if (!sha256(bytes).equals(expected)) throw new IOException("Checksum mismatch");
                JsonObject o = meta.getAsJsonObject("info");
                long start = o.get("start").getAsLong();
                File dir = EchtReplay.dir();
                dir.mkdirs();
                // Example: start 1700 gives "1700.ascr"; if that holds a different recording, the
                // copy becomes "1700-AB12CD.ascr".
                File file = new File(dir, start + ".ascr");
                // A different recording under the same name is kept; the party copy gets its own name.
                if (file.isFile() && !sha256(Files.readAllBytes(file.toPath())).equals(expected))
                    file = new File(dir, start + "-" + code + ".ascr");
                // An existing file under the chosen name is not rewritten.
                if (!file.isFile()) Files.write(file.toPath(), bytes);
                // The metadata file is always written under the same base name, for example
                // "1700-AB12CD.json".
                JsonFiles.writeAtomic(new File(dir, file.getName().replace(".ascr", ".json")), o.toString());
                info = new EchtReplay.Info(file, o);
            } catch (Exception e) {
                BwLog.LOG.info("Gemeinsam: Beitritt fehlgeschlagen: " + e);
            }
            EchtReplay.Info result = info;
            Minecraft.func_71410_x().func_152344_a(() -> done.accept(result));
        });
    }

    /**
     * One sync round, blocking: the host reports its clock and camera, a guest only reads.
     * Returns the party state, or null when the server did not answer.
     */
    public static State sync(String code, boolean host, long t, boolean paused, int speed, double[] cam) {
        try {
            // An invalid code throws here, is caught below and gives null.
            String c = code(code);
            JsonObject answer;
            if (host) {
                JsonObject b = new JsonObject();
                b.addProperty("t", t);
                b.addProperty("paused", paused);
                b.addProperty("speed", speed);
                if (cam != null) {
                    // Entries 1 to 5 of cam are sent; without cam the camera keys are absent and
                    // State reads them as 0.
                    b.addProperty("camX", cam[1]); b.addProperty("camY", cam[2]); b.addProperty("camZ", cam[3]);
                    b.addProperty("camYaw", cam[4]); b.addProperty("camPitch", cam[5]);
                }
                answer = parse(send(c + "/state", "application/json", b.toString().getBytes(StandardCharsets.UTF_8)));
            } else {
                answer = parse(get(c + "/state", MAX_JSON));
            }
            // A malformed answer throws in State and is also reported as null.
            return new State(answer);
        } catch (Exception e) {
            BwLog.LOG.debug("Gemeinsam: kein Stand: " + e);
            return null;
        }
    }

    /** Sends a reaction to everyone in the party. */
    public static void react(String code, String id) {
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        post(code, "react", b);
    }

    /** Marks a point in the world for everyone in the party. */
    public static void ping(String code, double x, double y, double z) {
        JsonObject b = new JsonObject();
        b.addProperty("x", x);
        b.addProperty("y", y);
        b.addProperty("z", z);
        post(code, "ping", b);
    }

    private static void post(String code, String what, JsonObject body) {
        async("Send", () -> {
            try {
                // Failures are only logged; the caller gets no result.
                parse(send(code(code) + "/" + what, "application/json", body.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                BwLog.LOG.info("Gemeinsam: " + what + " nicht gesendet: " + e);
            }
        });
    }

    /** Invites a friend; the message arrives with a join button. {@code done} runs on the client thread. */
    public static void invite(String code, String name, Consumer<Boolean> done) {
        // Server, uuid and token are read on the calling thread, before the worker starts.
        String server = FriendsOnline.serverAddress();
        String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x()), token = FriendsOnline.ensureToken();
        async("Invite", () -> {
            boolean ok = false;
            try {
                JsonObject b = new JsonObject();
                b.addProperty("uuid", uuid);
                b.addProperty("token", token);
                b.addProperty("to", name);
                // The message text is the marker plus the validated code, for example "[PARTYINV]
                // AB12CD".
                b.addProperty("text", "[PARTYINV] " + code(code));
                FriendsOnline.post(server, "/api/invite", b);
                ok = true;
            } catch (Exception e) {
                BwLog.LOG.info("Gemeinsam: Einladung an " + name + " fehlgeschlagen: " + e);
            }
            boolean result = ok;
            Minecraft.func_71410_x().func_152344_a(() -> done.accept(result));
        });
    }

    // ---- transport ----

    private interface Job { void run() throws Exception; }

    private static void async(String name, Job job) {
        Thread t = new Thread(() -> {
            // Anything a job throws past its own catch is logged and ends the thread.
            try { job.run(); } catch (Exception e) { BwLog.LOG.info("Gemeinsam: " + e); }
        }, "Ascend-Gemeinsam-" + name);
        t.setDaemon(true);
        t.start();
    }

    private static HttpURLConnection open(String path) throws IOException {
        String server = FriendsOnline.serverAddress();
        if (server.isEmpty()) throw new IOException("No friends server");
        String base = server.startsWith("http") ? server : "http://" + server;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // The token is URL-encoded; the uuid is inserted as is.
        String auth = "uuid=" + FriendsOnline.myUuid(Minecraft.func_71410_x())
                + "&token=" + URLEncoder.encode(FriendsOnline.ensureToken(), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/party/" + path + "?" + auth).openConnection();
        // The query carries the token, so it must never follow a redirect elsewhere.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        // Only the create upload and the file download get the 60 s read timeout; everything else
        // gets 8 s.
        c.setReadTimeout(path.equals("create") || path.endsWith("/file") ? 60_000 : 8000);
        return c;
    }

    private static byte[] send(String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = open(path);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        // Fixed-length streaming sends the body with its declared length instead of buffering it
        // first.
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return read(c, MAX_JSON);
    }

    private static byte[] get(String path, long limit) throws IOException {
        HttpURLConnection c = open(path);
        c.setRequestMethod("GET");
        return read(c, limit);
    }

    private static byte[] read(HttpURLConnection c, long limit) throws IOException {
        // Any status other than 200 throws, before the body is read.
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            // The limit is checked before each write, so the buffer never exceeds it: with limit
            // 65536, 60000 bytes then 8000 more makes 68000 and throws.
            for (int n; (n = in.read(b)) > 0; ) {
                if (out.size() + n > limit) throw new IOException("Answer too large");
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static JsonObject parse(byte[] bytes) throws IOException {
        try {
            JsonObject o = new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // This IOException is not a RuntimeException, so it passes out unchanged; bad JSON or
            // a non-object answer becomes "Invalid answer".
            if (o.has("ok") && !o.get("ok").getAsBoolean()) throw new IOException("Refused");
            return o;
        } catch (RuntimeException e) {
            throw new IOException("Invalid answer");
        }
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder s = new StringBuilder();
            // The 32 digest bytes become 64 lowercase hex characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) s.append(String.format(Locale.ROOT, "%02x", b));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
