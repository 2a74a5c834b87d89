/*
 * Exercises streamoverlay's local HTTP server end to end. A free port is stored in the port
 * setting, and start and copy are pressed until the OBS link is copied. A Bed Wars round with two
 * final kills is played, then the overlay page and its state endpoint are fetched. The hex key
 * after "#" in the link must be sent as X-Overlay-Key, or the state endpoint answers 403.
 * Language, port, module, sidebar and server are restored in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.setting.TextSetting;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import org.junit.jupiter.api.Test;

class StreamOverlayTest {
    @Test
    void localOverlayServesTheSessionOfHypixelRounds() throws Exception {
        TestGame.get();
        Lang.force(false);
        StreamOverlay module = (StreamOverlay) ModuleManager.byId("streamoverlay");
        TextSetting port = (TextSetting) module.settings().stream().filter(s -> s.id.equals("port")).findFirst().orElseThrow();
        // Opening and closing a ServerSocket on port 0 gives a free port number. It is released
        // before the module binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port.set(String.valueOf(free.getLocalPort()));
        }
        try {
            assertEquals(List.of("§bAscend §7» §fStream-Session gestartet."), ConsoleRun.press("streamoverlay", "start"));
            List<String> copied = List.of();
            // The copy button is retried up to 50 times, 100 ms apart, until its reply is the
            // success line, since the server may not be ready right after start.
            for (int i = 0; i < 50 && !copied.contains("§bAscend §7» §fOBS-Link kopiert."); i++) {
                Thread.sleep(100);
                copied = ConsoleRun.press("streamoverlay", "copy");
            }
            String url = GuiScreen.func_146277_j();
            // The copied link must be a loopback address with a port, the path /overlay, and a
            // 32-digit hex key after "#".
            assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+/overlay#[0-9a-f]{32}"), url);
            ConsoleRun.run("join mc.hypixel.net");
            ConsoleRun.tab("Alex", "Steve");
            ConsoleRun.sidebar(ConsoleRun.BEDWARS);
            ConsoleRun.run("tick", "receive Alex was killed by Player. FINAL KILL!", "receive Steve was killed by Player. FINAL KILL!",
                    "receive 1st Killer - Player - 2", "tick 20");
            HttpClient http = HttpClient.newHttpClient();
            // The fragment is cut off before the page request; only the part before "#" is
            // fetched.
            HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(url.substring(0, url.indexOf('#')))).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            URI state = URI.create(url.substring(0, url.indexOf("/overlay")) + "/state");
            assertEquals(403, http.send(HttpRequest.newBuilder(state).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
            JsonObject data = null;
            // Polls up to 30 times, ticking and waiting 100 ms each time, until the session
            // reports a nonzero finals count.
            for (int i = 0; i < 30 && (data == null || data.getAsJsonObject("session").get("finals").getAsInt() == 0); i++) {
                ConsoleRun.run("tick 20");
                Thread.sleep(100);
                String body = http.send(HttpRequest.newBuilder(state).header("X-Overlay-Key", url.substring(url.indexOf('#') + 1)).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
                data = new JsonParser().parse(body).getAsJsonObject();
            }
            // Both final kills count toward the session, and the single round counts as one loss.
            assertEquals(2, data.getAsJsonObject("session").get("finals").getAsInt(), data.toString());
            assertEquals(1, data.getAsJsonObject("session").get("losses").getAsInt(), data.toString());
        } finally {
            ConsoleRun.sidebar("");
            ConsoleRun.run("join localhost");
            module.setEnabled(false);
            port.set("7777");
            Lang.force(null);
        }
    }
}
