/*
 * Starts the in-process FriendsServer in a temporary folder and points both the 1.8.9 game and the
 * Fabric test client at it, then polls until each side has received what the server forwards. The
 * first test places each client's player in the other's world and waits until both see a peer. The
 * second lets the shop report ownership only after the test writes a grant file. The third posts a
 * hand-made sync request and checks that others get only the granted part of the claimed look.
 * Each server is started on port 0 and stopped in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import friendsserver.FriendsServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1940;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;

import org.junit.jupiter.api.Test;

/** Shared cosmetics and the shop on the client's own server, with the 1.8.9 start (Player) and the Fabric start (Tester). */
class SharedCosmeticsServerTest {
    @Test
    void playersSeeEachOthersSharedLook() throws Exception {
        HttpServer server = FriendsServer.start(0, Files.createTempDirectory("friends-server"));
        // The real port is read back from the server's address, since it was started on port 0.
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Minecraft old = TestGame.get();
            // The 1.8.9 game joins the sharing server and runs 25 ticks.
            ConsoleRun.run("/client join " + url, "tick 25");
            AscendClient fabric = TestClient.get();
            fabric.sync().server.set(url);
            class_310 mc = class_310.method_1551();
            mc.method_41735().method_41895("cosmetics", (class_1940) null, null, null, null);
            // Each server shows the other player next to the local one.
            EntityOtherPlayerMP tester = new EntityOtherPlayerMP(old.field_71441_e, new GameProfile(id("Tester"), "Tester"));
            // Tester carries the name-based UUID from id() and stands 2 blocks from the local
            // player on x.
            tester.func_70107_b(old.field_71439_g.field_70165_t + 2, old.field_71439_g.field_70163_u, old.field_71439_g.field_70161_v);
            // Adding Tester under entity id 4711 gives the 1.8.9 side a player to look up.
            old.field_71441_e.func_73027_a(4711, tester);
            // The Fabric world gets Player under the UUID webservices.Players gives for that name,
            // also placed 2 blocks away.
            class_745 player = new class_745((class_638) mc.field_1687, new GameProfile(webservices.Players.account("Player"), "Player"));
            player.method_5814(mc.field_1724.method_23317() + 2, mc.field_1724.method_23318(), mc.field_1724.method_23321());
            ((class_638) mc.field_1687).method_53875(player);
            List<String> shown = new ArrayList<>();
            // Runs at most 100 passes of a Fabric tick, 30 ms of sleep and a 1.8.9 tick, and stops
            // as soon as both peers are known.
            for (int i = 0; i < 100 && (SharedCosmetics.peer(tester) == null || fabric.sync().peer(player) == null); i++) {
                mc.tick();
                Thread.sleep(30);
                shown.addAll(ConsoleRun.run("tick"));
            }
            // On failure, the messages carry each side's connection status.
            assertNotNull(SharedCosmetics.peer(tester), SharedCosmetics.connectionStatus());
            assertNotNull(fabric.sync().peer(player), fabric.sync().status());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void shopOwnsNothingUnlessTheTestGrantsIt() throws Exception {
        Path data = Files.createTempDirectory("friends-server");
        HttpServer server = FriendsServer.start(0, data);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TestGame.get();
            ConsoleRun.run("/client join " + url);
            AscendClient fabric = TestClient.get();
            fabric.sync().server.set(url);
            fabric.shop().enabled.set(true);
            class_310 mc = class_310.method_1551();
            mc.method_41735().method_41895("shop", (class_1940) null, null, null, null);
            // Waits until the Fabric shop has confirmed its collection with the server. With no
            // grants yet, none of its items may be owned.
            assertTrue(TestClient.tickUntil(() -> fabric.shop().status().equals("Sammlung bestätigt")), fabric.shop().status());
            assertTrue(de.dranetor.modern.shop.ShopItems.ALL.stream().noneMatch(item -> fabric.shop().owns(item.id)));
            // The test's own grant: Player gets the first item of the 1.8.9 shop.
            String item = ShopItems.ALL.get(0).id;
            // The grant names Player's account UUID without dashes and just this one item.
            // refresh() makes the 1.8.9 shop ask for its list again.
            Files.writeString(data.resolve("shop-grants.json"), "{\"" + webservices.Players.account("Player").toString().replace("-", "") + "\": [\"" + item + "\"]}");
            ShopCosmetics.refresh();
            List<String> shown = new ArrayList<>();
            assertTrue(FriendsOnlineServerTest.until(() -> ShopCosmetics.owns(item), shown), ShopCosmetics.status());
            // Every other item of the 1.8.9 shop must stay unowned.
            assertFalse(ShopItems.ALL.stream().anyMatch(other -> !other.id.equals(item) && ShopCosmetics.owns(other.id)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aForgedShopListReachesOthersOnlyWithTheGrantedItems() throws Exception {
        Path data = Files.createTempDirectory("friends-server");
        HttpServer server = FriendsServer.start(0, data);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        AscendClient fabric = TestClient.get();
        class_310 mc = class_310.method_1551();
        try {
            fabric.sync().server.set(url);
            mc.method_41735().method_41895("forged", (class_1940) null, null, null, null);
            class_745 forger = new class_745((class_638) mc.field_1687, new GameProfile(UUID.randomUUID(), "Forger"));
            ((class_638) mc.field_1687).method_53875(forger);
            // A forged client claims the Supporter frame and the wings; the shop granted him the wings only.
            Files.writeString(data.resolve("shop-grants.json"), "{\"" + "f".repeat(32) + "\": [\"orbit-wings\"]}");
            // The request goes straight to the sync route. It carries the all-f account from the
            // grant file, a token and session, the forger's entity UUID, and a look with two shop
            // items.
            String body = "{\"uuid\":\"" + "f".repeat(32) + "\",\"token\":\"forged-token-0123456789\",\"session\":\"" + "cd".repeat(16) + "\",\"entity\":\""
                + forger.method_5667().toString().replace("-", "") + "\",\"share\":true,\"look\":{\"shop\":[\"aurora-frame\",\"orbit-wings\"]}}";
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/api/cosmetics/sync")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.discarding());
            // Once the Fabric client knows the forger as a peer, its look must list only
            // orbit-wings.
            assertTrue(TestClient.tickUntil(() -> fabric.sync().peer(forger) != null), fabric.sync().status());
            assertEquals(List.of("orbit-wings"), fabric.sync().peer(forger).look().shop);
        } finally {
            mc.method_18096(null, false, true);
            server.stop(0);
        }
    }

    /**
     * The same name always yields the same UUID: a type-3 UUID from the bytes of OfflinePlayer:
     * followed by the name.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
