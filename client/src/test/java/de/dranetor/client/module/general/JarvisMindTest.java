/*
 * Checks that JarvisMind reports online once the server named in AiCoach's URL setting lists the
 * configured model. A local HTTP server answers /api/tags with a single model. The test points
 * both settings at it and triggers a check. It then polls for up to 5 s, because the result is not
 * assumed to be ready when checkNow returns.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JarvisMindTest {
    @Test
    void onlineOnceTheConfiguredServerHasTheModel() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back when the URL is
        // built.
        HttpServer ollama = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ollama.createContext("/api/tags", x -> {
            byte[] b = "{\"models\":[{\"name\":\"llama3.1:latest\"}]}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        ollama.start();
        try {
            AiCoach.URL_SETTING.set("http://127.0.0.1:" + ollama.getAddress().getPort() + "/");
            // The setting holds the bare name while the server lists llama3.1:latest, so the test
            // passes only if the check matches the name without its tag.
            AiCoach.MODEL.set("llama3.1");
            JarvisMind.checkNow();
            long until = System.currentTimeMillis() + 5000;
            while (!JarvisMind.online() && System.currentTimeMillis() < until) Thread.sleep(20);
            assertTrue(JarvisMind.online());
        } finally {
            ollama.stop(0);
        }
    }
}
