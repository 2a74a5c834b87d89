/*
 * Starts an in-process HTTP server on loopback that answers the world-room API and records every
 * operation except peers. It points FriendsOnline.SERVER at it and opens a new single-player
 * world. Pressing start must open the world to invited friends, and pressing stop must end
 * sharing. The recorded operations must then be exactly create followed by close. Cleanup restores
 * the address and language, rejoins localhost and stops the HTTP server.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import org.junit.jupiter.api.Test;

/** World sharing: an own single-player world opens privately through the friends server (here one on this machine) and closes again. */
class WorldSharingTest {
    @Test
    void anOwnWorldOpensPrivatelyAndClosesAgain() throws Exception {
        Minecraft mc = TestGame.get();
        List<String> ops = new ArrayList<>();
        HttpServer friends = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        friends.createContext("/api/world-room", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Pulls op out of the raw body with a regex; if the body has no op field, replaceAll
            // returns the whole body unchanged.
            String op = body.replaceAll(".*\"op\":\"([a-z]+)\".*", "$1");
            synchronized (ops) {
                // peers requests are left out so the recorded list does not depend on how often
                // they are asked.
                if (!op.equals("peers")) ops.add(op);
            }
            // create answers with room "WORLD7", peers with an empty list, and anything else with
            // an empty object.
            byte[] answer = (op.equals("create") ? "{\"room\":\"WORLD7\"}" : op.equals("peers") ? "{\"peers\":[]}" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        friends.start();
        String address = FriendsOnline.SERVER.get();
        // The original address saved above is restored in the finally block.
        FriendsOnline.SERVER.set("http://localhost:" + friends.getAddress().getPort());
        Lang.force(true);
        try {
            // The player opens a world of their own from the game's world list.
            mc.func_71371_a("meine-welt", "Meine Welt", new WorldSettings(1L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c));
            ConsoleRun.press("worldsharing", "start");
            // Waits up to 100 ticks, 20 ms apart, for hosting to begin.
            for (int i = 0; i < 100 && !TrainingShare.worldHosting(); i++) {
                ConsoleRun.run("tick");
                Thread.sleep(20);
            }
            assertTrue(TrainingShare.worldHosting() && mc.func_71401_C().func_71344_c(), "the world is open to invited friends");
            assertEquals("World opened privately. Invite your friends now.", TrainingShare.status());
            mc.func_147108_a(null);
            ConsoleRun.press("worldsharing", "stop");
            assertFalse(TrainingShare.worldActive());
            // The pause gives the close request time to reach the server before the recorded list
            // is read.
            Thread.sleep(300);
            synchronized (ops) {
                // Locked on the same list as the handler, which runs on the server's own thread.
                assertEquals(List.of("create", "close"), ops);
            }
        } finally {
            if (TrainingShare.worldActive()) TrainingShare.stop();
            mc.func_147108_a(null);
            FriendsOnline.SERVER.set(address);
            Lang.force(null);
            ConsoleRun.run("tick", "join localhost");
            friends.stop(0);
        }
    }
}
