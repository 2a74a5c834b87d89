/*
 * Carries fixed-size voice frames between call members over a polled JSON API. Each Peer thread
 * reads numbered chunks from the server for one remote member, then posts its own queued frames as
 * one batch. A guest has exactly one Peer and closes the whole relay when it fails. The host runs
 * a members loop that polls the room's member list every 350 ms, starting a Peer for each new
 * member up to seven and stopping those that left, and it re-offers every accepted frame to its
 * other peers. send stamps a rising sequence and queues the frame on every peer; close only sets
 * flags that the threads check on their next loop.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** Exchanges voice frames between call members through the friends server; the host forwards to all guests. */
final class FriendVoiceRelay implements Closeable {
    /** 16 bytes speaker UUID, 8 bytes sequence, 1280 bytes samples. */
    static final int FRAME_BYTES = 1304;

    /**
     * Posts one JSON request and returns the server's reply; FriendVoice's closure adds the
     * credentials.
     */
    interface Api { JsonObject call(JsonObject body) throws Exception; }

    final Api api; final String room, actor; final boolean host;
    private final BiConsumer<String, byte[]> received;
    /**
     * Keyed by remote member id; shared by the members loop, every peer thread and send.
     */
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    /**
     * voiceSequence numbers the frames this client sends, starting at 1.
     */
    private volatile boolean closed; private long voiceSequence;

    FriendVoiceRelay(Api api, String room, String actor, boolean host,
            BiConsumer<String, byte[]> received) {
        this.api = api; this.room = room; this.actor = actor;
        this.host = host; this.received = received;
    }

    boolean closed() { return closed; }

    /**
     * Rejects an actor that is not 32 lowercase hex digits, a non-positive sequence or samples
     * other than 1280 bytes, then writes the id as two big-endian longs, the sequence and the
     * samples.
     */
    static byte[] frame(String actor, long sequence, byte[] samples) {
        if (!actor.matches("[a-f0-9]{32}") || sequence <= 0 || samples.length != 1280)
            throw new IllegalArgumentException("Voice packet");
        UUID id = UUID.fromString(actor.replaceFirst(
                "(........)(....)(....)(....)(............)", "$1-$2-$3-$4-$5"));
        return ByteBuffer.allocate(FRAME_BYTES)
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putLong(sequence).put(samples).array();
    }

    /**
     * Reads back the two id longs and returns the undashed hex form that frame accepts.
     */
    static String speaker(byte[] frame) {
        if (frame.length != FRAME_BYTES) throw new IllegalArgumentException("Voice frame size");
        ByteBuffer b = ByteBuffer.wrap(frame);
        return new UUID(b.getLong(), b.getLong()).toString().replace("-", "");
    }

    /**
     * The sequence sits at offset 16, right after the id; zero or negative values are rejected as
     * in frame.
     */
    static long sequence(byte[] frame) {
        if (frame.length != FRAME_BYTES) throw new IllegalArgumentException("Voice frame size");
        long seq = ByteBuffer.wrap(frame).getLong(16);
        if (seq <= 0) throw new IllegalArgumentException("Voice sequence");
        return seq;
    }

    private JsonObject message(String op, String peer) {
        JsonObject b = new JsonObject(); b.addProperty("op", op);
        b.addProperty("room", room); b.addProperty("peer", peer); return b;
    }

    /**
     * guestPeer is used only by a guest.
     */
    void start(String guestPeer) {
        if (!host) { Peer peer = new Peer(guestPeer); peers.put(guestPeer, peer); peer.start(); return; }
        worker("Members", () -> {
            while (!closed) {
                // A missing peers array throws; like the IOException for a bad id, this ends the
                // worker and closes the whole relay.
                JsonArray members = api.call(message("peers", "")).getAsJsonArray("peers");
                Set<String> live = new HashSet<>();
                for (JsonElement member : members) {
                    String id = member.getAsString();
                    if (!id.matches("[a-f0-9]{32}")) throw new IOException("Member id");
                    live.add(id);
                    // Members beyond seven peers get no Peer until a slot frees.
                    if (!peers.containsKey(id) && peers.size() < 7) {
                        Peer added = new Peer(id); peers.put(id, added); added.start(); }
                }
                // Members absent from the latest list are stopped and removed; remove(key, value)
                // leaves a newer entry for the same id untouched.
                for (Peer stale : peers.values()) if (!live.contains(stale.id)) {
                    stale.stop = true; peers.remove(stale.id, stale); }
                Thread.sleep(350);
            }
        });
    }

    /**
     * Does nothing once closed; frame throws if samples is not 1280 bytes.
     */
    void send(byte[] samples) {
        if (closed) return;
        byte[] frame = frame(actor, ++voiceSequence, samples);
        for (Peer peer : peers.values()) peer.offer(frame);
    }

    private interface Job { void run() throws Exception; }

    /**
     * Any exception from job closes the whole relay.
     */
    private void worker(String name, Job job) {
        Thread t = new Thread(() -> { try { job.run(); } catch (Exception failure) { close(); } },
                "Ascend-FriendVoice-" + name);
        t.setDaemon(true); t.start();
    }

    private final class Peer {
        /**
         * outgoing holds up to 24 frames and offer drops the oldest when full; sequences keeps the
         * highest accepted sequence per original speaker; after is the last chunk read, sent the
         * last chunk posted.
         */
        final String id; final ArrayBlockingQueue<byte[]> outgoing = new ArrayBlockingQueue<>(24);
        final Map<String, Long> sequences = new HashMap<>(); final VoiceCodec.Budget budget = new VoiceCodec.Budget();
        volatile boolean stop; long after, sent;
        Peer(String id) { this.id = id; }
        void offer(byte[] data) { if (!outgoing.offer(data)) { outgoing.poll(); outgoing.offer(data); } }

        /**
         * Up to three attempts 100 ms apart, ending early once the relay or peer stops; if no
         * attempt ran, it throws IOException so the loop exits.
         */
        JsonObject retry(JsonObject packet) throws Exception {
            Exception last = null;
            for (int n = 0; n < 3 && !closed && !stop; n++) {
                try { return api.call(packet); }
                catch (Exception failure) { last = failure; Thread.sleep(100); }
            }
            throw last == null ? new IOException("Closed") : last;
        }

        void start() {
            Thread thread = new Thread(() -> {
                try {
                    while (!closed && !stop) {
                        JsonObject read = message("read", id); read.addProperty("after", after);
                        JsonArray chunks = retry(read).getAsJsonArray("chunks");
                        for (JsonElement value : chunks) {
                            JsonObject chunk = value.getAsJsonObject();
                            long number = chunk.get("sequence").getAsLong();
                            // Chunks must follow each other without a gap; a skipped number ends
                            // this peer.
                            if (number != after + 1) throw new IOException("Voice stream gap");
                            after = number;
                            if (chunk.get("eof").getAsBoolean()) throw new IOException("Voice left");
                            byte[] batch = Base64.getDecoder().decode(chunk.get("data").getAsString());
                            // A batch holds 1 to 25 whole frames (25 × 1304 = 32600 ≤ 32768).
                            if (batch.length < FRAME_BYTES || batch.length > 32768
                                    || batch.length % FRAME_BYTES != 0)
                                throw new IOException("Voice batch size");
                            for (int offset = 0; offset < batch.length; offset += FRAME_BYTES) {
                                byte[] data = Arrays.copyOfRange(batch, offset, offset + FRAME_BYTES);
                                String from = speaker(data); long seq = sequence(data);
                                // The host accepts only frames signed with the guest's own id, so
                                // a guest cannot speak as another member; a guest accepts any
                                // speaker the host forwards.
                                if (host && !from.equals(id)) throw new IOException("Voice sender mismatch");
                                // Old or repeated frames are skipped, and so are frames the host's
                                // budget rejects for this peer.
                                if (seq <= sequences.getOrDefault(from, 0L)
                                        || (host && !budget.accept(System.currentTimeMillis(), seq, true))) continue;
                                // A ninth distinct speaker on one link ends the link.
                                if (sequences.size() >= 8 && !sequences.containsKey(from))
                                    throw new IOException("Voice member limit");
                                sequences.put(from, seq); received.accept(from, data);
                                if (host) for (Peer peer : peers.values()) if (peer != this) peer.offer(data);
                            }
                        }
                        // The first queued frame plus more while under 32768 bytes go out as one
                        // chunk, at most 25 frames.
                        byte[] data = outgoing.poll();
                        if (data != null) {
                            ByteArrayOutputStream batch = new ByteArrayOutputStream(
                                    FRAME_BYTES * 24);
                            batch.write(data);
                            while (batch.size() + FRAME_BYTES <= 32768
                                    && (data = outgoing.poll()) != null) batch.write(data);
                            data = batch.toByteArray();
                            JsonObject send = message("send", id); send.addProperty("sequence", ++sent);
                            send.addProperty("eof", false);
                            send.addProperty("data", Base64.getEncoder().encodeToString(data));
                            JsonObject result = retry(send);
                            // A busy reply ends the peer instead of retrying.
                            if (result.has("busy")) throw new IOException("Voice queue full");
                        }
                        Thread.sleep(25);
                    }
                } catch (Exception failure) {
                    // Removes only itself from peers; when a guest's single link fails the relay
                    // closes, which FriendVoice.tick turns into stop. The leave message is then
                    // sent once, ignoring failure.
                    stop = true; peers.remove(id, this); if (!host) close();
                    try { api.call(message("leave", id)); } catch (Exception ignored) {}
                }
            }, "Ascend-FriendVoice-Peer");
            thread.setDaemon(true); thread.start();
        }
    }

    /**
     * Repeat calls return at once. Threads are not interrupted, so a peer may finish its current
     * request before it sees the flags.
     */
    @Override public void close() {
        if (closed) return; closed = true;
        for (Peer peer : peers.values()) peer.stop = true;
        peers.clear();
    }
}
