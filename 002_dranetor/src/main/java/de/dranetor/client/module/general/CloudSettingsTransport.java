/*
 * Sends the settings HTTPS calls for one UUID and checks each answer before it is used. Sign-in
 * first checks the capabilities endpoint for protocol 1, then posts the uuid to get a 20-hex
 * server id, has the Proof callback answer it and keeps the returned 64-hex token as a bearer
 * credential. exchange reuses that token, signs in when needed and retries once after a 401, and
 * Reply accepts only 200 or 409 bodies with a consistent history. Unsupported and NotLinked let
 * the caller tell a missing service or unlinked account from other failures.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

final class CloudSettingsTransport {
  /**
   * 262144 bytes; exchange rejects a payload of this size or more before any network call.
   */
  static final int LIMIT = 256 * 1024;
  static final String ORIGIN = "https://settings.example";
  private static final String PATH = "/api/cloud-settings";

  private final String origin;
  private final String uuid;
  private final Proof proof;
  private volatile String token;

  CloudSettingsTransport(String origin, String uuid, Proof proof) {
    this.origin = origin;
    this.uuid = uuid;
    this.proof = proof;
  }

  /**
   * Receives the server id from the challenge and returns the string posted as name.
   */
  interface Proof {
    String prove(String serverId) throws Exception;
  }

  static final class Reply {
    final boolean conflict;
    final JsonArray history;

    private final String revision;

    /**
     * A 409 still needs a full valid history, which the caller keeps for comparing versions.
     */
    Reply(int status, JsonObject body) throws IOException {
      if ((status != 200 && status != 409) || !body.has("history") || !body.get("history").isJsonArray()) {
        throw new IOException("Cloud settings response " + status);
      }
      conflict = status == 409;
      history = body.getAsJsonArray("history");
      this.revision = body.get("revision").getAsString();
      if (!revision.matches("[a-z0-9.-]{1,64}")) throw new IOException("Invalid cloud revision");
      if (history.size() > 5) throw new IOException("Invalid cloud history");
      for (int i = 0; i < history.size(); i++) {
        JsonObject version = history.get(i).getAsJsonObject();
        if (!version.get("id").getAsString().matches("[a-z0-9.-]{1,64}") || version.get("at").getAsLong() <= 0 || !validSnapshot(version.getAsJsonObject("data"))) {
          throw new IOException("Invalid cloud version");
        }
      }
      // An empty history needs a revision starting with empty-; otherwise the revision must equal
      // the newest version's id, so head r7 requires history[0].id r7.
      if (history.size() == 0 ? !revision.startsWith("empty-") : !revision.equals(history.get(0).getAsJsonObject().get("id").getAsString())) {
        throw new IOException("Inconsistent cloud history");
      }
    }

    /**
     * Schema 2 requires all five sections as objects plus a themes array; schema 1 lets each be
     * missing but, when present, of the right type, so a version-1 snapshot without themes passes
     * and a version-2 one fails.
     */
    private static boolean validSnapshot(JsonObject data) {
      if (data == null || !data.has("v") || !data.get("v").isJsonPrimitive()) return false;
      String schema = data.get("v").getAsString();
      if (!"1".equals(schema) && !"2".equals(schema)) return false;
      for (String key : new String[] { "modules", "hud", "hudModes", "design", "collection" }) {
        if (data.has(key) ? !data.get(key).isJsonObject() : "2".equals(schema)) return false;
      }
      return data.has("themes") ? data.get("themes").isJsonArray() : "1".equals(schema);
    }

    boolean empty() { return history.size() == 0; }
    String head() { return revision; }
  }

  Reply exchange(String method, String revision, JsonObject payload, boolean authenticate) throws Exception {
    byte[] data = payload == null ? null : payload.toString().getBytes(StandardCharsets.UTF_8);
    if (data != null && data.length >= LIMIT) throw new IOException("Cloud snapshot too large");
    String credential = token;
    if (credential == null && authenticate) credential = signIn();
    // Without a cached token and with authenticate false, the call fails here without touching the
    // network.
    if (credential == null) throw new IOException("Cloud session unavailable");
    Response result = request(method, PATH, credential, revision, data);
    // A rejected token is replaced by one fresh sign-in and the request is sent once more; a
    // second 401 reaches Reply and fails.
    if (result.status == 401 && authenticate) result = request(method, PATH, signIn(), revision, data);
    return new Reply(result.status, result.body);
  }

  void requireProtocol() throws IOException {
    try {
      Response response = request("GET", PATH + "/capabilities", null, null, null);
      // Any other status or answer gives Unsupported; an IOException from the connection itself
      // passes through unchanged.
      if (response.status == 200 && response.body.has("protocol") && response.body.get("protocol").isJsonPrimitive() && "1".equals(response.body.get("protocol").getAsString())) return;
    } catch (RuntimeException invalidResponse) {
      throw new Unsupported();
    }
    throw new Unsupported();
  }

  private String signIn() throws Exception {
    requireProtocol();
    JsonObject identity = new JsonObject();
    identity.addProperty("uuid", uuid);
    Response challenge = session(identity);
    // The first post carries only the uuid; a 403 there means the account is not linked.
    if (challenge.status == 403) throw new NotLinked();
    if (challenge.status != 200) throw new IOException("Cloud challenge unavailable");
    String sid = challenge.body.get("serverId").getAsString();
    if (!sid.matches("[a-f0-9]{20}")) throw new IOException("Invalid cloud challenge");
    identity.addProperty("serverId", sid);
    // The second post repeats uuid and server id and adds the proof result.
    identity.addProperty("name", proof.prove(sid));
    Response response = session(identity);
    if (response.status != 200) throw new IOException("Cloud proof rejected");
    String value = response.body.get("token").getAsString();
    if (!value.matches("[a-f0-9]{64}")) throw new IOException("Invalid cloud credential");
    token = value;
    return value;
  }

  private Response session(JsonObject identity) throws IOException {
    return request("POST", PATH + "/session", null, null, identity.toString().getBytes(StandardCharsets.UTF_8));
  }

  private Response request(String method, String path, String credential, String revision, byte[] data) throws IOException {
    URL url = new URL(origin + path);
    if (!"https".equals(url.getProtocol())) throw new IOException("Cloud settings require HTTPS");
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // Redirects are not followed, so a 3xx status comes back as is and counts as a failure.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(3000);
    // Connect waits at most 3 s and each read at most 4 s.
    connection.setReadTimeout(4000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    if (credential != null) connection.setRequestProperty("Authorization", "Bearer " + credential);
    if (revision != null) connection.setRequestProperty("X-Ascend-Revision", revision);
    try {
      if (data != null) {
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(data.length);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) { out.write(data); }
      }
      int status = connection.getResponseCode();
      // Other statuses skip reading the body and carry an empty object, which Reply then rejects.
      if (status != 200 && status != 409) return new Response(status, new JsonObject());
      // The 409 body is read from the error stream, where the connection exposes error responses.
      InputStream in = status == 409 ? connection.getErrorStream() : connection.getInputStream();
      try (InputStream input = in) {
        if (input == null) throw new IOException("Missing cloud response");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) {
          // Allows five versions of LIMIT plus 1024 bytes each, leaving room for full snapshots inside their envelope.
          if (bytes.size() + n > 5 * (LIMIT + 1024)) throw new IOException("Cloud response too large");
          bytes.write(buffer, 0, n);
        }
        return new Response(status, new JsonParser().parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject());
      }
    } finally {
      connection.disconnect();
    }
  }

  private static final class Response {
    final int status;
    final JsonObject body;

    Response(int status, JsonObject body) {
      this.status = status;
      this.body = body;
    }
  }

  /**
   * Thrown when the capabilities check does not confirm protocol 1.
   */
  static final class Unsupported extends IOException {
  }

  /**
   * Thrown when the session endpoint answers 403 to the uuid.
   */
  static final class NotLinked extends IOException {
  }
}
