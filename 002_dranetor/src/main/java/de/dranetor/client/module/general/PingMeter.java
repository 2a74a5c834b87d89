/*
 * Measures round-trip latency to the current multiplayer server by opening a separate TCP
 * connection and running the handshake, status and ping exchange on one lazily started daemon
 * thread. get and samples both call request(), which records the target address and connection
 * handler, resets the samples and wakes the thread when either changes, and stamps lastRequest.
 * loop measures only while requests keep arriving, about every 4 seconds, and keeps at most 20
 * samples. Samples older than 15 seconds count as stale. The SAMPLES monitor guards the list and
 * lastSample, while the class monitor serves request's lock and loop's wait/notify.
 */
package de.dranetor.client.module.general;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerAddress;
import net.minecraft.client.multiplayer.ServerData;

/** Shared TCP status sampler that measures latency to the current server. */
public final class PingMeter {
    /**
     * The pause between measurements; request's notifyAll can end it early after a target change.
     */
    private static final long INTERVAL_MS = 4_000L;
    /**
     * Oldest first, capped at 20 entries, and accessed only while holding its own monitor.
     */
    private static final List<Integer> SAMPLES = new ArrayList<Integer>();
    /**
     * loop measures only if this is under 10 s old, so measuring stops once nothing asks for
     * values.
     */
    private static volatile long lastRequest;
    private static volatile String server = "";
    private static Thread thread;
    /**
     * Compared by identity, so reconnecting to the same address yields a new handler and clears
     * old samples.
     */
    private static volatile Object connection;
    private static long lastSample;

    private PingMeter() { }

    public static int get(int tabValue) {
        request();
        synchronized (SAMPLES) {
            // With no fresh samples, the tab value is used if positive; otherwise -1 signals "no
            // value".
            if (SAMPLES.isEmpty() || System.currentTimeMillis() - lastSample > 15_000L) return tabValue > 0 ? tabValue : -1;
            // Averages the last up to three samples, for example 40, 50 and 61 give 151 / 3 =
            // 50.33, which rounds to 50.
            int n = Math.min(3, SAMPLES.size()), sum = 0;
            for (int i = SAMPLES.size() - n; i < SAMPLES.size(); i++) sum += SAMPLES.get(i);
            return Math.round(sum / (float) n);
        }
    }
    /**
     * Returns a copy so callers never see the live list; stale data yields an empty list.
     */
    public static List<Integer> samples() { request(); synchronized (SAMPLES) { return System.currentTimeMillis() - lastSample > 15_000L ? new ArrayList<Integer>() : new ArrayList<Integer>(SAMPLES); } }

    private static synchronized void request() {
        Minecraft mc = Minecraft.func_71410_x();
        ServerData data = mc.func_147104_D();
        // An empty target (singleplayer, no world or no server data) makes loop skip measuring.
        String target = data != null && data.field_78845_b != null && mc.field_71441_e != null && !mc.func_71356_B() ? data.field_78845_b : "";
        Object handler = mc.func_147114_u();
        synchronized (SAMPLES) {
            if (!target.equals(server) || connection != handler) {
                server = target;
                connection = handler;
                SAMPLES.clear();
                lastSample = 0L;
                // Wakes loop so the new target is measured without waiting out the interval. This
                // is legal here because the static synchronized request already holds the class
                // monitor.
                PingMeter.class.notifyAll();
            }
        }
        lastRequest = System.currentTimeMillis();
        // Created only on the first request; as a daemon it does not keep the JVM running.
        if (thread == null) {
            thread = new Thread(PingMeter::loop, "BwClient-PingMeter");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void loop() {
        while (true) {
            try {
                // Snapshots the volatile fields so the result can be checked afterwards against
                // whatever target is then current.
                String target = server;
                Object handler = connection;
                boolean wanted = System.currentTimeMillis() - lastRequest < 10_000L;
                if (wanted && !target.isEmpty()) {
                    int ms = measure(target);
                    synchronized (SAMPLES) {
                        // Drops failed measurements and ones whose server or handler changed while
                        // the socket was open.
                        if (ms >= 0 && target.equals(server) && handler == connection) {
                            // After a gap of over 15 s, old samples are discarded so the average
                            // does not mix them with new ones.
                            if (System.currentTimeMillis() - lastSample > 15_000L) SAMPLES.clear();
                            SAMPLES.add(ms);
                            lastSample = System.currentTimeMillis();
                            while (SAMPLES.size() > 20) SAMPLES.remove(0);
                        }
                    }
                }
            } catch (Throwable ignored) { }
            synchronized (PingMeter.class) {
                try { PingMeter.class.wait(INTERVAL_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    /**
     * Returns milliseconds, or -1 on any IOException or unexpected reply. It sends a handshake
     * (packet 0, protocol 47, host, port, next state 1) and an empty status request, then reads
     * and discards the status reply. It then times a ping packet carrying a nanoTime token.
     */
    static int measure(String ip) {
        ServerAddress addr = ServerAddress.func_78860_a(ip);
        try (Socket socket = new Socket()) {
            socket.setTcpNoDelay(true);
            // Both the read and connect timeouts are 3 s, bounding each measurement on an
            // unresponsive server.
            socket.setSoTimeout(3_000);
            socket.connect(new InetSocketAddress(addr.func_78861_a(), addr.func_78864_b()), 3_000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(hs);
            writeVarInt(h, 0); writeVarInt(h, 47);
            // Host only, without port: "[::1]:25565" gives "::1", "host:25566" gives "host", and
            // an unbracketed address with several colons is kept whole.
            String requestedHost = ip.startsWith("[") ? ip.substring(1, ip.indexOf(']')) : ip.indexOf(':') == ip.lastIndexOf(':') && ip.indexOf(':') >= 0
                    ? ip.substring(0, ip.indexOf(':')) : ip;
            byte[] host = requestedHost.getBytes(StandardCharsets.UTF_8);
            writeVarInt(h, host.length); h.write(host); h.writeShort(addr.func_78864_b());
            writeVarInt(h, 1);
            writePacket(out, hs.toByteArray());
            // An empty status request, consisting of the length byte and then packet id 0 with no
            // fields.
            writePacket(out, new byte[]{0});
            int len = readVarInt(in);
            // Bounds the length to 1 MiB before allocating, then skips the whole status reply to
            // reach the pong.
            if (len < 0 || len > 1_048_576) throw new IOException("Antwort zu groß");
            byte[] skip = new byte[len]; in.readFully(skip);
            ByteArrayOutputStream ps = new ByteArrayOutputStream();
            DataOutputStream p = new DataOutputStream(ps);
            writeVarInt(p, 1); long token = System.nanoTime(); p.writeLong(token);
            long t0 = System.nanoTime();
            writePacket(out, ps.toByteArray());
            // A pong must have length 9: a one-byte id plus the 8-byte echoed token.
            if (readVarInt(in) != 9) return -1;
            int id = readVarInt(in); if (id != 1) return -1;
            if (in.readLong() != token) return -1;
            // Clamped to at least 1, so a sub-millisecond reply never becomes 0, which pingText
            // shows as "no value".
            return Math.max(1, (int) ((System.nanoTime() - t0) / 1_000_000L));
        } catch (IOException ex) {
            return -1;
        }
    }

    private static void writePacket(DataOutputStream out, byte[] body) throws IOException {
        // Writes the VarInt length prefix and body as one write, then flushes so the server
        // receives the packet at once.
        ByteArrayOutputStream b = new ByteArrayOutputStream(); writeVarInt(new DataOutputStream(b), body.length); b.write(body); out.write(b.toByteArray()); out.flush();
    }
    /**
     * Writes 7 bits per byte, low bits first, with the high bit marking continuation. For example,
     * 300 becomes 0xAC 0x02, and the unsigned shift lets negative values end after five bytes.
     */
    private static void writeVarInt(DataOutputStream out, int v) throws IOException { while ((v & -128) != 0) { out.writeByte((v & 127) | 128); v >>>= 7; } out.writeByte(v); }
    /**
     * Reverses writeVarInt. A sixth byte pushes shift to 42 and throws, so at most five bytes are
     * read.
     */
    private static int readVarInt(DataInputStream in) throws IOException { int v = 0, shift = 0; byte b; do { b = in.readByte(); v |= (b & 127) << shift; shift += 7; if (shift > 35) throw new IOException("VarInt zu lang"); } while ((b & 128) != 0); return v; }
}
