/*
 * Parses a gzip-compressed binary replay into an immutable Data record and rejects every count,
 * float or coordinate outside fixed limits with an IOException. read stacks GZIPInputStream,
 * Limit, buffering and DataInputStream, then reads sections in a fixed order: version, own track,
 * other players' tracks, one or two chunk tables, then drops, shots and fight samples depending on
 * the version. The helpers count, finite, track and chunks all share that one stream, so the order
 * of calls must match the byte layout exactly. Leftover bytes, an empty own track, or an unchecked
 * exception while reading all end in IOException.
 */
package de.dranetor.modern.replay;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Strict parser for Modern Client 3D replay files (.replay.gz). Every count and value
 * is validated while reading. */
public final class LegacyReplay {
    /**
     * The compressed file may be at most 64 MiB, and Limit lets at most 256 MiB of decompressed
     * data through.
     */
    private static final long MAX_SOURCE = 64L * 1024L * 1024L;
    private static final long MAX_UNCOMPRESSED = 256L * 1024L * 1024L;
    private static final int MAX_CHUNKS = 1600, MAX_BLOCKS = 8_000_000;
    private static final int MAX_DROPS = 30000, MAX_SHOTS = 3000;
    /**
     * Bounds for track points: x and z at most 30,000,000 in magnitude, y at most 10,000. The
     * first point field lies in 0..MAX_TIME and is later scaled by 1000 into duration.
     */
    private static final float MAX_X = 30_000_000.0f, MAX_Y = 10_000.0f, MAX_Z = MAX_X;
    private static final float MAX_TIME = 3600.0f, MAX_SPEED = 1023.0f;
    /**
     * Each point is a float[9]; for versions below 4 only eight fields are read, so the ninth
     * stays 0.
     */
    public record Track(String name, char team, List<float[]> points) {}
    /**
     * Chunk values are alternating position/value int pairs. Duration is the latest point time of
     * any track times 1000, rounded.
     */
    public record Data(int version, Track self, List<Track> others, Map<Long, int[]> chunks,
            List<float[]> drops, List<float[]> shots, long duration) {}

    public static Data read(Path source) throws IOException {
        // Symbolic links and non-regular files are rejected before anything is opened, as are
        // files over MAX_SOURCE.
        if (Files.isSymbolicLink(source) || !Files.isRegularFile(source)
                || Files.size(source) > MAX_SOURCE) {
            throw new IOException("Keine zulässige Altformat-Datei");
        }
        // Limit sits between the decompressor and the buffer, so it counts decompressed bytes
        // rather than file bytes.
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                new Limit(new GZIPInputStream(Files.newInputStream(source)))))) {
            int version = input.readInt();
            if (version < 1 || version > 6) {
                throw new IOException("Unterstützt werden 3D-Replays (.replay.gz) Version 1–6");
            }
            int fields = version >= 4 ? 9 : 8;
            // The own track may hold 40,000 points; each other player is capped at 22,000 below.
            Track self = track(input, "LegacyPlayer", '?', fields, 40_000);
            int players = count(input, 128, "Spieler");
            List<Track> others = new ArrayList<>();
            // The running total spans all tracks: 40,000 own points plus 20 full players gives
            // 480,000, and a 21st full player reaches 502,000 and fails.
            int total = self.points.size();
            for (int i = 0; i < players; i++) {
                String name = input.readUTF();
                if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IOException("Altformat-Spielername");
                Track other = track(input, name, input.readChar(), fields, 22_000);
                total += other.points.size();
                if (total > 500_000) throw new IOException("Zu viele Bewegungsdaten");
                others.add(other);
            }
            Map<Long, int[]> chunks = chunks(input);
            if (version >= 3) chunks(input); // Second chunk table is validated and discarded.
            List<float[]> drops = new ArrayList<>(), shots = new ArrayList<>();
            if (version >= 4) for (int i = 0, n = count(input, MAX_DROPS, "Rohstoffe"); i < n; i++) {
                // Drop layout: time float, type byte (at most 3), three floats, a trailing byte;
                // both bytes are stored as floats.
                float[] d = {finite(input), input.readUnsignedByte(), finite(input), finite(input),
                        finite(input), input.readUnsignedByte()};
                if (d[0] < 0 || d[0] > MAX_TIME || d[1] > 3) throw new IOException("Altformat-Rohstoffe");
                drops.add(d);
            }
            if (version >= 5) for (int i = 0, n = count(input, MAX_SHOTS, "Projektile"); i < n; i++) {
                // Shot layout: a flag byte (0 or 1), eleven finite floats, then a name of at most
                // 16 chars that is checked but not kept. s[8] must lie between s[1] and MAX_TIME.
                float[] s = new float[12];
                s[0] = input.readUnsignedByte();
                for (int j = 1; j < s.length; j++) s[j] = finite(input);
                String taker = input.readUTF();
                if (s[0] > 1 || taker.length() > 16 || s[1] < 0 || s[1] > MAX_TIME
                        || s[8] < s[1] || s[8] > MAX_TIME) throw new IOException("Altformat-Projektil");
                shots.add(s);
            }
            // The fight section exists only when its boolean is true; it is validated and then
            // discarded. Samples are summed across all fights against the 24,000 cap, and each
            // fight needs at least one.
            if (version >= 6 && input.readBoolean()) {
                int fights = input.readUnsignedShort();
                if (fights > 512) throw new IOException("Altformat-Kämpfe");
                int samples = 0;
                for (int i = 0; i < fights; i++) {
                    input.readChar();
                    if (input.readUnsignedByte() > 2) throw new IOException("Altformat-Kampfausgang");
                    int n = input.readUnsignedShort();
                    if (n == 0 || (samples += n) > 24_000) throw new IOException("Altformat-Kampfdaten");
                    // Starting at -1 lets a first sample at time 0 pass the ordering check;
                    // negative times are rejected separately.
                    float last = -1;
                    for (int j = 0; j < n; j++) {
                        float t = finite(input), dist = finite(input), hp = finite(input);
                        input.readUnsignedByte();
                        int flags = input.readUnsignedByte();
                        if (t < last || t < 0 || dist < 0 || hp < 0 || flags > 7) {
                            throw new IOException("Altformat-Kampfprobe");
                        }
                        last = t;
                    }
                }
            }
            // After the last section the stream must be exhausted; one surplus byte rejects the
            // file.
            int extra = input.read();
            if (extra != -1) throw new IOException("Altformat enthält zusätzliche Daten");
            if (self.points.isEmpty()) throw new IOException("Altformat hat keine eigene Bewegung");
            // Each track is time-ordered, so its last point is its latest: a last time of 12.3456
            // becomes 12346.
            long duration = Math.round(self.points.getLast()[0] * 1000.0);
            for (Track other : others) if (!other.points.isEmpty()) {
                duration = Math.max(duration, Math.round(other.points.getLast()[0] * 1000.0));
            }
            return new Data(version, self, List.copyOf(others), chunks, List.copyOf(drops),
                    List.copyOf(shots), duration);
        } catch (RuntimeException exception) {
            throw new IOException("Altformat ist beschädigt", exception);
        }
    }

    /**
     * Reads a signed int and rejects negatives, so callers can size lists and arrays from it
     * directly.
     */
    private static int count(DataInput input, int maximum, String label) throws IOException {
        int value = input.readInt();
        if (value < 0 || value > maximum) throw new IOException("Altformat-Grenze: " + label);
        return value;
    }

    /**
     * NaN makes every comparison false and would slip through the range checks, so non-finite
     * values are refused here.
     */
    private static float finite(DataInput input) throws IOException {
        float value = input.readFloat();
        if (!Float.isFinite(value)) throw new IOException("Altformat mit ungültiger Zahl");
        return value;
    }

    private static Track track(DataInputStream input, String name, char team, int fields, int maximum)
            throws IOException {
        int count = count(input, maximum, "Bewegung");
        List<float[]> points = new ArrayList<>(count);
        float last = -1.0f;
        for (int i = 0; i < count; i++) {
            float[] point = new float[9];
            for (int j = 0; j < fields; j++) point[j] = finite(input);
            // Time must not decrease and must stay within MAX_TIME. Field 4 is unchecked, field 5
            // is within ±90, and field 6 is in 0..7. With eight fields, point[8] is 0 and passes.
            if (point[0] < last || point[0] < 0 || point[0] > MAX_TIME
                    || Math.abs(point[1]) > MAX_X || Math.abs(point[2]) > MAX_Y
                    || Math.abs(point[3]) > MAX_Z
                    || Math.abs(point[5]) > 90 || point[6] < 0 || point[6] > 7
                    || point[7] < 0 || point[8] < 0 || point[8] > MAX_SPEED) {
                throw new IOException("Altformat-Bewegung ungültig");
            }
            last = point[0];
            points.add(point);
        }
        return new Track(name, team, List.copyOf(points));
    }

    private static Map<Long, int[]> chunks(DataInputStream input) throws IOException {
        int chunks = count(input, MAX_CHUNKS, "Chunks");
        Map<Long, int[]> out = new LinkedHashMap<>();
        // The block total restarts for each table, so each of the two tables gets its own
        // MAX_BLOCKS budget.
        long blocks = 0;
        for (int i = 0; i < chunks; i++) {
            long key = input.readLong();
            // Up to 131,072 ints, or 65,536 pairs, per chunk. With full chunks the 123rd pushes
            // the pair total past 8,000,000.
            int length = count(input, 65536 * 2, "Chunk-Zellen");
            if ((length & 1) != 0 || (blocks += length / 2) > MAX_BLOCKS) {
                throw new IOException("Altformat-Blockgrenze");
            }
            int[] chunk = new int[length];
            for (int j = 0; j < chunk.length; j++) chunk[j] = input.readInt();
            // Only even indices, the positions, are range-checked to 0..65535; the odd values are
            // kept as read.
            for (int j = 0; j < chunk.length; j += 2) {
                if (chunk[j] < 0 || chunk[j] > 0xffff) throw new IOException("Altformat-Blockposition");
            }
            // A key seen twice rejects the table instead of silently replacing the earlier chunk.
            if (out.put(key, chunk) != null) throw new IOException("Doppelter Altformat-Chunk");
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Counts down a shared budget of decompressed bytes across both read methods.
     */
    private static final class Limit extends FilterInputStream {
        long left = MAX_UNCOMPRESSED;
        Limit(InputStream in) { super(in); }
        @Override public int read() throws IOException {
            // The budget is decremented before reading, so each single-byte call consumes one
            // unit.
            if (--left < 0) throw new IOException("Altformat entpackt zu groß");
            return in.read();
        }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (left <= 0) throw new IOException("Altformat entpackt zu groß");
            // Bulk reads are clamped to the remaining budget, so at most MAX_UNCOMPRESSED bytes
            // ever pass through.
            int read = in.read(buffer, offset, (int) Math.min(left, length));
            if (read > 0) left -= read;
            return read;
        }
    }
}
