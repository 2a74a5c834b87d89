/*
 * Records a server play session into compressed per-round files and keeps an index of them for
 * playback. A Netty handler placed before the packet handler passes each decoded packet to
 * record(). On a join or respawn packet, record() first starts a new Segment, then queues the
 * encoded packet. The client tick adds the player's own state and hand, adds gear and inventory
 * when they change, and adds live event marks taken from the AiCoach round log. Each Segment owns
 * a daemon thread that drains its queue into a gzip file; after close() sets the closed flag, that
 * thread keeps or discards the file, writes JSON metadata and prunes old recordings. The volatile
 * seg field is the state shared by the network thread, the client thread and that writer thread,
 * while render hooks hand POV frames to PovCapture at the point each capture mode needs.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.EchtReplayScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.DataWatcher;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S07PacketRespawn;
import net.minecraft.network.play.server.S0CPacketSpawnPlayer;
import net.minecraft.network.play.server.S0FPacketSpawnMob;
import net.minecraft.potion.PotionEffect;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.lwjgl.opengl.Display;

/**
 * Echt-Replay: zeichnet den Paketstrom des Servers zusammen mit der eigenen
 * Bewegung, Ausruestung und Inventar auf, damit Runden spaeter mit echter Welt,
 * Skins und Animationen abgespielt werden koennen. Optional laeuft dazu die
 * POV-Videoaufnahme.
 */
public final class EchtReplay extends Module {

    /**
     * Bound as the module's enabled state in init(); the Netty Recorder, clipNow, clipRecording
     * and the POV tick condition all check it before acting.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * cleanup() casts this value to int and uses it as the number of recordings without a clip
     * that survive, counted from the newest.
     */
    static final SliderSetting KEEP = new SliderSetting("keep", "Aufnahmen behalten", 3, 50, 1, 15);
    static final BoolSetting POV = new BoolSetting("nativePov", "Echte POV aufnehmen", true);
    /**
     * The preset button raises this to at least 32 but never lowers a larger value the user has
     * set.
     */
    static final SliderSetting POV_STORAGE_GIB = new SliderSetting("nativePovStorageGiB", "POV-Speicherlimit (GiB)", 8, 64, 1, 32);
    static final BoolSetting POV_FULL_HD = new BoolSetting("nativePovFullHd", "POV in Full HD", true);
    static final BoolSetting GAME_SOUND = new BoolSetting("nativeGameSound", "Echten Spielton aufnehmen", true);
    static final BoolSetting POV_FILM = new BoolSetting("nativePovFilm", "Filmische POV ohne HUD", false);

    /** Das laufende Segment, solange Echt-Replay aktiv ist. */
    static Segment clipRecording() {
        // Returns null while the module is off, even if a segment has not been closed yet.
        return ON.on() ? seg : null;
    }

    /**
     * Reset at the start of every render tick by onCaptureFrame and set by either film-mode
     * capture method, so film mode grabs at most one image per render tick.
     */
    private static boolean filmFrameCaptured;

    static final BoolSetting POV_CLEAN = new BoolSetting("nativePovClean", "Sauberes Aufnahme-HUD", true);

    /**
     * Every recording file starts with MAGIC and VERSION, followed by the start time and the self
     * and selfId strings written in Segment.run.
     */
    static final int MAGIC = 0x41534352; // "ASCR"
    static final int VERSION = 1;

    /**
     * Record kinds: Segment.add stores one of these as byte 4 of each record header, right after
     * the timestamp.
     */
    static final byte PACKET = 0;
    static final byte SELF = 1;
    static final byte GEAR = 2;
    static final byte LOCAL_BLOCK = 3;
    static final byte HAND = 4;

    /**
     * Bits OR-ed into the single flag byte of a SELF record; for example, sneaking while on the
     * ground gives 0x01 | 0x08 = 0x09.
     */
    static final int F_SNEAK = 0x01;
    static final int F_SPRINT = 0x02;
    static final int F_SWING = 0x04;
    static final int F_GROUND = 0x08;
    static final int F_USE = 0x10;
    static final int F_INVIS = 0x20;

    /** Ordner der Aufnahmen. */
    static File dir() {
        // A finished recording is <start>.ascr with metadata in <start>.json; while it is being
        // written it is <start>.ascr.part.
        return ClientConfig.dataFile("replays-echt");
    }

    /**
     * Name of the pipeline handler; inject() checks for it, so a channel gets at most one
     * Recorder.
     */
    private static final String NAME = "ascend_echtreplay";

    /** Wird vom Netty-Thread und vom Client-Thread gelesen, daher volatile. */
    private static volatile Segment seg;
    /**
     * Compared by identity on each tick so a world change triggers another inject() attempt.
     */
    private static Object lastWorld;
    /**
     * Gear and inventory values from the last GEAR record, compared on each tick to decide whether
     * a new GEAR record is needed; newSegment() resets both arrays.
     */
    private static ItemStack[] lastGear = new ItemStack[5];
    private static ItemStack[] lastInventory = new ItemStack[36];
    /**
     * False at the start of each segment, which forces one full GEAR record even if nothing has
     * changed.
     */
    private static boolean inventoryRecorded;
    /**
     * One-time gate for preparing video and music once the config directory exists.
     */
    private static boolean videoReady;
    /**
     * Limits the request-file check to one real attempt per run.
     */
    private static boolean recordingPresetChecked;

    public EchtReplay() {
        super("echtreplay", "Echt-Replay", "Runden aufnehmen und wie mit der Replay Mod abspielen – echte Welt, Skins, Rüstung, Animationen", Category.STREAMER);
    }

    @Override public String icon() { return "camera"; }

    /**
     * Chooses the English or German text each time it is called, so a language switch takes effect
     * on the next refresh.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(KEEP.desc("Ältere Aufnahmen werden gelöscht (eine Runde braucht etwa 10–40 MB)"));
        add(GAME_SOUND.desc("Nimmt nur Minecraft auf, inklusive Hits und Blockgeräuschen. Musik wird beim Export automatisch abgemischt."));
        add(POV.desc("Zeichnet deine echte Spielansicht per Hardware-Encoder auf. Die Aufnahme lässt bei Überlast Bilder aus."));
        add(POV_STORAGE_GIB.desc("Speicherlimit für Originalvideos und Spielton. Vorhandene Originalaufnahmen bleiben erhalten.").visibleIf(POV::on));
        add(POV_FULL_HD.desc("Zeichnet bis zu 1080p60 auf, wenn das Spielbild mindestens 1920 × 1080 Pixel groß ist. Bei kleinerem Spielbild oder ausgeschaltetem Schalter nutzt die Aufnahme 720p.").visibleIf(POV::on));
        add(POV_FILM.desc("Welt, Hand und aktive Shader aufnehmen. Das HUD bleibt im Spiel sichtbar und wird nicht mit aufgenommen."));
        add(POV_CLEAN.desc("Die echte Hotbar, Hand und das Fadenkreuz mit aufnehmen. Chat, Scoreboard und zusätzliche Anzeigen bleiben aus dem Video.").visibleIf(() -> !POV_FILM.on()));
        // Errors from the preset are logged and shown as a toast rather than thrown out of the
        // button action.
        add(new ButtonSetting("originalPreset", "Echte POV mit Hotbar und Spielton", () -> {
            try {
                originalRecordingPreset();
                ToastHud.notice("Echte POV, Hotbar und Spielton sind aktiviert.", 0xFF22B8E6);
            } catch (Exception error) {
                BwLog.LOG.warn("Aufnahme-Einstellungen konnten nicht gespeichert werden", error);
                ToastHud.notice("Aufnahme-Einstellungen konnten nicht gespeichert werden.", 0xFFEF4444);
            }
        }));
        add(new InfoSetting("povState", "POV-Aufnahme", () -> Collections.singletonList(PovCapture.status())));
        // Rebuilt each time it is shown; size() calls list() again, so the folder and metadata are
        // read twice per refresh. The MB figure uses integer division, so 31457280 bytes shows as
        // 30 MB.
        add(new InfoSetting("list", "Aufnahmen", () -> {
            List<String> l = new ArrayList<>();
            List<Info> all = list();
            l.add("§7" + all.size() + tr(" Runden · ", " games · ") + size() / 1048576 + " MB");
            // Shows at most five titles, newest first, because list() sorts by start time.
            for (Info i : all.subList(0, Math.min(5, all.size())))
                l.add("§7• §f" + i.title());
            // The volatile field is read once, so the null check and the sawGame read apply to the
            // same segment.
            Segment s = seg;
            if (s != null && ON.on())
                l.add("§c● §7" + tr("nimmt auf", "recording") + (s.sawGame ? tr(" (Bedwars-Runde)", " (Bed Wars game)") : ""));
            return l;
        }).boxed());
        add(new ButtonSetting("open", "Aufnahmen ansehen", () -> Minecraft.func_71410_x().func_147108_a(new EchtReplayScreen(null))));
        add(new ButtonSetting("folder", "Ordner öffnen", () -> {
            // The folder is created first so the desktop open call has an existing directory to
            // show.
            try { dir().mkdirs(); Desktop.getDesktop().open(dir()); }
            catch (Exception e) { BwLog.LOG.warn("Replay-Ordner konnte nicht geöffnet werden", e); }
        }));
        SafeEvents.register(this);
    }

    /** Setzt die empfohlenen Aufnahme-Einstellungen und speichert sie. */
    private static void originalRecordingPreset() throws Exception {
        // The settings are changed inside the callback passed to ClientConfig.restoreCloud; any
        // exception propagates to the caller, which logs it.
        ClientConfig.restoreCloud(() -> {
            ON.set(true);
            POV.set(true);
            POV_FULL_HD.set(true);
            GAME_SOUND.set(true);
            POV_FILM.set(false);
            POV_CLEAN.set(true);
            // Examples: a limit of 48 stays 48, and a limit of 16 becomes 32.
            POV_STORAGE_GIB.set(Math.max(32d, POV_STORAGE_GIB.value()));
            return null;
        });
    }

    /** Wendet die Voreinstellung einmalig an, wenn im Konfigurationsordner die
     * Datei original-recording.request liegt, und loescht die Datei danach. */
    private static void requestedRecordingPreset() {
        // While the config directory is still null, this returns without setting the flag, so
        // later ticks try again. Once the flag is set, a failed attempt is not repeated in this
        // run.
        if (recordingPresetChecked || ClientConfig.dir() == null) return;
        recordingPresetChecked = true;
        File request = new File(ClientConfig.dir(), "original-recording.request");
        if (!request.isFile()) return;
        try {
            originalRecordingPreset();
            // The request file is deleted only after the preset has been applied; if applying
            // throws, the file stays in place for the next run.
            Files.delete(request.toPath());
            BwLog.LOG.info("Echte POV mit Hotbar und Spielton aktiviert");
        } catch (Exception error) {
            BwLog.LOG.warn("Angeforderte Aufnahme-Einstellungen konnten nicht angewendet werden", error);
        }
    }

    /** Ein Aufnahme-Segment (= eine Runde). Schreibt komprimiert in eine Datei. */
    static final class Segment implements Runnable {
        /**
         * The wall-clock start names the files and orders recordings. originNanos gives monotonic
         * offsets through milliseconds(), so record times are not affected by clock changes.
         */
        final long start = System.currentTimeMillis();
        final long originNanos = System.nanoTime();
        final File part, done;
        /** Aufnahme-Threads -> Schreib-Thread. */
        final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
        /**
         * closed is set by close(). sawGame decides whether a segment without a clip is kept.
         * failed is set by the writer on an exception, after which add() drops all data.
         */
        volatile boolean closed, sawGame, failed;
        volatile String map = ""; // Anzeigename, gesetzt in roundFinished()
        volatile int kills, finals, beds; // Stand am Ende, aus dem AiCoach-Log
        volatile boolean won;
        /**
         * Start millis of the AiCoach round, or 0 when no round result arrived; title() shows win
         * or loss only when it is nonzero, and forRound() matches on it.
         */
        volatile long roundId;
        /** milliseconds() beim Schliessen des Segments. */
        volatile long clipStopAt = -1L;
        /** Metadaten der fertigen Aufnahme, sobald finish() sie gespeichert hat. */
        Info clipInfo;
        boolean clipFinished;
        /**
         * Submissions collected while recording. finish() passes them to ClipOfDay.recorded once
         * the metadata is saved, and clears them in either case.
         */
        final List<ClipOfDay.Submission> dayClips = new ArrayList<>();
        /**
         * A synchronized list. Any iteration must hold its lock, as hasClip() and finish() do.
         */
        final List<String[]> marks = Collections.synchronizedList(new ArrayList<>());

        long milliseconds() {
            return (System.nanoTime() - originNanos) / 1_000_000L;
        }

        /** Merkt ein Ereignis zur Aufnahmezeit ({ms, typ, text}); nach dem
         * Schliessen wird nichts mehr angenommen. */
        void mark(String type, String text) {
            // The time is stored as a decimal string so each entry fits one String[]; finish()
            // parses it back to a long for the JSON.
            if (!closed) marks.add(new String[]{String.valueOf(milliseconds()), type, text});
        }

        boolean hasClip() {
            synchronized (marks) {
                // A single "C" mark is enough to keep a lobby or short segment in finish().
                for (String[] m : marks) if ("C".equals(m[1])) return true;
                return false;
            }
        }
        private final String self;
        private final String selfId;

        Segment(String self, String selfId) {
            this.self = self;
            this.selfId = selfId;
            // The constructor starts the writer at once, so the header is written even if no
            // record ever arrives.
            dir().mkdirs();
            this.done = new File(dir(), start + ".ascr");
            this.part = new File(dir(), start + ".ascr.part");
            // Daemon thread, so an unfinished recording does not keep the JVM alive.
            Thread t = new Thread(this, "ascend-echtreplay");
            t.setDaemon(true);
            t.start();
        }

        void add(byte kind, byte[] data) {
            // After close or a write failure, records are dropped without notice.
            if (closed || failed) return;
            // Offset from the segment start, narrowed to int; this holds about 24.8 days of
            // milliseconds before it wraps.
            int t = (int) milliseconds();
            // Record layout: a 4-byte big-endian time, a kind byte, a 4-byte big-endian payload
            // length, then the payload. Example: at 1500 ms with a 12-byte payload the header is
            // 00 00 05 DC, kind, 00 00 00 0C, giving 21 bytes in total.
            byte[] rec = new byte[9 + data.length];
            rec[0] = (byte) (t >>> 24);
            rec[1] = (byte) (t >>> 16);
            rec[2] = (byte) (t >>> 8);
            rec[3] = (byte) t;
            rec[4] = kind;
            rec[5] = (byte) (data.length >>> 24);
            rec[6] = (byte) (data.length >>> 16);
            rec[7] = (byte) (data.length >>> 8);
            rec[8] = (byte) data.length;
            System.arraycopy(data, 0, rec, 9, data.length);
            // The whole record is built before it is enqueued, so the writer never sees a partial
            // record.
            queue.add(rec);
        }

        @Override public void run() {
            // Records pass from the DataOutputStream through gzip and a buffer into the .part
            // file, with 64 KiB buffers at both stages. Closing the try block finishes the gzip
            // trailer before finish() renames the file.
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                    new BufferedOutputStream(new FileOutputStream(part), 65536), 65536))) {
                // writeUTF prefixes each string with a 2-byte length in modified UTF-8.
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(start);
                out.writeUTF(self);
                out.writeUTF(selfId);
                // Each pass writes everything queued; the thread sleeps 150 ms only after a pass
                // that found nothing.
                while (true) {
                    boolean any = false;
                    byte[] r;
                    while ((r = queue.poll()) != null) {
                        out.write(r);
                        any = true;
                    }
                    // Exiting needs both closed and an empty queue, so records still queued when
                    // close() ran are written first.
                    if (closed && queue.isEmpty()) break;
                    if (!any) Thread.sleep(150);
                }
            } catch (Exception e) {
                failed = true;
                BwLog.LOG.warn("Echt-Replay: Aufnahme abgebrochen: " + e);
            }
            // Runs after the stream is closed, so the file length and rename apply to complete
            // gzip data.
            finish();
        }

        private void finish() {
            // Measured when the writer finishes draining, so it is slightly later than clipStopAt.
            long dur = milliseconds();
            // Because && binds tighter than ||, the file is discarded if no game and no clip was
            // seen, or the write failed, or it is under 30 s with no clip and debugLocal off.
            // Example: a 20 s segment with a game but no clip is dropped; the same segment with a
            // clip is kept.
            if (!sawGame && !hasClip() || failed || dur < 30_000 && !debugLocal && !hasClip()) {
                // Lobby-Segment ohne Runde und ohne Clip, kurze Segmente oder
                // fehlgeschlagene Aufnahmen werden verworfen.
                part.delete();
                return;
            }
            // If the rename fails, the part file is removed and no metadata is written.
            if (!part.renameTo(done)) {
                part.delete();
                return;
            }
            // The keys written here are the ones Info reads back, with the same defaults.
            JsonObject o = new JsonObject();
            o.addProperty("start", start);
            o.addProperty("duration", dur);
            o.addProperty("map", map);
            o.addProperty("won", won);
            o.addProperty("kills", kills);
            o.addProperty("finals", finals);
            o.addProperty("beds", beds);
            o.addProperty("round", roundId);
            o.addProperty("self", self);
            // Read after the rename, so it is the final compressed size.
            o.addProperty("size", done.length());
            JsonArray ma = new JsonArray();
            synchronized (marks) {
                for (String[] m : marks) {
                    JsonArray e = new JsonArray();
                    e.add(new JsonPrimitive(Long.parseLong(m[0])));
                    e.add(new JsonPrimitive(m[1]));
                    e.add(new JsonPrimitive(m[2]));
                    ma.add(e);
                }
            }
            o.add("marks", ma);
            // Without saved metadata no Info is built, so waiting day clips are cleared without
            // being passed to ClipOfDay.
            boolean clipMetaSaved = false;
            try {
                JsonFiles.writeAtomic(new File(dir(), start + ".json"), o.toString());
                clipMetaSaved = true;
            } catch (Exception e) {
                BwLog.LOG.warn("Echt-Replay: Infos nicht gespeichert: " + e);
            }
            BwLog.LOG.info("Echt-Replay gespeichert: " + done.getName() + " (" + (done.length() / 1024) + " KB, " + (dur / 1000) + " s)");
            // Locking the segment itself makes clipFinished, clipInfo and the handed-off dayClips
            // change together for any code that holds the same lock.
            synchronized (this) {
                clipFinished = true;
                if (clipMetaSaved) {
                    clipInfo = new Info(done, o);
                    // Waehrend der Aufnahme eingereichte Tagesclips bekommen jetzt die fertige Aufnahme
                    for (ClipOfDay.Submission clip : dayClips) ClipOfDay.recorded(clip, clipInfo);
                }
                dayClips.clear();
            }
            // Pruning runs on the writer thread after each kept recording.
            cleanup();
        }

    }

    /** Paketklassen, die schon einmal nicht aufgenommen werden konnten (nur einmal loggen). */
    static final Set<String> FAILED = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Fuer die Selbsttests: zeichnet auch auf localhost auf. */
    public static volatile boolean debugLocal;
    /**
     * Values last seen for the current AiCoach round; marks() emits one mark for each step by
     * which the round's counters exceed them.
     */
    private static AiCoach.RoundLog markRound;
    private static int mKills, mFinals, mBeds, mDeaths;
    private static boolean mBedLost;
    /**
     * Wall-clock times for the 5 s multi-kill window and the 8 s cooldown shared by all automatic
     * clips.
     */
    private static long lastKillAt, lastAutoClip;

    /** Liest jedes eingehende Paket vor dem Packet-Handler mit. */
    static final class Recorder extends ChannelInboundHandlerAdapter {
        @Override public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            try {
                // Nothing is recorded while a replay is playing.
                if (msg instanceof Packet && ON.on() && !EchtReplayPlayer.playing())
                    record((Packet<?>) msg);
            } catch (Throwable t) {
                // Ein einzelnes nicht kodierbares Paket darf die Aufnahme nicht beenden
                if (msg != null && FAILED.add(msg.getClass().getName()))
                    BwLog.LOG.warn("Echt-Replay: " + msg.getClass().getSimpleName() + " nicht aufnehmbar: " + t);
            }
            // The packet is always forwarded after the try block, so the game receives it even
            // when recording threw.
            super.channelRead(ctx, msg);
        }
    }

    /**
     * The new segment is created before the packet is added, so a join packet becomes the first
     * record of its segment. For a respawn, the synthetic join and tab snapshot come first, then
     * the respawn packet itself.
     */
    static void record(Packet<?> p) throws Exception {
        if (p instanceof S01PacketJoinGame
                || p instanceof S07PacketRespawn)
            newSegment(p);
        // Read after newSegment(), so the triggering packet lands in the new segment.
        Segment s = seg;
        if (s != null) s.add(PACKET, encode(p));
    }

    /** Kodiert ein Paket wie die Aufnahme, ohne laufendes Segment. */
    public static byte[] debugEncode(Packet<?> p) throws Exception {
        return encode(p);
    }

    /**
     * The ID is written as a 4-byte int, not a varint. If the lookup returns null, the unboxing in
     * writeInt throws, and Recorder logs that once per packet class.
     */
    static byte[] encode(Packet<?> p) throws Exception {
        // Paket-ID als int, danach die Paketdaten
        Integer id = EnumConnectionState.PLAY
                .func_179246_a(EnumPacketDirection.CLIENTBOUND, p);
        PacketBuffer b = new PacketBuffer(Unpooled.buffer());
        b.writeInt(id);
        // Spieler- und Mob-Spawn werden von Hand geschrieben, mit der
        // Metadatenliste, die das empfangene Paket mitbringt.
        if (p instanceof S0CPacketSpawnPlayer)
            writeSpawnPlayer((S0CPacketSpawnPlayer) p, b);
        else if (p instanceof S0FPacketSpawnMob)
            writeSpawnMob((S0FPacketSpawnMob) p, b);
        else p.func_148840_b(b);
        // Only the readable bytes are copied, then the buffer is released, so it must not be used
        // afterwards.
        byte[] out = new byte[b.readableBytes()];
        b.readBytes(out);
        b.release();
        return out;
    }

    /** Spieler-Spawn mit der empfangenen Metadatenliste. */
    static void writeSpawnPlayer(S0CPacketSpawnPlayer p, PacketBuffer b) throws IOException {
        b.func_150787_b(p.func_148943_d()); // entity id
        b.func_179252_a(p.func_179819_c()); // uuid
        // Koordinaten als Festkomma-Ints (x32)
        b.writeInt(p.func_148942_f()); // x fixed
        b.writeInt(p.func_148949_g()); // y fixed
        b.writeInt(p.func_148946_h()); // z fixed
        b.writeByte(p.func_148941_i()); // yaw
        b.writeByte(p.func_148945_j()); // pitch
        b.writeShort(p.func_148947_k()); // held item
        DataWatcher.func_151507_a(p.func_148944_c(), b);
    }

    /** Mob-Spawn mit der empfangenen Metadatenliste. */
    static void writeSpawnMob(S0FPacketSpawnMob p, PacketBuffer b) throws IOException {
        b.func_150787_b(p.func_149024_d()); // entity id
        // Masked to the low 8 bits before writing.
        b.writeByte(p.func_149025_e() & 255); // type
        // fixed-point, siehe oben
        b.writeInt(p.func_149023_f());
        b.writeInt(p.func_149034_g());
        b.writeInt(p.func_149029_h());
        b.writeByte(p.func_149028_l()); // yaw
        b.writeByte(p.func_149030_m()); // pitch
        b.writeByte(p.func_149032_n()); // head pitch
        b.writeShort(p.func_149026_i()); // velocity
        b.writeShort(p.func_149033_j());
        b.writeShort(p.func_149031_k());
        DataWatcher.func_151507_a(p.func_149027_c(), b);
    }

    /**
     * Synchronized with close(). The old segment is closed first; its writer finishes on its own
     * thread while the new one starts.
     */
    private static synchronized void newSegment(Packet<?> p) throws Exception {
        Minecraft mc = Minecraft.func_71410_x();
        close();
        // The two identity strings passed here become the file header's self and selfId.
        Segment s = new Segment(mc.func_110432_I().func_111285_a(), mc.func_110432_I().func_148255_b());
        if (p instanceof S07PacketRespawn) {
            // Weltwechsel per Respawn: das neue Segment beginnt mit einem kuenstlichen Join
            S07PacketRespawn r = (S07PacketRespawn) p;
            // Uses 0 as the entity ID when no player object exists yet.
            int id = mc.field_71439_g != null ? mc.field_71439_g.func_145782_y() : 0;
            // The synthetic join is built from the respawn packet's fields, so playback can start
            // this segment without the original join.
            s.add(PACKET, encode(new S01PacketJoinGame(id, r.func_149083_e(), false,
                    r.func_149082_c(), r.func_149081_d(), 100, r.func_149080_f(), false)));
            // Tab-Eintraege kommen sonst nur als Delta rein: ohne den Snapshot
            // haette das neue Segment eine leere Spielerliste
            byte[] tab = tabSnapshot(mc);
            if (tab != null) s.add(PACKET, tab);
        }
        // Clearing the caches makes the first tick of the new segment write a full GEAR record.
        lastGear = new ItemStack[5];
        lastInventory = new ItemStack[36];
        inventoryRecorded = false;
        // Published last, so other threads see the segment only after its opening records are
        // queued.
        seg = s;
    }

    /** Vollstaendige Tab-Eintraege als PLAYER_INFO/ADD_PLAYER. */
    private static byte[] tabSnapshot(Minecraft mc) {
        try {
            if (mc.func_147114_u() == null) return null;
            // Entries are copied into a new list before encoding.
            List<NetworkPlayerInfo> l = new ArrayList<>(mc.func_147114_u().func_175106_d());
            PacketBuffer b = new PacketBuffer(Unpooled.buffer());
            // Written as an int, the same way encode() writes IDs, so playback reads both kinds of
            // packet record alike.
            b.writeInt(56); // Paket-ID von S38PacketPlayerListItem
            b.func_150787_b(0); // ADD_PLAYER
            // For each entry the layout is UUID, name, a property count, then name, value and
            // optional signature per property, two varints, and an optional display name.
            b.func_150787_b(l.size());
            for (NetworkPlayerInfo i : l) {
                GameProfile g = i.func_178845_a();
                b.func_179252_a(g.getId());
                b.func_180714_a(g.getName());
                b.func_150787_b(g.getProperties().size());
                for (Property pr : g.getProperties().values()) {
                    b.func_180714_a(pr.getName());
                    b.func_180714_a(pr.getValue());
                    b.writeBoolean(pr.hasSignature());
                    if (pr.hasSignature()) b.func_180714_a(pr.getSignature());
                }
                // A null from the first call is written as 0.
                b.func_150787_b(i.func_178848_b() == null ? 0 : i.func_178848_b().func_77148_a());
                b.func_150787_b(i.func_178853_c());
                b.writeBoolean(i.func_178854_k() != null);
                if (i.func_178854_k() != null) b.func_179256_a(i.func_178854_k());
            }
            byte[] out = new byte[b.readableBytes()];
            b.readBytes(out);
            b.release();
            return out;
        } catch (Exception e) {
            BwLog.LOG.warn("Echt-Replay: Tab-Liste nicht aufgenommen: " + e);
            return null;
        }
    }

    /** Beendet das aktuelle Segment; der Schreib-Thread leert die Warteschlange und schliesst ab. */
    static synchronized void close() {
        // seg is cleared first so producers stop finding the segment, and clipStopAt is set before
        // closed releases the writer.
        Segment s = seg;
        seg = null;
        if (s != null) {
            s.clipStopAt = s.milliseconds();
            s.closed = true;
        }
    }

    // --- Aufnahme-Haken: Paket-Pipeline, Selbst-Bewegung, Gear -------------

    private static void inject(NetworkManager nm) {
        // Errors are logged, not thrown, so connecting goes on without recording.
        try {
            if (nm == null || nm.channel() == null) return;
            ChannelPipeline pl = nm.channel().pipeline();
            // Returns if a handler with this name already exists, which makes repeated calls from
            // connect and world-change harmless.
            if (pl.get(NAME) != null) return;
            // Vor dem packet_handler einhaengen, damit die Pakete schon dekodiert sind
            if (pl.get("packet_handler") != null)
                pl.addBefore("packet_handler", NAME, new Recorder());
            else
                pl.addLast(NAME, new Recorder());
            BwLog.LOG.info("Echt-Replay: Aufnahme bereit");
        } catch (Throwable t) {
            BwLog.LOG.warn("Echt-Replay: konnte sich nicht einhängen", t);
        }
    }

    @SubscribeEvent public void onConnect(FMLNetworkEvent.ClientConnectedToServerEvent e) {
        // Only hooks into remote connections unless debugLocal is set, and never during playback.
        if ((!e.isLocal || debugLocal) && !EchtReplayPlayer.playing()) inject(e.manager);
    }

    @SubscribeEvent public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent e) {
        // Disconnecting ends the segment unless a replay is playing.
        if (!EchtReplayPlayer.playing()) close();
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase == TickEvent.Phase.END) {
            // Cheap after its first real check because of recordingPresetChecked.
            requestedRecordingPreset();
            // Runs once, on the first END tick after the config directory exists.
            if (!videoReady && ClientConfig.dir() != null) {
                // Video und Musik erst vorbereiten, wenn die Konfiguration geladen ist
                videoReady = true;
                PovCapture.prepare();
                MontageMusic.restoreChoice();
            }
            Segment capture = seg;
            // Passes the segment's clocks, or 0 when there is none, so video timing can follow
            // record times. The third argument is true only when every listed condition holds,
            // including a Bed Wars game or debugLocal.
            PovCapture.tick(capture == null ? 0L : capture.start,
                    capture == null ? 0L : capture.originNanos,
                    ON.on() && POV.on() && capture != null && !capture.closed
                            && !EchtReplayPlayer.playing() && mc.field_71439_g != null
                            && mc.field_71441_e != null && (debugLocal || Bedwars.inGame(mc))
                            && !VideoRender.active(),
                    PovCapture.focused() && mc.field_71462_r == null,
                    mc.field_71462_r instanceof GuiContainer
                            && Display.isActive());
        }
        // Everything below runs only in the END phase and never during playback.
        if (e.phase != TickEvent.Phase.END || EchtReplayPlayer.playing()) return;
        if (mc.field_71441_e != lastWorld) {
            // Weltwechsel: Aufnahme-Handler einhaengen, falls er an dieser Verbindung noch fehlt
            lastWorld = mc.field_71441_e;
            // Re-injects on a world change for remote servers, or for local ones with debugLocal.
            if (mc.field_71441_e != null && (!mc.func_71356_B() || debugLocal) && mc.func_147114_u() != null)
                inject(mc.func_147114_u().func_147298_b());
        }
        Segment s = seg;
        if (s == null || mc.field_71439_g == null || mc.field_71441_e == null) return;
        // Once set, sawGame stays true for the rest of the segment.
        if (Bedwars.inGame(mc)) s.sawGame = true;
        marks(s);
        try {
            // One SELF record is written per client tick.
            s.add(SELF, selfData(mc.field_71439_g, mc.field_71442_b));
            ReplayLocalActions.captureHand(s, mc);
            ItemStack[] gear = {mc.field_71439_g.func_70694_bm(), mc.field_71439_g.func_82169_q(0),
                    mc.field_71439_g.func_82169_q(1), mc.field_71439_g.func_82169_q(2), mc.field_71439_g.func_82169_q(3)};
            // Hand, Ruestung und Inventar nur aufnehmen, wenn sich etwas geaendert hat
            boolean changed = !inventoryRecorded;
            for (int i = 0; i < 5; i++) changed |= !ItemStack.func_77989_b(gear[i], lastGear[i]);
            for (int i = 0; i < 36; i++)
                changed |= !ItemStack.func_77989_b(mc.field_71439_g.field_71071_by.field_70462_a[i], lastInventory[i]);
            if (changed) {
                PacketBuffer g = new PacketBuffer(Unpooled.buffer(64));
                // The GEAR payload holds 41 stacks in a fixed order: the 5 gear slots, then the 36
                // inventory slots.
                for (int i = 0; i < 5; i++) {
                    g.func_150788_a(gear[i]);
                    lastGear[i] = gear[i] == null ? null : gear[i].func_77946_l();
                }
                for (int i = 0; i < 36; i++) {
                    ItemStack item = mc.field_71439_g.field_71071_by.field_70462_a[i];
                    g.func_150788_a(item);
                    lastInventory[i] = item == null ? null : item.func_77946_l();
                }
                inventoryRecorded = true;
                s.add(GEAR, bytes(g));
            }
        } catch (Exception ex) {
            BwLog.LOG.warn("Echt-Replay: eigene Bewegung nicht aufgenommen: " + ex);
        }
    }

    /** Eigener Zustand ohne Abbaufortschritt. */
    static byte[] selfData(EntityPlayer player) {
        // Passes a null controller on to ReplayBlockBreak.write.
        return selfData(player, null);
    }

    /** Position, Blick, Zustandsflags, Leben, Hunger, Slot, Geschwindigkeit,
     * Fallhoehe, Effekte und Abbaufortschritt des Spielers. */
    private static byte[] selfData(EntityPlayer player,
                                   PlayerControllerMP controller) {
        // Layout: three position doubles, two floats, the flag byte, a float, two bytes, three
        // velocity doubles, a fall float, an effect count, six bytes per effect, then block-break
        // data. The fixed part is 68 bytes, so the buffer grows past its initial 40; two effects
        // bring it to 80 before the break data.
        PacketBuffer b = new PacketBuffer(Unpooled.buffer(40));
        b.writeDouble(player.field_70165_t); b.writeDouble(player.field_70163_u); b.writeDouble(player.field_70161_v);
        b.writeFloat(player.field_70177_z); b.writeFloat(player.field_70125_A);
        int f = (player.func_70093_af() ? F_SNEAK : 0) | (player.func_70051_ag() ? F_SPRINT : 0)
                | (player.field_82175_bq && player.field_110158_av == 0 ? F_SWING : 0) | (player.field_70122_E ? F_GROUND : 0)
                | (player.func_71039_bw() ? F_USE : 0) | (player.func_82150_aj() ? F_INVIS : 0);
        b.writeByte(f);
        b.writeFloat(player.func_110143_aJ());
        b.writeByte(player.func_71024_bL().func_75116_a());
        b.writeByte(player.field_71071_by.field_70461_c);
        // Geschwindigkeit
        b.writeDouble(player.field_70159_w); b.writeDouble(player.field_70181_x); b.writeDouble(player.field_70179_y);
        b.writeFloat(player.field_70143_R); // Fallhoehe
        // Effekte: id, Stufe, Dauer
        b.writeByte(player.func_70651_bq().size());
        for (PotionEffect effect : player.func_70651_bq()) {
            b.writeByte(effect.func_76456_a()); b.writeByte(effect.func_76458_c()); b.writeInt(effect.func_76459_b());
        }
        // Abbaufortschritt
        ReplayBlockBreak.write(b, controller);
        return bytes(b);
    }

    /** Am Ende jedes Frames aufnehmen, wenn weder Film- noch sauberer Modus aktiv ist. */
    @SubscribeEvent public void onCaptureFrame(TickEvent.RenderTickEvent tick) {
        // The START phase only resets the film flag. In the default mode, with neither film nor
        // clean on, the frame is taken at END, after the HUD is drawn.
        if (tick.phase == TickEvent.Phase.START) { filmFrameCaptured = false; return; }
        if (!POV_FILM.on() && !POV_CLEAN.on()) PovCapture.frame();
    }

    /** Filmmodus: nimmt das Weltbild vor den Post-Effekten auf, hoechstens einmal pro Frame. */
    public static void captureWorldFrame() {
        if (!ON.on() || !POV_FILM.on() || filmFrameCaptured) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Mit aktivem Shader und sichtbarem HUD erst in captureBeforeHud aufnehmen,
        // damit der Shader mit im Bild ist.
        if (!mc.field_71474_y.field_74319_N && mc.field_71460_t != null && mc.field_71460_t.func_147702_a()) return;
        PovCapture.beforePostEffects();
        filmFrameCaptured = true;
    }

    /** Filmmodus: nimmt das Bild direkt vor dem HUD auf. */
    public static void captureBeforeHud() {
        if (ON.on() && POV_FILM.on() && !filmFrameCaptured) {
            PovCapture.beforeHud();
            filmFrameCaptured = true;
        }
    }

    /** Namensschilder ausblenden, solange die Aufnahme saubere Bilder verlangt. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onCaptureName(RenderLivingEvent.Specials.Pre<?> e) {
        // Cancels name-tag rendering while PovCapture asks for clean visuals.
        if (PovCapture.cleanVisuals()) e.setCanceled(true);
    }

    /** Sauberer Modus: Bild vor dem Text-Overlay aufnehmen. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onCleanCapture(RenderGameOverlayEvent.Text e) {
        if (!POV_FILM.on() && POV_CLEAN.on()) PovCapture.frame();
    }

    /** Traegt Kills, Finals, Betten und Tode der laufenden AiCoach-Runde live als
     * Marken ein und setzt bei Bedarf automatische Clips. */
    private static void marks(Segment s) {
        AiCoach.RoundLog r = AiCoach.currentRound();
        if (r == null) { markRound = null; return; }
        // When a new round appears, the counters adopt its current values without marking
        // anything, so events from before this segment saw the round produce no marks.
        if (r != markRound) { markRound = r; mKills = r.kills; mFinals = r.finals; mBeds = r.beds; mDeaths = r.deaths.size(); mBedLost = r.bedLostSec >= 0; return; }
        long nowMs = System.currentTimeMillis();
        // A kill within 5 s of the previous one asks for a multi-kill clip. Example: kills at 0 s
        // and 3 s trigger it on the second kill; several kills in one tick share nowMs, and
        // autoClip's cooldown lets only one through.
        while (mKills < r.kills) { s.mark("K", "Kill"); if (nowMs - lastKillAt < 5000 && AscendClips.autoMulti()) autoClip(s, tr("Mehrfach-Kill", "Multi kill")); lastKillAt = nowMs; mKills++; }
        while (mFinals < r.finals) { s.mark("F", "Final Kill"); if (AscendClips.autoFinal()) autoClip(s, "Final Kill"); mFinals++; }
        while (mBeds < r.beds) { s.mark("B", tr("Bett zerstört", "Bed destroyed")); if (AscendClips.autoBed()) autoClip(s, tr("Bett zerstört", "Bed destroyed")); mBeds++; }
        // Deaths are taken in list order by index; the text combines the death kind with the
        // killer and cause when present.
        while (mDeaths < r.deaths.size()) {
            AiCoach.Death d = r.deaths.get(mDeaths);
            s.mark("D", (d.finalDeath ? tr("Finaler Tod", "Final death") : tr("Tod", "Death")) + (d.killer != null ? tr(" durch ", " by ") + d.killer : "") + (d.cause != null && !d.cause.isEmpty() ? " (" + d.cause + ")" : ""));
            mDeaths++;
        }
        // The bed-loss mark is emitted at most once per round.
        if (!mBedLost && r.bedLostSec >= 0) { mBedLost = true; s.mark("L", tr("Eigenes Bett verloren", "Own bed lost")); }
    }

    private static void autoClip(Segment s, String title) {
        long now = System.currentTimeMillis();
        // The 8 s cooldown applies across multi-kill, final-kill and bed clips together.
        if (now - lastAutoClip < 8000) return;
        lastAutoClip = now;
        // Stores "seconds|title", which Info.clips() splits back into its parts.
        s.mark("C", AscendClips.seconds() + "|" + title);
    }

    /** Setzt eine Clip-Marke ("sekunden|titel") in die laufende Aufnahme;
     * false, wenn gerade nicht aufgenommen wird. */
    public static boolean clipNow(int seconds, String title) {
        Segment s = seg;
        // Returns false when there is no open segment or the module is off, so callers know no
        // mark was set.
        if (s == null || s.closed || !ON.on()) return false;
        s.mark("C", seconds + "|" + title);
        return true;
    }

    /** Entfernt eine Clip-Marke aus den Metadaten einer Aufnahme. */
    public static void removeClip(Info info, long ms) {
        // The metadata name comes from replacing ".ascr" in the file name, for example 123.ascr
        // becomes 123.json.
        File meta = new File(dir(), info.file.getName().replace(".ascr", ".json"));
        try {
            JsonObject o = new JsonParser().parse(JsonFiles.read(meta)).getAsJsonObject();
            JsonArray out = new JsonArray();
            for (JsonElement e : o.getAsJsonArray("marks")) {
                JsonArray a = e.getAsJsonArray();
                // Drops every clip mark at exactly that time; marks of other types at the same
                // time stay.
                if ("C".equals(a.get(1).getAsString()) && a.get(0).getAsLong() == ms)
                    continue;
                out.add(a);
            }
            o.add("marks", out);
            JsonFiles.writeAtomic(meta, o.toString());
            // ClipOfDay is told only after the rewritten file is saved; any failure is logged and
            // leaves the file as it was.
            ClipOfDay.removed(info, ms);
        } catch (Exception e) { BwLog.LOG.warn("Clip nicht gelöscht: " + e); }
    }

    /**
     * Copies the readable bytes and releases the buffer, so the caller must not use the buffer
     * afterwards.
     */
    private static byte[] bytes(PacketBuffer b) {
        byte[] out = new byte[b.readableBytes()];
        b.readBytes(out);
        b.release();
        return out;
    }

    /** Uebernimmt das Rundenergebnis aus AiCoach in das laufende Segment. */
    static void roundFinished(AiCoach.RoundLog r) {
        Segment s = seg;
        // Simulated rounds, or results arriving with no open segment, are ignored.
        if (s == null || r == null || r.sim) return;
        s.sawGame = true;
        s.map = r.map == null ? "" : Bedwars.cleanMapName(r.map);
        s.won = r.won;
        s.kills = r.kills;
        s.finals = r.finals;
        s.beds = r.beds;
        // A nonzero round ID makes title() show win or loss, and lets forRound() find this
        // recording directly.
        s.roundId = r.startMillis();
    }

    // --- Index der gespeicherten Aufnahmen ---------------------------------

    /** Daten einer gespeicherten Aufnahme, wie sie der Player braucht. */
    public static final class Info {
        public final File file;
        public final long start, duration, round;
        public final String map;
        public final boolean won;
        public final int kills, finals, beds;
        /** {timeMs, type, text} -- siehe {@link Segment#mark}. */
        public final List<Object[]> marks = new ArrayList<>();

        /**
         * Missing keys fall back to 0, "" or false, so a recording whose only known value is the
         * start parsed from its file name still loads.
         */
        Info(File f, JsonObject o) {
            file = f;
            start = o.has("start") ? o.get("start").getAsLong() : 0;
            duration = o.has("duration") ? o.get("duration").getAsLong() : 0;
            round = o.has("round") ? o.get("round").getAsLong() : 0;
            map = o.has("map") ? o.get("map").getAsString() : "";
            won = o.has("won") && o.get("won").getAsBoolean();
            kills = o.has("kills") ? o.get("kills").getAsInt() : 0;
            finals = o.has("finals") ? o.get("finals").getAsInt() : 0;
            beds = o.has("beds") ? o.get("beds").getAsInt() : 0;
            if (o.has("marks"))
                for (JsonElement e : o.getAsJsonArray("marks")) {
                    JsonArray a = e.getAsJsonArray();
                    marks.add(new Object[]{a.get(0).getAsLong(), a.get(1).getAsString(), a.get(2).getAsString()});
                }
        }

        /** Clip-Momente: {timeMs, dauerSek, titel}; ohne lesbare Dauer gelten 30 s. */
        public List<Object[]> clips() {
            List<Object[]> out = new ArrayList<>();
            for (Object[] m : marks)
                if ("C".equals(m[1])) {
                    String t = (String) m[2];
                    int bar = t.indexOf('|');
                    int sec = 30;
                    try { sec = Integer.parseInt(bar < 0 ? t : t.substring(0, bar)); } catch (NumberFormatException ignored) {}
                    out.add(new Object[]{m[0], sec, bar < 0 ? "Clip" : t.substring(bar + 1)});
                }
            return out;
        }

        public boolean hasClip() {
            for (Object[] m : marks)
                if ("C".equals(m[1])) return true;
            return false;
        }

        public String title() {
            // The date pattern and locale follow the current language, and a new formatter is
            // created on each call.
            String when = new SimpleDateFormat(
                    Lang.english() ? "MMM d, HH:mm" : "d. MMM, HH:mm",
                    Lang.english() ? Locale.ENGLISH : Locale.GERMANY).format(new Date(start));
            return (map.isEmpty() ? "Bedwars" : map) + " \u00a78\u00b7 \u00a77" + when
                    + " \u00a78\u00b7 \u00a77" + (duration / 60000) + ":" + String.format("%02d", (duration / 1000) % 60)
                    + (round > 0 ? (won ? " \u00a7g" + tr("Sieg", "Win") : " \u00a7h" + tr("Niederlage", "Loss")) : "");
        }
    }

    /** Alle Aufnahmen, neueste zuerst. */
    public static List<Info> list() {
        List<Info> out = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, which gives an empty list.
        File[] fs = dir().listFiles((d, n) -> n.endsWith(".ascr"));
        if (fs == null) return out;
        for (File f : fs) {
            JsonObject o = new JsonObject();
            File meta = new File(dir(), f.getName().replace(".ascr", ".json"));
            try {
                // Without a JSON file, the start is parsed from the name, for example 123.ascr
                // gives 123. Files whose metadata or name cannot be parsed are skipped.
                if (meta.isFile()) o = new JsonParser().parse(JsonFiles.read(meta)).getAsJsonObject();
                else o.addProperty("start", Long.parseLong(f.getName().replace(".ascr", "")));
            } catch (Exception ignored) { continue; }
            out.add(new Info(f, o));
        }
        // Sorted newest first by start time; cleanup() and the settings panel rely on this order.
        out.sort((a, b) -> Long.compare(b.start, a.start));
        return out;
    }

    /** Das Replay zu einer Round-ID (fuer den "Replay ansehen"-Knopf aus den
     * Statistiken); ohne gespeicherte Round-ID zaehlt, ob die Runde in den
     * Zeitraum der Aufnahme faellt. Null, wenn es keins gibt. */
    public static Info forRound(long roundId) {
        for (Info i : list())
            if (i.round == roundId || (roundId > 0 && i.round == 0 && roundId >= i.start && roundId <= i.start + i.duration))
                return i;
        return null;
    }

    private static long size() {
        long n = 0;
        // Adds up only the .ascr files; metadata files are not counted.
        for (Info i : list()) n += i.file.length();
        return n;
    }

    /** Loescht alte Aufnahmen: archivierte POV-Runden bleiben, dazu bis zu 60
     * Aufnahmen mit Clip, {@link #KEEP} ohne Clip und alles, was ClipOfDay noch
     * braucht. */
    static void cleanup() {
        // Because list() is newest first, the counters keep the newest recordings.
        List<Info> all = list(); // neueste zuerst
        int plain = 0, clipped = 0;
        Set<Long> archived = PovCapture.archivedRounds(PovCapture.dir());
        for (Info in : all) {
            // Rounds archived by PovCapture are skipped and do not count toward either limit.
            if (archived.contains(in.start)) continue;
            boolean keep;
            if (in.hasClip()) {
                // Recordings with clips and recordings without clips are counted separately.
                // Example: with KEEP at 15 and 20 clip-less recordings, the 5 oldest are deleted
                // unless ClipOfDay still needs them.
                keep = ++clipped <= 60;
            } else keep = ++plain <= (int) KEEP.value();
            // The JSON is deleted only when deleting the recording itself succeeded.
            if (!keep && !ClipOfDay.keeps(in) && in.file.delete())
                new File(dir(), in.file.getName().replace(".ascr", ".json")).delete();
        }
        // Liegengebliebene .part-Dateien nach einem Tag loeschen, ausser der laufenden
        File[] parts = dir().listFiles((d, n) -> n.endsWith(".part"));
        // Part files older than 24 hours are deleted, except the one the current segment is
        // writing.
        for (File p : parts == null ? new File[0] : parts)
            if (System.currentTimeMillis() - p.lastModified() > 24L * 60 * 60 * 1000
                    && (seg == null || !p.equals(seg.part)))
                p.delete();
    }

    // --- Selbsttest

    /** Simuliert ein kontrolliertes Beenden der eigenen Aufnahme. */
    public static boolean debugFinish(String map) {
        Segment s = seg;
        if (s == null) return false;
        // Setting sawGame passes the no-game test in finish(); the 30 s minimum still applies
        // unless debugLocal or a clip mark is present.
        s.sawGame = true;
        s.map = map;
        s.roundId = s.start; // kein echtes Log dahinter
        s.won = true;
        close();
        return true;
    }

    /** Testmarkierung in die laufende Aufnahme. */
    public static void debugMark(String type, String text) {
        Segment s = seg;
        if (s != null) s.mark(type, text);
    }

    /** Zustand der laufenden Aufnahme als Text. */
    public static String debugState() {
        Segment s = seg;
        // Reports elapsed milliseconds and how many records are still waiting for the writer.
        return s == null ? "keine Aufnahme"
                : "Aufnahme seit " + s.milliseconds() + " ms, Warteschlange " + s.queue.size();
    }

    static List<String> debugKinds() {
        // Names three of the five kind constants; LOCAL_BLOCK and HAND are not in this list.
        return Arrays.asList("PACKET", "SELF", "GEAR");
    }

}
