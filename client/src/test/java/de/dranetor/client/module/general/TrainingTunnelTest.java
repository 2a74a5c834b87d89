/*
 * Connects two TrainingTunnel instances through an in-memory Relay that stands in for the room
 * server. The host tunnel forwards to a local ServerSocket playing the island. The guest tunnel
 * opens a local port that a plain socket connects to. Bytes written on the game socket must reach
 * the island's accepted socket and the reply must come back. The host must report the guest's id
 * as admitted.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TrainingTunnelTest {
    /**
     * HOST is 32 'f' characters; both ids have the 32-character form that the tunnels exchange.
     */
    private static final String GUEST = "0123456789abcdef0123456789abcdef", HOST = "f".repeat(32);

    /** The room relay: per direction a list of chunks, keyed "from>to". */
    private static final class Relay {
        /**
         * Each list holds the full send bodies in arrival order and is never trimmed.
         */
        final Map<String, List<JsonObject>> streams = new HashMap<>();

        TrainingTunnel.Api as(String me) {
            return body -> {
                // Inside the lambda, this is the Relay, so host and guest calls share one lock
                // around the unsynchronised HashMap.
                synchronized (this) {
                    String op = body.get("op").getAsString(), peer = body.get("peer").getAsString();
                    JsonObject out = new JsonObject();
                    // peers always answers with GUEST alone, whoever asks.
                    if (op.equals("peers")) {
                        JsonArray a = new JsonArray();
                        a.add(GUEST);
                        out.add("peers", a);
                    } else if (op.equals("send")) {
                        streams.computeIfAbsent(me + ">" + peer, k -> new ArrayList<>()).add(body);
                    } else if (op.equals("read")) {
                        // The host reads from the peer it names, while a guest always reads from
                        // HOST; a guest's read therefore returns the list under "f…f>0123…".
                        String other = me.equals(HOST) ? peer : HOST;
                        JsonArray a = new JsonArray();
                        for (JsonObject c : streams.getOrDefault(other + ">" + me, new ArrayList<>()))
                            if (c.get("sequence").getAsLong() > body.get("after").getAsLong()) a.add(c);
                        out.add("chunks", a);
                    }
                    // An unknown op is answered with an empty object.
                    return out;
                }
            };
        }
    }

    @Test
    void guestReachesTheHostsIslandThroughTheRelay() throws Exception {
        Relay relay = new Relay();
        // Loopback only, with a backlog of 1 and a free port.
        try (ServerSocket island = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            List<String> admitted = new ArrayList<>();
            TrainingTunnel host = new TrainingTunnel(relay.as(HOST), "room");
            // The callback collects every id the host admits.
            host.host(island.getLocalPort(), admitted::add);
            TrainingTunnel guest = new TrainingTunnel(relay.as(GUEST), "room");
            int port = guest.guest(HOST);
            try (Socket game = new Socket(InetAddress.getByName("127.0.0.1"), port);
                 Socket served = island.accept()) {
                game.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
                byte[] got = new byte[5];
                // readFully blocks until all five bytes have crossed both tunnels.
                new DataInputStream(served.getInputStream()).readFully(got);
                assertEquals("hello", new String(got, StandardCharsets.UTF_8));
                OutputStream back = served.getOutputStream();
                back.write('!');
                InputStream in = game.getInputStream();
                assertEquals('!', in.read());
            }
            assertEquals(GUEST, admitted.get(0));
            host.close();
            guest.close();
        }
    }
}
