/*
 * Runs client features that talk to the server (HUD codes, the public web profile and screenshot
 * sharing, the bridge drill board, friend duels, drill duels, the training room tunnel and the
 * weekly goal) against one FriendsServer started for the whole class on a free port with a
 * temporary data directory. A second player is played by posting straight to the server's routes
 * with a fixed id and token, and by writing players.json so the server knows both. Because the
 * client's requests run in the background, every test ticks the game through until before it
 * checks chat lines, module state or files in the data directory.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import friendsserver.FriendsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sharing, training and event jobs of the 1.8.9 part against the replacement server (FriendsServer) started in-process. */
class SharingServerTest {
    /** Another player's client: his own id and token. */
    private static final String OTHER = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb", OTHER_TOKEN = "tokenB-1234567890";
    /**
     * Set once in connect and shared by every test; individual tests also read and rewrite files
     * under data.
     */
    private static HttpServer server;
    private static Path data;
    private static String base;

    @BeforeAll
    static void connect() throws Exception {
        data = Files.createTempDirectory("friends-server");
        server = FriendsServer.start(0, data);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The operator's goal of the week.
        Files.writeString(data.resolve("weeklygoal.json"), "{\"id\":\"w-test\",\"metric\":\"rounds\",\"target\":5,\"de\":\"5 Runden\",\"en\":\"5 rounds\"}");
        // Joining once here serves every test in the class.
        Console.run("/client join " + base, "tick");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** What another player's client posts. */
    private static String post(String path, String json) throws Exception {
        // A fresh HttpClient per call; the response body is returned as text for the caller to
        // parse or search.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    // The clients' background requests show their results in the language of the settings: English.

    /** Ticks the game until the condition holds (background requests hand their results to the game thread). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Starts from a throwaway list, so the chat read while waiting is discarded.
        until(new ArrayList<>(), done);
    }

    /** The same, adding the chat meanwhile to the list as it comes, so the condition can wait for a line. */
    private static void until(List<String> chat, BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 400 polls of 50 ms, about 20 seconds, so a condition that never
        // holds shows up as the failing assertion that follows.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            chat.addAll(Console.chat("tick"));
        }
    }

    @Test
    void aSharedHudCodeBringsTheLayoutBack() throws Exception {
        HudElement shown = null;
        // Takes the first element of the first enabled module that has any; shown is used
        // unchecked, so at least one such module must exist.
        for (Module m : ModuleManager.all()) if (shown == null && m.isEnabled() && !m.hudElements().isEmpty()) shown = m.hudElements().get(0);
        float fx = shown.fx;
        List<String> chat = new ArrayList<>(Console.chat("/client hudcode teilen"));
        until(chat, () -> chat.stream().anyMatch(l -> l.contains("ASC-")));
        // Share codes are ASC- followed by eight characters from A–Z and 2–9; the group captures
        // the part the load command takes.
        Matcher code = Pattern.compile("ASC-([A-Z2-9]{8})").matcher(String.join("\n", chat));
        assertTrue(code.find(), chat.toString());

        // Moves the element 0.3 toward the other side, e.g. 0.8 becomes 0.5 and 0.2 becomes 0.5,
        // so applying the code must visibly restore fx.
        shown.fx = fx > 0.5f ? fx - 0.3f : fx + 0.3f;
        // Cleared first so the wait below reacts to this load's preview and not to an earlier
        // status.
        HudShare.lastStatus = "";
        Console.run("/client hudcode laden " + code.group(1));
        until(() -> HudShare.lastStatus.contains("Preview"));
        Console.run("/client hudcode uebernehmen");
        // The status goes into the failure message to show what the load reported.
        assertEquals(fx, shown.fx, 0.001f, HudShare.lastStatus);
    }

    @Test
    void aPublicProfileGoesOnlineAndTheLatestScreenshotIsShared() throws Exception {
        // The module must be on and the profile public before the status can reach Online; the
        // written web.json must then hold a fields entry.
        Console.module("ascendweb").setEnabled(true);
        AscendWeb.PUBLIC.set(true);
        until(() -> AscendWeb.debugStatus().contains("Online"));
        assertTrue(Files.exists(data.resolve("web.json")), AscendWeb.debugStatus());
        assertTrue(Files.readString(data.resolve("web.json")).contains("\"fields\""), AscendWeb.debugStatus());

        Path shots = Files.createDirectories(TestGame.get().field_71412_D.toPath().resolve("screenshots"));
        // Writes a 64 by 32 PNG into the game's screenshots directory so the share command has a
        // screenshot to send.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", shots.resolve("2026-12-14_17.30.00.png").toFile());
        List<String> chat = new ArrayList<>(Console.chat("/client teilen"));
        until(chat, () -> chat.stream().anyMatch(l -> l.contains("Shared")));
        // Exactly one file in the server's share directory means one upload; try-with-resources
        // closes the directory stream.
        try (var shared = Files.list(data.resolve("share"))) {
            assertEquals(1, shared.count(), chat.toString());
        }
    }

    @Test
    void theBridgeBoardRanksEveryPlayersBestTime() throws Exception {
        // The other player reports 9.1 with lower set and the own best is 12.4, so the board must
        // rank the other player first and this client second.
        post("/api/drill", "{\"uuid\":\"" + OTHER + "\",\"token\":\"" + OTHER_TOKEN + "\",\"key\":\"straight32\",\"value\":9.1,\"lower\":true}");
        TrainingDrills.BESTS.set("straight32=12.4");
        List<String> chat = new ArrayList<>(Console.chat("/client bruecke"));
        until(chat, () -> chat.stream().anyMatch(l -> l.contains("Straight 32")));
        String row = chat.stream().filter(l -> l.contains("Straight 32")).findFirst().orElse(chat.toString());
        // The row is English yet shows decimals with a comma, and \w+ accepts whatever names the
        // board prints.
        assertTrue(row.matches(".*1\\. \\w+ 9,1 s · 2\\. \\w+ 12,4 s \\| You: #2 12,4 s"), row);
    }

    @Test
    void aDuelCountsWhenBothReportTheSameWinner() throws Exception {
        // The players as the account routes keep them (their beats): the names and the tokens on record.
        Files.writeString(data.resolve("players.json"), "{\"" + FriendsOnline.myUuid(TestGame.get()) + "\":{\"name\":\"Player\",\"token\":\""
                + FriendsOnline.TOKEN.get() + "\"},\"" + OTHER + "\":{\"name\":\"Ben\",\"token\":\"" + OTHER_TOKEN + "\"}}");
        // players.json was rewritten just above so the server accepts requests signed with
        // OTHER_TOKEN and knows the second player's name.
        List<String> chat = new ArrayList<>(Console.chat("/client duell Ben"));
        until(chat, () -> chat.stream().anyMatch(l -> l.contains("Challenge sent to Ben")));
        assertTrue(chat.stream().anyMatch(l -> l.contains("Challenge sent to Ben")), chat.toString());
        String id = JsonParser.parseString(Files.readString(data.resolve("duels.json"))).getAsJsonObject().keySet().iterator().next();
        String ben = "\"uuid\":\"" + OTHER + "\",\"token\":\"" + OTHER_TOKEN + "\",\"id\":\"" + id + "\"";
        // The accept answer must name the challenger as opponent, confirming the server tied the
        // duel id to both players.
        assertTrue(post("/api/duel/accept", "{" + ben + "}").contains("\"opponent\":\"Player\""));
        post("/api/duel/result", "{" + ben + ",\"winner\":\"Ben\"}");
        // What Ben's acceptance ([DUELOK], handed on by the beat) starts in the client.
        DuelLink.debugStart(id, "Ben");
        // The client's own report for this id, with the argument er, follows the one already
        // posted, and duels.json must then mark the duel done.
        Console.run("/client duell ergebnis " + id + " er");
        until(() -> {
            try { return Files.readString(data.resolve("duels.json")).contains("done"); } catch (java.io.IOException e) { return false; }
        });
        // The first call's result is ignored; the wait polls h2h until it returns a non-null
        // array, which is then compared as text.
        DuelLink.h2h("Ben");
        until(() -> DuelLink.h2h("Ben") != null);
        assertEquals("[0, 1, 984, 1016]", java.util.Arrays.toString(DuelLink.h2h("Ben")));
    }

    @Test
    void aDrillNameStartsADrillDuelWhoseCodeAFriendPlays() throws Exception {
        // Drill duels need the client's token from the server, so the test waits until it is set.
        until(() -> !FriendsOnline.TOKEN.get().isEmpty());
        try {
            List<String> chat = Console.chat("/client duell tower");
            // Drill duel codes are T followed by five capital letters.
            Matcher code = Pattern.compile("Your code: (T[A-Z]{5})").matcher(String.join("\n", chat));
            assertTrue(code.find() && DrillDuel.active(), chat.toString());
            // Entering the same code again must answer with that code, so the client recognises
            // its own drill duel.
            chat = Console.chat("/client duell " + code.group(1));
            assertTrue(chat.stream().anyMatch(l -> l.contains("Your code: " + code.group(1))), chat.toString());
        } finally {
            DrillDuel.debugEnd();
            ConsoleRun.run("tick", "join localhost");
        }
    }

    @Test
    void anInvitedGuestReachesTheHostsIslandThroughTheTrainingRoom() throws Exception {
        String guest = "cccccccccccccccccccccccccccccccc", guestToken = "tokenC-1234567890";
        // Replaces players.json with the two room users only; both tokens must be on record for
        // the training-room route.
        Files.writeString(data.resolve("players.json"), "{\"" + OTHER + "\":{\"name\":\"Ben\",\"token\":\"" + OTHER_TOKEN
                + "\"},\"" + guest + "\":{\"name\":\"Cleo\",\"token\":\"" + guestToken + "\"}}");
        TrainingTunnel.Api host = room(OTHER, OTHER_TOKEN), visitor = room(guest, guestToken);
        // The host's island: a listener on this machine that answers each line in capitals.
        try (ServerSocket island = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts exactly one connection, reads one line and answers it in capitals; errors
            // are dropped because the assertions below report any failure.
            Thread game = new Thread(() -> {
                try (Socket s = island.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    s.getOutputStream().write((line.toUpperCase() + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) { }
            });
            game.start();
            // create takes an empty room and returns the room code that every later request uses.
            String code = host.call(op("create", "")).get("room").getAsString();
            JsonObject invite = op("invite", code);
            invite.addProperty("to", "Cleo");
            // Inviting by name must resolve to the guest's id.
            assertEquals(guest, host.call(invite).get("target").getAsString());
            TrainingTunnel hosting = new TrainingTunnel(host, code), joined = new TrainingTunnel(visitor, code);
            List<String> admitted = new ArrayList<>();
            // The host side forwards to the listener's port and records each admitted guest
            // through the callback.
            hosting.host(island.getLocalPort(), admitted::add);
            // join returns the host's peer value, from which the guest side opens a local port; a
            // line written there must come back in capitals, proving the tunnel carries data both
            // ways.
            int port = joined.guest(visitor.call(op("join", code)).get("peer").getAsString());
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.getOutputStream().write("hello island\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("HELLO ISLAND", new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine());
            } finally {
                hosting.close();
                joined.close();
            }
            // Checked after both tunnels are closed: exactly one admission, for the guest's id.
            assertEquals(List.of(guest), admitted);
        }
    }

    /** The training room's requests as that player's client makes them (TrainingShare's api). */
    private static TrainingTunnel.Api room(String uuid, String token) {
        // Each call adds uuid and token to the JsonObject it is given, so the caller's object
        // gains both properties, then posts it and parses the answer as an object.
        return body -> {
            body.addProperty("uuid", uuid);
            body.addProperty("token", token);
            return JsonParser.parseString(post("/api/training-room", body.toString())).getAsJsonObject();
        };
    }

    private static JsonObject op(String op, String room) {
        // Every training-room request carries op and room; create passes an empty room.
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        o.addProperty("room", room);
        return o;
    }

    @Test
    void theWeeklyGoalSumsWhatEveryPlayerReports() throws Exception {
        // The other player adds 2 to the event w-test, the weekly goal written in connect with
        // target 5.
        post("/api/event/add", "{\"uuid\":\"" + OTHER + "\",\"token\":\"" + OTHER_TOKEN + "\",\"event\":\"w-test\",\"n\":2}");
        // The first call's line is not used; the wait then polls until the server's total of 2
        // shows.
        CommunityGoal.hubLine();
        until(() -> CommunityGoal.hubLine().startsWith("2 / 5"));
        // An archived round with a final kill adds one for this client, so the total becomes 2 + 1
        // = 3.
        ConsoleRun.archivedRound("Alex was killed by Player. FINAL KILL!");
        until(() -> CommunityGoal.total() == 3);
        assertEquals("3 / 5 this week", CommunityGoal.hubLine());
    }
}
