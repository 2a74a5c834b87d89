/*
 * Client for a party-session HTTP API: it uploads a replay to create a session, fetches JSON from
 * session endpoints, downloads a shared replay by its code, and parses shared playback state.
 * Every request is built by request(), which accepts only whitelisted paths and appends the
 * uuid/token query, and is sent through send(). On a 403 whose JSON error is "wrong token", send()
 * calls claim() on the CosmeticHttp and resends once. JSON bodies are capped at 65,536 bytes and
 * downloads at MAX_FILE. download writes a uniquely named partial file, compares its hash with the
 * metadata, runs ReplayArchive.verify on it, then moves it to a name built from the replay id.
 */
package de.dranetor.modern.replay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.sync.CosmeticHttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Minimal client for Ascend Gemeinsam party sessions. */
public final class PartyHttp {
    /**
     * Size limit in bytes, applied to both uploads and downloads.
     */
    public static final int MAX_FILE = 40_000_000;
    private final String base;
    private final String auth;
    private final CosmeticHttp authorization;
    /**
     * Redirects are never followed; per-request timeouts are set in request().
     */
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * Without a CosmeticHttp, a 403 is handed back unchanged and never retried.
     */
    public PartyHttp(String server, String uuid, String token) {
        this(server, uuid, token, null);
    }

    public PartyHttp(String server, String uuid, String token, CosmeticHttp authorization) {
        this.base = CosmeticHttp.server(server).toString();
        // The uuid must be 32 lowercase hex digits without dashes and needs no encoding. The token
        // (16–64 chars) is URL-encoded because it goes into the query string.
        if (!uuid.matches("[a-f0-9]{32}") || token.length() < 16 || token.length() > 64) {
            throw new IllegalArgumentException("Ascend-Verbindung erforderlich");
        }
        this.auth = "uuid=" + uuid + "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
        this.authorization = authorization;
    }

    private HttpResponse<InputStream> send(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Non-403 responses go straight back to the caller, which checks the status itself.
        if (response.statusCode() != 403 || authorization == null) return response;
        boolean refreshable = false;
        try (InputStream body = response.body()) {
            // Asking for one byte more than 65,536 detects an oversized body without reading all
            // of it.
            byte[] bytes = body.readNBytes(65537);
            if (bytes.length <= 65536) {
                try {
                    refreshable = "wrong token".equals(JsonStore.text(JsonParser.parseString(
                            new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(), "error", ""));
                } catch (RuntimeException ignored) {}
            }
        }
        if (!refreshable) throw new IOException("Gemeinsam-Zugriff abgelehnt");
        authorization.claim();
        // The same request is resent with the same URI, token query included. Whatever status
        // comes back is returned without a further retry.
        return http.send(request, HttpResponse.BodyHandlers.ofInputStream());
    }

    /**
     * Strips and upper-cases with Locale.ROOT: " ab12cd " becomes "AB12CD", while seven characters
     * are rejected.
     */
    public static String code(String raw) {
        String code = raw.strip().toUpperCase(Locale.ROOT);
        if (!code.matches("[A-Z0-9]{6}")) throw new IllegalArgumentException("Sechsstelligen Code eingeben");
        return code;
    }

    private HttpRequest.Builder request(String path) {
        // Allowed paths are "create" or a six-char code plus meta, file, state, react or ping,
        // with an optional query. "AB12CD/state?x=1" gets "&uuid=…", while other paths get
        // "?uuid=…".
        if (!path.matches("(?:create|[A-Z0-9]{6}/(?:meta|file|state|react|ping))(?:[?].*)?")) {
            throw new IllegalArgumentException("Party-Anfrage");
        }
        return HttpRequest.newBuilder(URI.create(base + "/api/party/" + path
                + (path.contains("?") ? "&" : "?") + auth))
                .timeout(Duration.ofSeconds(path.equals("create") || path.endsWith("/file") ? 60 : 8));
    }

    /**
     * A null body sends a GET, otherwise a JSON POST. Any non-200 status or a body over 65,536
     * bytes throws, and parse failures become IOException.
     */
    public JsonObject json(String path, String body) throws IOException, InterruptedException {
        HttpRequest.Builder builder = request(path);
        if (body == null) builder.GET();
        else builder.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<InputStream> response = send(builder.build());
        try (InputStream input = response.body()) {
            byte[] bytes = input.readNBytes(65537);
            if (bytes.length > 65536 || response.statusCode() != 200) {
                throw new IOException("Gemeinsam-Anfrage nicht verfügbar (HTTP " + response.statusCode() + ")");
            }
            try { return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(); }
            catch (RuntimeException exception) { throw new IOException("Gemeinsam-Antwort ungültig"); }
        }
    }

    public String host(Path replay) throws IOException, InterruptedException {
        long size = Files.size(replay);
        // Files under 100 bytes or over MAX_FILE are refused before any network call.
        if (size < 100 || size > MAX_FILE) throw new IOException("Gemeinsam unterstützt Aufnahmen bis 40 MB");
        HttpResponse<InputStream> response = send(request("create")
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofFile(replay)).build());
        try (InputStream input = response.body()) {
            byte[] bytes = input.readNBytes(65537);
            if (response.statusCode() != 200 || bytes.length > 65536) throw new IOException("Aufnahme nicht geteilt");
            try {
                JsonObject value = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                // This IOException passes through the RuntimeException catch unchanged. A
                // malformed code from code() is rethrown as "code invalid".
                if (!JsonStore.bool(value, "ok")) throw new IOException("Aufnahme nicht geteilt");
                return code(JsonStore.text(value, "code", ""));
            } catch (RuntimeException exception) {
                throw new IOException("Gemeinsam-Code ungültig");
            }
        }
    }

    public Path download(String raw, Path directory) throws IOException, InterruptedException {
        String code = code(raw);
        JsonObject meta = json(code + "/meta", null);
        // The metadata's protocol field must equal the fixed string exactly, and sha256 must be 64
        // lowercase hex digits.
        if (!"ascend-1.21.11-replay-v1".equals(JsonStore.text(meta, "protocol", ""))) {
            throw new IOException("Dieser Code enthält kein 1.21.11-Replay");
        }
        String expected = JsonStore.text(meta, "sha256", "");
        if (!expected.matches("[a-f0-9]{64}")) throw new IOException("Geteilte Prüfsumme fehlt");
        Files.createDirectories(directory);
        // A random name opened with CREATE_NEW never overwrites an existing file.
        Path incoming = directory.resolve("incoming-" + UUID.randomUUID() + ".partial");
        HttpResponse<InputStream> response = send(request(code + "/file").GET().build());
        long read = 0;
        try (InputStream input = response.body();
             OutputStream output = Files.newOutputStream(incoming, StandardOpenOption.CREATE_NEW)) {
            // The status is checked inside the try, so both the body and the output stream are
            // closed on failure.
            if (response.statusCode() != 200) throw new IOException("Geteilte Aufnahme nicht verfügbar");
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) >= 0;) {
                read += count;
                // The count is checked before writing, so at most MAX_FILE bytes reach the partial
                // file.
                if (read > MAX_FILE) throw new IOException("Geteilte Aufnahme ist zu groß");
                output.write(buffer, 0, count);
            }
        }
        // HexFormat.of() yields lowercase hex, matching the form the expected value was checked
        // against.
        String actual = HexFormat.of().formatHex(JsonStore.sha(Files.readAllBytes(incoming)));
        if (!actual.equals(expected)) {
            throw new IOException("Geteilte Prüfsumme stimmt nicht; Teil-Datei bleibt erhalten");
        }
        ReplayArchive.Opened verified = ReplayArchive.verify(incoming);
        // The final name comes from the verified header id, passed through ReplayArchive.owned
        // with the directory.
        Path destination = ReplayArchive.owned(directory, directory.resolve(
                verified.info().header().id() + ".asr21"));
        // An existing file with the same hash is returned as is; a different file under that name
        // is kept and the download fails.
        if (Files.exists(destination)) {
            if (HexFormat.of().formatHex(JsonStore.sha(Files.readAllBytes(destination))).equals(expected)) {
                return destination;
            }
            throw new IOException("Andere Aufnahme mit gleicher Kennung bleibt erhalten");
        }
        // No REPLACE_EXISTING option is given, so the move fails if the destination appeared in
        // the meantime.
        Files.move(incoming, destination);
        return destination;
    }

    public record State(long time, long age, boolean paused, int speed, double x, double y, double z,
                         float yaw, float pitch, List<String> members) {
        /**
         * Requires ok=true, whole numbers t in 0..duration, age in 0..86,400,000 and speed in
         * 0..5, and a true JSON boolean for paused. Camera values are checked to be finite and
         * within bounds, and members is an optional array of at most eight names.
         */
        public static State parse(JsonObject value, long duration) {
            if (!JsonStore.bool(value, "ok")) throw new IllegalArgumentException("Gemeinsam-Zustand");
            long time = integer(value, "t", duration), age = integer(value, "age", 86_400_000L);
            int speed = (int) integer(value, "speed", 5);
            if (time < 0 || time > duration || age < 0 || age > 86_400_000L || speed < 0
                    || !value.has("paused") || !value.get("paused").isJsonPrimitive()
                    || !value.getAsJsonPrimitive("paused").isBoolean()) {
                throw new IllegalArgumentException("Gemeinsam-Zeit");
            }
            double x = JsonStore.number(value, "camX", 0), y = JsonStore.number(value, "camY", 0),
                    z = JsonStore.number(value, "camZ", 0);
            double yaw = JsonStore.number(value, "camYaw", 0), pitch = JsonStore.number(value, "camPitch", 0);
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(yaw) || !Double.isFinite(pitch) || Math.abs(x) > 30_000_000
                    || Math.abs(y) > 30_000_000 || Math.abs(z) > 30_000_000
                    || Math.abs(yaw) > 360_000 || Math.abs(pitch) > 90) {
                throw new IllegalArgumentException("Gemeinsam-Kamera");
            }
            List<String> members = new ArrayList<>();
            if (value.has("members")) {
                if (!value.get("members").isJsonArray() || value.getAsJsonArray("members").size() > 8) {
                    throw new IllegalArgumentException("Gemeinsam-Mitglieder");
                }
                for (JsonElement member : value.getAsJsonArray("members")) {
                    // Non-string primitives are turned into text here and must still match the
                    // name pattern.
                    String name = member.getAsString();
                    if (!name.matches("[A-Za-z0-9_]{1,16}")) {
                        throw new IllegalArgumentException("Gemeinsam-Name");
                    }
                    members.add(name);
                }
            }
            // Age is capped at 5000, which limits how far estimated() can run ahead of t.
            return new State(time, Math.min(5000, age), value.get("paused").getAsBoolean(), speed,
                    x, y, z, (float) yaw, (float) pitch, List.copyOf(members));
        }

        /**
         * Accepts only a JSON number that is finite, within 0..maximum and whole. 12.0 yields 12,
         * while 12.5 or the string "12" throws.
         */
        private static long integer(JsonObject value, String key, long maximum) {
            JsonElement element = value.get(key);
            double number = JsonStore.number(value, key, Double.NaN);
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()
                    || !Double.isFinite(number) || number < 0 || number > maximum
                    || number != Math.rint(number)) {
                throw new IllegalArgumentException("Gemeinsam-Zahl");
            }
            return (long) number;
        }

        /**
         * While playing, time advances by age times the speed factor, rounded and capped at
         * duration. For example, time 10,000 and age 2,000 with a factor of 2.0 give 14,000; when
         * paused, time is returned unchanged.
         */
        public long estimated(long duration) {
            return Math.min(duration, time + (paused ? 0
                    : Math.round(age * ReplayClock.SPEEDS[speed])));
        }
    }
}
