/*
 * Converts a gzipped legacy replay file into a new replay archive while a training world is open,
 * and spreads the work over repeated tick calls. start checks the file and the world, then hashes
 * and parses the file on one background thread. tick takes the parsed data and skips a file whose
 * hash already has a receipt pointing at an existing archive; otherwise it calls begin to open a
 * writer. Later ticks feed chunk snapshots, then time-sorted movement events, into that writer,
 * wait for finish and record a hash-to-id receipt. A failure in tick, or close, aborts any open
 * writer.
 */
package de.dranetor.modern.replay;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Dynamic;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_10264;
import net.minecraft.class_1208;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_155;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2596;
import net.minecraft.class_2604;
import net.minecraft.class_2616;
import net.minecraft.class_2672;
import net.minecraft.class_2680;
import net.minecraft.class_2739;
import net.minecraft.class_2744;
import net.minecraft.class_2818;
import net.minecraft.class_2945;
import net.minecraft.class_310;
import net.minecraft.class_3551;
import net.minecraft.class_3580;
import net.minecraft.class_4050;
import net.minecraft.class_4282;
import net.minecraft.class_745;
import net.minecraft.class_7923;

/**
 * Holds per-import state that tick advances stage by stage. Only one import runs at a time: start
 * refuses while parsing, writer or finishing is non-null.
 */
public final class LegacyImporter implements AutoCloseable {
    private final AscendClient client;
    private final Path directory;
    private final JsonStore receipts;
    /**
     * A single daemon worker, so hashing and parsing run in submission order and never keep the
     * JVM alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ascend-Altformat");
        t.setDaemon(true);
        return t;
    });

    /**
     * Non-null from start until tick sees it done, which marks the parse stage.
     */
    private CompletableFuture<LegacyReplay.Data> parsing;
    private LegacyReplay.Data data;
    /**
     * The level object captured at start, kept only for identity comparison so tick can detect
     * that the player left or switched worlds.
     */
    private Object world;
    private Path source;
    /**
     * Lowercase SHA-256 hex of the source. It is written on the io thread before parsing returns,
     * so it is set once tick has joined parsing.
     */
    private String sourceHash = "";
    private String status = "3D-Altformat (.replay.gz) auswählen";

    private ReplayArchive.Writer writer;
    private CompletableFuture<ReplayArchive.Info> finishing;
    private ReplayCodec codec;
    /**
     * Walks data.chunks() once. tick drains it fully before it replays any movement event.
     */
    private Iterator<Map.Entry<Long, int[]>> chunks;
    private final List<Event> events = new ArrayList<>();
    /**
     * Index of the next unreplayed entry in events, which is sorted by time and then track.
     */
    private int at;
    /**
     * Cache from legacy block id to converted state, filled lazily by block().
     */
    private final Map<Integer, class_2680> blocks = new HashMap<>();
    private final List<class_745> actors = new ArrayList<>();
    /**
     * Tracks whose spawn packet has already been written, so each non-self actor is spawned once.
     */
    private final Set<Integer> spawned = new HashSet<>();
    /**
     * Last packed gear value written per track, used to emit equipment packets only on change.
     */
    private final Map<Integer, Integer> gear = new HashMap<>();

    public LegacyImporter(AscendClient client) {
        this.client = client;
        directory = client.replay().directory();
        // The validator rejects any receipt file whose imports entries are not a 64-char lowercase
        // hex key mapped to a 36-char hex-and-dash value, which is the shape of a hash-to-UUID
        // receipt.
        receipts = new JsonStore(directory.resolve("legacy-imports.json"), root -> {
            JsonStore.requireObject(root, "imports");
            for (var entry : JsonStore.object(root, "imports").entrySet()) {
                if (!entry.getKey().matches("[a-f0-9]{64}")
                        || !entry.getValue().getAsString().matches("[a-f0-9-]{36}")) {
                    throw new IllegalArgumentException("Importbeleg");
                }
            }
        });
    }

    public String status() { return status; }
    /**
     * True while any of the three stages (parse, write, finish) is pending.
     */
    public boolean busy() { return parsing != null || writer != null || finishing != null; }
    public void invalidPath() { status = "Einen gültigen vollständigen Dateipfad eingeben"; }

    public void start(Path file) {
        if (busy()) {
            status = "Ein Import läuft bereits";
            return;
        }
        class_310 mc = class_310.method_1551();
        // Conversion builds chunks and actors against the current level and needs its network
        // handler for the codec, so a training world must be active with both present.
        if (!client.training().active() || mc.field_1687 == null || mc.method_1562() == null) {
            status = "Für den Altformat-Import zuerst eine eigene Trainingswelt öffnen";
            return;
        }
        try {
            if (!file.getFileName().toString().endsWith(".replay.gz")) {
                throw new IOException("Unterstützt: 1.8.9-3D-Replay .replay.gz");
            }
            source = file.toAbsolutePath().normalize();
            // Caps the file at 64 MiB and refuses symbolic links. sourceHash enforces the same cap
            // again while reading, since the file can grow after this check.
            if (Files.size(source) > 67108864L || Files.isSymbolicLink(source)) {
                throw new IOException("Altformat-Datei zu groß oder verknüpft");
            }
            world = mc.field_1687;
            status = "Altformat wird geprüft …";
            // Hashing runs before parsing, on the io thread. An IOException is wrapped so join in
            // tick rethrows it, and the catch there reports the cause's message.
            parsing = CompletableFuture.supplyAsync(() -> {
                try {
                    sourceHash = sourceHash(source);
                    return LegacyReplay.read(source);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, io);
        } catch (Exception e) {
            status = e.getMessage();
        }
    }

    /**
     * Advances the import by at most one stage step per call. Each busy loop stops at a 6 ms
     * deadline (6,000,000 ns), so a call is meant to stay short.
     */
    public void tick() {
        class_310 mc = class_310.method_1551();
        try {
            if (parsing != null && parsing.isDone()) {
                data = parsing.join();
                parsing = null;
                // The world identity is checked after parsing, because the user may have left the
                // training world while the background task ran.
                if (mc.field_1687 != world || !client.training().active()) {
                    throw new IOException("Konvertierungswelt wurde verlassen");
                }
                String prior = JsonStore.text(JsonStore.object(receipts.snapshot(), "imports"), sourceHash, "");
                // A receipt only blocks re-import if the archive it names still exists as
                // <id>.asr21. A deleted archive lets the same file be imported again.
                if (!prior.isEmpty() && Files.isRegularFile(directory.resolve(prior + ".asr21"))) {
                    status = "Diese unveränderte Altaufnahme wurde bereits importiert";
                    data = null;
                    return;
                }
                begin(mc);
            }
            if (writer != null) {
                // The world is rechecked on every writing tick, because the actors and chunks are
                // bound to the captured level.
                if (mc.field_1687 != world || !client.training().active()) {
                    throw new IOException("Konvertierungswelt wurde verlassen; Teil-Datei bleibt erhalten");
                }
                long deadline = System.nanoTime() + 6_000_000;
                if (chunks.hasNext()) {
                    int n = 0;
                    // At most two chunks per tick. Example: key (3L << 32) | 0xFFFFFFFEL gives cx
                    // = 3 and cz = -2, because the int cast keeps the signed low half.
                    while (chunks.hasNext() && n++ < 2 && System.nanoTime() < deadline) {
                        var entry = chunks.next();
                        // chunk key: x in the high 32 bits, z in the low 32 bits
                        long key = entry.getKey();
                        int cx = (int) (key >> 32), cz = (int) key;
                        class_2818 chunk = new class_2818(mc.field_1687, new class_1923(cx, cz));
                        int[] cells = entry.getValue();
                        // cells holds pairs [pos, value]. pos packs local x in bits 0-3, z in bits
                        // 4-7 and y above bit 8. Example: pos 0x4A3 gives x 3, z 10, y 4, so world
                        // x = cx*16 + 3.
                        for (int i = 0; i < cells.length; i += 2) {
                            int pos = cells[i];
                            // Version 1 files carry no usable block ids, so every listed cell gets
                            // the same fixed state. Later versions map the low 16 bits through
                            // block().
                            class_2680 state = data.version() == 1 ? class_2246.field_10172.method_9564()
                                    : block(cells[i + 1] & 0xffff);
                            chunk.method_12010(new class_2338(cx * 16 + (pos & 15), pos >> 8,
                                    cz * 16 + (pos >> 4 & 15)), state, 3);
                        }
                        // Chunk packets are stamped at time 0 so the map exists before any
                        // movement. Movement waits until every chunk is written.
                        packet(new class_2672(chunk, mc.field_1687.method_22336(), null, null), 0);
                    }
                    status = "Altformat: Karte wird übertragen …";
                    return;
                }
                int budget = 0;
                // Up to 80 events per tick. Because events are sorted by time, writer timestamps
                // never go backwards.
                while (at < events.size() && budget++ < 80 && System.nanoTime() < deadline) {
                    Event event = events.get(at++);
                    class_745 actor = actors.get(event.track);
                    apply(actor, event.point);
                    // Track 0 is always the recording player, since begin puts data.self() first.
                    // It is stored as a type-1 frame capture instead of packets.
                    if (event.track == 0) {
                        writer.append(event.time, 1,
                                ReplayFrame.capture(actor, mc.field_1687, codec));
                    } else {
                        // A spawn packet goes first on an actor's first event, so the position,
                        // data and equipment packets that follow refer to an existing entity.
                        if (spawned.add(event.track)) {
                            packet(new class_2604(actor.method_5628(), actor.method_5667(), actor.method_23317(),
                                    actor.method_23318(), actor.method_23321(), actor.method_36455(), actor.method_36454(),
                                    class_1299.field_6097, 0, class_243.field_1353, actor.method_5791()), event.time);
                        }
                        packet(class_10264.method_64558(actor), event.time);
                        List<class_2945.class_7834<?>> values = actor.method_5841().method_46357();
                        if (values != null && !values.isEmpty()) {
                            packet(new class_2739(actor.method_5628(), values), event.time);
                        }
                        int current = (int) event.point[8];
                        // gear.get unboxes to int for the comparison. Equipment is resent only
                        // when the packed value in point[8] differs from the last one sent for
                        // this track.
                        if (!gear.containsKey(event.track) || gear.get(event.track) != current) {
                            List<Pair<class_1304, class_1799>> items = new ArrayList<>();
                            for (class_1304 slot : class_1304.values()) {
                                items.add(Pair.of(slot, actor.method_6118(slot).method_7972()));
                            }
                            packet(new class_2744(actor.method_5628(), items), event.time);
                            gear.put(event.track, current);
                        }
                        // Flag bit 2 (value 2) adds a class_2616 packet for that actor. The same
                        // bit sets field_6252 in apply.
                        if (((int) event.point[6] & 2) != 0) packet(new class_2616(actor, 0), event.time);
                    }
                }
                status = "Altformat: Bewegung " + at + " / " + events.size();
                // After the last event, a type-2 note is stamped at the recording's duration and
                // finish starts. writer is cleared so later ticks only poll finishing.
                if (at >= events.size()) {
                    writer.append(data.duration(), 2,
                            "Importiertes 1.8.9-3D-Replay: ursprünglicher Kartenschnappschuss und Bewegung; kein Echt-Paket-Replay"
                                    .getBytes(StandardCharsets.UTF_8));
                    finishing = writer.finish();
                    writer = null;
                }
            }
            if (finishing != null && finishing.isDone()) {
                var done = finishing;
                finishing = null;
                var info = done.join();
                // Re-hashing after finish confirms the archive came from the same bytes the
                // receipt will name. On a mismatch no receipt is written.
                String after = sourceHash(source);
                if (!sourceHash.equals(after)) {
                    throw new IOException("Quelldatei hat sich während des Imports geändert");
                }
                // The receipt maps the source hash to the new archive's header id. tick checks
                // this mapping before importing the same file again.
                receipts.update(root -> JsonStore.ensure(root, "imports").addProperty(sourceHash, info.header().id()));
                status = "Import gespeichert · Trainingswelt verlassen und Replay öffnen";
                data = null;
            }
        } catch (Exception e) {
            // Resets every stage so busy() turns false. An open writer is aborted and then
            // finished, not just dropped.
            parsing = null;
            finishing = null;
            if (writer != null) {
                writer.abort("Altformat-Import abgebrochen");
                writer.finish();
                writer = null;
            }
            // Shows the cause's message when there is one, such as the IOException wrapped by the
            // parse task.
            status = "Altformat nicht abgeschlossen: " + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
            data = null;
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB blocks and fails once the running byte count
     * passes 64 MiB, even if the file grew since start checked it.
     */
    private static String sourceHash(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long count = 0;
            try (InputStream input = Files.newInputStream(path)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    count += n;
                    if (count > 67108864L) throw new IOException("Altaufnahme während des Imports zu groß");
                    digest.update(buffer, 0, n);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds one actor per track, with self at index 0, flattens all track points into timed
     * events and opens the writer with the codec's bootstrap data. It writes a chunk-position
     * packet and a summary note at time 0.
     */
    private void begin(class_310 mc) throws IOException {
        codec = new ReplayCodec(mc.method_1562().method_29091());
        List<LegacyReplay.Track> tracks = new ArrayList<>();
        tracks.add(data.self());
        tracks.addAll(data.others());
        // Clears state left over from an earlier import, because these collections are reused for
        // the life of the importer.
        actors.clear(); events.clear(); blocks.clear(); spawned.clear(); gear.clear(); at = 0;
        List<ReplayArchive.Profile> profiles = new ArrayList<>();
        int index = 0;
        for (LegacyReplay.Track track : tracks) {
            // Name-based UUIDs from hash and track index, so importing the same bytes again yields
            // the same actor UUIDs.
            UUID uuid = UUID.nameUUIDFromBytes((sourceHash + ":" + index).getBytes(StandardCharsets.UTF_8));
            class_745 actor = new class_745(mc.field_1687, new GameProfile(uuid, track.name()));
            // Gives each actor a distinct value, 1,000,000 plus its track index.
            actor.method_5838(1_000_000 + index);
            actors.add(actor);
            profiles.add(new ReplayArchive.Profile(uuid.toString(), track.name(), 0, 0));
            for (float[] point : track.points()) {
                // point[0] is in seconds and becomes milliseconds: 2.5 gives 2500.
                events.add(new Event(Math.round((double) point[0] * 1000), index, point));
            }
            index++;
        }
        // Ties on time go to the lower track, so the self frame at a given instant is written
        // before other players' packets.
        events.sort(Comparator.comparingLong(Event::time).thenComparingInt(Event::track));
        class_745 self = actors.getFirst();
        // The title keeps at most 65 characters of the file name. The self UUID is stored without
        // dashes, and the last-modified time is clamped to at least 0.
        ReplayArchive.Header header = new ReplayArchive.Header("1.21.11", UUID.randomUUID().toString(),
                "Import · " + source.getFileName().toString().substring(0, Math.min(65, source.getFileName().toString().length())),
                self.method_5667().toString().replace("-", ""), self.method_7334().name(),
                Math.max(0, Files.getLastModifiedTime(source).toMillis()), self.method_5628(), profiles);
        writer = new ReplayArchive.Writer(directory, header, codec.bootstrap(mc));
        chunks = data.chunks().entrySet().iterator();

        // An empty self track makes getFirst throw. tick's catch then aborts the writer that was
        // just opened.
        float[] first = data.self().points().getFirst();
        // Math.floor keeps negative coordinates in the right chunk. x = -5 gives floor(-0.3125) =
        // -1, where integer division would give 0.
        packet(new class_4282((int) Math.floor(first[1] / 16), (int) Math.floor(first[3] / 16)), 0);
        writer.append(0, 2,
                ("Altformat-Version " + data.version() + " · " + data.chunks().size() + " Kartenchunks · " + tracks.size()
                        + " Spieler · " + data.drops().size() + " Rohstoffbelege · " + data.shots().size()
                        + " Projektilbelege. Nicht enthaltene Paketereignisse werden nicht erfunden.")
                        .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each distinct legacy id is converted once and then served from the cache.
     */
    private class_2680 block(int old) {
        return blocks.computeIfAbsent(old, id -> {
            // Rearranges the legacy value before conversion. Example: 0x3001 has low 12 bits 1 and
            // top nibble 3, giving (1 << 4) | 3 = 19.
            Dynamic<class_2520> tag = class_3580.method_15594((id & 0xfff) << 4 | id >>> 12 & 15).convert(class_2509.field_11560);
            Dynamic<class_2520> upgraded = class_3551.method_15450().update(class_1208.field_5720, tag, 1451,
                    class_155.method_16673().comp_4026().comp_4038());
            return class_2512.method_10681(class_7923.field_41175, (class_2487) upgraded.getValue());
        });
    }

    /**
     * Copies one recorded sample onto an actor: point[1..3] are the coordinates, point[4] and
     * point[5] the two angles, point[6] flag bits, point[7] a value for method_6033 and point[8]
     * packed gear.
     */
    private static void apply(class_745 player, float[] point) {
        player.method_5808(point[1], point[2], point[3], point[4], point[5]);
        player.method_5847(point[4]);
        player.field_6283 = point[4];
        // Flag bit 1 drives both method_5660 and the pose choice, so the two always agree.
        int flags = (int) point[6];
        player.method_5660((flags & 1) != 0);
        player.method_18380((flags & 1) != 0 ? class_4050.field_18081 : class_4050.field_18076);
        player.field_6252 = (flags & 2) != 0;
        player.method_6033(point[7]);
        player.method_24830(true);
        // packed gear: armor tier in bits 0-2, sword tier in bits 3-5, held item in bits 6-9
        int gear = (int) point[8];
        // Example: gear 83 (binary 1010011) gives armor 3, sword 2 and held 1, which selects
        // field_8528 and armor row 3.
        int armor = gear & 7, sword = gear >> 3 & 7, held = gear >> 6 & 15;
        // Held codes 0 and 13-15 fall to field_8162, the same item used in the empty armor row.
        class_1792 item = switch (held) {
            case 1 -> switch (sword) {
                case 2 -> class_1802.field_8528;
                case 3 -> class_1802.field_8371;
                case 4 -> class_1802.field_8802;
                default -> class_1802.field_8091;
            };
            case 2 -> class_1802.field_19044;
            case 3 -> class_1802.field_20391;
            case 4 -> class_1802.field_8102;
            case 5 -> class_1802.field_8814;
            case 6 -> class_1802.field_8626;
            case 7 -> class_1802.field_8403;
            case 8 -> class_1802.field_8475;
            case 9 -> class_1802.field_8868;
            case 10 -> class_1802.field_8463;
            case 11 -> class_1802.field_8634;
            case 12 -> class_1802.field_8574;
            default -> class_1802.field_8162;
        };
        player.method_5673(class_1304.field_6173, new class_1799(item));
        class_1792[][] armorItems = {
                {class_1802.field_8162, class_1802.field_8162, class_1802.field_8162, class_1802.field_8162},
                {class_1802.field_8370, class_1802.field_8570, class_1802.field_8577, class_1802.field_8267},
                {class_1802.field_8313, class_1802.field_8218, class_1802.field_8873, class_1802.field_8283},
                {class_1802.field_8660, class_1802.field_8396, class_1802.field_8523, class_1802.field_8743},
                {class_1802.field_8285, class_1802.field_8348, class_1802.field_8058, class_1802.field_8805}
        };
        class_1304[] slots = {class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169};
        for (int i = 0; i < 4; i++) {
            // Armor tiers 5-7 clamp to row 4, so the 3-bit field never indexes past the table.
            player.method_5673(slots[i], new class_1799(armorItems[Math.min(4, armor)][i]));
        }
    }

    /**
     * All packets share record type 0. Frames use type 1 and text notes type 2.
     */
    private void packet(class_2596<?> packet, long time) throws IOException {
        writer.append(time, 0, codec.encode(packet));
    }

    @Override
    public void close() {
        // CompletableFuture.cancel does not interrupt the running task. shutdownNow below
        // interrupts the io thread.
        if (parsing != null) parsing.cancel(true);
        if (writer != null) {
            writer.abort("Import durch Beenden abgebrochen");
            writer.finish();
            writer = null;
        }
        io.shutdownNow();
    }

    /**
     * One recorded sample: milliseconds, index into actors, and the raw point array shared with
     * the track.
     */
    private record Event(long time, int track, float[] point) {
    }
}
