/*
 * Checks the friends connection against servers the test controls. The first two tests use a
 * TestClient.server handler that records the last JSON body per path and returns fixed replies.
 * The third uses an in-process FriendsServer whose JSON files the test edits directly. Each test
 * opens a screen, presses buttons by label and ticks until a status or session value changes. In
 * finally each turns the connection off and closes the screen.
 */
package de.dranetor.modern.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import com.sun.net.httpserver.HttpServer;

import friendsserver.FriendsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_342;

import org.junit.jupiter.api.Test;

/** The friends connection: its heartbeat to the Ascend server the settings name, the friend list, weekly records, invites
 * and the private mobile sync. */
class FriendsTest {
    @Test
    void aConfirmedFriendShowsInTheWeeklyRecordsAndHisInviteIsAnswered() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        String invite = UUID.randomUUID().toString();
        // The friend's stats carry this week number, so the records in the reply belong to the
        // current week.
        int week = FriendSession.week(System.currentTimeMillis());
        // A concurrent map, since the handler and the test may use it from different threads.
        Map<String, JsonObject> sent = new ConcurrentHashMap<>();
        try (var server = TestClient.server((path, body) -> {
            sent.put(path, JsonParser.parseString(body).getAsJsonObject());
            return switch (path) {
                // The beat reply lists the friend as mutual and online with a sprung value of
                // 4242, and it holds one open invite from that friend.
                case "/api/beat" -> "{\"ok\":true,\"account\":\"PhoneUser\",\"friends\":[{\"name\":\"Buddy\",\"mutual\":true,\"online\":true,"
                    + "\"status\":\"Hypixel\",\"stats\":{\"arcade_w\":" + week + ",\"arcade_sprung\":4242}}],\"social\":{\"account\":\"PhoneUser\","
                    + "\"invites\":[{\"id\":\"" + invite + "\",\"name\":\"Buddy\",\"state\":\"open\"}]}}";
                case "/api/social-client" -> "{\"ok\":true}";
                default -> null;
            };
        })) {
            client.openFriends();
            ((class_342) mc.field_1755.method_25396().stream().filter(class_342.class::isInstance).findFirst().orElseThrow()).method_1852("Buddy");
            // The friend's name was typed into the screen's first text field just before it is
            // added.
            TestClient.press("Hinzufügen");
            TestClient.press("Verbinden / Neu laden");
            assertTrue(TestClient.tickUntil(() -> client.friends().status().equals("Verbunden · PhoneUser")), client.friends().status());
            // The heartbeat sends the friend list as plain names.
            assertEquals("Buddy", sent.get("/api/beat").getAsJsonArray("friends").get(0).getAsString());
            // The sprung records row carries the friend's value of 4242.
            assertEquals(new FriendSession.Row("Buddy", 4242, false), client.friends().rows("sprung").getFirst());

            TestClient.press("Handy");
            TestClient.press("Annehmen");
            // Accepting moves the invite to accepted and sends an accept action with the invite's
            // id to the social endpoint.
            assertTrue(TestClient.tickUntil(() -> client.friends().session().invites(System.nanoTime()).getFirst().state().equals("accepted")));
            assertEquals("accept", sent.get("/api/social-client").get("action").getAsString());
            assertEquals(invite, sent.get("/api/social-client").get("id").getAsString());
        } finally {
            // Removes the added friend from the book so that later tests start without it.
            client.friends().book().remove("Buddy");
            client.friends().enabled.set(false);
            mc.method_1507(null);
        }
    }

    @Test
    void thePrivateMobileSyncTakesTheFoodParcelAndTheNotesOfThePhone() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        // The food count at index 0, taken before the sync.
        int iron = client.ascy().state.food(0);
        String grant = UUID.randomUUID().toString();
        Map<String, JsonObject> sent = new ConcurrentHashMap<>();
        try (var server = TestClient.server((path, body) -> {
            if (!path.equals("/api/beat")) return null;
            sent.put(path, JsonParser.parseString(body).getAsJsonObject());
            // The reply enables the companion with a grant of 2 and one note keyed by a timestamp.
            return "{\"ok\":true,\"friends\":[],\"account\":\"PhoneUser\",\"companion\":{\"enabled\":true,\"grant\":{\"id\":\"" + grant
                + "\",\"count\":2},\"notes\":{\"1765000000000\":{\"text\":\"Mehr Betten verteidigen\"}}}}";
        })) {
            client.openPrivateSync();
            TestClient.press("Private Handy-Sync: Aus");
            assertTrue(TestClient.tickUntil(() -> client.friends().mobileStatus().equals("Privat verbunden · PhoneUser")), client.friends().mobileStatus());
            // Turning the sync on makes the heartbeat report mobileEnabled.
            assertTrue(sent.get("/api/beat").get("mobileEnabled").getAsBoolean());
            // The grant's count of 2 is added to the food at index 0.
            assertEquals(iron + 2, client.ascy().state.food(0));
            // The notes tab lists the phone's note.
            TestClient.press("Notizen");
            TestClient.press("Notiz · ");
            // The mirror holds the phone's notes object, and only each note's text is compared.
            assertEquals(List.of("Mehr Betten verteidigen"), client.friends().mobile().mirror().getAsJsonObject("notes").entrySet().stream()
                .map(e -> e.getValue().getAsJsonObject().get("text").getAsString()).toList());
        } finally {
            client.friends().setMobile(false);
            client.friends().enabled.set(false);
            mc.method_1507(null);
        }
    }

    @Test
    void anInviteThePhoneAppWroteOnTheServerIsListedAndAccepted() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        Path data = Files.createTempDirectory("friends-server");
        HttpServer server = FriendsServer.start(0, data);
        // The configured server is saved here and restored in finally.
        String before = client.sync().server.get();
        client.sync().server.set("http://127.0.0.1:" + server.getAddress().getPort());
        String invite = UUID.randomUUID().toString(), uuid = client.sync().account(mc).uuid();
        try {
            // The website's link code, then the app's invite in the player's record.
            Files.writeString(data.resolve("linkcodes.json"), "{\"LINK42\":\"PhoneUser\"}");
            client.openFriends();
            TestClient.press("Verbinden / Neu laden");
            assertTrue(TestClient.tickUntil(() -> client.friends().status().startsWith("Verbunden")), client.friends().status());
            TestClient.press("Konto");
            ((class_342) mc.field_1755.method_25396().stream().filter(class_342.class::isInstance).findFirst().orElseThrow()).method_1852("LINK42");
            TestClient.press("Verknüpfen");
            assertTrue(TestClient.tickUntil(() -> client.friends().session().account(System.nanoTime()).equals("PhoneUser")));
            // Adds an open invite to the player's record under their uuid, written outside the
            // client; the test then reconnects so the client reads it.
            JsonObject players = JsonParser.parseString(Files.readString(data.resolve("players.json"))).getAsJsonObject();
            players.getAsJsonObject(uuid).add("social", JsonParser.parseString("{\"invites\":[{\"id\":\"" + invite + "\",\"name\":\"Buddy\",\"state\":\"open\"}]}"));
            Files.writeString(data.resolve("players.json"), players.toString());
            TestClient.press("Freunde");
            TestClient.press("Verbinden / Neu laden");
            assertTrue(TestClient.tickUntil(() -> !client.friends().session().invites(System.nanoTime()).isEmpty()));
            TestClient.press("Handy");
            TestClient.press("Annehmen");
            assertTrue(TestClient.tickUntil(() -> client.friends().session().invites(System.nanoTime()).getFirst().state().equals("accepted")));
            // After the answer, the server's stored record shows the accepted state.
            assertTrue(Files.readString(data.resolve("players.json")).contains("\"accepted\""));
        } finally {
            client.friends().enabled.set(false);
            client.sync().server.set(before);
            server.stop(0);
            mc.method_1507(null);
        }
    }
}
