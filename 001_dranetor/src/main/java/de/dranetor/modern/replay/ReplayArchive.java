/*
 * Writes and reads a single-file replay format. The layout is a fixed prefix, a JSON header and a
 * bootstrap blob, then a run of compressed entries, then a footer carrying the duration, the entry
 * count and a SHA-256 of all preceding bytes. Writer validates its inputs and hands entries
 * through a bounded queue to a daemon thread. That thread streams them into a ".partial" file and
 * renames it to the ".asr21" target only after the footer is synced. info reads just the prefix
 * and footer, while verify hashes the body and then decodes every entry through Reader. list
 * gathers info for the newest files in a directory.
 */
package de.dranetor.modern.replay;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Aufnahmeformat für Replay-Einträge (Pakete, eigene Ereignisse und Marker) samt den zum Start
 * nötigen Startdaten.
 *
 * <p>Die Datei wird während der Aufnahme fortlaufend geschrieben. Ein fehlender bzw. fehlerhafter
 * Abschlussrahmen ist ein harter Fehler.
 */
public final class ReplayArchive {
    /** Kennung am Dateianfang. */
    public static final long MAGIC = 4707180000477196849L;

    /** Kennung am Beginn des Abschlussrahmens. */
    public static final long END = 4994004156941349425L;
    public static final int VERSION = 1;
    /**
     * Entry kinds, stored as one byte per entry; Reader reads it unsigned, so only values above
     * MARKER need rejecting.
     */
    public static final int PACKET = 0, SELF = 1, MARKER = 2;
    /**
     * MAX_DATA caps one entry's uncompressed size; MAX_HEADER caps the bootstrap blob and also the
     * bytes Writer may hold queued.
     */
    public static final int MAX_DATA = 8 * 1024 * 1024, MAX_HEADER = 32 * 1024 * 1024;
    public static final long MAX_FILE = 512L * 1024 * 1024, MAX_TIME = 60L * 60_000L;
    private static final long MAX_UNPACKED = 1024L * 1024 * 1024;
    /**
     * Footer size: END (8) + duration (8) + count (4) + SHA-256 (32) = 52 bytes, always at the
     * very end of a finished file.
     */
    private static final int FOOTER = 52;
    private static final Gson JSON = new Gson();

    /**
     * Serialized with Gson as the JSON header; validate must accept it on both the writing and the
     * reading side.
     */
    public record Header(String minecraft, String id, String title, String owner, String player, long started, int selfId, List<Profile> profiles) {
    }

    public record Profile(String id, String name, int mode, int latency) {
        public Profile(String id, String name) {
            this(id, name, 0, 0);
        }
    }

    public record Info(Path file, Header header, long duration, int records, long bytes) {
    }

    public record Entry(long time, int kind, byte[] data) {
    }

    public record Marker(long time, String text) {
    }

    /**
     * Result of verify: the footer info, the bootstrap blob and up to 512 sanitized markers in
     * file order.
     */
    public record Opened(Info info, byte[] bootstrap, List<Marker> markers) {
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Rejects the header unless every field matches its pattern or range and each profile passes
     * the checks below; a null header or null profile list fails here rather than with a
     * NullPointerException later.
     */
    public static void validate(Header h) throws IOException {
        if (h == null || !"1.21.11".equals(h.minecraft)
                || h.id == null || !h.id.matches("[a-f0-9-]{36}")
                || h.title == null || h.title.length() > 100
                || h.owner == null || !h.owner.matches("[a-f0-9]{32}")
                || h.player == null || !h.player.matches("[A-Za-z0-9_]{1,16}")
                || h.started < 0 || h.selfId < 0
                || h.profiles == null || h.profiles.size() > 512) {
            throw new IOException("Ungültiger Replay-Kopf oder andere Minecraft-Version");
        }
        for (Profile p : h.profiles) {
            if (p == null || p.id == null || !p.id.matches("[a-f0-9-]{36}")
                    || p.name == null || !p.name.matches("[A-Za-z0-9_]{1,16}")
                    || p.mode < 0 || p.mode > 3 || p.latency < 0 || p.latency > 60_000) {
                throw new IOException("Ungültiges Spielerprofil");
            }
        }
    }

    /**
     * Begrenzt benutzerbestimmte Replaynamen auf den Aufnahmeordner und lehnt Symlink-/Pfad-
     * Umleitungen ausdrücklich ab. Verwendet werden darf nur der geprüfte absolute Zielpfad.
     */
    public static Path owned(Path directory, Path file) throws IOException {
        // Both paths are normalized first, so "dir/../dir/x.asr21" compares equal to "dir/x.asr21"
        // while a name resolving into another folder fails the parent check.
        Path dir = directory.toAbsolutePath().normalize();
        Path path = file.toAbsolutePath().normalize();
        if (!path.getParent().equals(dir) || Files.isSymbolicLink(path)
                || !path.getFileName().toString().matches("[a-f0-9-]{36}\\.asr21")) {
            throw new IOException("Replay liegt außerhalb des Aufnahmeordners");
        }
        // The real-path check only runs for existing files, because toRealPath needs the file to
        // exist; new targets are covered by the lexical checks above.
        if (Files.exists(path) && !path.toRealPath().getParent().equals(dir.toRealPath())) {
            throw new IOException("Replay-Pfad ist umgeleitet");
        }
        return path;
    }

    public static final class Writer implements AutoCloseable {
        /**
         * Bounded hand-off to the worker thread. append() never blocks; when the queue is full it
         * fails the recording instead. It holds the start's snapshot at once: up to 4096 chunks
         * (ReplayModule.start's cap) with the scoreboard and entities.
         */
        private final BlockingQueue<Entry> queue = new ArrayBlockingQueue<>(8192);
        /**
         * Completed once by the worker thread, either with the Info of the renamed file or
         * exceptionally with the failure; finish and close return this same future.
         */
        private final CompletableFuture<Info> result = new CompletableFuture<>();
        private final Path partial, target;
        private final Header header;
        /**
         * Set by finish, abort or a full buffer; the worker drains what is queued and then stops.
         */
        private volatile boolean finishing;
        private volatile IOException failure;
        /**
         * lastTime keeps stored times non-decreasing, and queuedBytes tracks payload bytes
         * currently in the queue; both are guarded by the Writer monitor.
         */
        private long lastTime, queuedBytes;

        /**
         * Any checks that throw here do so before the worker thread starts; once constructed, the
         * worker immediately creates the partial file and writes the header and bootstrap.
         */
        public Writer(Path directory, Header header, byte[] bootstrap) throws IOException {
            validate(header);
            if (bootstrap.length < 1 || bootstrap.length > MAX_HEADER) {
                throw new IOException("Replay-Kopf zu groß oder leer");
            }
            Files.createDirectories(directory);
            this.target = owned(directory, directory.resolve(header.id + ".asr21"));
            this.partial = target.resolveSibling(header.id + ".partial");
            // A leftover partial file from an earlier run also blocks the recording, because the
            // worker never deletes partial files.
            if (Files.exists(target) || Files.exists(partial)) {
                throw new FileAlreadyExistsException(target.toString());
            }
            this.header = header;
            Thread worker = new Thread(() -> write(bootstrap), "Ascend-Replay-Datei");
            worker.setDaemon(true);
            worker.start();
        }

        /**
         * Synchronized so the byte budget and the queue capacity are checked and updated together
         * with the add that follows.
         */
        public synchronized void append(long time, int kind, byte[] data) throws IOException {
            if (finishing) {
                throw new IOException("Aufnahme wird bereits abgeschlossen");
            }
            if (failure != null) {
                throw failure;
            }
            if (time < 0 || time > MAX_TIME || kind < PACKET || kind > MARKER || data.length > MAX_DATA) {
                throw new IOException("Replay-Eintrag außerhalb der Grenzen");
            }
            // Overflow does not block the caller: it marks the whole recording as failed, so every
            // later append throws and the worker ends with this exception.
            if (queuedBytes + data.length > MAX_HEADER || queue.remainingCapacity() == 0) {
                failure = new IOException("Replay-Puffer voll; Aufnahme unvollständig erhalten");
                finishing = true;
                throw failure;
            }
            // Out-of-order times are raised to the latest seen; appending 500 then 300 stores both
            // at 500, which keeps verify's ordering check satisfied.
            lastTime = Math.max(lastTime, time);
            // The array is copied so the caller may reuse its buffer after append returns.
            byte[] copy = data.clone();
            queuedBytes += copy.length;
            queue.add(new Entry(lastTime, kind, copy));
        }

        public synchronized CompletableFuture<Info> finish() {
            finishing = true;
            return result;
        }

        /**
         * The worker notices the failure at its next loop check, at most about 100 ms later
         * because of the poll timeout, and completes the future exceptionally.
         */
        public void abort(String reason) {
            failure = new IOException(reason);
            finishing = true;
        }

        public boolean finishing() {
            return finishing;
        }

        /**
         * Runs on the worker thread. DigestOutputStream sits above the buffer, so every body byte
         * passes into the hash before it reaches the file.
         */
        private void write(byte[] bootstrap) {
            try (var file = new FileOutputStream(Files.createFile(partial).toFile());
                    var hashed = new DigestOutputStream(new BufferedOutputStream(file), digest());
                    var out = new DataOutputStream(hashed)) {
                byte[] meta = JSON.toJson(header).getBytes(StandardCharsets.UTF_8);
                if (meta.length > 64 * 1024) {
                    throw new IOException("Replay-Metadaten zu groß");
                }
                out.writeLong(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(meta.length);
                out.write(meta);
                out.writeInt(bootstrap.length);
                out.write(bootstrap);

                int count = 0;
                // Running file size, starting with the prefix: magic (8) + version (4) + meta
                // length (4) + meta + bootstrap length (4) + bootstrap.
                long bytes = 8 + 4 + 4 + meta.length + 4 + bootstrap.length, duration = 0, unpacked = 0;
                // The loop continues until finishing is set and the queue is empty, so entries
                // appended before finish are still written.
                while (!finishing || !queue.isEmpty()) {
                    if (failure != null) {
                        throw failure;
                    }
                    Entry e = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (e == null) {
                        continue;
                    }
                    // Locked because append reads and updates queuedBytes under the same monitor.
                    synchronized (this) {
                        queuedBytes -= e.data.length;
                    }
                    byte[] compressed = compress(e.data);
                    // 21 bytes of per-entry framing: time 8, kind 1, raw length 4, compressed
                    // length 4, CRC 4. A 100-byte entry deflating to 40 bytes adds 61.
                    bytes += 8 + 1 + 4 + 4 + 4 + compressed.length;
                    unpacked += e.data.length;
                    // The limit leaves room for the 52-byte footer, so a finished file stays
                    // within the MAX_FILE that info accepts.
                    if (bytes > MAX_FILE - FOOTER || unpacked > MAX_UNPACKED || ++count > 2_000_000) {
                        throw new IOException("Replay-Speichergrenze erreicht; unvollständige Datei bleibt erhalten");
                    }
                    out.writeLong(e.time);
                    out.writeByte(e.kind);
                    out.writeInt(e.data.length);
                    out.writeInt(compressed.length);
                    CRC32 crc = new CRC32();
                    crc.update(e.data);
                    // The CRC is over the uncompressed data; Reader recomputes it after inflating
                    // and compares the low 32 bits as an int.
                    out.writeInt((int) crc.getValue());
                    out.write(compressed);
                    // Since stored times never decrease, the last entry's time becomes the
                    // recorded duration.
                    duration = e.time;
                }
                if (failure != null) {
                    throw failure;
                }
                if (count < 1) {
                    throw new IOException("Leere Aufnahme wird nicht freigegeben");
                }
                out.flush();
                // The hash is taken here, before the footer is written, and the digest is switched
                // off so the footer bytes reach the file without entering the hash.
                byte[] hash = hashed.getMessageDigest().digest();
                hashed.on(false);
                out.writeLong(END);
                out.writeLong(duration);
                out.writeInt(count);
                out.write(hash);
                out.flush();
                // Syncing before the rename ensures the target name only ever points at a fully
                // written file.
                file.getFD().sync();
            } catch (Exception e) {
                // On any failure the partial file stays on disk and the target is never created.
                failure = e instanceof IOException io ? io : new IOException("Replay konnte nicht gespeichert werden", e);
                result.completeExceptionally(failure);
                return;
            }
            try {
                try {
                    // Falls back to a plain move on file systems without atomic rename.
                    Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(partial, target);
                }
                // Rereads the finished file through info, so the returned Info reflects what is
                // actually on disk.
                result.complete(ReplayArchive.info(target));
            } catch (IOException e) {
                result.completeExceptionally(e);
            }
        }

        @Override
        public void close() {
            finish();
        }
    }

    private static byte[] compress(byte[] raw) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DeflaterOutputStream(bytes)) {
            out.write(raw);
        }
        return bytes.toByteArray();
    }

    private static byte[] inflate(byte[] compressed, int length) throws IOException {
        try (var input = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
            // One byte more than expected is requested, so extra output is caught: with length 10,
            // an 11-byte result fails the length check, and the following read must then hit end
            // of stream.
            byte[] raw = input.readNBytes(length + 1);
            if (raw.length != length || input.read() != -1) {
                throw new IOException("Replay-Eintrag hat falsche Länge");
            }
            return raw;
        }
    }

    /**
     * Shared by info (random-access file) and Reader (stream); it leaves the input positioned at
     * the bootstrap length.
     */
    private static Header header(DataInput input) throws IOException {
        if (input.readLong() != MAGIC || input.readInt() != VERSION) {
            throw new IOException("Kein unterstütztes 1.21.11-Replay");
        }
        int length = input.readInt();
        // Upper bound matches the 64 KiB cap that Writer enforces on the JSON it writes.
        if (length < 2 || length > 64 * 1024) {
            throw new IOException("Replay-Kopf zu groß");
        }
        byte[] data = new byte[length];
        input.readFully(data);
        // Gson parse errors and records with null fields surface as RuntimeExceptions and are
        // rewrapped as IOException.
        try {
            Header h = JSON.fromJson(new String(data, StandardCharsets.UTF_8), Header.class);
            validate(h);
            return h;
        } catch (RuntimeException e) {
            throw new IOException("Replay-Kopf beschädigt", e);
        }
    }

    /**
     * A fast check that reads only the prefix and footer; it neither checks the hash nor decodes
     * entries, so it does not prove the body is intact.
     */
    public static Info info(Path file) throws IOException {
        long size = Files.size(file);
        if (size < 76L || size > MAX_FILE) {
            throw new IOException("Replay-Größe ungültig");
        }
        try (var input = new RandomAccessFile(file.toFile(), "r")) {
            Header h = header(input);
            int bootstrap = input.readInt();
            // The bootstrap must end before the footer region; the entries in between are not
            // inspected here.
            if (bootstrap < 1 || bootstrap > MAX_HEADER || input.getFilePointer() + bootstrap > size - FOOTER) {
                throw new IOException("Replay-Konfiguration fehlt");
            }
            input.seek(size - FOOTER);
            if (input.readLong() != END) {
                throw new IOException("Replay nicht vollständig abgeschlossen");
            }
            long time = input.readLong();
            int count = input.readInt();
            if (time < 0 || time > MAX_TIME || count < 1 || count > 2_000_000) {
                throw new IOException("Replay-Zeiten ungültig");
            }
            return new Info(file, h, time, count, size);
        }
    }

    /**
     * Runs in two passes. First it hashes every byte before the footer and compares the result
     * with the stored SHA-256; then it decodes all entries, checking order, totals and the footer.
     * Both loops stop with InterruptedIOException if the thread is interrupted.
     */
    public static Opened verify(Path file) throws IOException {
        Info info = info(file);
        MessageDigest sha = digest();
        try (var in = Files.newInputStream(file); var footer = new RandomAccessFile(file.toFile(), "r")) {
            long left = info.bytes - FOOTER;
            byte[] buffer = new byte[65536];
            while (left > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                int read = in.read(buffer, 0, (int) Math.min(left, buffer.length));
                if (read < 0) {
                    throw new EOFException();
                }
                sha.update(buffer, 0, read);
                left -= read;
            }
            // The last 32 bytes of the file are the stored hash.
            footer.seek(info.bytes - 32);
            byte[] expected = new byte[32];
            footer.readFully(expected);
            if (!MessageDigest.isEqual(expected, sha.digest())) {
                throw new IOException("Replay-Prüfsumme stimmt nicht");
            }
        }
        try (var reader = new Reader(info)) {
            long previous = -1, unpacked = 0;
            int count = 0;
            List<Marker> markers = new ArrayList<>();
            for (Entry e; (e = reader.next()) != null; count++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                // Times must be non-decreasing and never past the footer duration, and the total
                // uncompressed size must stay within the same limit Writer applied.
                if (e.time < previous || e.time > info.duration || (unpacked += e.data.length) > MAX_UNPACKED) {
                    throw new IOException("Replay-Zeitfolge oder Datenmenge beschädigt");
                }
                if (e.kind == MARKER) {
                    // Oversized markers fail the whole file, but past 512 markers the rest are
                    // still checked and then dropped.
                    if (e.data.length > 4096) {
                        throw new IOException("Replay-Markierung zu groß");
                    }
                    // Steuerzeichen und Formatcodes werden aus dem Markertext entfernt.
                    if (markers.size() < 512) markers.add(new Marker(e.time, new String(e.data, StandardCharsets.UTF_8).replaceAll("[\\p{Cntrl}]", " ").replaceAll("§[0-9a-fk-or]", "")));
                }
                previous = e.time;
            }
            // The entry count must match the footer, and the last time must equal the stored
            // duration, matching how Writer derives it.
            if (count != info.records || previous != info.duration) {
                throw new IOException("Replay-Inhalt unvollständig");
            }
            // Reader sits right after the last entry here, so this confirms the footer follows
            // directly with nothing after it.
            reader.verifyEnd(info);
            return new Opened(info, reader.bootstrap, List.copyOf(markers));
        }
    }

    /**
     * Sequential decoder: the constructor consumes the header and bootstrap, next returns up to
     * info.records entries, and verifyEnd may follow only after next has returned null.
     */
    public static final class Reader implements AutoCloseable {
        private final DataInputStream in;
        public final byte[] bootstrap;
        private long remaining;

        public Reader(Info info) throws IOException {
            this.in = new DataInputStream(new BufferedInputStream(Files.newInputStream(info.file)));
            try {
                header(in);
                int length = in.readInt();
                if (length < 1 || length > MAX_HEADER) {
                    throw new IOException("Replay-Konfiguration ungültig");
                }
                this.bootstrap = in.readNBytes(length);
                if (bootstrap.length != length) {
                    throw new EOFException();
                }
                this.remaining = info.records;
            } catch (IOException | RuntimeException e) {
                // Closes the stream if construction fails, since the caller receives no Reader to
                // close.
                in.close();
                throw e;
            }
        }

        /**
         * Returns null once the footer's record count is used up, regardless of the bytes that
         * follow.
         */
        public Entry next() throws IOException {
            if (remaining-- <= 0) {
                return null;
            }
            long time = in.readLong();
            int kind = in.readUnsignedByte(), raw = in.readInt(), size = in.readInt(), crc = in.readInt();
            // The compressed size may exceed MAX_DATA by 64 KiB, which leaves room for data that
            // deflate expands slightly.
            if (time < 0 || time > MAX_TIME || kind > MARKER || raw < 0 || raw > MAX_DATA || size < 1 || size > MAX_DATA + 64 * 1024) {
                throw new IOException("Replay-Eintrag ungültig");
            }
            byte[] compressed = in.readNBytes(size);
            if (compressed.length != size) {
                throw new EOFException();
            }
            byte[] data = inflate(compressed, raw);
            CRC32 actual = new CRC32();
            actual.update(data);
            if ((int) actual.getValue() != crc) {
                throw new IOException("Replay-Eintrag beschädigt");
            }
            return new Entry(time, kind, data);
        }

        private void verifyEnd(Info info) throws IOException {
            if (in.readLong() != END || in.readLong() != info.duration || in.readInt() != info.records
                    || in.readNBytes(32).length != 32 || in.read() != -1) {
                throw new IOException("Replay-Abschluss enthält Restdaten");
            }
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * Returns an empty list for a missing directory. It takes at most 1000 ".asr21" files, newest
     * by modification time, and silently skips any that fail owned or info; the result is then
     * ordered by recording start time, newest first.
     */
    public static List<Info> list(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        List<Info> result = new ArrayList<>();
        try (var paths = Files.list(directory)) {
            for (Path p : paths.filter(f -> f.getFileName().toString().endsWith(".asr21"))
                    .sorted(Comparator.comparingLong(ReplayArchive::modified).reversed()).limit(1000).toList()) {
                try {
                    result.add(info(owned(directory, p)));
                } catch (IOException ignored) {
                }
            }
        }
        result.sort(Comparator.comparingLong((Info i) -> i.header.started).reversed());
        return result;
    }

    private ReplayArchive() {
    }

    /**
     * Uses the link's own timestamp rather than following it; unreadable files get 0 and therefore
     * sort last.
     */
    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }
}
