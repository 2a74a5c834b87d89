/*
 * Relays game connections for a shared training island through the friends server's room API,
 * using one worker thread per role and two threads per connection. On the host, a member poller
 * opens one Pipe per new member id to the island's loopback port and stops pipes whose member has
 * left. On a guest, a one-shot loopback listener turns its first connection into a single Pipe.
 * Each Pipe pumps socket bytes up as numbered "send" chunks and pulls "read" chunks down in strict
 * order. The closed flag and the pipes map are shared by all threads, and close() and Pipe.stop()
 * end each other.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Carries the game connection of a shared training island through the room API of the friends
 * server, so neither side needs an open port. The host relays each admitted member to the
 * island's private loopback listener; a guest gets a loopback port for its own game client. The
 * bytes travel as numbered base64 chunks: "send" appends to a peer's stream, "read" fetches what
 * came after a sequence number, "peers" lists the members and "leave" ends a stream.
 */
public final class TrainingTunnel implements Closeable {
    /** One request and response to the friends server. Any failure is thrown. */
    public interface Api { JsonObject call(JsonObject body) throws Exception; }

    /** Largest chunk in bytes, in both directions. */
    static final int CHUNK = 32768;
    /** Pause between polls when nothing moved. */
    static final long IDLE_MS = 20L;

    private final Api api;
    private final String room;
    /**
     * Maps a peer id to its live Pipe; the member poller, the pipe threads and close() all touch
     * it, hence the concurrent map.
     */
    private final Map<String, Pipe> pipes = new ConcurrentHashMap<>();
    private volatile boolean closed;
    private volatile ServerSocket listener;

    public TrainingTunnel(Api api, String room) {
        this.api = api;
        this.room = room;
    }

    public boolean isClosed() { return closed; }

    /**
     * Every request carries op, room and peer; the host's member poll passes an empty peer.
     */
    private JsonObject message(String op, String peer) {
        JsonObject b = new JsonObject();
        b.addProperty("op", op);
        b.addProperty("room", room);
        b.addProperty("peer", peer);
        return b;
    }

    /**
     * Host side: polls the room's members and connects each new one to the listener on
     * {@code port} of this machine. {@code admitted} learns the member's id first, so the island
     * lets that login in.
     */
    public void host(int port, Consumer<String> admitted) {
        worker("Members", () -> {
            while (!closed) {
                JsonArray members = api.call(message("peers", "")).getAsJsonArray("peers");
                Set<String> live = new HashSet<>();
                for (JsonElement member : members) {
                    String id = member.getAsString();
                    // A member id must be exactly 32 lowercase hex characters; anything else
                    // throws, and the worker's catch then closes the whole tunnel.
                    if (!id.matches("[a-f0-9]{32}")) throw new IOException("Member id");
                    live.add(id);
                    if (!pipes.containsKey(id)) {
                        // The island learns the id before the relay socket opens, so it already
                        // accepts the login that arrives on it.
                        admitted.accept(id);
                        Pipe pipe = new Pipe(id, new Socket(InetAddress.getByName("127.0.0.1"), port), false);
                        pipes.put(id, pipe);
                        pipe.start();
                    }
                }
                // A pipe whose member is missing from this poll is stopped; stop() removes it from
                // pipes, so a member who shows up again gets a fresh pipe on a later poll.
                for (Pipe stale : pipes.values()) if (!live.contains(stale.peer)) stale.stop();
                Thread.sleep(350);
            }
        });
    }

    /**
     * Guest side: binds a loopback listener for the game client and returns its port. The first
     * connection is carried to the host's {@code peer}; when it ends, the tunnel closes.
     */
    public int guest(String peer) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        listener = server;
        worker("Guest", () -> {
            // Try-with-resources closes the listener right after the first accept, so a second
            // game connection is refused; close() closing the listener makes accept throw, and the
            // worker's catch calls close() again, which returns at once.
            try (ServerSocket s = server) {
                Socket game = s.accept();
                Pipe pipe = new Pipe(peer, game, true);
                pipes.put(peer, pipe);
                pipe.start();
            }
        });
        return server.getLocalPort();
    }

    private interface Job { void run() throws Exception; }

    /** Any exception from a worker closes the tunnel. */
    private void worker(String name, Job job) {
        Thread t = new Thread(() -> {
            // The failure itself is dropped; close() guards itself, so several failing workers
            // cause no harm.
            try { job.run(); } catch (Exception failure) { close(); }
        }, "Ascend-TrainingTunnel-" + name);
        t.setDaemon(true);
        t.start();
    }

    /** One game connection and its stream through the relay. */
    private final class Pipe {
        final String peer;
        final Socket socket;
        /** A guest has only this connection, so its end closes the tunnel. */
        final boolean closesTunnel;
        volatile boolean stopped;
        /**
         * after is the last sequence written to the game and is only used by down; sent counts
         * chunks sent and is only used by up. Both start at 0, so the first chunk either way is
         * number 1.
         */
        long after, sent;

        Pipe(String peer, Socket socket, boolean closesTunnel) {
            this.peer = peer;
            this.socket = socket;
            this.closesTunnel = closesTunnel;
        }

        void start() {
            // Up and down run on separate threads; an exception in either stops the pipe, which
            // closes the socket and so ends the other.
            thread("Up", this::up);
            thread("Down", this::down);
        }

        private void thread(String name, Job job) {
            Thread t = new Thread(() -> {
                try { job.run(); } catch (Exception failure) { stop(); }
            }, "Ascend-TrainingTunnel-" + name);
            t.setDaemon(true);
            t.start();
        }

        /** Game bytes to the relay; the end of the socket is sent as an eof chunk. */
        private void up() throws Exception {
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[CHUNK];
            while (!stopped && !closed) {
                // The read blocks until bytes or end of stream; -1 becomes a final chunk with eof
                // true and empty data.
                int n = in.read(buf);
                JsonObject send = message("send", peer);
                send.addProperty("sequence", ++sent);
                send.addProperty("eof", n < 0);
                send.addProperty("data", n <= 0 ? "" : Base64.getEncoder().encodeToString(Arrays.copyOf(buf, n)));
                JsonObject result = api.call(send);
                // A "busy" answer throws, and the thread's catch stops the pipe.
                if (result.has("busy")) throw new IOException("Tunnel queue full");
                if (n < 0) { stop(); return; }
            }
        }

        /** Relay chunks to the game, strictly in sequence. */
        private void down() throws Exception {
            OutputStream out = socket.getOutputStream();
            while (!stopped && !closed) {
                JsonObject read = message("read", peer);
                read.addProperty("after", after);
                JsonArray chunks = api.call(read).getAsJsonArray("chunks");
                for (JsonElement value : chunks) {
                    JsonObject chunk = value.getAsJsonObject();
                    long number = chunk.get("sequence").getAsLong();
                    // Example: with after at 4 only chunk 5 is accepted; a 6 means a chunk was
                    // skipped, so the stream is abandoned.
                    if (number != after + 1) throw new IOException("Tunnel stream gap");
                    after = number;
                    byte[] data = Base64.getDecoder().decode(chunk.get("data").getAsString());
                    if (data.length > CHUNK) throw new IOException("Tunnel chunk size");
                    out.write(data);
                    // On eof, bytes already written are flushed before the socket is closed by
                    // stop().
                    if (chunk.get("eof").getAsBoolean()) { out.flush(); stop(); return; }
                }
                out.flush();
                // The pause comes only after an empty read, so a backlog of chunks drains without
                // delay.
                if (chunks.size() == 0) Thread.sleep(IDLE_MS);
            }
        }

        void stop() {
            // The flag makes stop run once even when up, down, the poller and close() all call it.
            if (stopped) return;
            stopped = true;
            // The two-argument remove drops the entry only while it still maps to this pipe, so a
            // newer pipe for the same peer survives.
            pipes.remove(peer, this);
            try { socket.close(); } catch (IOException ignored) { }
            try { api.call(message("leave", peer)); } catch (Exception ignored) { }
            if (closesTunnel) close();
        }
    }

    @Override
    public void close() {
        if (closed) return;
        // closed is set before the pipes stop, so their loops exit and a guest pipe's call back
        // into close() returns immediately.
        closed = true;
        ServerSocket s = listener;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
        for (Pipe pipe : pipes.values()) pipe.stop();
    }
}
