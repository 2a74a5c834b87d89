/*
 * Serves fixed answers from a loopback HTTP server: the beat route returns one online mutual
 * friend with a status and one invite, and every other route returns an empty object. With the
 * module pointed at it and that friend in the names setting, the test ticks until the HUD fills.
 * It then checks the HUD lines, the invite chat line, and that the beat sent the friend list
 * lowercased. Server address, friend names, module and language are reset in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FriendsOnlineTest {
    @Test
    void theFriendsServersAnswerShowsWhoIsOnlineAndTheirInvites() throws Exception {
        TestGame.get();
        Lang.force(false);
        // The friends server, on this machine: Alex is online on Hypixel and sends an invite.
        List<String> beats = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is read on every request; only those sent to the beat route are kept.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestURI().getPath().equals("/api/beat")
                    ? "{\"friends\":[{\"name\":\"Alex\",\"online\":true,\"mutual\":true,\"status\":\"Hypixel\"}],"
                    + "\"invites\":[{\"from\":\"Alex\",\"text\":\"Komm spielen\"}]}" : "{}").getBytes(StandardCharsets.UTF_8);
            // Locked because the handler runs on server threads while the test reads the list.
            if (exchange.getRequestURI().getPath().equals("/api/beat")) synchronized (beats) { beats.add(body); }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        FriendsOnline module = (FriendsOnline) ModuleManager.byId("friendsonline");
        TextHud hud = (TextHud) module.hudElements().get(0);
        String address = FriendsOnline.SERVER.get();
        FriendsOnline.SERVER.set("http://127.0.0.1:" + server.getAddress().getPort());
        Friends.NAMES.set("Alex");
        module.setEnabled(true);
        try {
            List<String> shown = new ArrayList<>();
            // Up to 50 × 100 ms, ticking each time and keeping the chat output for the invite
            // check.
            for (int i = 0; i < 50 && hud.lines(false).isEmpty(); i++) {
                Thread.sleep(100);
                shown.addAll(ConsoleRun.run("tick"));
            }
            // Only the first two HUD lines are compared; the min keeps a shorter HUD from
            // throwing, so the assert shows the difference instead. The header ends with the count
            // 1.
            assertEquals(List.of("§lFreunde online §81", "§aAlex §8· §7Hypixel"), hud.lines(false).subList(0, Math.min(2, hud.lines(false).size())), String.join("\n", shown));
            assertTrue(shown.contains("§8» §d[Freunde] §d✉ §fAlex§7: Komm spielen"), String.join("\n", shown));
            synchronized (beats) {
                // "Alex" in the setting goes out as "alex", so names are sent lowercased.
                assertTrue(beats.get(0).contains("\"friends\":[\"alex\"]"), beats.get(0));
            }
        } finally {
            module.setEnabled(false);
            FriendsOnline.SERVER.set(address);
            Friends.NAMES.set("");
            server.stop(0);
            Lang.force(null);
        }
    }
}
