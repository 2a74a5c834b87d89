/*
 * Looks on GitHub for a newer signed prerelease of the mod for Minecraft 1.21.11 and verifies it
 * without installing it. check fetches the release list, and newest picks the highest qualifying
 * jar that has a matching ".sig" asset. The signature and jar are then downloaded through open,
 * checked with ReleaseSignature and compatible, and the temporary jar is deleted. open and
 * BoundedBody cap every download by size, total time and redirect target. Only asset downloads may
 * follow redirects, and only to release-assets.githubusercontent.com over HTTPS.
 */
package de.dranetor.modern.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.ReleaseSignature;
import de.dranetor.modern.core.JsonStore;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/** Prüft die signierten GitHub-Prereleases für Tester. */
final class TesterBeta {
  private static final String REPO = "release-owner/ascend";
  private static final String API = "https://api.github.com/repos/" + REPO + "/releases?per_page=15";
  /**
   * Asset URLs must begin with this prefix. What follows it is the tag and the file name.
   */
  private static final String RELEASES = "https://github.com/" + REPO + "/releases/download/";
  private static final String MC = "1.21.11";
  /**
   * Matches names like "Ascend-1.21.11-2.4.0-beta.1.jar" and captures "2.4.0-beta.1". Each numeric
   * part has at most eight digits and no leading zero, and the optional suffix must start with
   * beta, rc or alpha.
   */
  private static final Pattern ARTIFACT = Pattern.compile(
      "Ascend-" + Pattern.quote(MC) + "-((?:0|[1-9]\\d{0,7})(?:\\.(?:0|[1-9]\\d{0,7})){2}(?:-(?:beta|rc|alpha)(?:[.-][0-9A-Za-z]+)*)?)\\.jar");

  private TesterBeta() {
  }

  /**
   * Returns a German status sentence for display. Network, parsing and version errors propagate as
   * exceptions instead of becoming a message.
   */
  static String check(String currentVersion) throws IOException, VersionParsingException {
    // The API listing is read with a 2 MiB cap and without following redirects.
    var releases = JsonParser.parseString(new String(read(URI.create(API), 2_097_152, false),
        StandardCharsets.UTF_8)).getAsJsonArray();
    var newest = newest(releases, Version.parse(currentVersion));
    if (newest == null) return "Kein neuer Beta-Kandidat für " + MC + " gefunden";
    // The signature is capped at 1,024 bytes and the jar at 64 MiB, and both may follow one of the
    // permitted redirects.
    var signature = new String(read(newest.signature(), 1_024, true), StandardCharsets.US_ASCII);
    var jar = Files.createTempFile("ascend-beta-check-", ".jar");
    try {
      try (var in = open(newest.jar(), true, 64L * 1024 * 1024);
           var out = Files.newOutputStream(jar)) {
        byte[] buffer = new byte[65_536]; int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
      }
      // Both checks run on the downloaded copy. compatible compares the mod metadata with the
      // version parsed from the file name, so a jar of another version under this name is
      // rejected.
      if (!ReleaseSignature.valid(jar.toFile(), signature)
          || !compatible(jar, newest.version().getFriendlyString())) {
        return "Beta-Kandidat abgelehnt · Signatur oder Minecraft-Version passt nicht";
      }
      return "Signierte Beta " + newest.version().getFriendlyString() + " für " + MC + " gefunden";
    } finally {
      // Runs on every outcome, including a failed download or check, so no checked jar remains on
      // disk.
      Files.deleteIfExists(jar);
    }
  }

  record Candidate(Version version, URI jar, URI signature) {
  }

  /**
   * Returns null when no prerelease offers a version above current. Drafts and full releases are
   * skipped.
   */
  static Candidate newest(JsonArray releases, Version current) throws VersionParsingException {
    Candidate newest = null;
    for (var element : releases) {
      if (!element.isJsonObject()) continue;
      var release = element.getAsJsonObject();
      if (JsonStore.bool(release, "draft") || !JsonStore.bool(release, "prerelease")) continue;
      if (!(release.get("assets") instanceof JsonArray assets)) continue;
      var byName = new HashMap<String, URI>();
      for (var value : assets) {
        if (!value.isJsonObject()) continue;
        var asset = value.getAsJsonObject();
        var name = JsonStore.text(asset, "name", "");
        var rawUrl = JsonStore.text(asset, "browser_download_url", "");
        if (!rawUrl.startsWith(RELEASES)) continue;
        var tail = rawUrl.substring(RELEASES.length());
        // The tail must be exactly "tag/file" from a restricted character set and must end with
        // the asset's own name. An asset is therefore kept only when its URL points at a file of
        // that same name under the repository's download path.
        if (tail.matches("[A-Za-z0-9._-]+/[A-Za-z0-9._-]+") && !tail.startsWith("../") && !tail.startsWith("./") && tail.endsWith("/" + name)) {
          byName.put(name, URI.create(rawUrl));
        }
      }
      for (var item : byName.entrySet()) {
        var matcher = ARTIFACT.matcher(item.getKey());
        var signature = byName.get(item.getKey() + ".sig");
        // A jar counts only if its name matches ARTIFACT and a "<name>.sig" asset exists whose URL
        // is the jar URL plus ".sig". For example, "Ascend-1.21.11-2.4.0.jar" needs
        // "Ascend-1.21.11-2.4.0.jar.sig" beside it.
        if (!matcher.matches() || signature == null || !signature.toString().equals(item.getValue().toString() + ".sig")) continue;
        var version = Version.parse(matcher.group(1));
        // Both comparisons are strict. A version equal to current is not an update, and among
        // equal versions the first one found is kept.
        if (version.compareTo(current) > 0 && (newest == null || version.compareTo(newest.version()) > 0)) {
          newest = new Candidate(version, item.getValue(), signature);
        }
      }
    }
    return newest;
  }

  /**
   * A ZipException or any runtime error, such as malformed JSON or a missing object, yields false
   * instead of an exception. Other IOExceptions still propagate.
   */
  static boolean compatible(java.nio.file.Path jar, String version) throws IOException {
    try (var archive = new ZipFile(jar.toFile())) {
      var entry = archive.getEntry("fabric.mod.json");
      if (entry == null) return false;
      try (var in = archive.getInputStream(entry)) {
        // Reads one byte past 32 KiB so that an oversized file is detected: getting 32,769 bytes
        // means the file is too large.
        byte[] bytes = in.readNBytes(32 * 1024 + 1);
        if (bytes.length > 32 * 1024) return false;
        var json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        return "bwclient".equals(JsonStore.text(json, "id", "")) && "client".equals(JsonStore.text(json, "environment", ""))
            && version.equals(JsonStore.text(json, "version", ""))
            && json.get("depends") instanceof JsonObject depends
            && MC.equals(JsonStore.text(depends, "minecraft", ""));
      }
    } catch (RuntimeException | ZipException ignored) {
      return false;
    }
  }

  private static byte[] read(URI uri, int limit, boolean followRelease) throws IOException {
    try (var in = open(uri, followRelease, limit)) {
      return in.readAllBytes();
    }
  }

  /**
   * Wraps a connection's body so that reads fail once the byte limit is passed or 30 seconds after
   * construction. Closing the stream also disconnects.
   */
  private static final class BoundedBody extends FilterInputStream {
    private final HttpURLConnection connection;
    private long remaining;
    private final long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();

    BoundedBody(HttpURLConnection connection, long limit) throws IOException {
      super(connection.getInputStream());
      this.connection = connection;
      this.remaining = limit;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
      if (System.nanoTime() > deadline) throw new IOException("Release-Zeitlimit erreicht");
      // Asks for at most remaining+1 bytes, so a single byte past the limit is enough to throw.
      // With a limit of 1,024 and 1,024 bytes already read, one more byte triggers the size error.
      int read = super.read(buffer, offset, (int) Math.min(length, remaining + 1));
      if (read > remaining) throw new IOException("Release-Datei ist zu groß");
      if (read > 0) remaining -= read;
      return read;
    }

    @Override public int read() throws IOException {
      byte[] one = new byte[1];
      // Single-byte reads go through the bounded read so the limit and the deadline apply to them
      // too.
      return read(one, 0, 1) < 0 ? -1 : Byte.toUnsignedInt(one[0]);
    }

    @Override public void close() throws IOException {
      try { super.close(); } finally { connection.disconnect(); }
    }
  }

  /**
   * Makes up to three requests. A 200 whose declared length is within limit returns the body. A
   * 3xx is followed only when followRelease is true. Any other status, or a third redirect,
   * throws.
   */
  private static InputStream open(URI initial, boolean followRelease, long limit) throws IOException {
    var uri = initial;
    for (int hops = 0; hops < 3; hops++) {
      var connection = (HttpURLConnection) uri.toURL().openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(8_000);
      connection.setRequestProperty("User-Agent", "Ascend-" + MC);
      if (!followRelease) connection.setRequestProperty("Accept", "application/vnd.github+json");
      try {
        int status = connection.getResponseCode();
        // An unknown content length (-1) passes here and is then bounded by BoundedBody. A 200
        // whose declared length exceeds the limit falls through and is rejected like any other
        // non-success status.
        if (status == 200 && connection.getContentLengthLong() <= limit) return new BoundedBody(connection, limit);
        if (!followRelease || status < 300 || status >= 400) throw new IOException("Release-Dienst HTTP " + status);
        var location = connection.getHeaderField("Location");
        if (location == null) throw new IOException("Release-Weiterleitung fehlt");
        // Location is resolved against the current URI, so relative redirects work. The result
        // must use plain HTTPS on the default port, with no user info and the expected host.
        uri = uri.resolve(location);
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1
            || !"release-assets.githubusercontent.com".equals(uri.getHost())) {
          throw new IOException("Release-Weiterleitung abgelehnt");
        }
      } catch (IOException | RuntimeException failure) {
        // Disconnects before rethrowing so that a rejected response does not keep its connection
        // open. Redirect responses are likewise disconnected before the next hop.
        connection.disconnect();
        throw failure;
      }
      connection.disconnect();
    }
    throw new IOException("Zu viele Release-Weiterleitungen");
  }
}
