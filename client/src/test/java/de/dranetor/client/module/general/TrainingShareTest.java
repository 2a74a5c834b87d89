/*
 * Starts a real FriendsServer on a free port, using a temporary players file that makes Ben a
 * friend of the running game's player. The client is pointed at it with the console join command,
 * and the test waits until the server has stored the client's id. The host then opens the island
 * and invites Ben. The test plays Ben's client by posting his beat and join requests directly,
 * taking the room code out of his invites. Once the island admits Ben, a practice-area button
 * moves the host, and stopping the share must make the server answer "no room". Every wait goes
 * through until, which ticks the game so background results reach the game thread.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import friendsserver.FriendsServer;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/**
 * Training with friends through the replacement of the client's own server (FriendsServer, started in-process): "Open island"
 * opens the island privately, the invite screen invites Ben, whose client finds the invitation and joins the room, so the
 * island admits him; a practice area puts the host there; "Stop sharing" closes the room.
 */
class TrainingShareTest {
    /** Ben's client: his id and token, and the player of the started game among his friends. */
    private static final String BEN = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb", BEN_TOKEN = "tokenB-1234567890";

    @Test
    void theHostOpensTheIslandAnInvitedFriendJoinsAndTheRoomClosesAgain() throws Exception {
        Minecraft mc = TestGame.get();
        Path data = Files.createTempDirectory("friends-server");
        // The file is written before the server starts, so the server loads Ben with his token and
        // with a friends list holding the test client's own id.
        Files.writeString(data.resolve("players.json"), "{\"" + BEN + "\":{\"name\":\"Ben\",\"token\":\"" + BEN_TOKEN
                + "\",\"friends\":[\"" + mc.func_110432_I().func_111285_a() + "\"]}}");
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        HttpServer server = FriendsServer.start(0, data);
        // The previous FriendsOnline.SERVER value is kept so the finally block can put it back
        // after the join command below.
        String base = "http://127.0.0.1:" + server.getAddress().getPort(), address = FriendsOnline.SERVER.get();
        Lang.force(true);
        try {
            ConsoleRun.run("/client join " + base + " Ben");
            // Waits until the server has written the client's id into its players file, so the
            // client is registered before the host invites anyone.
            until(() -> Files.readString(data.resolve("players.json")).contains(FriendsOnline.myUuid(mc)));
            ConsoleRun.island();
            ConsoleRun.press("trainingshare", "host");
            until(TrainingShare::hosting);
            assertEquals("Training island open. Invite your friends now.", TrainingShare.status());
            Console.click("ben");
            until(() -> TrainingShare.status().equalsIgnoreCase("Invitation sent to Ben"));
            // Ben's client gets the invitation with its beat and joins the room; the host's island admits him.
            String[] code = {""};
            until(() -> {
                String invites = post(base, "/api/beat", "\"name\":\"Ben\"").get("invites").toString();
                // replaceAll returns the invites text unchanged unless "[TRAINING] " followed by
                // 12 allowed characters appears. The check below is therefore true only once an
                // invitation code has been cut out.
                code[0] = invites.replaceAll(".*\\[TRAINING\\] ([A-Za-z0-9_-]{12}).*", "$1");
                return !code[0].equals(invites);
            });
            // Joining the room as Ben must answer with the host client's own id as peer.
            assertEquals(FriendsOnline.myUuid(mc), post(base, "/api/training-room", "\"op\":\"join\",\"room\":\"" + code[0] + "\"")
                    .get("peer").getAsString());
            // Splits the 32 characters 8-4-4-4-12 and joins them with hyphens, e.g.
            // "bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb", so UUID.fromString accepts it.
            UUID ben = UUID.fromString(BEN.replaceAll("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
            until(() -> TrainingShare.admitted(ben));
            mc.func_147108_a(null);
            ConsoleRun.press("trainingshare", "areaclutch");
            // The areaclutch button must place the host at 1809.5 and 115, within 0.01.
            assertEquals(1809.5, mc.field_71439_g.field_70165_t, 0.01);
            assertEquals(115, mc.field_71439_g.field_70163_u, 0.01);
            ConsoleRun.press("trainingshare", "stop");
            assertFalse(TrainingShare.hosting());
            // Closing the room is not checked at once: join is polled until it returns an error,
            // and only then is the error text compared.
            until(() -> post(base, "/api/training-room", "\"op\":\"join\",\"room\":\"" + code[0] + "\"").has("error"));
            assertEquals("no room", post(base, "/api/training-room", "\"op\":\"join\",\"room\":\"" + code[0] + "\"")
                    .get("error").getAsString());
        } finally {
            // Cleanup stops hosting, restores the server address and language, rejoins localhost
            // and stops the HTTP server last, after the client no longer needs it.
            if (TrainingShare.hosting()) TrainingShare.stop();
            mc.func_147108_a(null);
            FriendsOnline.SERVER.set(address);
            Lang.force(null);
            ConsoleRun.run("tick", "join localhost");
            server.stop(0);
        }
    }

    /**
     * A functional interface whose check may throw, so lambdas can read files and send HTTP
     * requests directly.
     */
    interface Check { boolean holds() throws Exception; }

    private static void until(Check check) throws Exception {
        // 100 ticks with a 50 ms sleep each give every wait at least five seconds.
        until(100, check);
    }

    /** Ticks the game, at most so many times, until the check holds (background requests hand their results to the game thread). */
    static void until(int ticks, Check check) throws Exception {
        for (int i = 0; i < ticks; i++) {
            if (check.holds()) return;
            Thread.sleep(50);
            ConsoleRun.run("tick");
        }
        // The failure message carries the current share status, so a timeout shows where the flow
        // stopped.
        fail(TrainingShare.status());
    }

    /** What Ben's client posts, signed in with his id and token. */
    private static JsonObject post(String base, String path, String fields) throws Exception {
        // The body is built by concatenation. fields must be ready-made JSON members without
        // braces, such as "\"op\":\"join\"".
        String body = "{\"uuid\":\"" + BEN + "\",\"token\":\"" + BEN_TOKEN + "\"," + fields + "}";
        // Each call uses a new client and parses the answer as a JSON object; an answer that is
        // not an object throws.
        return JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }
}
