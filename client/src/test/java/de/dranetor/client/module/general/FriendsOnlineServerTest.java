/*
 * Runs the real friends server and signs two clients into it: the legacy game client through
 * console joins, and the Fabric client through its sync and friends settings. Each names the other
 * as friend, and both must then see the other online, with the status that the legacy client
 * reports. A second test checks that the server refuses the same account when it arrives with a
 * different client key. until() ticks the legacy client while waiting and is shared with the chat
 * server test.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.social.FriendSession;

import com.sun.net.httpserver.HttpServer;

import friendsserver.FriendsServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** Friends online on the client's own server: the 1.8.9 start (Player) and the Fabric start (Tester), each with the other as friend. */
class FriendsOnlineServerTest {
    @Test
    void friendsSeeEachOtherOnlineWithTheirGame() throws Exception {
        HttpServer server = FriendsServer.start(0, Files.createTempDirectory("friends-server"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TestGame.get();
            // The first join names the other account, Tester, and until() waits for one friend
            // from that side.
            List<String> shown = new ArrayList<>(ConsoleRun.run("/client join " + url + " Tester"));
            assertTrue(until(() -> FriendsOnline.friendCount() == 1, shown), String.join("\n", shown));
            AscendClient fabric = TestClient.get();
            fabric.sync().server.set(url);
            fabric.friends().enabled.set(true);
            fabric.friends().book().add("Player");
            fabric.friends().refresh();
            // tickUntil ticks the Fabric client until a mutual friend appears; the failure message
            // is its friends status.
            assertTrue(TestClient.tickUntil(() -> fabric.friends().session().friends(System.nanoTime()).stream().anyMatch(FriendSession.Friend::mutual)),
                    fabric.friends().status());
            // The 1.8.9 client's next beat finds its friend online, with what he does.
            shown.addAll(ConsoleRun.run("/client join " + url));
            assertTrue(until(() -> shown.stream().anyMatch(l -> l.contains("Tester") && l.contains("online")), shown), String.join("\n", shown));
            fabric.friends().refresh();
            // A second refresh lets the Fabric side see the online state after the legacy client's
            // beat.
            assertTrue(TestClient.tickUntil(() -> fabric.friends().session().friends(System.nanoTime()).stream().anyMatch(FriendSession.Friend::online)));
            // getFirst relies on Player being the only friend in that list.
            FriendSession.Friend player = fabric.friends().session().friends(System.nanoTime()).getFirst();
            assertEquals("Player", player.name());
            // The status reported is "Multiplayer".
            assertEquals("Multiplayer", player.status());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void anotherComputerWithTheSameAccountIsRefused() throws Exception {
        HttpServer server = FriendsServer.start(0, Files.createTempDirectory("friends-server"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TestGame.get();
            List<String> shown = new ArrayList<>(ConsoleRun.run("/client join " + url));
            // The state text starting with the friends line shows that the first sign-in went
            // through with the stored key.
            assertTrue(until(() -> FriendsOnline.debugState().startsWith("Freunde {"), shown), FriendsOnline.debugState());
            // The same account with another client's key: the server knows the first one only.
            String key = FriendsOnline.TOKEN.get();
            // The stored key is swapped for another one of the same length; the inner finally puts
            // the saved key back so later sign-ins use it again.
            FriendsOnline.TOKEN.set("0123456789abcdef0123456789abcdef01234567");
            try {
                shown.addAll(ConsoleRun.run("/client join " + url));
                // The refused sign-in shows up as the server's name error in the debug state.
                assertTrue(until(() -> FriendsOnline.debugState().contains("Fehler 'Name"), shown), FriendsOnline.debugState());
            } finally {
                FriendsOnline.TOKEN.set(key);
            }
        } finally {
            server.stop(0);
        }
    }

    /** Ticks the 1.8.9 game (collecting what it shows) until the condition holds, at most five seconds. */
    static boolean until(BooleanSupplier condition, List<String> shown) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep plus one tick, about five seconds; every tick's output
        // goes into shown for failure messages.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shown.addAll(ConsoleRun.run("tick"));
        }
        // The condition is checked once more, so it counts even when it first holds in the last
        // round.
        return condition.getAsBoolean();
    }
}
