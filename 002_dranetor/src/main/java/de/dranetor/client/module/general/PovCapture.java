/*
 * Records the player's view into per-round MP4 files and manages the saved clips. prepare() probes
 * ffmpeg hardware encoders on a background thread, and tick() starts or stops a Session according
 * to round, options and storage. The render hooks call frame(stage), which letterboxes the current
 * viewport into an offscreen framebuffer and reads it back through two fenced PBOs. Filled byte
 * arrays pass through the session's queue to its encoder thread, which pipes them to ffmpeg,
 * repeats frames to cover gaps and then writes JSON metadata. The arrays return to the session's
 * free pool for reuse. sources(), archivedRounds() and discard() read and remove the stored files.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.JsonFiles;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.opengl.GLSync;

/**
 * Records the player's view as already-letterboxed RGB frames, read back
 * asynchronously through PBOs and encoded by a hardware H.264 encoder in ffmpeg.
 */
public final class PovCapture {

    private static final int FPS = 60;
    /**
     * Bytes per GiB (1,073,741,824). Used for the free-space floor and to turn the storage
     * option's GiB value into bytes.
     */
    static final long GIB = 1024L * 1024L * 1024L;
    // No new recording starts while less than 4 GiB remain on the video drive.
    private static final long MIN_FREE_SPACE = 4L * GIB;
    /**
     * Nanoseconds per output frame: 1_000_000_000 / 60 = 16_666_666, which paces the capture
     * clock.
     */
    private static final long STEP = 1_000_000_000L / FPS;

    /**
     * Opaque black clear color for the letterbox bars. The static block flips it so position 0 and
     * limit 4 are ready for glClearBuffer.
     */
    private static final FloatBuffer BLACK = BufferUtils.createFloatBuffer(4);

    static {
        BLACK.put(new float[] {0, 0, 0, 1}).flip();
    }

    /**
     * ffmpeg encoder name picked by the probe, or null when no candidate passed. tick() never
     * starts a session while it is null.
     */
    private static volatile String encoder;
    /**
     * User-facing text returned by status() whenever no running session overrides it.
     */
    private static volatile String status = "Hardware wird geprüft";
    // Set when an encoder passed the 1080p probe; otherwise only 720p is probed.
    private static volatile boolean encoderFullHd;
    /**
     * True while the probe thread runs. prepare() and tick() both hold back during that time.
     */
    private static volatile boolean probing;
    // Set once a probe was started; toolInstalled() clears it to probe again.
    private static volatile boolean attempted;
    /**
     * Keeps the shutdown hook to a single registration. It is read and written only inside
     * synchronized prepare().
     */
    private static boolean hookInstalled;
    // Set after a runtime failure; toolInstalled() clears it again.
    private static volatile boolean disabled;
    /**
     * Sessions whose encoder thread has not finished yet. This can be a closing session plus the
     * current one, and tick() caps the set at two.
     */
    private static final Set<Session> writers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Session that frame() feeds. Null when nothing is recording.
     */
    private static volatile Session current;
    /**
     * Storage limit (bytes) in force when storage last blocked recording, or 0 when not blocked.
     * checkedStorageAt holds the nanoTime of that check.
     */
    private static long blockedLimit;
    private static long checkedStorageAt;
    /**
     * Offscreen framebuffer and texture at the session's size. 0 means not allocated: frame()
     * creates them lazily and stop() deletes them.
     */
    private static int targetFbo;
    private static int targetTexture;

    /**
     * One captured image. time is the System.nanoTime of the readback request. stage is 0 for the
     * final image, 1 before the HUD and 2 before post effects.
     */
    private static final class Frame {
        final long time;
        final byte[] rgb;
        final int stage;

        Frame(long time, byte[] rgb, int stage) {
            this.time = time;
            this.rgb = rgb;
            this.stage = stage;
        }
    }

    /**
     * One recording, run on its own encoder thread. Options are copied at construction so tick()
     * can notice a later change and restart. Byte arrays circulate between free, frame() and
     * queue, so at most four frame buffers exist per session.
     */
    private static final class Session implements Runnable {
        final long round;
        final long origin;
        final boolean fullHd;
        final int width;
        final int height;
        final int bytesPerFrame;
        // A project unit's textures and shader options are part of its
        // photographic identity. Metadata lets a render select the same
        // material instead of accepting whatever OptiFine currently uses.
        final String shaderPack = activeShaderPack();
        final List<String> resourcePacks = new ArrayList<>(Minecraft.func_71410_x().field_71474_y.field_151453_l);
        // A recording's audio action is part of the content and remains with it.
        final boolean soundWanted = EchtReplay.GAME_SOUND.on();
        // Metadata must not describe frames rejected by a later option change.
        final boolean hudFree = EchtReplay.POV_FILM.on();
        /**
         * Capacity 3. When it is full, frame() returns the array to free and that frame is
         * dropped.
         */
        final BlockingQueue<Frame> queue = new ArrayBlockingQueue<>(3);
        /**
         * run() fills this with four arrays before setting ready. frame() only starts or collects
         * a readback while an array is available.
         */
        final BlockingQueue<byte[]> free = new ArrayBlockingQueue<>(4);
        /**
         * Set only after ffmpeg started and the pool is filled, and cleared again in run()'s
         * finally. Until then frame() and status() ignore the session.
         */
        volatile boolean ready;
        volatile boolean failed;
        volatile boolean closing;
        // Set once a frame captured at a HUD-free stage was queued.
        volatile boolean cleanFrameReceived;
        volatile GameAudio.Record audio;
        /**
         * Released when run() ends, however it ends. The shutdown hook waits on it.
         */
        final CountDownLatch finished = new CountDownLatch(1);

        Session(long round, long origin, boolean fullHd) {
            this.round = round;
            this.origin = origin;
            this.fullHd = fullHd;
            width = fullHd ? 1920 : 1280;
            height = fullHd ? 1080 : 720;
            // 1920 * 1080 * 3 = 6,220,800 bytes, or 1280 * 720 * 3 = 2,764,800 bytes of tightly
            // packed RGB.
            bytesPerFrame = width * height * 3;
        }

        @Override public void run() {
            Process p = null;
            // The "round-nanoTime.mp4" name is the pattern that archivedRounds(), discard() and
            // sources() parse.
            File out = new File(dir(), round + "-" + System.nanoTime() + ".mp4");
            // first is the capture time of the first accepted frame, with -1 meaning none yet.
            // count is frames written to ffmpeg, including duplicates. The others tally accepted
            // frames by stage and by PovFrameQuality's verdict.
            long first = -1, count = 0, captured = 0, duplicates = 0, usable = 0, black = 0, clean = 0, world = 0;
            try {
                // ffmpeg reads raw rgb24 frames of exactly bytesPerFrame bytes from stdin at 60
                // fps. The video carries no audio (-an), because sound is recorded to a separate
                // file.
                List<String> cmd = new ArrayList<>(Arrays.asList(VideoRender.ffmpeg(),
                    "-y", "-v", "error", "-f", "rawvideo", "-pix_fmt", "rgb24",
                    "-s", width + "x" + height, "-r", "60", "-i", "-",
                    "-vf", "vflip", "-an",
                    "-c:v", encoder));
                // Only NVENC gets its fastest, low-latency preset. Other encoders keep their
                // defaults.
                if ("h264_nvenc".equals(encoder)) Collections.addAll(cmd, "-preset", "p1", "-tune", "ll");
                // Bitrate targets are 10M/14M max/20M buffer at 1080p and 4M/6M/8M at 720p.
                Collections.addAll(cmd, "-b:v", fullHd ? "10M" : "4M",
                    "-maxrate", fullHd ? "14M" : "6M", "-bufsize", fullHd ? "20M" : "8M",
                    "-pix_fmt", "yuv420p", "-movflags", "+faststart", out.getAbsolutePath());
                // ffmpeg's output goes into a .log file beside the video. discard() removes it
                // together with the clip.
                p = new ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(dir(), out.getName() + ".log"))
                    .start();
                // Start the audio recorder right after ffmpeg so both begin
                // at nearly the same instant.
                if (soundWanted && !closing) audio = GameAudio.start(out, origin);
                // closing may have been set while GameAudio.start ran, so a recorder started in
                // that window is stopped at once.
                if (closing) {
                    if (audio != null) audio.stop();
                }
                // ready is set only after the pool is full, so frame() never sees a session
                // without buffers.
                for (int i = 0; i < 4; i++) free.add(new byte[bytesPerFrame]);
                ready = true;
                byte[] previous = null;
                try (OutputStream pipe = new BufferedOutputStream(p.getOutputStream(), 1024 * 1024)) {
                    // Keeps going until closing is set and the queue is drained, so frames already
                    // read back still reach the file. The 100 ms poll lets the loop notice closing
                    // while idle.
                    while (!closing || !queue.isEmpty()) {
                        Frame f = queue.poll(100, TimeUnit.MILLISECONDS);
                        if (f == null) continue;
                        if (first < 0) first = f.time;
                        // Maps the frame's time, relative to the first frame, onto the 60 fps
                        // output timeline through PovFrameClock.
                        long index = PovFrameClock.frameIndex(first, f.time, FPS);
                        // A frame whose slot is already written is discarded and its array goes
                        // straight back to the pool.
                        if (index < count) {
                            free.offer(f.rgb);
                            continue;
                        }
                        captured++;
                        if (f.stage >= 1) clean++;
                        if (f.stage == 2) world++;
                        if (PovFrameQuality.usable(f.rgb, width, height)) usable++; else black++;
                        // Fills skipped slots with the previous image so the video keeps
                        // wall-clock timing. Example: count 5 and index 7 writes previous twice
                        // (slots 5 and 6), then this frame at slot 7, leaving count at 8.
                        while (count < index && previous != null) {
                            pipe.write(previous);
                            count++;
                            duplicates++;
                        }
                        pipe.write(f.rgb);
                        count++;
                        // The newest frame is held as previous for gap filling. Only the replaced
                        // array is returned to the pool.
                        if (previous != null) free.offer(previous);
                        previous = f.rgb;
                    }
                }
                // Leaving the try block closed ffmpeg's stdin, which ends its input. The process
                // then gets up to 30 seconds to finish the file.
                if (audio != null) audio.finish();
                if (!p.waitFor(30, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    failed = true;
                }
                // Metadata is written only for a clean exit with at least one frame. from is the
                // first frame's offset from origin in milliseconds. seconds is count / 60, so 300
                // written frames give 5.0.
                if (!failed && p.exitValue() == 0 && first >= 0) {
                    JsonObject meta = new JsonObject();
                    meta.addProperty("round", round);
                    meta.addProperty("from", (first - origin) / 1_000_000.0);
                    meta.addProperty("seconds", count / (double) FPS);
                    meta.addProperty("hudFree", PovCaptureStage.hudFree(captured, clean));
                    meta.addProperty("beforePostEffects", captured > 0 && world == captured);
                    meta.addProperty("captureStage", PovCaptureStage.name(captured, clean, world));
                    meta.addProperty("hudFreeFrames", clean);
                    meta.addProperty("usableImage", usable > 0);
                    meta.addProperty("capturedFrames", captured);
                    meta.addProperty("duplicateFrames", duplicates);
                    meta.addProperty("usableFrames", usable);
                    meta.addProperty("blackFrames", black);
                    JsonArray packs = new JsonArray();
                    for (String pack : resourcePacks) packs.add(new JsonPrimitive(pack));
                    meta.add("resourcePacks", packs);
                    meta.addProperty("fps", FPS);
                    meta.addProperty("file", out.getName());
                    meta.addProperty("width", width);
                    meta.addProperty("height", height);
                    if (!shaderPack.isEmpty()) meta.addProperty("shaderPack", shaderPack);
                    if (audio != null && audio.valid) {
                        meta.addProperty("audio", audio.file.getName());
                        meta.addProperty("audioFrom", audio.from);
                    }
                    JsonFiles.writeAtomic(new File(dir(), out.getName() + ".json"), meta.toString());
                    BwLog.LOG.info("[POV] saved " + out.getName() + " frames=" + count);
                } else if (first < 0) {
                    // No frame reached the encoder: do not keep a video file,
                    // but keep the capture path available for the next round.
                    out.delete();
                    status = "Bereit · " + encoder;
                } else {
                    failed = true;
                    disabled = true;
                    out.delete();
                    status = "Hardware-Aufnahme fehlgeschlagen · siehe POV-Ordner";
                }
            } catch (Throwable ex) {
                // Any exception or error here also disables recording until toolInstalled().
                failed = true;
                disabled = true;
                status = "POV-Aufnahme fehlgeschlagen";
                BwLog.LOG.warn("POV encoder", ex);
            } finally {
                ready = false;
                // audio.finish() runs again here so the recorder ends even after an exception. The
                // WAV is removed whenever no video was kept (failed, or no frame).
                if (audio != null) {
                    audio.finish();
                    if (failed || first < 0) audio.file.delete();
                }
                if (p != null && p.isAlive()) p.destroyForcibly();
                // Leaving writers frees a slot for tick(). The countDown releases a waiting
                // shutdown hook.
                writers.remove(this);
                finished.countDown();
            }
        }
    }

    /**
     * One asynchronous readback. A null fence means the slot is idle. time and stage travel into
     * the Frame, and mapped is kept so the next glMapBuffer can reuse it.
     */
    private static final class Slot {
        int pbo;
        int stage;
        long time;
        GLSync fence;
        ByteBuffer mapped;
    }

    /**
     * Two slots let one readback be pending while the other is collected or reissued.
     */
    private static final Slot[] slots = new Slot[] {new Slot(), new Slot()};
    /**
     * Paces captures. due is the earliest time for the next capture, and slow switches the status
     * text to 30 fps.
     */
    private static final PovFrameClock clock = new PovFrameClock(STEP);

    private PovCapture() {}

    /**
     * Checked in priority order: a HUD-free session still waiting for its first clean frame, then
     * a running session's summary, and otherwise the stored status text.
     */
    public static String status() {
        Session s = current;
        if (s != null && s.ready && s.hudFree && !s.cleanFrameReceived) return "Warte auf HUD-freies Spielbild";
        if (s != null && s.ready && !s.closing) {
            return "Aufnahme · " + s.height + "p" + (clock.slow ? 30 : 60) + " · " + encoder +
                (s.shaderPack.isEmpty() ? "" : " · " + s.shaderPack) + " · " +
                (s.soundWanted ? GameAudio.status : "Spielton aus");
        }
        return status;
    }
    /**
     * Creates the folder on every call, so callers can list or write into it directly.
     */
    public static File dir() { File f = new File(VideoRender.videoDir(), "POV"); f.mkdirs(); return f; }
    public static boolean recording() { Session s = current; return s != null && s.ready && !s.failed && !s.closing; }
    /** True while a film export is running. */
    public static boolean cleanVisuals() { return VideoRender.filmExportActive(); }

    /**
     * Synchronized, and a no-op while a probe runs or after one was started. Example:
     * toolInstalled() during a probe clears attempted, but its own prepare() returns because
     * probing is set. When the probe thread ends it sees attempted false and calls prepare()
     * again, which starts a fresh probe.
     */
    public static synchronized void prepare() {
        if (probing || attempted) return;
        attempted = true;
        probing = true;
        if (!hookInstalled) {
            hookInstalled = true;
            // At JVM exit, marks every live session closing, then waits up to 8 seconds each, so
            // ffmpeg can finish writing its file.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                for (Session s : writers) s.closing = true;
                for (Session s : writers) try { s.finished.await(8, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }, "Ascend-POV-Abschluss"));
        }
        Thread t = new Thread(() -> {
            String ff = VideoRender.ffmpeg();
            // Tries every encoder at 1920x1080 first. Only if none passes are they retried at
            // 1280x720, and encoderFullHd records whether the first round succeeded.
            String selected = ff == null ? null : probeEncoder(ff, "1920x1080");
            encoderFullHd = selected != null;
            if (selected == null && ff != null) selected = probeEncoder(ff, "1280x720");
            encoder = selected;
            status = encoder == null ? "Keine Hardware-Aufnahme verfügbar" : "Bereit · " + encoder;
            probing = false;
            if (!attempted) prepare();
        }, "Ascend-POV-Probe");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Encodes one synthetic frame with each candidate in the order NVENC, QSV, AMF and returns the
     * first that exits with 0. An IOException moves on to the next name, and interruption ends the
     * probe with null.
     */
    private static String probeEncoder(String ff, String size) {
        for (String name : new String[] {"h264_nvenc", "h264_qsv", "h264_amf"}) {
            Process probe = null;
            try {
                probe = new ProcessBuilder(ff, "-v", "error", "-f", "lavfi",
                    "-i", "color=size=" + size + ":rate=60", "-frames:v", "1",
                    "-c:v", name, "-f", "null", "-")
                    .redirectErrorStream(true)
                    .redirectOutput(new File(dir(), "encoder-test.log"))
                    .start();
                // Hardware encoder start-up can be slow; allow up to 8 seconds.
                if (probe.waitFor(8, TimeUnit.SECONDS) && probe.exitValue() == 0) return name;
            } catch (IOException ignored) {
            } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return null;
            } finally { if (probe != null && probe.isAlive()) probe.destroyForcibly(); }
        }
        return null;
    }

    // A newly installed tool may make hardware encoding available; probe again.
    static synchronized void toolInstalled() { attempted = false; disabled = false; prepare(); }

    /**
     * Requires the game to report input focus and the window to be active. debugLocal waives only
     * the window check.
     */
    static boolean focused() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71415_G && (EchtReplay.debugLocal || Display.isActive());
    }

    static String activeShaderPack() {
        try {
            // Resolve by name only if OptiFine is present. POV recording must
            // not gain a hard dependency or fail on plain vanilla clients.
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders", false, PovCapture.class.getClassLoader());
            if (!shaders.getField("shaderPackLoaded").getBoolean(null)) return "";
            Object name = shaders.getMethod("getShaderPackName").invoke(null);
            return name instanceof String ? (String) name : "";
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return "";
        }
    }

    /**
     * Runs regularly with the round id, its start time and the caller's flags. It returns at once
     * when no recording is wanted and none is running. Otherwise it stops a session that no longer
     * fits and may then start a new one.
     */
    static void tick(long round, long origin, boolean wanted, boolean capturing, boolean containerActive) {
        if (!wanted && current == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Full HD needs a passed 1080p probe, the option enabled and a window of at least
        // 1920x1080. Anything else records at 720p.
        boolean fullHd = encoderFullHd && EchtReplay.POV_FULL_HD.on() &&
            mc.field_71443_c >= 1920 && mc.field_71440_d >= 1080;
        // A session stops when its round ends, recording is no longer wanted, both capturing and
        // containerActive are false, it failed, or any option copied at its start differs now. A
        // later tick then starts a fresh session with the current settings.
        if (current != null && (!wanted || (!capturing && !containerActive) || current.round != round ||
            current.failed || current.fullHd != fullHd || current.soundWanted != EchtReplay.GAME_SOUND.on() ||
            current.hudFree != EchtReplay.POV_FILM.on())) stop();
        if (!wanted || !capturing || current != null || encoder == null || disabled || probing) return;
        // At most two encoders at once: a closing session plus a new one.
        if (writers.size() >= 2) return;
        if (!GLContext.getCapabilities().OpenGL32) { status = "Asynchrone GPU-Aufnahme nicht verfügbar"; return; }

        // Storage limit in GiB; while blocked, storage is re-checked at most
        // every 10 seconds unless the limit changes.
        long limit = (long) (EchtReplay.POV_STORAGE_GIB.value() * GIB);
        long now = System.nanoTime();
        // Example: blocked at a 20 GiB limit, further calls within 10 seconds return right away.
        // Raising the limit to 30 GiB makes the next call check again immediately.
        if (blockedLimit == limit && now - checkedStorageAt < TimeUnit.SECONDS.toNanos(10)) return;
        File folder = dir();
        // Only videos and their .mp4.wav audio count toward the limit. Logs and metadata are
        // ignored.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp4") || name.endsWith(".mp4.wav"));
        long used = 0;
        if (files != null) for (File file : files) used += file.length();
        String problem = storageProblem(used, limit, folder.getUsableSpace());
        if (problem != null) {
            blockedLimit = limit;
            checkedStorageAt = now;
            status = problem;
            return;
        }
        // Storage passed again after a block, so the block is cleared and the status resets to
        // ready.
        if (blockedLimit != 0) {
            blockedLimit = 0;
            status = "Bereit · " + encoder;
        }

        // The clock is reset before the encoder thread starts. frame() still skips the session
        // until the thread sets ready.
        current = new Session(round, origin, fullHd);
        writers.add(current);
        clock.reset();
        Thread t = new Thread(current, "Ascend-POV-Encoder");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Stage 2 is taken before post effects, stage 1 before the HUD, and stage 0 is the finished
     * image.
     */
    public static void beforePostEffects() { frame(2); }
    public static void beforeHud() { frame(1); }
    public static void frame() { frame(0); }

    /**
     * Runs on the render thread, which must own the GL context. It collects readbacks that have
     * finished and, when a frame is due and a slot is idle, starts one new readback.
     */
    private static void frame(int stage) {
        Session s = current;
        if (s == null || !s.ready || s.failed) return;
        // Only capture at the stages the session's mode allows.
        if (!PovCaptureStage.allowed(s.hudFree, stage)) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Never snapshot the window while it is unfocused or a GUI is covering it.
        if (!focused() || mc.field_71462_r != null || s.free.isEmpty()) return;
        // Nothing to do before the next frame is due unless a readback is pending.
        if (System.nanoTime() < clock.due && slots[0].fence == null && slots[1].fence == null) return;
        // Records whether this call allocates the GL objects, so that cost is left out of
        // clock.work().
        boolean allocating = targetFbo == 0;
        boolean worked = false;
        // Save the GL state touched below; it is restored in finally.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int pack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int alignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        long began = System.nanoTime();
        try {
            if (targetFbo == 0) {
                targetTexture = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, targetTexture);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, s.width, s.height,
                    0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                targetFbo = GL30.glGenFramebuffers();
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, targetFbo);
                GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, targetTexture, 0);
                if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
                    throw new IllegalStateException("POV framebuffer incomplete");
                for (Slot slot : slots) {
                    slot.pbo = GL15.glGenBuffers();
                    GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo);
                    GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, s.bytesPerFrame, GL15.GL_STREAM_READ);
                }
            }
            // Orders the slots so the older readback is collected first, which keeps frames
            // entering the queue in time order.
            if (slots[0].time > slots[1].time) {
                Slot tmp = slots[0];
                slots[0] = slots[1];
                slots[1] = tmp;
            }

            for (Slot slot : slots) {
                if (slot.fence == null) continue;
                // A timeout of 0 only polls the fence. Unfinished slots stay pending for a later
                // call.
                int state = GL32.glClientWaitSync(slot.fence, 0, 0);
                if (state != GL32.GL_ALREADY_SIGNALED && state != GL32.GL_CONDITION_SATISFIED) continue;
                // With no free array the finished readback is dropped, but its fence is still
                // deleted below, so the slot becomes idle again.
                byte[] rgb = s.free.poll();
                if (rgb != null) {
                    GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo);
                    // Passing the previous mapping lets LWJGL reuse the buffer object.
                    slot.mapped = GL15.glMapBuffer(GL21.GL_PIXEL_PACK_BUFFER, GL15.GL_READ_ONLY, s.bytesPerFrame, slot.mapped);
                    if (slot.mapped != null) {
                        worked = true;
                        slot.mapped.clear();
                        slot.mapped.get(rgb);
                        // Rows are bottom-up; the encoder's vflip filter turns them.
                        GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
                        // When the queue is full the array returns to the pool. cleanFrameReceived
                        // is set only once a stage 1 or 2 frame has really been queued.
                        if (!s.queue.offer(new Frame(slot.time, rgb, slot.stage))) s.free.offer(rgb);
                        else if (slot.stage >= 1) s.cleanFrameReceived = true;
                    } else {
                        s.free.offer(rgb);
                    }
                }
                GL32.glDeleteSync(slot.fence);
                slot.fence = null;
            }

            long now = System.nanoTime();
            // Finished readbacks may be collected before due, but a new capture is only started
            // once due is reached.
            if (now < clock.due) return;
            Slot slot = null;
            // Takes the first slot that has no pending fence.
            for (Slot candidate : slots) if (candidate.fence == null) { slot = candidate; break; }
            if (slot == null || s.free.isEmpty()) return;

            // Restore the game's draw framebuffer so blitWorld copies from it
            // on the GPU; the PBO readback below is asynchronous.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            if (!blitWorld(targetFbo, s.width, s.height)) return;
            // Read the scaled copy back into the slot's PBO.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, targetFbo);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo);
            // Alignment 1 packs rows tightly, so the readback fills exactly width * height * 3
            // bytes, which is the PBO size set above.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            // With a pack buffer bound, the last argument is an offset into the PBO, so the call
            // queues the copy instead of waiting for the pixels.
            GL11.glReadPixels(0, 0, s.width, s.height, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, 0L);
            slot.time = now;
            slot.stage = stage;
            // The fence signals once the GPU has finished the queued copy. Later calls poll it
            // before mapping.
            slot.fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            // Tells the clock a frame was submitted, which moves due forward.
            clock.submitted(now);
            worked = true;
        } catch (Throwable ex) {
            // Marking the session failed stops further captures, and tick() will stop it. disabled
            // blocks new sessions until toolInstalled().
            s.failed = true;
            disabled = true;
            status = "POV-Aufnahme angehalten";
            BwLog.LOG.warn("POV GPU capture", ex);
        } finally {
            // Restores the bindings and pack alignment saved above, on both success and failure.
            // The scissor test is re-enabled only if it was on before.
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pack);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, alignment);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            // The first frame also allocates FBO/texture/PBOs. Keep that
            // startup cost out of the throughput average.
            if (worked && !allocating) clock.work(System.nanoTime() - began);
        }
    }

    // Scales the current viewport of the bound draw framebuffer into target,
    // keeping its aspect ratio and leaving black bars around it.
    static boolean blitWorld(int target, int width, int height) {
        // Example: a 1920x1200 viewport into 1280x720 gives scale = min(0.667, 0.6) = 0.6, so dw
        // 1152 and dh 720. Then x = 64 and y = 0, leaving 64-pixel bars on the left and right.
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int sourceBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        // Stays -1 until the read buffer is changed. The finally block restores it only in that
        // case.
        int sourceReadBuffer = -1;
        VIEWPORT.clear();
        GL11.glGetInteger(GL11.GL_VIEWPORT, VIEWPORT);
        int vx = VIEWPORT.get(0), vy = VIEWPORT.get(1), sw = VIEWPORT.get(2), sh = VIEWPORT.get(3);
        // Nothing to copy without a draw buffer or a non-empty viewport.
        if (sourceBuffer == 0 || sw <= 0 || sh <= 0) return false;
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            // The scissor test is turned off because it would otherwise clip the clear and the
            // blit.
            if (scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
            // Read from the buffer the game has been drawing into.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, draw);
            sourceReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
            GL11.glReadBuffer(sourceBuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
            double scale = Math.min(width / (double) sw, height / (double) sh);
            int dw = Math.max(1, (int) Math.round(sw * scale));
            int dh = Math.max(1, (int) Math.round(sh * scale));
            // Clear to black so the area around the centered image stays black.
            GL30.glClearBuffer(GL11.GL_COLOR, 0, BLACK);
            int x = (width - dw) / 2;
            int y = (height - dh) / 2;
            GL30.glBlitFramebuffer(vx, vy, vx + sw, vy + sh,
                x, y, x + dw, y + dh, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            return true;
        } finally {
            if (sourceReadBuffer >= 0) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, draw);
                GL11.glReadBuffer(sourceReadBuffer);
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        }
    }
    /**
     * Scratch buffer for blitWorld's viewport query. Only the first four entries (x, y, width,
     * height) are read.
     */
    private static final IntBuffer VIEWPORT = BufferUtils.createIntBuffer(16);

    /**
     * Must run on the GL thread. It does not wait for the encoder: the session drains its queue
     * and finishes in the background, and any readback still pending here is discarded.
     */
    static void stop() {
        Session s = current;
        // Detach the session first so frame() stops feeding it.
        current = null;
        if (s != null) {
            s.closing = true;
            if (s.audio != null) s.audio.stop();
        }
        // Release the GL resources; frame() allocates them again for the next session.
        for (Slot slot : slots) {
            if (slot.fence != null) { GL32.glDeleteSync(slot.fence); slot.fence = null; }
            if (slot.pbo != 0) { GL15.glDeleteBuffers(slot.pbo); slot.pbo = 0; }
            slot.mapped = null;
        }
        if (targetFbo != 0) { GL30.glDeleteFramebuffers(targetFbo); targetFbo = 0; }
        if (targetTexture != 0) { GL11.glDeleteTextures(targetTexture); targetTexture = 0; }
    }

    /** A recorded POV clip of a round, as described by its metadata file. */
    public static final class Source {
        public final File file; public final File audio; public final double from; public final double to;
        public final double audioFrom; public final boolean usableImage; public final boolean beforePostEffects;
        private final boolean verifiedImage; private final boolean hudFree; private final String shaderPack;
        Source(File f, double from, double to) { this(f, from, to, null, 0); }
        Source(File f, double from, double to, File audio, double audioFrom) {
            this(f, from, to, audio, audioFrom, true);
        }
        Source(File f, double from, double to, File audio, double audioFrom, boolean usableImage) {
            this(f, from, to, audio, audioFrom, usableImage, false);
        }
        Source(File f, double from, double to, File audio, double audioFrom, boolean usableImage, boolean beforePostEffects) {
            this(f, from, to, audio, audioFrom, usableImage, beforePostEffects, false, false);
        }
        Source(File f, double from, double to, File audio, double audioFrom, boolean usableImage,
            boolean beforePostEffects, boolean verifiedImage, boolean hudFree) {
            this(f, from, to, audio, audioFrom, usableImage, beforePostEffects, verifiedImage, hudFree, "");
        }
        Source(File f, double from, double to, File audio, double audioFrom, boolean usableImage,
            boolean beforePostEffects, boolean verifiedImage, boolean hudFree, String shaderPack) {
            file = f; this.from = from; this.to = to; this.audio = audio; this.audioFrom = audioFrom;
            this.usableImage = usableImage; this.beforePostEffects = beforePostEffects;
            this.verifiedImage = verifiedImage; this.hudFree = hudFree; this.shaderPack = shaderPack;
        }

        /**
         * Outside film mode, only usableImage counts. In film mode the clip also needs
         * verifiedImage, and needs hudFree when requireHudFree is set.
         */
        boolean montageImage(boolean film, boolean requireHudFree) {
            return usableImage && (!film || (verifiedImage && (!requireHudFree || hudFree)));
        }

        /**
         * A clip recorded without a shader pack never matches, not even an empty active name.
         */
        boolean usesShader(String activePack) {
            return !shaderPack.isEmpty() && shaderPack.equals(activePack);
        }
    }

    /**
     * Free space is checked first. Example: 10 GiB used against a 10 GiB limit on a drive with 50
     * GiB free returns the limit message, because used >= limit.
     */
    static String storageProblem(long used, long limit, long free) {
        if (free < MIN_FREE_SPACE) return "POV pausiert · weniger als 4 GiB auf dem Laufwerk frei";
        if (used >= limit) return "POV-Limit erreicht · Speicherlimit im Replay-Menü erhöhen";
        return null;
    }

    /** Rounds that have a metadata file whose video exists and is not empty. */
    static Set<Long> archivedRounds(File folder) {
        // Example: "123-456.mp4.json" loses its 5-character ".json" to give the video
        // "123-456.mp4", and the text before the first '-' gives round 123. A round too large for
        // a long is skipped.
        Set<Long> rounds = new HashSet<>();
        File[] files = folder.listFiles((dir, name) -> name.matches("[0-9]+-[0-9]+\\.mp4\\.json"));
        if (files == null) return rounds;
        for (File meta : files) {
            String name = meta.getName();
            File video = new File(folder, name.substring(0, name.length() - 5));
            if (!video.isFile() || video.length() == 0) continue;
            try { rounds.add(Long.parseLong(name.substring(0, name.indexOf('-')))); }
            catch (NumberFormatException ignored) {}
        }
        return rounds;
    }

    /** Deletes a round's POV files unless a recorder for that round is still active. */
    static void discard(long round) {
        // Any live writer for this round, whether closing or current, blocks deletion entirely.
        for (Session s : writers) if (s.round == round) return;
        // matches() must cover the whole name, so round 12 never removes files of round 112.
        // Pattern.quote keeps the round text literal.
        File[] files = dir().listFiles((dir, name) -> name.matches(
            Pattern.quote(round + "-") + "[0-9]+\\.mp4(?:\\.json|\\.log|\\.wav|\\.audio\\.log)?"));
        if (files != null) for (File file : files) if (!file.delete())
            BwLog.LOG.warn("POV-Datei konnte nicht entfernt werden: " + file.getName());
    }

    /**
     * Metadata that cannot be read or parsed is logged and skipped. Missing keys get defaults:
     * usableImage true, while verified and hudFree are false unless their counts are present.
     */
    public static List<Source> sources(long round) {
        List<Source> result = new ArrayList<>();
        File[] meta = dir().listFiles((dir, name) -> name.startsWith(round + "-") && name.endsWith(".mp4.json"));
        if (meta != null) for (File f : meta) {
            try {
                JsonObject root = new JsonParser().parse(new String(
                    Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                File video = new File(dir(), root.get("file").getAsString());
                double from = root.get("from").getAsDouble();
                // Rejects a "file" entry that resolves outside the POV folder, and any video that
                // does not exist.
                if (!video.isFile() || !video.getParentFile().getCanonicalFile().equals(dir().getCanonicalFile())) continue;
                File audio = root.has("audio") ? new File(dir(), root.get("audio").getAsString()) : null;
                // Audio is used only if it exists in the POV folder and is named exactly like the
                // video plus ".wav".
                if (audio == null || !audio.isFile() || !audio.getName().equals(video.getName() + ".wav") ||
                    !audio.getCanonicalFile().getParentFile().equals(dir().getCanonicalFile())) audio = null;
                boolean usable = !root.has("usableImage") || root.get("usableImage").getAsBoolean();
                long frames = root.has("capturedFrames") ? root.get("capturedFrames").getAsLong() : 0L;
                // Counts as verified only when frames were captured and none was judged black.
                boolean verified = frames > 0 && root.has("blackFrames") && root.get("blackFrames").getAsLong() == 0L;
                boolean hudFree = root.has("hudFreeFrames") &&
                    PovCaptureStage.hudFree(frames, root.get("hudFreeFrames").getAsLong());
                String shaderPack = root.has("shaderPack") && root.get("shaderPack").isJsonPrimitive()
                    ? root.get("shaderPack").getAsString() : "";
                result.add(new Source(video, from, from + root.get("seconds").getAsDouble() * 1000,
                    audio, root.has("audioFrom") ? root.get("audioFrom").getAsDouble() : from, usable,
                    root.has("beforePostEffects") && root.get("beforePostEffects").getAsBoolean(),
                    verified, hudFree, shaderPack));
            } catch (Exception ex) {
                BwLog.LOG.warn("POV metadata: " + f.getName(), ex);
            }
        }
        // Sorted by start time, so clips from several sessions of a round come back in recording
        // order.
        result.sort(Comparator.comparingDouble(source -> source.from));
        return result;
    }
}
