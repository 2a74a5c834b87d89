/*
 * Starts the friends server on a free port over a temporary data folder whose clans.json holds one
 * clan with Player as its only member. The client then joins that server, and the clan goal's
 * points are read before and after an archived round with a final kill. points() runs the goal
 * command and waits until a line matches POINTS before parsing the count. The read after the round
 * is retried up to twenty times because the server may count the round only on a later beat.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;

import com.sun.net.httpserver.HttpServer;

import friendsserver.FriendsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The clan's weekly goal on the client's own server grows with the rounds its members play. */
class ClanGoalServerTest {
    /**
     * Matches lines such as the points out of a goal of 20 in either language. Group 1 is the
     * current count.
     */
    private static final Pattern POINTS = Pattern.compile("§f(\\d+)§7/§f20 §7(Punkte|points)");

    @Test
    void weeklyGoalGrowsWithAPlayedRound() throws Exception {
        Path data = Files.createTempDirectory("friends-server");
        Files.writeString(data.resolve("clans.json"), "{\"BLZ\": {\"name\": \"Blaze\", \"color\": \"#ff8800\", \"members\": [\"Player\"]}}");
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // for the URL.
        HttpServer server = FriendsServer.start(0, data);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TestGame.get();
            List<String> shown = new ArrayList<>(ConsoleRun.run("/client join " + url));
            // The label "[BLZ] Blaze" only appears once the join has reached the server and the
            // membership from clans.json has been read, so the later reads talk to a ready server.
            assertTrue(FriendsOnlineServerTest.until(() -> FriendsOnline.clanLabel().equals("[BLZ] Blaze"), shown), String.join("\n", shown));
            int before = points(shown);
            ConsoleRun.archivedRound("Alex was killed by Player. FINAL KILL!");
            // The next beat reports the round; the goal shows its points.
            ConsoleRun.run("/client join " + url);
            int after = points(shown);
            // Each retry waits inside until, so twenty retries bound the test time instead of
            // looping while the count stays equal.
            for (int i = 0; i < 20 && after == before; i++) after = points(shown);
            assertTrue(after > before, String.join("\n", shown));
        } finally {
            server.stop(0);
        }
    }

    /** Asks for the clan goal and returns the points it shows. */
    private static int points(List<String> shown) throws InterruptedException {
        // shown is cleared and refilled in place, so the caller's list holds only this command's
        // output plus what until appends while waiting.
        shown.clear();
        shown.addAll(ConsoleRun.run("/client clanziel"));
        FriendsOnlineServerTest.until(() -> shown.stream().anyMatch(l -> POINTS.matcher(l).find()), shown);
        for (String line : shown) {
            Matcher m = POINTS.matcher(line);
            if (m.find()) return Integer.parseInt(m.group(1));
        }
        // Reached only when no line matched even after waiting. The failure message carries
        // everything shown.
        throw new AssertionError(String.join("\n", shown));
    }
}
