package de.dranetor.client.module.general;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/** Serves one loopback-only HTML5 source. Every JavaScript/image asset comes from bwclient resources. */
final class StreamOverlayServer implements Closeable {

  private static final String ASSETS = "/assets/bwclient/";
  private static final String OVERLAY = ASSETS + "stream-overlay/";

  private final HttpServer server;
  private final String host;
  private final String key;
  private final Supplier<byte[]> snapshot;
  private final Map<String, Asset> assets = new HashMap<>();

  StreamOverlayServer(int port, String key, Supplier<byte[]> snapshot) throws IOException {
    this.key = key;
    this.snapshot = snapshot;
    asset("/overlay", OVERLAY + "overlay.html", "text/html; charset=utf-8");
    asset("/overlay.css", OVERLAY + "overlay.css", "text/css; charset=utf-8");
    asset("/overlay.js", OVERLAY + "overlay.js", "text/javascript; charset=utf-8");
    asset("/ascy.png", ASSETS + "textures/ascy/c_freude.png", "image/png");
    asset("/ascy-win.png", ASSETS + "textures/ascy/c_sieg.png", "image/png");
    asset("/ascy-bed.png", ASSETS + "textures/ascy/c_wink.png", "image/png");

    InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
    server = HttpServer.create(new InetSocketAddress(loopback, port), 8);
    // The host string is built from the actually bound port, and handle compares the Host header
    // against exactly this value.
    host = "127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", this::handle);
    server.start();
  }

  int port() {
    return server.getAddress().getPort();
  }

  String url() {
    return "http://" + host + "/overlay#" + key;
  }

  /**
   * Reuses a stored key of 32 lowercase hex characters, so an existing OBS link keeps working
   * across restarts. Otherwise it writes a new key: a random UUID without dashes, which is also 32
   * hex characters.
   */
  static String localKey(Path path) throws IOException {
    if (Files.exists(path)) {
      String stored = new String(Files.readAllBytes(path), StandardCharsets.US_ASCII).trim();
      if (stored.matches("[0-9a-f]{32}"))
        return stored;
    }
    String fresh = UUID.randomUUID().toString().replace("-", "");
    Files.write(path, fresh.getBytes(StandardCharsets.US_ASCII));
    return fresh;
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      // These headers are set before any check so that error responses carry them too.
      ex.getResponseHeaders().set("Cache-Control", "no-store");
      ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
      ex.getResponseHeaders().set("Referrer-Policy", "no-referrer");
      ex.getResponseHeaders().set("Content-Security-Policy",
          "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self'; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'");
      if (!host.equals(ex.getRequestHeaders().getFirst("Host"))) {
        ex.sendResponseHeaders(403, -1);
        return;
      }
      if (!"GET".equals(ex.getRequestMethod())) {
        ex.getResponseHeaders().set("Allow", "GET");
        ex.sendResponseHeaders(405, -1);
        return;
      }
      String path = ex.getRequestURI().getRawPath();
      if ("/state".equals(path)) {
        String supplied = ex.getRequestHeaders().getFirst("X-Overlay-Key");
        // MessageDigest.isEqual compares the keys without stopping at the first differing byte. A
        // missing header also gets a 403.
        if (supplied == null || !MessageDigest.isEqual(key.getBytes(StandardCharsets.US_ASCII),
            supplied.getBytes(StandardCharsets.US_ASCII))) {
          ex.sendResponseHeaders(403, -1);
          return;
        }
        send(ex, "application/json; charset=utf-8", snapshot.get());
        return;
      }
      Asset asset = assets.get(path);
      if (asset == null) {
        ex.sendResponseHeaders(404, -1);
      } else {
        send(ex, asset.type, asset.data);
      }
    } finally {
      // The exchange is closed on every path, including early error returns and exceptions.
      ex.close();
    }
  }

  private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    // The content length is sent before the body. Error responses pass -1 instead, meaning no
    // body.
    ex.sendResponseHeaders(200, bytes.length);
    ex.getResponseBody().write(bytes);
  }

  /**
   * Reads the whole resource into memory once, so requests never touch the classpath.
   */
  private void asset(String route, String path, String type) throws IOException {
    try (InputStream in = StreamOverlayServer.class.getResourceAsStream(path)) {
      if (in == null)
        throw new IOException("Missing overlay asset: " + path);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1)
        bytes.write(buffer, 0, n);
      assets.put(route, new Asset(type, bytes.toByteArray()));
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private static final class Asset {
    final String type;
    final byte[] data;

    Asset(String type, byte[] data) {
      this.type = type;
      this.data = data;
    }
  }
}
