/*
 * Holds two tests against TestClient.server handlers that answer only the paths they list and
 * return null for every other path. The clan test opens the clan screen, presses Laden and waits
 * until a season is present, then checks fields parsed from both replies. The goal is read only
 * after the season has arrived. The sync test adds a class_745 named Neighbour through
 * method_53875, then waits until the client has posted its visible ids to /api/cosmetics/sync. It
 * checks that the peer's shared settings turn into one wing model. Each finally block resets what
 * its test changed.
 */
package de.dranetor.modern.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.authlib.GameProfile;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_1940;
import net.minecraft.class_310;
import net.minecraft.class_745;

import org.junit.jupiter.api.Test;

/** Jobs that the Ascend server the settings name confirms: the clan's weekly goal and season, and the shared cosmetics of
 * players nearby. */
class SharedServerTest {
    @Test
    void loadingTheClanScreenShowsTheConfirmedGoalAndSeason() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        try (var server = TestClient.server((path, body) -> switch (path) {
            case "/api/clangoal" -> "{\"ok\":true,\"clan\":true,\"tag\":\"ASC\",\"name\":\"Ascenders\",\"week\":\"2026-12-14\",\"pts\":120,"
                + "\"mine\":40,\"members\":3,\"tier\":1,\"goals\":[100,250,500],\"top\":[{\"name\":\"Tester\",\"pts\":40}]}";
            case "/api/clanseason" -> "{\"ok\":true,\"season\":4,\"start\":\"2026-12-01\",\"end\":\"2026-12-31\",\"leagues\":{\"small\":"
                + "[{\"tag\":\"ASC\",\"name\":\"Ascenders\",\"pts\":120,\"size\":3,\"place\":1}],\"medium\":[],\"large\":[]}}";
            default -> null;
        })) {
            client.clans().open();
            TestClient.press("Laden");
            // The status text is the failure message, so a timeout shows what the clan module last
            // reported.
            assertTrue(TestClient.tickUntil(() -> client.clans().season() != null), client.clans().status());
            assertEquals("Ascenders", client.clans().goal().name());
            assertEquals(List.of(100, 250, 500), client.clans().goal().goals());
            assertEquals("ASC", client.clans().season().rows().getFirst().tag());
        } finally {
            client.clans().enabled.set(false);
            mc.method_1507(null);
        }
    }

    @Test
    void aNearbyPlayerSharedByTheServerWearsHisLook() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        // Runs before the peer is made, because the next lines pass field_1687 to the class_745
        // constructor and call method_53875 on it.
        mc.method_41735().method_41895("sync", (class_1940) null, null, null, null);
        class_745 peer = new class_745(mc.field_1687, new GameProfile(UUID.randomUUID(), "Neighbour"));
        mc.field_1687.method_53875(peer);
        // The sync protocol names players by UUID without dashes, e.g. 123e4567-e89b-… becomes
        // 123e4567e89b…. The test uses that same form when it checks the visible list and when it
        // builds the reply.
        String id = peer.method_5667().toString().replace("-", "");
        AtomicReference<JsonObject> sent = new AtomicReference<>();
        try (var server = TestClient.server((path, body) -> {
            if (!path.equals("/api/cosmetics/sync")) return null;
            sent.set(JsonParser.parseString(body).getAsJsonObject());
            // The reply gives that id a 32-character session made of "ab" repeated, plus settings
            // with wings.enabledState true and wings.style Drache.
            return "{\"ok\":true,\"protocol\":1,\"peers\":[{\"uuid\":\"" + id + "\",\"session\":\"" + "ab".repeat(16)
                + "\",\"look\":{\"settings\":{\"wings.enabledState\":true,\"wings.style\":\"Drache\"}}}]}";
        })) {
            // The status counts the peers taken from the reply, so "1 Spieler" confirms that its
            // single entry was accepted.
            assertTrue(TestClient.tickUntil(() -> client.sync().status().equals("Verbunden · 1 Spieler")), client.sync().status());
            assertEquals(id, sent.get().getAsJsonArray("visible").get(0).getAsString());
            // appearance(false, true) must yield exactly one model, the Drache wing, so the look
            // has to come from the server's settings.
            assertEquals(List.of("studio/Atelier-Fluegel-Drache"),
                client.sync().peer(peer).look().appearance(false, true).models().stream().map(m -> m.model()).toList());
        } finally {
            // Sits in finally, so it runs even after a failed assertion.
            mc.method_18096(null, false, true);
        }
    }
}
