/*
 * Performs one blocking GET per call: get sets the timeouts and request headers, reads the body
 * from the normal or the error stream through read, and wraps the code, the text and the headers
 * in a Response before it disconnects. Response keeps one value per header name, so callers can
 * read numeric headers with headerInt.
 */
package de.dranetor.client.stats.api;

import de.dranetor.client.stats.BwStatsMod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Einfache GET-Abrufe der Stats-Dienste mit Zeitlimits; liefert Status, Text und Kopfzeilen. */
final class Http {
    /** Größte angenommene Antwort; Spielerdaten sind weit kleiner. */
    private static final int MAX_BODY = 4 * 1024 * 1024;

    private Http() {
    }

    /** Antwort eines Abrufs; der Text ist auch bei Fehlerstatus gesetzt, sonst "". */
    static final class Response {
        final int code;
        final String body;
        /** Kopfzeilen ohne Beachtung der Groß-/Kleinschreibung, je Name der letzte Wert. */
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Response(int code, String body, Map<String, List<String>> headers) {
            this.code = code;
            this.body = body;
            // Entries with a null key (HttpURLConnection lists the status line that way) are
            // skipped, because the case-insensitive TreeMap comparator cannot take null; an empty
            // list has no value to keep.
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey() != null && !e.getValue().isEmpty())
                    this.headers.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
        }

        /** Zahl aus einer Kopfzeile, -1 wenn sie fehlt oder keine Zahl ist. */
        int headerInt(String name) {
            String v = headers.get(name);
            if (v == null) return -1;
            try {
                // Whitespace is trimmed, so " 42 " gives 42, while "4.5" or a value beyond int
                // range throws and yields -1.
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /** GET mit optionalem Hypixel-Schlüssel (Kopfzeile "API-Key"); null oder leer sendet keinen. */
    static Response get(String url, String apiKey) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(8000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", BwStatsMod.NAME + "/" + BwStatsMod.VERSION);
        if (apiKey != null && !apiKey.isEmpty()) c.setRequestProperty("API-Key", apiKey);
        try {
            int code = c.getResponseCode();
            // Any status of 400 or above reads the error stream, which can be null when no body
            // came; the empty body "" then stands in rather than an exception.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            // The headers are copied before the connection is closed.
            return new Response(code, in == null ? "" : read(in), c.getHeaderFields());
        } finally {
            // disconnect runs in finally, so the connection is released even when the read fails
            // or the body is too large.
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = body.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                // The size is checked after each write, so the buffer can pass MAX_BODY by up to
                // one 8192-byte chunk before the exception.
                if (out.size() > MAX_BODY) throw new IOException("Antwort zu groß");
            }
            // Decoding happens once at the end, so a multi-byte UTF-8 character split across two
            // reads stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
