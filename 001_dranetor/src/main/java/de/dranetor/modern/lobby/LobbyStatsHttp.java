/*
 * Fetches a player's Bedwars statistics from the Bordic cache over HTTP and turns each response
 * into a Reply. fetch sends one GET per call and maps 429 and 404 to replies without throwing. It
 * also caps and parses the JSON body, checks that the returned player matches the requested UUID,
 * and hands the player object to parse. A malformed body surfaces as an IOException. delay derives
 * waits from rate-limit headers, and parse relies on count and levelFromExp for the individual
 * numbers.
 */
package de.dranetor.modern.lobby;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;

/** Kapselt Transport, Statusklassifizierung, JSON-Grenzen und Bordic-Parser. */
public final class LobbyStatsHttp {
  /**
   * stats is null only for a 429 reply. retrySeconds is 0 when the caller need not wait; otherwise
   * it is clamped to 1..3600 or is the fallback.
   */
  public record Reply(PlayerStats stats, int retrySeconds) {}
  public static final String ENDPOINT = "https://api.bordic.xyz/v3/cache/hypixel?uuid=";
  /**
   * Redirects are not followed, so a 3xx status reaches the non-200 branch in fetch and throws.
   */
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();
  private final String endpoint;

  public LobbyStatsHttp() { endpoint = ENDPOINT; }
  /**
   * Accepts only a plain http URI on a loopback host with no query and no user info; anything else
   * throws IllegalArgumentException.
   */
  public LobbyStatsHttp(URI testServer) {
    if (!Set.of("localhost", "127.0.0.1", "::1", "[::1]").contains(testServer.getHost())
        || !testServer.getScheme().equals("http") || testServer.getRawQuery() != null
        || testServer.getUserInfo() != null) throw new IllegalArgumentException("Loopback-Testserver");
    // Because the URI has no query, appending ?uuid= gives a well-formed query that fetch
    // completes with the id.
    endpoint = testServer + "?uuid=";
  }

  public Reply fetch(UUID id, String name) throws IOException, InterruptedException {
    // The UUID is sent as 32 hex characters without dashes, the same form later compared with the
    // player's uuid field.
    HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint + id.toString().replace("-", "")))
        .timeout(Duration.ofSeconds(8))
        .header("Accept", "application/json").GET().build();
    HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
    try (InputStream in = response.body()) {
      // Both early returns sit inside try-with-resources, so the unread body stream is still
      // closed; a 429 waits per the headers or 10 seconds.
      if (response.statusCode() == 429) return new Reply(null, delay(response.headers(), 10));
      if (response.statusCode() == 404) return new Reply(PlayerStats.error(name, "Nicht in der kostenlosen Stats-Datenbank"), 0);
      if (response.statusCode() != 200) throw new IOException("Stats-Dienst: HTTP " + response.statusCode());
      // Ein Byte mehr als erlaubt lesen, um übergroße Antworten zu erkennen.
      byte[] bytes = in.readNBytes(2097153);
      // 2097152 bytes is 2 MiB; a body of exactly that size passes, and one byte more throws.
      if (bytes.length > 2097152) throw new IOException("Stats-Antwort zu groß");
      // A RuntimeException from Gson parsing, from getAsJsonObject on a non-object, from the
      // success or uuid checks, or from count becomes an IOException with the original as cause.
      try {
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!JsonStore.bool(root, "success")) throw new IllegalArgumentException("Ergebnis");
        JsonElement raw = root.get("player");
        if (raw == null || raw.isJsonNull()) return new Reply(PlayerStats.error(name, "Keine öffentlichen Spielerdaten"), 0);
        JsonObject player = raw.getAsJsonObject();
        String playerUuid = JsonStore.text(player, "uuid", "").replace("-", "");
        // Case and dashes are ignored, so an upper-case uuid with dashes still matches the
        // requested id.
        if (!playerUuid.equalsIgnoreCase(id.toString().replace("-", ""))) throw new IllegalArgumentException("Spielerzuordnung");
        PlayerStats stats = parse(player, name);
        // Only an exact "0" in RateLimit-Remaining schedules a wait (fallback 60 seconds); a
        // missing header defaults to "-1" and gives 0.
        int wait = response.headers().firstValue("RateLimit-Remaining").orElse("-1").equals("0")
            ? delay(response.headers(), 60) : 0;
        return new Reply(stats, wait);
      } catch (RuntimeException invalid) {
        throw new IOException("Stats-Antwort nicht lesbar", invalid);
      }
    }
  }

  /**
   * Prefers Retry-After, then RateLimit-Reset, and clamps the integer to 1..3600: "0" or "-5" give
   * 1, and "99999" gives 3600. A missing header parses "" and, like an HTTP date, falls back.
   */
  private static int delay(HttpHeaders headers, int fallback) {
    try {
      return Math.max(1, Math.min(3600, Integer.parseInt(headers.firstValue("Retry-After")
          .or(() -> headers.firstValue("RateLimit-Reset")).orElse(""))));
    } catch (final NumberFormatException bad) { return fallback; }
  }

  /** Liest die Bedwars-Werte aus dem Spielerobjekt des Bordic-Caches. */
  public static PlayerStats parse(final JsonObject player, final String name) {
    // The level comes from achievements.bedwars_level when present; otherwise it is computed from
    // Bedwars.Experience.
    JsonObject bw = JsonStore.object(JsonStore.object(player, "stats"), "Bedwars");
    JsonObject achievements = JsonStore.object(player, "achievements");
    if (bw.entrySet().isEmpty() && !achievements.has("bedwars_level"))
      return PlayerStats.error(name, "Keine öffentlichen Bedwars-Daten");
    int level = achievements.has("bedwars_level") ? count(achievements, "bedwars_level")
        : levelFromExp(count(bw, "Experience"));
    // A winstreak that is absent or JSON null stays null rather than becoming 0.
    Integer streak = bw.has("winstreak") && !bw.get("winstreak").isJsonNull() ? count(bw, "winstreak") : null;
    return PlayerStats.ok(name, level, count(bw, "final_kills_bedwars"), count(bw, "final_deaths_bedwars"),
        count(bw, "wins_bedwars"), count(bw, "losses_bedwars"), streak);
  }

  /**
   * The fallback is -1 when the key exists and 0 when it is absent. A negative result throws, so
   * fetch reports the body as unreadable.
   */
  private static int count(JsonObject o, String key) {
    int n = JsonStore.integer(o, key, o.has(key) ? -1 : 0, 0, Integer.MAX_VALUE);
    if (n < 0) throw new IllegalArgumentException("Ungültige Statistik: " + key);
    return n;
  }
  /**
   * Every 487000 exp is 100 levels. Within a block, the first four levels cost 500, 1000, 2000 and
   * 3500 exp, and each later level costs 5000. Example: 500000 gives 100 with remainder 13000; the
   * four steps leave 6000 at 104, and 6000 / 5000 adds 1 for 105.
   */
  public static int levelFromExp(final int exp) {
    int level = (exp / 487000) * 100, rem = exp % 487000;
    for (int cost : new int[] {500, 1000, 2000, 3500}) {
      if (rem < cost) return level; rem -= cost; level++;
    }
    return level + rem / 5000;
  }
}
