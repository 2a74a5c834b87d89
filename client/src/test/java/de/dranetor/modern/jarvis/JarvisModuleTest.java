/*
 * Tests JarvisModule's outside links. A free question goes to a loopback HTTP server started in
 * the test, whose reply must become the last line and whose captured request must name the model
 * and carry the rank line in its first message. It also checks that a draft server outside
 * loopback is refused, and that with ascend.smokeTest set, speech is counted as suppressed without
 * initializing.
 */
package de.dranetor.modern.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import de.dranetor.modern.TestClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class JarvisModuleTest {
    @Test
    void aFreeQuestionIsAnsweredByTheLocalOllamaServerWithTheObservedFacts() throws Exception {
        JarvisModule jarvis = TestClient.get().jarvis();
        // A one-element array lets the handler, running on the server's thread, hand the parsed
        // request back to the test.
        JsonObject[] asked = new JsonObject[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // server setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/chat", exchange -> {
            asked[0] = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] reply = "{\"message\":{\"role\":\"assistant\",\"content\":\"Bleib bei deinem Bett.\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            jarvis.ai.set(true);
            jarvis.model.set("testmodell");
            jarvis.server.set("http://127.0.0.1:" + server.getAddress().getPort());
            // Jarvis starts a new log when the world or the account's server changed since its last tick (earlier tests may have).
            class_310.method_1551().tick();
            jarvis.ask("Was soll ich als Nächstes kaufen?");
            // Polls up to 200 times at 25 ms, about 5 seconds, ticking so the answer can be handed
            // over. It stops early once the last line starts with "Lokale KI".
            for (int i = 0; i < 200 && !jarvis.lines().getLast().text().startsWith("Lokale KI"); i++) {
                Thread.sleep(25);
                class_310.method_1551().tick();
            }
            assertEquals("Lokale KI: Bleib bei deinem Bett.", jarvis.lines().getLast().text());
            assertEquals("testmodell", asked[0].get("model").getAsString());
            // The first message is taken as the system prompt and must contain the current rank
            // line.
            String system = asked[0].getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString();
            assertTrue(system.contains(TestClient.get().progression().rankLine()), system);
        } finally {
            // The AI is switched off and the server stopped with no delay, even when an assertion
            // failed.
            jarvis.ai.set(false);
            server.stop(0);
        }
    }

    @Test
    void onlyALoopbackServerIsAccepted() {
        JarvisModule jarvis = TestClient.get().jarvis();
        String before = jarvis.server.get();
        // Sets the draft directly and fires the change hook, as an edit would. The stored server
        // must stay unchanged and the draft count as invalid.
        jarvis.server.draft = "http://example.com:11434";
        jarvis.server.onDraftChanged();
        assertEquals(before, jarvis.server.get());
        assertFalse(jarvis.server.isDraftValid());
    }

    @Test
    void speechStaysSilentBehindTheTestBoundary() {
        JarvisModule jarvis = TestClient.get().jarvis();
        boolean voice = jarvis.voice.on();
        System.setProperty("ascend.smokeTest", "true");
        try {
            jarvis.voice.set(true);
            // The suppressed count is read first, so exactly one more is expected after a single
            // say.
            int before = jarvis.speech.suppressed();
            // nanoTime makes each sentence differ from those said in any earlier run.
            jarvis.say("Probe der Stimme " + System.nanoTime());
            assertEquals(before + 1, jarvis.speech.suppressed());
            assertFalse(jarvis.speech.initialized());
        } finally {
            // The property is cleared and the voice flag restored in finally, so other tests see
            // the old setup.
            System.clearProperty("ascend.smokeTest");
            jarvis.voice.set(voice);
        }
    }
}
