/*
 * Serves three bundled static files and a `/state` JSON endpoint over HTTP, bound to one private
 * or loopback IPv4 address on a port the OS picks. The files are read into memory once at
 * construction. Requests run on two daemon threads. Each request must pass Host, Origin and
 * remote-address checks and use GET. `/state` also requires the secret in a header. The secret
 * travels in the URL fragment, which browsers do not send to the server.
 */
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
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

final class PhoneHudServer implements Closeable {
    private final HttpServer server;
    private final ExecutorService requests;
    private final String authority;
    private final String secret;
    private final Supplier<byte[]> snapshot;
    private final Map<String, byte[]> assets = new HashMap<>();

    PhoneHudServer(InetAddress address, String secret, Supplier<byte[]> snapshot) throws IOException {
        // Rejects anything that is not a 4-byte site-local or loopback address before any socket
        // is opened.
        if ((!address.isSiteLocalAddress() && !address.isLoopbackAddress()) || address.getAddress().length != 4)
            throw new IOException("Private IPv4 required");
        this.secret = secret;
        this.snapshot = snapshot;
        for (String file : new String[]{"index.html", "hud.css", "hud.js"})
            try (InputStream input = PhoneHudServer.class.getResourceAsStream("/assets/bwclient/phone-hud/" + file)) {
                // A missing resource makes the constructor fail, so no server exists without all
                // three files.
                if (input == null) throw new IOException("Missing HUD asset");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int n;
                while ((n = input.read(data)) != -1) bytes.write(data, 0, n);
                // `index.html` is stored under "/" only, so a request for "/index.html" gets 404.
                assets.put("index.html".equals(file) ? "/" : "/" + file, bytes.toByteArray());
            }
        // Port 0 lets the OS choose a free port. The backlog is 8 pending connections.
        server = HttpServer.create(new InetSocketAddress(address, 0), 8);
        authority = address.getHostAddress() + ":" + server.getAddress().getPort();
        requests = Executors.newFixedThreadPool(2, job -> {
            Thread t = new Thread(job, "Ascend-Phone-HUD-HTTP");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(requests);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "http://" + authority + "/#" + secret;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
            exchange.getResponseHeaders().set("Referrer-Policy", "no-referrer");
            exchange.getResponseHeaders().set("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'");
            String origin = exchange.getRequestHeaders().getFirst("Origin");
            if (!authority.equals(exchange.getRequestHeaders().getFirst("Host")) || (origin != null && !("http://" + authority).equals(origin))
                    || !(exchange.getRemoteAddress().getAddress().isSiteLocalAddress() || exchange.getRemoteAddress().getAddress().isLoopbackAddress())) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // The raw path excludes the query string, so "/state?x=1" is still treated as
            // "/state".
            String path = exchange.getRequestURI().getRawPath();
            byte[] body;
            if ("/state".equals(path)) {
                String key = exchange.getRequestHeaders().getFirst("X-Ascend-Hud-Key");
                // The length check runs first. `MessageDigest.isEqual` then compares the bytes in
                // time independent of where they differ.
                if (key == null || key.length() != 32 || !MessageDigest.isEqual(secret.getBytes(StandardCharsets.US_ASCII), key.getBytes(StandardCharsets.US_ASCII))) {
                    exchange.sendResponseHeaders(403, -1);
                    return;
                }
                body = snapshot.get();
            } else body = assets.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // The type is chosen from the path: "/" and any other path without a ".js" or ".css"
            // suffix is served as HTML.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/state") ? "application/json; charset=utf-8"
                    : path.endsWith(".js") ? "application/javascript; charset=utf-8" : path.endsWith(".css") ? "text/css; charset=utf-8" : "text/html; charset=utf-8");
            // In `HttpServer`, a length of -1 above means no body. Here the exact byte count is
            // sent as a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            // Closing in `finally` releases the exchange on every early return and on exceptions.
            exchange.close();
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges, and `shutdownNow`
        // interrupts the request threads.
        server.stop(0);
        requests.shutdownNow();
    }
}
