// Part of the replacement for the client's own server (see FriendsServer): the rooms of the shared training island
// (/api/training-room) and of a shared world (/api/world-room). The host's island and a guest's game talk through the
// server: each side sends numbered chunks of its connection's bytes to the other and reads what came. Rooms live as long
// as the server runs (in memory, as the account routes keep their calls).
package friendsserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import friendsserver.SharingStore.Refused;

import static friendsserver.SharingStore.caller;
import static friendsserver.SharingStore.jsonBody;
import static friendsserver.SharingStore.ok;
import static friendsserver.SharingStore.send;
import static friendsserver.SharingStore.text;

final class SharingRooms {
    /** Chunks that may wait unread in one direction; more are answered "busy". */
    private static final int QUEUE = 256;
    private final SharingStore store;
    private final Map<String, Room> rooms = new HashMap<>();

    SharingRooms(SharingStore store) { this.store = store; }

    private static final class Room {
        final String host;
        final boolean world;
        final Set<String> invited = new HashSet<>(), members = new LinkedHashSet<>();
        /** "from>to": the chunks {sequence, eof, data} not yet read past. */
        final Map<String, List<JsonObject>> streams = new HashMap<>();

        Room(String host, boolean world) { this.host = host; this.world = world; }

        /** Host and guest of a stream: the host with a member, or a member with the host. */
        boolean pair(String who, String peer) {
            return (who.equals(host) && members.contains(peer)) || (members.contains(who) && peer.equals(host));
        }

        /** Both streams between the two: a guest who joins starts anew. */
        void drop(String a, String b) {
            streams.remove(a + ">" + b);
            streams.remove(b + ">" + a);
        }
    }

    /**
     * POST {uuid,token,op,room,...}: create (the caller hosts, {"room"}), invite {to} (the friend gets "[TRAINING] room" or
     * "[WORLD] room", {"target"}), join (an invited player, {"peer"} the host), peers (the host: {"peers"} the guests), send
     * {peer,sequence,eof,data}, read {peer,after} ({"chunks"}), leave {peer}, close.
     */
    void handle(HttpExchange ex, boolean world) throws Exception {
        JsonObject b = jsonBody(ex, 128 * 1024), a = ok();
        String who = caller(ex, b), op = text(b, "op"), code = text(b, "room"), peer = text(b, "peer");
        if (op.equals("create")) {
            do code = SharingStore.code(new JsonObject(), 12); while (rooms.containsKey(code));
            rooms.put(code, new Room(who, world));
            a.addProperty("room", code);
            send(ex, 200, a);
            return;
        }
        Room r = rooms.get(code);
        if (r == null || r.world != world) throw new Refused(404, "no room");
        boolean host = r.host.equals(who);
        if (!host && (op.equals("invite") || op.equals("peers") || op.equals("close"))) throw new Refused(403, "host only");
        switch (op) {
            case "invite" -> {
                String target = SharingDuels.byName(store.players(), text(b, "to"));
                if (target == null) throw new Refused(404, "unknown player");
                r.invited.add(target);
                store.deliver(ex, who, target, (world ? "[WORLD] " : "[TRAINING] ") + code);
                a.addProperty("target", target);
            }
            case "join" -> {
                if (!r.invited.contains(who)) throw new Refused(403, "not invited");
                r.drop(r.host, who);
                r.members.add(who);
                a.addProperty("peer", r.host);
            }
            case "peers" -> {
                JsonArray peers = new JsonArray();
                for (String m : r.members) peers.add(m);
                a.add("peers", peers);
            }
            case "send" -> {
                if (!r.pair(who, peer)) throw new Refused(403, "not in room");
                List<JsonObject> q = r.streams.computeIfAbsent(who + ">" + peer, k -> new ArrayList<>());
                if (q.size() >= QUEUE) a.addProperty("busy", true);
                else {
                    JsonObject chunk = new JsonObject();
                    chunk.addProperty("sequence", b.get("sequence").getAsLong());
                    chunk.addProperty("eof", b.has("eof") && b.get("eof").getAsBoolean());
                    chunk.addProperty("data", text(b, "data"));
                    q.add(chunk);
                }
            }
            case "read" -> {
                // What the peer sent before it left (up to its end) can still be read.
                if (!r.pair(who, peer) && !r.streams.containsKey(peer + ">" + who)) throw new Refused(403, "not in room");
                long after = b.has("after") ? b.get("after").getAsLong() : 0;
                List<JsonObject> q = r.streams.getOrDefault(peer + ">" + who, new ArrayList<>());
                q.removeIf(c -> c.get("sequence").getAsLong() <= after);
                JsonArray chunks = new JsonArray();
                for (JsonObject c : q) chunks.add(c);
                a.add("chunks", chunks);
            }
            case "leave" -> {
                // The leaver reads no more; what it sent stays for the peer to read.
                r.members.remove(host ? peer : who);
                r.streams.remove((host ? peer : r.host) + ">" + who);
            }
            case "close" -> rooms.remove(code);
            default -> throw new Refused(404, "not found");
        }
        send(ex, 200, a);
    }
}
