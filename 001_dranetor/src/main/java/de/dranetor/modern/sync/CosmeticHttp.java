/*
 * Sends JSON POST requests to a fixed allow-list of server endpoints and returns the parsed reply
 * only when it is HTTP 200 with a true "ok" field. Each response is also checked for body size and
 * redirects. When the server answers 403 "wrong token", post runs claim() once and then retries
 * the request. claim() is a two-step handshake: "start" returns a serverId, the Proof callback is
 * run with it, and "finish" sends the identity, name and serverId. The claimAt field, guarded by
 * synchronized, allows at most one claim attempt per 600 seconds. report() is a separate path over
 * HttpURLConnection that uploads plain-text bytes, with the credentials carried in the query
 * string.
 */
package de.dranetor.modern.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.social.StaffAction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public final class CosmeticHttp {
	/**
	 * Receives the 20-hex serverId from the claim start step; any exception it throws is turned
	 * into a plain IOException by claim().
	 */
	@FunctionalInterface public interface Proof { void join(String hash) throws Exception; }
	/**
	 * Thrown by raw() on a 403 "wrong token" reply and by claim() when a claim is not allowed;
	 * post() catches it to decide on a single retry.
	 */
	private static final class WrongToken extends IOException { WrongToken() { super("Minecraft-Kontoprüfung erforderlich"); } }
	private final URI server; private final String uuid; private final String token; private final String name;
	/**
	 * With redirects disabled, a 3xx reply reaches raw() and is rejected there instead of being
	 * followed to another URL.
	 */
	private final Proof proof; private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(5)).build();
	/**
	 * System.nanoTime() of the last claim attempt; 0 means no attempt has been made yet.
	 */
	private long claimAt;

	public CosmeticHttp(String server, String uuid, String token, String name, Proof proof) {
		this.server = server(server);
		// The uuid must be 32 lowercase hex digits without dashes, and the token must be 16 to 64
		// characters long.
		if (!uuid.matches("[a-f0-9]{32}") || token.length() < 16 || token.length() > 64) throw new IllegalArgumentException("Identity");
		this.uuid = uuid; this.token = token; this.name = name; this.proof = proof;
	}

	public JsonObject auth() { JsonObject result = new JsonObject(); result.addProperty("uuid", uuid); result.addProperty("token", token); return result; }
	public JsonObject post(String path, JsonObject body) throws IOException, InterruptedException {
		// Only one retry is made, and a WrongToken from the second raw() call propagates. For
		// claim paths the error is rethrown, so no claim is started from inside a claim request.
		try { return raw(path, body); }
		catch (WrongToken e) { if (path.startsWith("/api/claim/")) throw e; claim(); return raw(path, body); }
	}
	public synchronized void claim() throws IOException, InterruptedException {
		// claimAt is set before any network call, so failed attempts also count: an attempt at t
		// blocks every further claim until t+600 s.
		if (proof == null || claimAt != 0 && (System.nanoTime() - claimAt) < 600_000_000_000L) throw new WrongToken();
		claimAt = System.nanoTime(); JsonObject start = new JsonObject(); start.addProperty("uuid", uuid);
		// A missing serverId becomes "", which fails the pattern check below.
		String hash = JsonStore.text(raw("/api/claim/start", start), "serverId", "");
		if (!hash.matches("[a-f0-9]{20}")) throw new IOException("Ungültige Minecraft-Kontoprüfung");
		try { proof.join(hash); } catch (Exception e) { throw new IOException("Minecraft-Konto konnte nicht bestätigt werden"); }
		JsonObject finish = auth(); finish.addProperty("name", name); finish.addProperty("serverId", hash);
		// The finish body is auth() plus the name and serverId, so the credentials travel in the
		// body here, not in headers.
		if (!JsonStore.bool(raw("/api/claim/finish", finish), "ok")) throw new IOException("Kontoprüfung abgelehnt");
	}
	public boolean report(byte[] reviewed, String version) throws IOException {
		// The body must be 1 to 16,384 bytes, and the version may use only URL-safe characters, so
		// the version is inserted without encoding.
		if (reviewed.length == 0 || reviewed.length > 16_384 || !version.matches("[0-9A-Za-z.-]{1,32}")) throw new IOException("Ungültige Testermeldung");
		// Only the token is URL-encoded, because the uuid was already restricted to hex in the
		// constructor.
		String query = "/api/report?uuid=" + uuid + "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8) + "&v=" + version
			+ "&desc=%5BTESTER%5D%20Minecraft%201.21.11";
		HttpURLConnection connection = (HttpURLConnection) URI.create(server + query).toURL().openConnection();
		connection.setConnectTimeout(5_000); connection.setReadTimeout(8_000); connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8"); connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(reviewed.length);
		try {
			try (OutputStream body = connection.getOutputStream()) { body.write(reviewed); }
			int status = connection.getResponseCode();
			// A 429 reply returns false so the caller can try again later; every other non-200
			// status throws.
			if (status == 429) return false;
			if (status != 200) throw new IOException("Meldung nicht bestätigt");
			try (InputStream stream = connection.getInputStream()) {
				// Reading 257 bytes detects a reply longer than 256 bytes without reading the
				// whole stream.
				byte[] response = stream.readNBytes(257); if (response.length > 256 || !JsonStore.bool(JsonParser.parseString(new String(response, StandardCharsets.UTF_8)).getAsJsonObject(), "ok"))
					throw new IOException("Meldung nicht bestätigt");
			}
			return true;
		} finally { connection.disconnect(); }
	}

	private JsonObject raw(String path, JsonObject body) throws IOException, InterruptedException {
		boolean social = path.equals("/api/beat") || path.equals("/api/social-client") || path.equals("/api/account/linkcode")
			|| path.equals("/api/clangoal") || path.equals("/api/clanseason");
		// Staff paths must also pass StaffAction.allowedEndpoint, and they get the lenient reply
		// handling below.
		boolean staff = path.startsWith("/api/staff/") && StaffAction.allowedEndpoint(path);
		if (!path.startsWith("/api/cosmetics/") && !path.equals("/api/shop/client") && !path.equals("/api/claim/start")
			&& !path.equals("/api/claim/finish") && !social && !staff) throw new IOException("Unerwarteter Ascend-Endpunkt");
		byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
		// Requests to paths ending in "asset/put" may carry up to 900,000 bytes; all others are
		// limited to 32,000.
		if (payload.length > (path.endsWith("asset/put") ? 900_000 : 32_000)) throw new IOException("Kosmetik-Anfrage ist zu groß");
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server + path)).timeout(Duration.ofSeconds(8))
			.header("Content-Type", "application/json; charset=utf-8");
		// Credential headers are added for every allowed path except the two claim endpoints.
		if (path.startsWith("/api/cosmetics/") || path.equals("/api/shop/client") || social || staff)
			request.header("X-Ascend-UUID", uuid).header("X-Ascend-Token", token);
		HttpResponse<InputStream> response = client.send(request.POST(HttpRequest.BodyPublishers.ofByteArray(payload)).build(), HttpResponse.BodyHandlers.ofInputStream());
		try (InputStream stream = response.body()) {
			// Reading 4,194,305 bytes, one more than the limit, detects an oversized body without
			// buffering the rest.
			byte[] bytes = stream.readNBytes(4_194_305); if (bytes.length > 4_194_304) throw new IOException("Kosmetik-Antwort ist zu groß");
			if (response.statusCode() >= 300 && response.statusCode() < 400) throw new IOException("Cosmetics-Weiterleitung abgelehnt");
			JsonObject result;
			try { result = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(); }
			catch (RuntimeException e) { throw new IOException("Ungültige Cosmetics-Antwort"); }
			// The wrong-token check runs before the staff cases, so it always triggers the retry
			// path in post().
			if (response.statusCode() == 403 && JsonStore.text(result, "error", "").equals("wrong token")) throw new WrongToken();
			// A staff request may return a 403 with a non-true ok, or a 200 with any boolean ok,
			// so the caller sees the server's refusal as data instead of an exception.
			if (staff && response.statusCode() == 403 && !JsonStore.bool(result, "ok")) return result;
			if (staff && response.statusCode() == 200 && result.has("ok") && result.get("ok").isJsonPrimitive()
				&& result.getAsJsonPrimitive("ok").isBoolean()) return result;
			if (response.statusCode() != 200 || !JsonStore.bool(result, "ok")) throw new IOException("Cosmetics-Verbindung nicht verfügbar (HTTP " + response.statusCode() + ")");
			return result;
		}
	}
	public static URI server(String value) {
		try {
			URI uri = new URI(value.strip()); String host = uri.getHost(); boolean local = host != null && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("::1") || host.equals("[::1]"));
			if (host == null || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || ((!"https".equalsIgnoreCase(uri.getScheme()))
				&& !(local && "http".equalsIgnoreCase(uri.getScheme())))) throw new IllegalArgumentException("HTTPS oder Loopback-Testserver erforderlich");
			String base = uri.toString(); while (base.endsWith("/")) base = base.substring(0, base.length() - 1); return URI.create(base);
		} catch (URISyntaxException e) { throw new IllegalArgumentException("Ungültiger Server", e); } }
}
