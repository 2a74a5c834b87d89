/*
 * Runs the 1.8.9 game against a small local HTTP server on the sync route that records every
 * request body. It always answers with one peer, the player placed next to the local one, whose
 * pose carries clip 20. The client's server setting points at it for the test and is restored in
 * finally, while runGame drives the game loop until the peer arrives through a background
 * exchange. The checks cover the pose received, the visible list the client sent, and the
 * connection line in the module's settings.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.setting.InfoSetting;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import org.junit.jupiter.api.Test;

/** Cosmetics shared with other Ascend players through the Ascend server (here one on this machine): Steve's emote shows. */
class SharedCosmeticsTest {
    @Test
    void anotherPlayersEmoteComesThroughTheServer() throws Exception {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        Console.run("join localhost Steve", "tick 21");
        EntityOtherPlayerMP steve = new EntityOtherPlayerMP(mc.field_71441_e, mc.func_147114_u().func_175104_a("Steve").func_178845_a());
        steve.func_70080_a(mc.field_71439_g.field_70165_t + 3, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, 0, 0);
        mc.field_71441_e.func_73027_a(100, steve);
        // The UUID without dashes is the form used both in the answer below and in the visible
        // list the client sends.
        String id = steve.func_110124_au().toString().replace("-", "");
        List<String> sent = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/cosmetics/sync", exchange -> {
            // The handler runs on the server's thread, so the list is locked both here and where
            // the test reads it.
            synchronized (sent) {
                sent.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // The answer ignores the request and always names this one peer.
            byte[] answer = ("{\"ok\":true,\"protocol\":1,\"peers\":[{\"uuid\":\"" + id + "\",\"session\":\"s1\",\"look\":{},"
                    + "\"pose\":{\"clip\":20,\"age\":0},\"events\":[]}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String address = FriendsOnline.SERVER.get();
        // The address is built from the port the server actually got, since it bound port 0.
        FriendsOnline.SERVER.set("http://localhost:" + server.getAddress().getPort());
        try {
            // Waits for the peer; its clip must then be the 20 from the answer.
            runGame(() -> SharedCosmetics.peer(steve) != null);
            assertEquals(20, SharedCosmetics.peer(steve).clip);
            // The server hears whom this client sees, so it answers with their cosmetics.
            synchronized (sent) {
                assertTrue(sent.get(0).contains("\"visible\":[\"" + id + "\"]"), sent.toString());
            }
            List<String> status = ((InfoSetting) (Object) Console.setting(Console.module("sharedcosmetics"), "connection")).lines();
            assertEquals("Verbunden \u00b7 1 Ascend-Spieler", status.get(0));
        } finally {
            FriendsOnline.SERVER.set(address);
            server.stop(0);
            // Rejoins without the extra name so later tests find the usual world.
            Console.run("join localhost");
            Lang.force(null);
        }
    }

    /**
     * The game runs its loop (frames with the tasks handed to it and the due ticks) until the condition holds, at least a second;
     * a failed exchange with the server named before waits 5 s before the next one.
     */
    private static void runGame(BooleanSupplier until) throws IOException {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs for at least 1100 ms even if the condition already holds, and gives up after 15000
        // ms, which leaves room for retries 5 s apart. For example, a peer known after 300 ms
        // still keeps the loop running until 1100 ms.
        for (long start = System.currentTimeMillis(), now = start; now - start < 15000 && (now - start < 1100 || !until.getAsBoolean());
                now = System.currentTimeMillis())
            mc.func_71411_J();
    }
}
