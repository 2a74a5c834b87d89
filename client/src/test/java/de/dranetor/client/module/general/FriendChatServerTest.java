/*
 * Runs the real friends server on a free port with a temporary data folder and signs the client in
 * under a second user name to create the friendship, then again as the usual user. It checks that
 * an invitation line arrives and that a message typed in the friend chat comes back in the
 * conversation view as the server stores it. The chat part draws with the game fonts and polls
 * render output, and the server is stopped in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import com.sun.net.httpserver.HttpServer;

import friendsserver.FriendsServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Messages between friends on the client's own server: an invitation from a friend, and the private chat. */
class FriendChatServerTest {
    @Test
    void friendsInviteAndChatWithEachOther() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address to build
        // the URL.
        HttpServer server = FriendsServer.start(0, Files.createTempDirectory("friends-server"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TestGame.get();
            List<String> shown = new ArrayList<>(ConsoleRun.run("/client join " + url + " Ben"));
            // until() ticks for up to five seconds while collecting output, waiting for the friend
            // count to reach one.
            assertTrue(FriendsOnlineServerTest.until(() -> FriendsOnline.friendCount() == 1, shown), String.join("\n", shown));
            // Ben (the client's own second test user) has Player as friend and invites him.
            FriendsOnline.debugFakeFriend(url, true);
            // The half-second pause lets the invitation reach the server before the client signs
            // in again.
            Thread.sleep(500);
            shown.addAll(ConsoleRun.run("/client join " + url));
            assertTrue(FriendsOnlineServerTest.until(() -> shown.stream().anyMatch(l -> l.contains("Ben§7: Doppel auf Hypixel?")), shown),
                    String.join("\n", shown));
            // The chat: choose the friend, write a message, send it; the conversation shows it as the server keeps it.
            List<String> drawn = new ArrayList<>();
            try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
                ConsoleRun.press("friendchat", "open");
                // RETURN picks the selected friend, then the message field is clicked by its label
                // in the current language.
                ConsoleRun.run("tick", "key RETURN", "click " + Lang.tr("Nachricht", "Message"));
                ConsoleRun.run("key H", "key A", "key L", "key L", "key O", "key RETURN");
                // Up to 50 rounds of 50 ms, each ticking and rendering, until a drawn line ends
                // with the sent text.
                for (int i = 0; i < 50 && drawn.stream().noneMatch(l -> l.endsWith("Player: hallo")); i++) {
                    Thread.sleep(50);
                    drawn = ConsoleRun.run("tick", "render");
                }
            }
            assertTrue(drawn.stream().anyMatch(l -> l.endsWith("Player: hallo")), String.join("\n", drawn));
        } finally {
            server.stop(0);
        }
    }
}
