/*
 * Stands up a one-route HTTP server on loopback that records each request body and always answers
 * with one stored message. It points the friends module at that server, opens the chat screen for
 * a friend and runs the game loop until that message is drawn, then checks that the first request
 * asked to read the conversation with that friend. The server address, menu font and language are
 * saved or forced before and restored in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.FriendChatScreen;
import de.dranetor.client.module.ClientModule;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The friends chat: the history that the friends server (here one on this machine) keeps for the conversation. */
class FriendChatTest {
    @Test
    void conversationShowsTheServersHistory() throws Exception {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        List<String> asked = new ArrayList<>();
        String steve = "0123456789abcdef0123456789abcdef";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/friend-chat", exchange -> {
            // The handler runs on the server's own threads, so the list is locked both here and
            // where the test reads it.
            synchronized (asked) {
                asked.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // Every request gets the same answer, whatever operation it asks for; the drawn line
            // takes the name field, not the sender id.
            byte[] answer = ("{\"messages\":[{\"id\":\"" + "a".repeat(32) + "\",\"from\":\"" + steve + "\",\"name\":\"Steve\","
                    + "\"text\":\"see you at mid\",\"reply\":\"\",\"reactions\":{}}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String address = FriendsOnline.SERVER.get(), font = ClientModule.FONT_MENU.get();
        FriendsOnline.SERVER.set("http://localhost:" + server.getAddress().getPort());
        // A fixed menu font keeps the drawn lines comparable between runs.
        ClientModule.FONT_MENU.set("Minecraft");
        try {
            mc.func_147108_a(new FriendChatScreen(null, "Steve"));
            // Full frames are run rather than single ticks, so tasks handed to the game get
            // carried out as well.
            runGame(() -> Console.drawn("render").stream().anyMatch(t -> t.endsWith("Steve: see you at mid")));
            List<String> drawn = Console.drawn("render");
            assertTrue(drawn.stream().anyMatch(t -> t.endsWith("Steve: see you at mid")), drawn.toString());
            synchronized (asked) {
                // Only the first request is checked: it must be a read operation addressed to the
                // friend's name.
                assertTrue(asked.get(0).contains("\"op\":\"read\"") && asked.get(0).contains("\"to\":\"Steve\""), asked.get(0));
            }
        } finally {
            mc.func_147108_a(null);
            FriendsOnline.SERVER.set(address);
            ClientModule.FONT_MENU.set(font);
            Lang.force(null);
            server.stop(0);
        }
    }

    /** The game runs its loop (frames with the tasks handed to it and the due ticks) until the condition holds, at least a second. */
    private static void runGame(BooleanSupplier until) throws IOException {
        Minecraft mc = Minecraft.func_71410_x();
        // The loop stops after 5 s at most and ignores the condition during the first 1.1 s, so a
        // condition already true at 0.2 s still runs frames until about 1.1 s.
        for (long start = System.currentTimeMillis(), now = start; now - start < 5000 && (now - start < 1100 || !until.getAsBoolean());
                now = System.currentTimeMillis())
            mc.func_71411_J();
    }
}
