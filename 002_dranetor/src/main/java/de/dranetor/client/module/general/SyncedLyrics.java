/*
 * Turns LRC text into a time-sorted map from millisecond stamps to lyric lines, and answers which
 * line is current and how far playback is through it. Text comes either from a file in a given
 * directory, named by fileName, or from LRCLIB's get endpoint over HTTP. Both paths read with a
 * byte cap and then go through parse. Missing files, 404 answers and text without lyric lines
 * yield the shared EMPTY instance. A static cooldown shared by all callers blocks online lookups
 * after the service reports overload.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Line-synced lyrics parsed from LRC text, loaded from local `<Artist> - <Title>.lrc` files or from LRCLIB. */
final class SyncedLyrics {
    /**
     * Byte caps for read. MAX_LRC also caps the character length that parse accepts, so even a
     * larger HTTP body must carry syncedLyrics text within 128 KiB.
     */
    private static final int MAX_LRC = 128 * 1024, MAX_RESPONSE = 512 * 1024;
    /**
     * Matches one stamp such as [01:02] or [01:02.5]. The optional fraction follows '.' or ':' and
     * has one to three digits.
     */
    private static final Pattern TIME = Pattern.compile(
            "\\[(\\d{1,3}):([0-5]?\\d)(?:[.:](\\d{1,3}))?\\]");
    /**
     * Inline word stamps such as <00:12.34>, which are removed from the lyric text.
     */
    private static final Pattern WORD_TIME = Pattern.compile("<\\d{1,3}:[0-5]?\\d(?:[.:]\\d{1,3})?>");
    /**
     * An [offset:n] row in milliseconds. A later offset row overwrites an earlier one.
     */
    private static final Pattern OFFSET = Pattern.compile("\\[offset:([+-]?\\d{1,8})\\]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Epoch milliseconds before which online throws instead of calling; it is set only on a 429 or
     * 503 answer.
     */
    private static long nextOnlineRequest;

    static final SyncedLyrics EMPTY = new SyncedLyrics(new TreeMap<>());
    private final NavigableMap<Long, String> lines;

    private SyncedLyrics(NavigableMap<Long, String> lines) { this.lines = lines; }
    boolean isEmpty() { return lines.isEmpty(); }
    /**
     * Returns the latest line stamped at or before millis, or "" before the first stamp.
     */
    String at(long millis) {
        Map.Entry<Long, String> line = lines.floorEntry(millis);
        return line == null ? "" : line.getValue();
    }

    /**
     * Fraction of the current line elapsed, clamped to 0..1. Example: a line at 10000 with the
     * next at 14000 gives 0.25 at 11000. The last line ends at duration if that lies after it,
     * else 5000 ms later. Empty lines and times before the first stamp give 0.
     */
    float progress(long millis, long duration) {
        Map.Entry<Long, String> line = lines.floorEntry(millis);
        if (line == null || line.getValue().isEmpty()) return 0.0F;
        Long next = lines.higherKey(line.getKey());
        long end = next != null ? next
                : duration > line.getKey() ? duration : line.getKey() + 5000L;
        return Math.max(0.0F, Math.min(1.0F,
                (float) (millis - line.getKey()) / Math.max(1L, end - line.getKey())));
    }

    static SyncedLyrics parse(String text) {
        if (text.length() > MAX_LRC) return EMPTY;
        NavigableMap<Long, String> lines = new TreeMap<>();
        long offset = 0L;
        // The byte order mark is stripped first so a stamp on the first row still starts at index
        // 0; \R splits on any line break.
        for (String row : text.replace("\uFEFF", "").split("\\R")) {
            String entry = row.trim();
            Matcher adjustment = OFFSET.matcher(entry);
            if (adjustment.matches()) {
                offset = Long.parseLong(adjustment.group(1));
                continue;
            }
            Matcher time = TIME.matcher(entry);
            int end = 0;
            while (time.find() && time.start() == end) end = time.end();
            if (end == 0) continue;
            String lyric = WORD_TIME.matcher(entry.substring(end)).replaceAll("")
                    .replaceAll("(?i)§[0-9a-fk-or]|[\\p{Cntrl}§]", "").trim();
            // Rows over 300 characters keep their first 150 code points plus an ellipsis;
            // offsetByCodePoints avoids cutting a surrogate pair.
            if (lyric.length() > 300)
                lyric = lyric.substring(0, lyric.offsetByCodePoints(0, 150)) + '…';
            // Rescans only the stamp prefix so each stamp adds its own entry with the same lyric.
            time.reset(entry.substring(0, end));
            while (time.find()) {
                long millis = Long.parseLong(time.group(1)) * 60_000L
                        + Long.parseLong(time.group(2)) * 1_000L;
                String fraction = time.group(3);
                if (fraction != null)
                    millis += Long.parseLong((fraction + "00").substring(0, 3));
                // A repeated stamp keeps the lyric of the later row.
                lines.put(millis, lyric);
            }
        }
        // Text with no stamps also lands here, since allMatch is true on an empty stream.
        if (lines.values().stream().allMatch(String::isEmpty)) return EMPTY;
        if (offset == 0L) return new SyncedLyrics(lines);
        NavigableMap<Long, String> shifted = new TreeMap<>();
        for (Map.Entry<Long, String> line : lines.entrySet())
            shifted.put(line.getKey() - offset, line.getValue());
        return new SyncedLyrics(shifted);
    }

    /**
     * Replaces characters not allowed in Windows file names, and control characters, with '_'. For
     * example, "AC/DC" and "T.N.T." give "AC_DC - T.N.T..lrc".
     */
    static String fileName(String artist, String title) {
        return (artist.trim() + " - " + title.trim())
                .replaceAll("[<>:\"/\\\\|?*\\p{Cntrl}]", "_") + ".lrc";
    }

    static SyncedLyrics local(Path directory, String artist, String title) throws IOException {
        Path file = directory.resolve(fileName(artist, title));
        if (!Files.isRegularFile(file)) return EMPTY;
        try (InputStream input = Files.newInputStream(file)) {
            // read throws once the file passes MAX_LRC bytes.
            return parse(read(input, MAX_LRC));
        }
    }

    static SyncedLyrics online(String artist, String title, String album, long duration) throws IOException {
        // Duration is in milliseconds and is rounded to whole seconds. An empty artist, or a
        // length under 1 second or over an hour, skips the request.
        long seconds = Math.round(duration / 1000.0);
        if (artist.isEmpty() || seconds < 1L || seconds > 3600L) return EMPTY;
        if (System.currentTimeMillis() < nextOnlineRequest)
            throw new IOException("Lyrics service busy");
        String query = "track_name=" + encode(title)
                + "&artist_name=" + encode(artist)
                + "&duration=" + seconds;
        if (!album.isEmpty()) query += "&album_name=" + encode(album);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://lrclib.net/api/get?" + query).openConnection();
        connection.setRequestProperty("User-Agent", "Ascend/9.47.319 (https://lyrics-client.example)");
        // With redirects off, any 3xx answer ends in the non-200 exception below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(3500);
        try {
            int code = connection.getResponseCode();
            if (code == 404) return EMPTY;
            if (code == 429 || code == 503) {
                // Back off for Retry-After seconds plus up to a quarter of random jitter
                long wait = Math.max(1, connection.getHeaderFieldInt("Retry-After", 60)) * 1000L;
                nextOnlineRequest = System.currentTimeMillis() + wait
                        + ThreadLocalRandom.current().nextLong(wait / 4L + 1L);
                throw new IOException("Lyrics service busy");
            }
            if (code != 200) throw new IOException("Lyrics service HTTP " + code);
            try (InputStream input = connection.getInputStream()) {
                JsonElement element = new JsonParser().parse(read(input, MAX_RESPONSE))
                        .getAsJsonObject().get("syncedLyrics");
                // A missing or JSON-null syncedLyrics field yields EMPTY.
                return element == null || element.isJsonNull()
                        ? EMPTY : parse(element.getAsString());
            }
        } finally { connection.disconnect(); }
    }

    private static String encode(String value) throws IOException {
        // Form encoding, so spaces become '+'.
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Reads in 4 KiB chunks and throws before the total would exceed limit bytes, then decodes
     * everything as UTF-8.
     */
    private static String read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (bytes.size() + count > limit) throw new IOException("Lyrics file too large");
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
