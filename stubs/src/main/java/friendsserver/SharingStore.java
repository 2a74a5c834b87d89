// Part of the replacement for the client's own server (see FriendsServer): the data files and the request helpers of the
// sharing, training and event routes (SharingRoutes). JSON files and uploaded files live in the data folder.
package friendsserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

final class SharingStore {
    /** Share codes leave out I, O, 0 and 1, as the clients' code patterns do. */
    static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path data;
    private final Map<String, JsonObject> files = new HashMap<>();

    SharingStore(Path data) { this.data = data; }

    /** The JSON file {@code <name>.json} of the data folder (an empty object while it doesn't exist); callers lock the store. */
    JsonObject json(String name) {
        return files.computeIfAbsent(name, n -> {
            Path f = data.resolve(n + ".json");
            try {
                return Files.isRegularFile(f) ? JsonParser.parseString(Files.readString(f)).getAsJsonObject() : new JsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Writes the JSON file back (through a temporary file, so a reader never sees half of it). */
    void save(String name) {
        try {
            Path tmp = data.resolve(name + ".json.tmp");
            Files.writeString(tmp, json(name).toString());
            Files.move(tmp, data.resolve(name + ".json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object under the key of a parent object, created when missing. */
    static JsonObject child(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) parent.add(key, new JsonObject());
        return parent.getAsJsonObject(key);
    }

    /** A file of the folder {@code kind} in the data folder (the folder is made). */
    Path file(String kind, String name) throws IOException {
        Path dir = Files.createDirectories(data.resolve(kind));
        return dir.resolve(name);
    }

    /** A new code of this many characters that the object doesn't hold yet. */
    static String code(JsonObject taken, int length) {
        String c;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < length; i++) b.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
            c = b.toString();
        } while (taken.has(c));
        return c;
    }

    /** The players that the account routes keep (players.json: name, friends, ...), read anew, as those routes write it. */
    JsonObject players() { return fresh("players"); }

    /** A file that others write (the account routes, the operator), read anew on every request (empty while it doesn't exist). */
    JsonObject fresh(String name) {
        Path f = data.resolve(name + ".json");
        try {
            return Files.isRegularFile(f) ? JsonParser.parseString(Files.readString(f)).getAsJsonObject() : new JsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player's name from the account routes or as these routes last heard it, else the start of the id (names have at most 16 characters). */
    String name(String uuid) {
        JsonObject all = players(), p = all.has(uuid) ? all.getAsJsonObject(uuid) : new JsonObject(), names = json("names");
        return !text(p, "name").isEmpty() ? text(p, "name") : names.has(uuid) ? names.get(uuid).getAsString() : uuid.substring(0, Math.min(16, uuid.length()));
    }

    /** Whether both players put each other's name into their friends lists (sent with the beat). */
    boolean mutual(String a, String b) {
        JsonObject players = players();
        return players.has(a) && players.has(b) && lists(players.getAsJsonObject(a), players.getAsJsonObject(b)) && lists(players.getAsJsonObject(b), players.getAsJsonObject(a));
    }

    private static boolean lists(JsonObject a, JsonObject b) {
        if (text(b, "name").isEmpty() || !a.has("friends") || !a.get("friends").isJsonArray()) return false;
        for (JsonElement f : a.getAsJsonArray("friends")) if (f.getAsString().equalsIgnoreCase(text(b, "name"))) return true;
        return false;
    }

    void rememberName(String uuid, String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}") || name.equals(text(json("names"), uuid))) return;
        json("names").addProperty(uuid, name);
        save("names");
    }

    /**
     * The message goes to the player's inbox through the account routes' /api/invite, sent as the player it comes from (with
     * the token the account routes keep for him). It is sent after this request's answer, on a thread of its own, since the
     * server handles one request at a time.
     */
    void deliver(HttpExchange ex, String from, String to, String message) {
        JsonObject players = players();
        JsonObject body = new JsonObject();
        body.addProperty("uuid", from);
        body.addProperty("token", text(child(players, from), "token"));
        body.addProperty("to", text(child(players, to), "name"));
        body.addProperty("text", message);
        URI invite = URI.create("http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/api/invite");
        Thread t = new Thread(() -> {
            try {
                HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(invite)
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
                if (r.statusCode() != 200) System.err.println("FriendsServer: message not delivered: " + r.body());
            } catch (Exception e) {
                System.err.println("FriendsServer: message not delivered: " + e);
            }
        }, "FriendsServer-message");
        t.setDaemon(true);
        t.start();
    }

    // ---- requests ----

    /** The query's parameters, decoded. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The request body, at most {@code limit} bytes; a longer one is refused with 413. */
    static byte[] body(HttpExchange ex, long limit) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, limit + 1));
            if (b.length > limit) throw new Refused(413, "too large");
            return b;
        }
    }

    /** The request body as a JSON object. */
    static JsonObject jsonBody(HttpExchange ex, long limit) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(new String(body(ex, limit), StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) { }
        throw new Refused(400, "bad json");
    }

    static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    /**
     * The player that the request proves: the uuid and token that the client sends in its body or query are handed to
     * AccountRoutes.caller as its X-Ascend-UUID and X-Ascend-Token headers. A request that proves no one, or another one
     * than it names, is refused with "wrong token", which the clients know.
     */
    static String caller(HttpExchange ex, String uuid, String token) throws Refused {
        Headers h = new Headers();
        h.putAll(ex.getRequestHeaders());
        if (!uuid.isEmpty()) h.set("X-Ascend-UUID", uuid);
        if (!token.isEmpty()) h.set("X-Ascend-Token", token);
        String who = AccountRoutes.caller(new Proven(ex, h));
        if (who == null || who.isEmpty() || (!uuid.isEmpty() && !who.equals(uuid))) throw new Refused(403, "wrong token");
        return who;
    }

    static String caller(HttpExchange ex, JsonObject body) throws Refused { return caller(ex, text(body, "uuid"), text(body, "token")); }

    static String callerByQuery(HttpExchange ex) throws Refused {
        Map<String, String> q = query(ex);
        return caller(ex, q.getOrDefault("uuid", ""), q.getOrDefault("token", ""));
    }

    static void send(HttpExchange ex, int status, JsonObject answer) throws IOException {
        send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    /** A request the route turns down: the status and the "error" text of the answer. */
    static final class Refused extends IOException {
        final int status;
        Refused(int status, String error) { super(error); this.status = status; }
    }

    /** The request with the identity headers that the client's body or query carries. */
    private static final class Proven extends HttpExchange {
        private final HttpExchange ex;
        private final Headers headers;
        Proven(HttpExchange ex, Headers headers) { this.ex = ex; this.headers = headers; }
        @Override public Headers getRequestHeaders() { return headers; }
        @Override public Headers getResponseHeaders() { return ex.getResponseHeaders(); }
        @Override public URI getRequestURI() { return ex.getRequestURI(); }
        @Override public String getRequestMethod() { return ex.getRequestMethod(); }
        @Override public HttpContext getHttpContext() { return ex.getHttpContext(); }
        @Override public void close() { ex.close(); }
        @Override public InputStream getRequestBody() { return ex.getRequestBody(); }
        @Override public OutputStream getResponseBody() { return ex.getResponseBody(); }
        @Override public void sendResponseHeaders(int code, long length) throws IOException { ex.sendResponseHeaders(code, length); }
        @Override public InetSocketAddress getRemoteAddress() { return ex.getRemoteAddress(); }
        @Override public int getResponseCode() { return ex.getResponseCode(); }
        @Override public InetSocketAddress getLocalAddress() { return ex.getLocalAddress(); }
        @Override public String getProtocol() { return ex.getProtocol(); }
        @Override public Object getAttribute(String name) { return ex.getAttribute(name); }
        @Override public void setAttribute(String name, Object value) { ex.setAttribute(name, value); }
        @Override public void setStreams(InputStream in, OutputStream out) { ex.setStreams(in, out); }
        @Override public HttpPrincipal getPrincipal() { return ex.getPrincipal(); }
    }
}
