/*
 * Publishes a quick-buy plan to a remote sharing service as JSON and gets back a short code, and
 * fetches a plan back by such a code. Codes are shown to the user as a fixed prefix plus eight
 * characters. isServerCode checks that form, and publish and load both check the server's reply
 * against it. Both calls go through request, which vets the URL, sends an optional body with
 * identity headers, and parses a size-capped JSON reply. Only publishing needs a configured origin
 * and token.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/** Client for the Quick Buy code sharing service; publishing is authenticated. */
public final class QuickBuyShare {
  private static final String PATH = "/api/quickbuycode";
  private static final String PREFIX = "ASC-Q";
  /**
   * The character class leaves out I, O, 0 and 1, so a valid suffix is eight characters from the
   * remaining letters and the digits 2 to 9.
   */
  private static final Pattern CODE = Pattern.compile("[A-HJ-NP-Z2-9]{8}");

  private final String origin;
  private final String uuid;
  private final String token;

  public QuickBuyShare(String origin, String uuid, String token) {
    this.origin = origin;
    this.uuid = uuid;
    this.token = token;
  }

  public static QuickBuyShare configured() {
    return new QuickBuyShare(AscendWeb.base(),
        FriendsOnline.myUuid(Minecraft.func_71410_x()), FriendsOnline.TOKEN.get());
  }

  public boolean canPublish() {
    // Only publishing checks this; load sends no credentials and goes ahead with any origin that
    // passes the URL checks in request.
    return !origin.isEmpty() && token.length() >= 16;
  }

  public static boolean isServerCode(String code) {
    // Input is trimmed and upper-cased first, so " asc-qabcdefgh" becomes "ASC-QABCDEFGH", whose
    // suffix "ABCDEFGH" matches.
    String text = code.trim().toUpperCase(Locale.ROOT);
    return text.startsWith(PREFIX) &&
        CODE.matcher(text.substring(PREFIX.length())).matches();
  }

  public String publish(QuickBuy.Plan plan) throws IOException {
    if (!canPublish()) throw new IOException("Sharing account unavailable");
    // A non-null body makes request send a POST with the identity headers.
    byte[] body = plan.json().toString().getBytes(StandardCharsets.UTF_8);
    JsonObject response = request(PATH, body);
    try {
      String code = response.get("code").getAsString();
      // The prefix is added only when the bare code matches. A missing field, a non-string value
      // or a mismatch all end at the IOException below.
      if (CODE.matcher(code).matches()) return PREFIX + code;
    } catch (RuntimeException ignored) {}
    throw new IOException("Invalid sharing response");
  }

  public QuickBuy.Plan load(String code) throws IOException {
    if (!isServerCode(code)) throw new IOException("Invalid code");
    // The normalized suffix becomes the path id, and the null body makes this a plain GET.
    String id = code.trim().toUpperCase(Locale.ROOT).substring(PREFIX.length());
    JsonObject response = request(PATH + "/" + id, null);
    try {
      // The reply must echo the requested code before its data is parsed. Parse errors from
      // QuickBuy.plan are RuntimeExceptions and end at the IOException below.
      if (id.equals(response.get("code").getAsString()))
        return QuickBuy.plan(response.getAsJsonObject("data"));
    } catch (RuntimeException ignored) {}
    throw new IOException("Invalid shared layout");
  }

  private JsonObject request(String path, byte[] body) throws IOException {
    URL url = new URL(origin + path);
    String host = url.getHost();
    // For IPv6 literals getHost keeps the brackets, which is why the loopback form is compared as
    // "[::1]".
    boolean loopback = "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
        || "[::1]".equals(host);
    // Only https, or plain http to a loopback host, is accepted. URLs carrying user info, a query
    // or a fragment are also rejected, all with the same message.
    if (!("https".equals(url.getProtocol()) || ("http".equals(url.getProtocol()) && loopback))
        || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null)
      throw new IOException("Sharing service requires HTTPS");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      // Redirects are not followed, so a 3xx reply arrives as a non-200 status and becomes a
      // Failure, and the token headers are never sent to a redirect target.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(10000);
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Ascend-UUID", uuid);
        connection.setRequestProperty("X-Ascend-Token", token);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body);
        }
      }
      int status = connection.getResponseCode();
      // Failure carries the status code, so callers can tell HTTP errors apart from other
      // IOExceptions.
      if (status != 200) throw new Failure(status);
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) != -1;) {
          // The size is checked before each write, so a reply of exactly 4096 bytes is accepted
          // and one of 4097 is rejected.
          if (out.size() + n > 4096) throw new IOException("Sharing response too large");
          out.write(buffer, 0, n);
        }
        // Malformed JSON and a non-object top level both throw RuntimeExceptions, which the catch
        // below wraps as IOException.
        return new JsonParser().parse(new String(out.toByteArray(), StandardCharsets.UTF_8))
            .getAsJsonObject();
      } catch (RuntimeException invalid) {
        throw new IOException("Invalid sharing response", invalid);
      }
    } finally {
      // This runs on every exit, including a Failure thrown for a bad status.
      connection.disconnect();
    }
  }

  public static final class Failure extends IOException {
    public final int status;
    Failure(int status) {
      super("Quick Buy sharing HTTP " + status);
      this.status = status;
    }
  }
}
