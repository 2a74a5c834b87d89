/*
 * Starts FriendsServer in-process on a free port with a temporary data directory, joins the client
 * to it, registers a second player by writing players.json, and lets the client challenge that
 * player. The challenge id is read from duels.json, the second player accepts over HTTP, and the
 * duel is started in the client with DuelLink.debugStart. Two received chat lines then claim
 * opposite winners, and the reported result must follow the line that carries no player prefix.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import friendsserver.FriendsServer;
import org.junit.jupiter.api.Test;

/** A running duel's result is read from the server's chat line, not from a player's chat. */
class DuelLinkTest {
    @Test
    void anOpponentsChatLineIsNoDuelResult() throws Exception {
        Path data = Files.createTempDirectory("friends-server");
        // Port 0 lets the system choose a free port, which base then reads back from the server.
        HttpServer server = FriendsServer.start(0, data);
        String base = "http://127.0.0.1:" + server.getAddress().getPort(), other = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb", token = "tokenB-1234567890";
        try {
            Console.run("/client join " + base, "tick");
            // The client's first beat has written its row (a later write would drop Ben's).
            for (int i = 0; i < 400 && !(Files.exists(data.resolve("players.json")) && Files.readString(data.resolve("players.json")).contains("\"seen\"")); i++) {
                // Each wait in this test polls at most 400 times 50 ms, about 20 seconds, ticking
                // the game so background results reach the chat.
                Thread.sleep(50);
                Console.run("tick");
            }
            // The file is rewritten whole with both players and their tokens, so the server can
            // check the second player's token on the accept request below.
            Files.writeString(data.resolve("players.json"), "{\"" + FriendsOnline.myUuid(TestGame.get()) + "\":{\"name\":\"Player\",\"token\":\""
                    + FriendsOnline.TOKEN.get() + "\"},\"" + other + "\":{\"name\":\"Ben\",\"token\":\"" + token + "\"}}");
            List<String> chat = new ArrayList<>(Console.chat("/client duell Ben"));
            for (int i = 0; i < 400 && chat.stream().noneMatch(l -> l.contains("Challenge sent to Ben")); i++) {
                Thread.sleep(50);
                chat.addAll(Console.chat("tick"));
            }
            // The first key of duels.json is taken as the challenge id, which relies on this
            // challenge being the only duel in the fresh directory.
            String id = JsonParser.parseString(Files.readString(data.resolve("duels.json"))).getAsJsonObject().keySet().iterator().next();
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/duel/accept")).POST(HttpRequest.BodyPublishers.ofString(
                    "{\"uuid\":\"" + other + "\",\"token\":\"" + token + "\",\"id\":\"" + id + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
            DuelLink.debugStart(id, "Ben");
            // The first line carries a sender prefix as a player's chat would, the second has
            // none; the expected result names Player as winner, so only the second line may count.
            chat.addAll(Console.chat("receive Ben: Ben won the duel", "receive Player won the duel"));
            for (int i = 0; i < 400 && chat.stream().noneMatch(l -> l.contains("Result reported")); i++) {
                Thread.sleep(50);
                chat.addAll(Console.chat("tick"));
            }
            assertTrue(chat.stream().anyMatch(l -> l.contains("Result reported (Player wins)")), chat.toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
