/*
 * Runs a FriendsServer on a free port with a temporary data folder and checks /ascend staff
 * actions against the roles it serves. Without a roles file, the online command is refused. After
 * roles.json makes Player mod and Ben admin, warning Ben fails because of his higher rank. Once
 * Ben is dropped from the file, the same warning succeeds. The server is stopped and the forced
 * German is cleared in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import com.sun.net.httpserver.HttpServer;

import friendsserver.FriendsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Staff actions on the client's own server: the special rank comes only from the server's roles file. */
class StaffCommandsServerTest {
    @Test
    void staffActionsNeedARankFromTheServer() throws Exception {
        Path data = Files.createTempDirectory("friends-server");
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // to build the URL.
        HttpServer server = FriendsServer.start(0, data);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Lang.force(false);
        try {
            TestGame.get();
            List<String> shown = new ArrayList<>(ConsoleRun.run("/client join " + url + " Ben"));
            // A fake friend makes friendCount reach 1, which shows the client is connected before
            // any command is tried.
            FriendsOnline.debugFakeFriend(url, false);
            assertTrue(FriendsOnlineServerTest.until(() -> FriendsOnline.friendCount() == 1, shown), String.join("\n", shown));
            assertTrue(ConsoleRun.run("/ascend online").stream().anyMatch(l -> l.contains("Dafür fehlt dir der Sonder-Rang.")));
            // The operator makes Player a moderator and Ben an admin.
            Files.writeString(data.resolve("roles.json"), "{\"Player\": \"mod\", \"Ben\": \"admin\"}");
            // After a rejoin, the test polls until Roles.mine() reads "mod" before sending staff
            // commands.
            shown.addAll(ConsoleRun.run("/client join " + url));
            assertTrue(FriendsOnlineServerTest.until(() -> Roles.mine().equals("mod"), shown), Roles.mine());
            shown.clear();
            ConsoleRun.run("/ascend verwarnen Ben Spam im Chat");
            assertTrue(FriendsOnlineServerTest.until(() -> shown.stream().anyMatch(l -> l.contains("niedrigerem Rang")), shown), String.join("\n", shown));
            // No rejoin follows this rewrite, yet the next warning must succeed, so Ben's rank is
            // taken from the file as it stands now.
            Files.writeString(data.resolve("roles.json"), "{\"Player\": \"mod\"}");
            ConsoleRun.run("/ascend verwarnen Ben Spam im Chat");
            assertTrue(FriendsOnlineServerTest.until(() -> shown.stream().anyMatch(l -> l.contains("Ben §7wurde verwarnt (1. Verwarnung).")), shown),
                    String.join("\n", shown));
        } finally {
            Lang.force(null);
            server.stop(0);
        }
    }
}
