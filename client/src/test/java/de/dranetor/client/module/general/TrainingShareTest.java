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
import org.junit.jupiter.api.Test;

/**
 * Training with friends: "Open island" on the island opens it privately through the friends server (here one on this machine);
 * its practice areas put the host there; "Stop sharing" closes the room.
 */
class TrainingShareTest {
    @Test
    void theIslandOpensPrivatelyAndClosesAgain() throws Exception {
        Minecraft mc = TestGame.get();
        List<String> ops = new ArrayList<>();
        HttpServer friends = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        friends.createContext("/api/training-room", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String op = body.replaceAll(".*\"op\":\"([a-z]+)\".*", "$1");
            synchronized (ops) {
                if (!op.equals("peers")) ops.add(op);
            }
            byte[] answer = (op.equals("create") ? "{\"room\":\"ROOM42\"}" : op.equals("peers") ? "{\"peers\":[]}" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        friends.start();
        String address = FriendsOnline.SERVER.get();
        FriendsOnline.SERVER.set("http://localhost:" + friends.getAddress().getPort());
        Lang.force(true);
        try {
            ConsoleRun.island();
            ConsoleRun.press("trainingshare", "host");
            for (int i = 0; i < 100 && !TrainingShare.hosting(); i++) {
                ConsoleRun.run("tick");
                Thread.sleep(20);
            }
            assertTrue(TrainingShare.hosting() && TrainingShare.active());
            assertEquals("Training island open. Invite your friends now.", TrainingShare.status());
            mc.func_147108_a(null);
            ConsoleRun.press("trainingshare", "areaclutch");
            assertEquals(1809.5, mc.field_71439_g.field_70165_t, 0.01);
            assertEquals(115, mc.field_71439_g.field_70163_u, 0.01);
            ConsoleRun.press("trainingshare", "stop");
            assertFalse(TrainingShare.hosting());
            Thread.sleep(300);
            synchronized (ops) {
                assertEquals(List.of("create", "close"), ops);
            }
        } finally {
            if (TrainingShare.hosting()) TrainingShare.stop();
            mc.func_147108_a(null);
            FriendsOnline.SERVER.set(address);
            Lang.force(null);
            ConsoleRun.run("tick", "join localhost");
            friends.stop(0);
        }
    }
}
