/*
 * Records Minecraft gameplay to an MP4 file by capturing each finished frame and piping it to an
 * ffmpeg process. The frame is either read back from OpenGL or decoded from a recorded POV source.
 * Only one recording runs at a time, held in the static cur. start forces the render size, swaps
 * in a fixed-rate timer, launches ffmpeg with a writer thread and sets cur. frame() must then run
 * once at the end of every rendered frame. finish() restores the game state on the calling thread,
 * then a background thread waits for the encoder and runs the effect, decoration, audio-mix, share
 * and upload passes before handing the file to a callback on the client thread. The render thread
 * and the writer share two bounded queues of frame buffers, plus the volatile error and closing
 * flags.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.ToastHud;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Montage renderer that captures Minecraft's framebuffer and streams the raw frames to ffmpeg.
 */
public final class VideoRender {

    /**
     * Landscape size that forceSize resizes the game framebuffer to, so frames normally arrive at
     * ffmpeg already at output size.
     */
    public static final int WIDTH = 1920;
    public static final int HEIGHT = 1080;

    /**
     * Archive fetched by downloadFfmpeg on Windows; only the entry whose name ends in
     * bin/ffmpeg.exe is extracted from it.
     */
    private static final String FFMPEG_URL =
        "https://www.gyan.dev/ffmpeg/builds/ffmpeg-release-essentials.zip";

    /**
     * The running recording: set as the last step of a successful start and cleared first thing in
     * finish; both start paths refuse to begin while it is non-null.
     */
    private static VideoRender cur;
    /**
     * Global track index: 0 is off, 1..STYLES.length are generated styles, then the curated
     * tracks, then files from musicDir; for example, with 3 styles and 2 curated tracks, value 6
     * is the first own file.
     */
    public static int music = 4;
    /**
     * When set, each finished non-local video is also passed to AscendWeb.shareVideo.
     */
    public static boolean share;
    /**
     * Upload target read once by finish for non-local recordings and cleared there, so a target
     * applies to a single video.
     */
    public static volatile String webTarget;
    public static boolean challenge;
    public static volatile String challengeTheme = "";
    /**
     * Read by the constructor; it only takes effect for non-local recordings.
     */
    public static boolean vertical;

    private String title = "";
    /**
     * Snapshots taken when the object is built, so later changes to the global effect settings do
     * not alter a recording already in progress.
     */
    private final RankMedia.VideoStyle rankStyle = RankMedia.videoStyle();
    private final List<Double> effectCuts = new ArrayList<>();
    private final List<Long> nativeBoundaries = new ArrayList<>();
    private final int effectChoice = MontageEffects.choice;
    private final int effectLighting = MontageEffects.lighting;
    /** Whether actors are rebuilt as full bodies in the film look; fixed when the recording starts. */
    private final boolean effectFullActors = MontageEffects.fullActors;
    /**
     * Only counted and logged at finish.
     */
    private long reconstructedActors;

    public boolean fullActorBodies() { return filmLook() && effectFullActors; }

    void reconstructedActor() { reconstructedActors++; }

    /** Camera motion chosen when the recording started. */
    private final boolean effectMotion = RewardEffects.motion();

    /**
     * Chooses the crop-to-9:16 filter in start and makes forceSize leave the window size alone.
     */
    private final boolean portraitOutput;
    /**
     * True for weekly exports: frames are dropped instead of blocking, ffmpeg must not overwrite
     * (-n), the log sits next to the file, and music, game audio, share and upload are skipped.
     */
    private final boolean localOnly;
    /**
     * Set by the first effectScene; it gates filmLook and whether finish runs the montage effect
     * pass at all.
     */
    private boolean effectsUsed;
    /**
     * Whether the previous captured frame was first-person; each change is recorded in
     * nativeBoundaries.
     */
    private boolean lastPovFrame;

    boolean sceneMotion() { return filmLook() && effectMotion; }

    /**
     * Output second where the effect pass stops: infinity means to the end; each effectScene
     * reopens it and endEffects can only move it earlier.
     */
    private double effectEnd = Double.POSITIVE_INFINITY;

    public boolean filmLook() { return effectsUsed && MontageEffects.cinematic(effectChoice); }

    public void effectScene() {
        // Every scene after the first marks a cut at the current output time.
        if (effectsUsed && frames > 0) MontageEffects.event(effectCuts, seconds());
        effectsUsed = true;
        // Reopened so that a later endEffects closes this scene rather than the earlier one.
        effectEnd = Double.POSITIVE_INFINITY;
    }

    public void endEffects() {
        // Math.min keeps the earliest end, so calling endEffects twice cannot extend the effect
        // range.
        if (effectsUsed) effectEnd = Math.min(effectEnd, seconds());
    }

    // Recorded as output-relative seconds so only actual render time earns a flash.
    private final List<Double> impacts = new ArrayList<>();
    /** Combat contact times, in output seconds. */
    private final List<Double> contacts = new ArrayList<>();

    /**
     * Stamps the contact at the current output time, not wall-clock time, so pauses between frames
     * do not shift it.
     */
    public void combatContact() {
        double now = seconds();
        MontageEffects.event(contacts, now);
    }

    /**
     * Each entry is {Double output seconds, String text}; addMusic casts them back and uses the
     * list index to name the synthesized voice files.
     */
    private final List<Object[]> voices = new ArrayList<>();

    // Frames reach ffmpeg through a writer thread.
    private final File file;
    /**
     * Output frame rate; it also converts the frame counters into seconds and sets the fixed
     * timer's tick step.
     */
    private final int fps;
    private Process proc;
    private Thread writer;
    // Buffers return to the free list only after the writer has sent them,
    // so GL never reads into one that is still being encoded.
    private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(4);
    /**
     * Holds twice the queue's capacity; when it is full the buffer is simply dropped, and frame()
     * allocates a new one whenever this list is empty.
     */
    private final BlockingQueue<byte[]> free = new ArrayBlockingQueue<>(8);
    /**
     * Direct buffer of w*h*3 bytes allocated once in start; glReadPixels fills it and its bytes
     * are then copied into a pooled array.
     */
    private ByteBuffer pixels;
    /**
     * Capture size fixed at start; it must match the -s argument given to ffmpeg, so frame() skips
     * any frame whose framebuffer size differs.
     */
    private int w, h;
    /**
     * Counts only frames actually handed to the writer queue; seconds() and every event time
     * derive from it.
     */
    private long frames;
    /**
     * Written by the writer thread on an I/O failure; once set, frame() stops capturing.
     */
    private volatile String error;
    /**
     * Set by finish; the writer closes ffmpeg's stdin only after a 200 ms poll finds the queue
     * empty, so frames already queued are still sent.
     */
    private volatile boolean closing;
    /**
     * The game's own timer while FixedTimer is installed; null means nothing was replaced and
     * restoreTimer does nothing.
     */
    private net.minecraft.util.Timer oldTimer;
    /**
     * Perspective setting saved by start and written back by finish; -1 means nothing to restore.
     */
    private int savedView = -1;
    private final PovPlayback nativeDecoder = new PovPlayback();
    private PovCapture.Source nativeSource;
    /**
     * Recomputed only when the source object changes, against the shader pack that is active at
     * that moment.
     */
    private boolean nativeMatchesWorldShader;
    private double nativeTime;
    /**
     * Frames successfully decoded from a recorded source, counted separately from replayPovFrames.
     */
    private long nativeFrames;
    private long replayPovFrames; // Spectator POV replay captured directly from Minecraft.
    private boolean replayPov;
    private MontageShader montageShader;
    /**
     * Writes a .game.wav beside the video, fed one frame at a time from frame() and mixed in by
     * addMusic.
     */
    private final MontageAudio gameAudio;

    MontageShader montageShader() { return montageShader; }

    void montageShader(MontageShader shader) { this.montageShader = shader; }

    boolean rendersShaderPov() { return montageShader != null; }

    void replayPov(boolean active) { replayPov = active; }

    /** Actual media time consumed from the shader/replay sources. */
    public double nativeSeconds() {
        // Example at 30 fps: 60 decoded frames plus 30 replay frames give (60+30)/30 = 3.0
        // seconds.
        return (double) (nativeFrames + replayPovFrames) / fps;
    }

    // Output times at which game sound is cued.
    private final List<Double> gameAudioCues = new ArrayList<>();

    /**
     * Created lazily on the first prepareFilmWorld that has the film look, then reused until
     * finish closes it.
     */
    private FilmWorld filmWorld;

    void prepareFilmWorld(Minecraft mc) {
        if (!filmLook()) return;
        // The lighting value is the one snapshotted at construction.
        if (filmWorld == null) filmWorld = new FilmWorld(mc, effectLighting);
        filmWorld.prepare();
    }

    void restoreFilmTerrain() { if (filmWorld != null) filmWorld.restoreTerrain(); }

    /** Whether the running export uses the film look. */
    public static boolean filmExportActive() {
        VideoRender v = current();
        return v != null && v.filmLook();
    }

    /**
     * Chosen by gameAudio() and read by every following frame() call until the next selection.
     */
    private PovCapture.Source audioSource;
    private double audioTime, audioSpeed = 1;
    private boolean audioFailed;

    /** Picks the source whose game sound plays at this time. */
    public void gameAudio(List<PovCapture.Source> sources, double time, double speed) {
        // Cleared first so that when no source matches, frame() passes null and the game audio for
        // that frame gets no source.
        audioSource = null;
        audioTime = time;
        audioSpeed = speed;
        for (PovCapture.Source s : sources) {
            // Picks the first source with audio whose half-open range [from, to) holds time; a
            // source spanning 10 to 20 covers 10 but not 20, and a speed of zero or less never
            // selects anything.
            if (speed > 0 && s.audio != null && s.from <= time && s.to > time) { audioSource = s; return; }
        }
    }

    /**
     * Records the current output second at most once per call, and only if some source with audio
     * covers the given source time.
     */
    void gameAudioCue(List<PovCapture.Source> sources, double time) {
        for (PovCapture.Source source : sources) {
            if (source.audio != null && source.from <= time && source.to > time) {
                MontageEffects.event(gameAudioCues, seconds());
                return;
            }
        }
    }

    /** Sets the recorded POV source decoded into the following frames. */
    public void nativePov(PovCapture.Source source, double time) {
        // The decoder is closed only when switching to a different source, so repeated calls with
        // the same source keep decoding where it left off.
        if (nativeSource != source) {
            if (nativeSource != null) nativeDecoder.close();
            nativeMatchesWorldShader = source != null && source.usesShader(PovCapture.activeShaderPack());
        }
        nativeSource = source;
        nativeTime = time;
    }

    private VideoRender(File file, int fps, boolean localOnly) {
        this.file = file;
        this.fps = fps;
        this.localOnly = localOnly;
        this.portraitOutput = !localOnly && vertical;
        // For example, out.mp4 gets its game sound in out.mp4.game.wav.
        this.gameAudio = new MontageAudio(new File(file.getPath() + ".game.wav"), fps);
    }

    public static boolean active() { return cur != null; }

    public static VideoRender current() { return cur; }

    public File file() { return file; }

    /** Number of frames rendered so far. */
    public long frames() { return frames; }

    /** Length of the rendered video, independent of wall-clock pauses. */
    public double seconds() { return (double) frames / fps; }

    /** Seconds of video represented by one frame. */
    public double frameSeconds() { return 1.0 / fps; }

    /** Beat length used when a clip was timed against its exported soundtrack. */
    public double beatSeconds() {
        // A curated track always uses 128 BPM (60/128 ≈ 0.469 s); a generated style asks
        // VideoMusic with a zero-based style index; off and own files give 0, which is also the
        // case for local exports because their musicChoice stays 0.
        MontageMusic.Track t = MontageMusic.track(musicChoice);
        return t != null ? 60.0 / 128 : musicChoice >= 1 && musicChoice <= VideoMusic.STYLES.length
            ? VideoMusic.beatSeconds(musicChoice - 1) : 0;
    }

    /** Timeline position of beat zero in the selected soundtrack. */
    public double beatOffsetSeconds() {
        MontageMusic.Track t = MontageMusic.track(musicChoice);
        // Only curated tracks carry a first-beat offset; everything else starts its beats at 0.
        return t == null ? 0 : t.firstBeat;
    }

    public String error() { return error; }

    public static File musicDir() {
        // Creates the folder on every call so the user always finds it.
        File d = new File(videoDir(), "Musik");
        d.mkdirs();
        return d;
    }

    public static List<File> musicFiles() {
        List<File> out = new ArrayList<>();
        // Curated tracks stored in the same folder are excluded, and the extension check runs on
        // the lowercased name, so .MP3 matches too.
        File[] fs = musicDir().listFiles((d, n) -> !MontageMusic.curated(n)
            && n.toLowerCase().matches(".*\\.(mp3|wav|ogg|m4a|flac|aac)$"));
        if (fs != null) Collections.addAll(out, fs);
        // Sorted case-insensitively so that the index arithmetic in musicName, nextMusic and start
        // names the same file while the folder is unchanged.
        out.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return out;
    }

    /** Name of the chosen track; "Aus" when off. */
    public static String musicName() {
        if (music <= 0) return Lang.t("Aus");
        if (music <= VideoMusic.STYLES.length) return "Ascend " + VideoMusic.STYLES[music - 1];
        MontageMusic.Track track = MontageMusic.track(music);
        if (track != null) return track.name;
        List<File> fs = musicFiles();
        // With 3 styles and 2 curated tracks, music 6 gives i = 6-1-3-2 = 0, the first file; an
        // index past the list, such as when a file was removed, falls back to off.
        int i = music - 1 - VideoMusic.STYLES.length - MontageMusic.TRACKS.length;
        return i < fs.size() ? fs.get(i).getName().replaceAll("\\.[^.]+$", "") : Lang.t("Aus");
    }

    /** Steps the track choice: "Aus", each generated style, the curated tracks, then your own files in Musik/. */
    public static void nextMusic() {
        // The modulus counts off plus every choice; with 3 styles, 2 tracks and 4 files there are
        // 10 values, so 9 wraps to 0.
        music = (music + 1) % (1 + VideoMusic.STYLES.length + MontageMusic.TRACKS.length + musicFiles().size());
    }

    /** Queues a voice line to be spoken over the picture. */
    public void voice(String text) {
        // Spoken slightly after the moment it refers to.
        voices.add(new Object[] { seconds() + 0.3, text });
    }

    /** Sets the video title. */
    public void title(String t) { title = t == null ? "" : t; }

    /** Marks a combat hit. */
    public void impact() {
        // Example: hits at 1.0, 1.5 and 2.0 s keep 1.0 and 2.0, because the gap of 1.5 to the kept
        // 1.0 is only 0.5, while 2.0 is 1.0 away.
        double s = seconds();
        // Hits closer than 0.8 s to the previous one collapse into one flash.
        if (impacts.isEmpty() || s - impacts.get(impacts.size() - 1) > 0.8) impacts.add(s);
    }

    /** Lays the chosen music and the voice lines into the finished file. A real ffmpeg failure still leaves video. */
    private void addMusic(String ff) {
        // Called from finish's background thread after the picture passes; secs is the full output
        // length and also caps the mixed file.
        double secs = seconds();
        File game = gameAudio.result();
        File song = null;
        // Temporary output such as clip.ton.mp4; it replaces the video only after ffmpeg succeeds.
        File tmp = new File(file.getParentFile(), file.getName().replace(".mp4", ".ton.mp4"));
        List<String> cmd = new ArrayList<>();
        try {
            // A generated style, or voice lines with music off, needs a synthesized soundtrack; in
            // the voice-only case the style index passed on is -1.
            if ((musicChoice > 0 && musicChoice <= VideoMusic.STYLES.length) || (!voices.isEmpty() && musicChoice == 0)) {
                song = new File(file.getPath() + ".music.wav");
                List<Object[]> vs = new ArrayList<>();
                for (int i = 0; i < voices.size(); i++) {
                    // Voice lines whose synthesis returns null are left out instead of failing the
                    // mix.
                    File w = CoachVoice.wav((String) voices.get(i)[1], new File(ClientConfig.dir(), "ffmpeg/stimme" + i + ".wav"));
                    if (w != null) vs.add(new Object[] { voices.get(i)[0], w });
                }
                // Hits go to the music synthesizer only when no game audio is available.
                VideoMusic.write(song, musicChoice - 1, secs, game != null ? Collections.emptyList() : impacts, vs);
            } else if (musicChoice > 0) {
                MontageMusic.Track track = MontageMusic.track(musicChoice);
                try {
                    song = track != null ? MontageMusic.ensure(track) : selectedSong;
                    if (song == null || !song.isFile()) throw new IOException("Musikdatei fehlt");
                    if (track != null) Files.write(
                        new File(file.getPath() + ".credits.txt").toPath(),
                        track.credits.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    song = null;
                    BwLog.LOG.warn("Musik fehlt; Spielton bleibt erhalten", ex);
                }
            }
            // Nothing to mix, so the video is left exactly as encoded.
            if (song == null && game == null) return;

            Collections.addAll(cmd, ff, "-y", "-loglevel", "error", "-i", file.getAbsolutePath());
            // The music input loops without end; the -t limit below cuts the result to the length
            // of the picture.
            if (song != null) Collections.addAll(cmd, "-stream_loop", "-1", "-i", song.getAbsolutePath());
            if (game != null) Collections.addAll(cmd, "-i", game.getAbsolutePath());
            // Video is stream-copied and only audio is re-encoded; MontageAudio.mix builds the
            // graph whose [out] label is mapped as the single audio track.
            Collections.addAll(cmd, "-filter_complex", MontageAudio.mix(song != null, game != null, secs,
                    gameAudio.gain(), gameAudioCues),
                "-map", "0:v", "-map", "[out]", "-c:v", "copy", "-c:a", "aac", "-ar", "48000",
                "-b:a", "192k", "-t", String.format(Locale.ROOT, "%.6f", secs), "-movflags", "+faststart",
                tmp.getAbsolutePath());
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(ClientConfig.dir(), "ffmpeg/letzte-musik.log")).start();
            // Up to five minutes; a timeout, a non-zero exit or an empty temp file all count as
            // failure, which deletes the temp file and keeps the silent video.
            boolean ended = p.waitFor(5, TimeUnit.MINUTES);
            if (!ended) p.destroyForcibly();
            if (!ended || p.exitValue() != 0 || tmp.length() <= 0) throw new IOException("Audio mix failed; see letzte-musik.log");
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            tmp.delete();
            BwLog.LOG.warn("Video-Tonmischung fehlgeschlagen", ex);
            ToastHud.notice(Lang.english()
                ? "Video saved; audio mix failed"
                : "Video gespeichert; Tonmischung fehlgeschlagen", 0xFFEF4444);
        } finally {
            // Only the synthesized soundtrack is deleted; curated tracks and the user's own files
            // have other paths and are never removed.
            if (song != null && song.getPath().equals(file.getPath() + ".music.wav")) song.delete();
        }
    }

    /** Ordner für die fertigen Videos; bevorzugt die OS-Videos-Sammlung. */
    public static File videoDir() {
        File vids = new File(System.getProperty("user.home"), "Videos");
        // Prefers a subfolder of the user's Videos folder and falls back to
        // screenshots/ascend-videos inside the game directory when Videos does not exist.
        File dir = vids.isDirectory() ? new File(vids, "Ascend")
            : new File(Minecraft.func_71410_x().field_71412_D, "screenshots/ascend-videos");
        dir.mkdirs();
        return dir;
    }

    private static File localFfmpeg() {
        // The managed binary that downloadFfmpeg writes and ffmpeg() looks for first.
        return new File(ClientConfig.dir(), "ffmpeg/ffmpeg" + (windows() ? ".exe" : ""));
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** Finds the encoder, preferring Ascend's managed download over whatever is on PATH. */
    public static String ffmpeg() {
        File local = localFfmpeg();
        // A local file of 1,000,000 bytes or less is ignored and the PATH lookup is tried instead.
        if (local.isFile() && local.length() > 1_000_000) return local.getAbsolutePath();
        try {
            // Probes the PATH with -version; the plain name is returned so that later
            // ProcessBuilder calls resolve it the same way.
            Process p = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            drain(p.getInputStream());
            if (!p.waitFor(5, TimeUnit.SECONDS) || p.exitValue() != 0) return null;
            return "ffmpeg";
        } catch (Exception e) {
            return null;
        }
    }

    private static void drain(InputStream in) {
        // Keeps reading to end of stream on a daemon thread so the child can never block on a full
        // output pipe.
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try { while (in.read(b) >= 0) { } } catch (Exception ignored) { }
        }, "Ascend-ffmpeg-out");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Read by the UI while the download thread writes it, hence volatile.
     */
    private static volatile String downloadState;
    private static volatile boolean downloadingFfmpeg;

    /** "17 %" while downloading, "" when done, null when it failed. */
    public static String downloadState() { return downloadState; }

    public static boolean downloadingFfmpeg() { return downloadingFfmpeg; }

    /** Fetches ffmpeg once from its upstream builds, unpacks the one binary and stays under Ascend's config dir. */
    public static synchronized void downloadFfmpeg(Runnable done) {
        // Together with synchronized, a second call made while a download runs returns at once;
        // the flag is cleared in the thread's finally.
        if (downloadingFfmpeg) return;
        // No download on other systems; the state holds a hint to install ffmpeg instead.
        if (!windows()) {
            downloadState = Lang.t("Bitte ffmpeg installieren (z.B. über den Paketmanager)");
            return;
        }
        downloadState = "0 %";
        downloadingFfmpeg = true;
        Thread t = new Thread(() -> {
            File target = localFfmpeg();
            File tmp = new File(target.getParentFile(), "ffmpeg.part");
            try {
                target.getParentFile().mkdirs();
                HttpURLConnection c = (HttpURLConnection) new URL(FFMPEG_URL).openConnection();
                c.setInstanceFollowRedirects(true);
                c.setConnectTimeout(5000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", "Ascend-Client");
                // May be -1 when the server sends no length, which selects the megabyte display
                // below.
                long total = c.getContentLengthLong();
                long[] read = { 0 };
                try (InputStream raw = c.getInputStream()) {
                    // Progress in percent, or in megabytes when the length is unknown.
                    InputStream counting = new FilterInputStream(raw) {
                        @Override public int read(byte[] b, int off, int len) throws IOException {
                            int n = super.read(b, off, len);
                            if (n > 0) {
                                read[0] += n;
                                // Example: 25 MB read of 50 MB gives "50 %"; with no known length,
                                // 3,145,728 bytes read gives "3 MB".
                                downloadState = total > 0 ? read[0] * 100 / total + " %"
                                    : read[0] / 1048576 + " MB";
                            }
                            return n;
                        }
                    };
                    // The archive is unpacked while it streams, so it is never stored; only the
                    // first matching entry is written, into the .part file.
                    try (ZipInputStream zin = new ZipInputStream(counting)) {
                        boolean found = false;
                        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                            if (e.getName().endsWith("bin/ffmpeg.exe")) {
                                try (OutputStream o = new BufferedOutputStream(new FileOutputStream(tmp))) {
                                    for (byte[] b = new byte[65536]; true; ) {
                                        int n = zin.read(b);
                                        if (n <= 0) break;
                                        o.write(b, 0, n);
                                    }
                                }
                                found = true;
                                break;
                            }
                        }
                        if (!found) throw new IllegalStateException("ffmpeg.exe nicht im Archiv");
                    }
                }
                // The old binary is removed and the finished .part renamed over it, so the target
                // path only ever holds a completely written file.
                target.delete();
                if (!tmp.renameTo(target)) throw new IllegalStateException("ffmpeg konnte nicht abgelegt werden");
                downloadState = "";
                PovCapture.toolInstalled();
                BwLog.LOG.info("Video: ffmpeg heruntergeladen");
            } catch (Exception ex) {
                // Any failure removes the partial file and sets the state to null, the failed
                // value documented above.
                tmp.delete();
                downloadState = null;
                BwLog.LOG.warn("Video: ffmpeg-Download fehlgeschlagen", ex);
                ToastHud.notice(Lang.t("ffmpeg konnte nicht geladen werden – Internet prüfen"), 0xFFEF4444);
            } finally {
                downloadingFfmpeg = false;
            }
            // Runs after success or failure alike, scheduled onto the client thread.
            if (done != null) Minecraft.func_71410_x().func_152344_a(done);
        }, "Ascend-ffmpeg-Download");
        t.setDaemon(true);
        t.start();
    }

    public static VideoRender start(String name, int fps, boolean fixedTimer) {
        // Refuses while another recording runs or when no encoder can be found.
        if (cur != null) return null;
        String ff = ffmpeg();
        if (ff == null) return null;
        // Keeps letters, digits, German umlauts, ß, spaces, underscores and hyphens, then turns
        // spaces into underscores: "Top 10: Wins!" becomes "Top_10_Wins".
        String safe = name == null ? "" : name.replaceAll("[^A-Za-z0-9äöüÄÖÜß _-]", "").trim().replace(' ', '_');
        File out = new File(videoDir(), "Ascend_"
            + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())
            + (safe.isEmpty() ? "" : "_" + safe) + ".mp4");
        return start(ff, out, name, fps, fixedTimer, false);
    }

    static VideoRender startWeekly(String ffmpeg, File out, int fps) {
        // Weekly exports always use the fixed timer and local-only mode.
        return cur == null ? start(ffmpeg, out, "", fps, true, true) : null;
    }

    private static VideoRender start(String ff, File out, String name, int fps,
                                     boolean fixedTimer, boolean localOnly) {
        Minecraft mc = Minecraft.func_71410_x();
        VideoRender v = new VideoRender(out, fps, localOnly);
        v.title = name == null ? "" : name;
        BwLog.LOG.info("[VideoRender] resourcePacks=" + mc.field_71474_y.field_151453_l);
        // Must run before w and h are read, so that a successful resize makes the capture size
        // 1920x1080.
        v.forceSize(mc);
        if (!localOnly) {
            // Snapshots the global choice; selectedSong is only set when the index falls in the
            // own-files range.
            v.musicChoice = music;
            // Local-only exports keep no music choice.
            List<File> songs = musicFiles();
            int songIndex = music - 1 - VideoMusic.STYLES.length - MontageMusic.TRACKS.length;
            v.selectedSong = songIndex >= 0 && songIndex < songs.size() ? songs.get(songIndex) : null;
        }
        // With framebuffers, the framebuffer's size is the one glReadPixels reads; without them,
        // the display size.
        boolean fbo = OpenGlHelper.func_148822_b();
        v.w = fbo ? mc.func_147110_a().field_147621_c : mc.field_71443_c;
        v.h = fbo ? mc.func_147110_a().field_147618_d : mc.field_71440_d;
        List<String> cmd = new ArrayList<>();
        // vflip turns GL's bottom-up rows upright; portrait crops a centered 9:16 strip of even
        // width (for ih 1080: trunc(1080*9/16/2)*2 = 606) and scales it to 1080x1920, while
        // landscape fits inside 1920x1080 and pads the rest with black.
        String vf = v.portraitOutput
            ? "vflip,crop=trunc(ih*9/16/2)*2:ih,scale=1080:1920:flags=lanczos"
            : "vflip,scale=1920:1080:force_original_aspect_ratio=decrease:flags=lanczos,"
            + "pad=1920:1080:(ow-iw)/2:(oh-ih)/2:black";
        // Raw rgb24 frames of exactly w*h*3 bytes arrive on stdin at the given rate; local exports
        // use -n so an existing file is never overwritten.
        Collections.addAll(cmd, ff, localOnly ? "-n" : "-y", "-loglevel", "error",
            "-f", "rawvideo", "-pix_fmt", "rgb24", "-s", v.w + "x" + v.h, "-r", String.valueOf(fps),
            "-i", "-", "-vf", vf, "-c:v", "libx264", "-preset", "medium",
            "-crf", "17", "-pix_fmt", "yuv420p", "-movflags", "+faststart",
            out.getAbsolutePath());
        try {
            // ffmpeg's output lands in a log file.
            File log = localOnly ? new File(out.getPath() + ".log")
                : new File(ClientConfig.dir(), "ffmpeg/letztes-video.log");
            log.getParentFile().mkdirs();
            v.proc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        } catch (Exception e) {
            BwLog.LOG.warn("Video: ffmpeg startet nicht", e);
            return null;
        }
        // 1 MiB buffer so each large frame goes to the pipe in few writes.
        OutputStream os = new BufferedOutputStream(v.proc.getOutputStream(), 1 << 20);
        v.writer = new Thread(() -> {
            try {
                while (true) {
                    // The timeout lets the loop notice closing; closing only takes effect when no
                    // frame is waiting.
                    byte[] f = v.queue.poll(200, TimeUnit.MILLISECONDS);
                    if (f == null) {
                        if (v.closing) { os.close(); return; }
                        continue;
                    }
                    os.write(f);
                    v.free.offer(f);   // reused only after it has been sent
                }
            } catch (Exception e) {
                // Any failure, including ffmpeg exiting early, ends the thread and makes frame()
                // stop capturing.
                v.error = String.valueOf(e.getMessage());
                BwLog.LOG.warn("Video: Schreiben an ffmpeg fehlgeschlagen", e);
            }
        }, "Ascend-Video");
        v.writer.setDaemon(true);
        v.writer.start();
        v.pixels = BufferUtils.createByteBuffer(v.w * v.h * 3);
        // Without the fixed timer, game time follows the wall clock, so slow encoding would make
        // the game jump between frames.
        if (fixedTimer) v.fixTimer(mc);
        v.savedView = mc.field_71474_y.field_74320_O;
        // The perspective is set to 0 for the recording and put back by finish.
        mc.field_71474_y.field_74320_O = 0;
        // Assigned last, so active() only turns true once the encoder and writer are running.
        cur = v;
        BwLog.LOG.info("Video: rendere " + v.w + "x" + v.h + " @" + fps + " nach " + out.getName());
        return v;
    }

    /**
     * Pins the tick clock to the video rate, so a slow frame does not make
     * the next one jump ahead.
     */
    private void fixTimer(Minecraft mc) {
        try {
            // Looked up under both its readable name and its runtime field name, so it works in
            // either environment.
            Field f = ReflectionHelper.findField(Minecraft.class, "timer", "field_71428_T");
            oldTimer = (net.minecraft.util.Timer) f.get(mc);
            // 20 game ticks per second spread over the frames: at 30 fps each frame advances 20/30
            // ≈ 0.667 ticks.
            FixedTimer ft = new FixedTimer(20f / fps);
            ft.field_74278_d = oldTimer.field_74278_d;   // carry game speed (slow-mo/fast-forward)
            f.set(mc, ft);
        } catch (Exception e) {
            // Leaving oldTimer null makes restoreTimer skip, and recording continues on the real
            // clock.
            oldTimer = null;
            BwLog.LOG.warn("Video: feste Bildrate nicht möglich – Video kann ruckeln", e);
        }
    }

    private void restoreTimer(Minecraft mc) {
        if (oldTimer == null) return;
        try {
            Field f = ReflectionHelper.findField(Minecraft.class, "timer", "field_71428_T");
            Object now = f.get(mc);
            if (now instanceof net.minecraft.util.Timer) {
                // Carries back any speed change made during the recording.
                oldTimer.field_74278_d = ((net.minecraft.util.Timer) now).field_74278_d;
            }
            f.set(mc, oldTimer);
            // Start counting from here, or the ticks skipped during recording
            // are all delivered at once when playback continues.
            oldTimer.func_74275_a();
            oldTimer.field_74280_b = 0;
        } catch (Exception e) {
            BwLog.LOG.warn("Video: Zeitgeber nicht zurückgesetzt", e);
        }
        oldTimer = null;
    }

    private int savedW = -1, savedH;
    private int musicChoice;
    private File selectedSong;
    private long warmSince;

    /** Renders frames at 1920x1080 regardless of the window size. */
    private void forceSize(Minecraft mc) {
        // Skipped without framebuffers or for portrait output, which crops the window-sized
        // picture instead.
        if (!OpenGlHelper.func_148822_b() || portraitOutput) return;
        if (mc.field_71443_c == WIDTH && mc.field_71440_d == HEIGHT) return;   // already that size
        try {
            savedW = mc.field_71443_c;
            savedH = mc.field_71440_d;
            resizeTo(mc, WIDTH, HEIGHT);
            BwLog.LOG.info("Video: zeichne in " + WIDTH + "x" + HEIGHT
                + " (Fenster " + savedW + "x" + savedH + ")");
        } catch (Throwable t) {
            BwLog.LOG.warn("Video: Zielgröße nicht möglich, nehme die Fenstergröße: " + t);
            // Resetting the marker makes restoreSize skip even though the window may have been
            // partly changed.
            savedW = -1;
        }
    }

    private void restoreSize(Minecraft mc) {
        // Undo only what forceSize actually changed.
        if (savedW < 0) return;
        try {
            resizeTo(mc, savedW, savedH);
        } catch (Throwable t) {
            BwLog.LOG.warn("Video: Fenstergröße nicht zurückgesetzt: " + t);
        }
        savedW = -1;
    }

    /**
     * Updates the display size, the main framebuffer and the renderer, releases Cinema's resources
     * and re-lays-out any open screen at the new scaled size.
     */
    private static void resizeTo(Minecraft mc, int w, int h) {
        mc.field_71443_c = w;
        mc.field_71440_d = h;
        mc.func_147110_a().func_147613_a(w, h);
        if (mc.field_71460_t != null) mc.field_71460_t.func_147704_a(w, h);
        Cinema.release();
        if (mc.field_71462_r != null) {
            ScaledResolution r = new ScaledResolution(mc);
            mc.field_71462_r.func_175273_b(mc, r.func_78326_a(), r.func_78328_b());
        }
    }

    /**
     * Lets weekly export callers avoid queuing more frames than the writer can take.
     */
    boolean acceptsWeeklyFrame() { return queue.remainingCapacity() > 0; }

    /** True when the encoder failed or died mid-recording. */
    boolean failed() {
        // Also true when ffmpeg has exited on its own while the writer has not yet failed.
        return error != null || (proc != null && !proc.isAlive());
    }

    /** Captures the frame that is already on screen. Must be called at the end of the frame. */
    public void frame() {
        Minecraft mc = Minecraft.func_71410_x();
        boolean fbo = OpenGlHelper.func_148822_b();
        int fw = fbo ? mc.func_147110_a().field_147621_c : mc.field_71443_c;
        int fh = fbo ? mc.func_147110_a().field_147618_d : mc.field_71440_d;
        // A resize during recording would give frames of the wrong size for ffmpeg's fixed -s, so
        // those frames are skipped, not counted.
        if (fw != w || fh != h || error != null) return;
        byte[] b = free.poll();
        // Reuses a buffer the writer has already sent, and allocates only when none is free or its
        // size is wrong.
        if (b == null || b.length != w * h * 3) b = new byte[w * h * 3];
        boolean nativeFrame = false;
        if (nativeSource != null) {
            try {
                // Decodes the source at nativeTime straight into b; false means no frame came out
                // and the screen is read instead.
                nativeFrame = nativeDecoder.read(nativeSource, nativeTime, w, h, fps, b);
                if (nativeFrame) nativeFrames++;
            } catch (Exception ex) {
                // A decode failure drops the recorded source and falls back to the live picture.
                BwLog.LOG.warn("Native POV decode", ex);
                // Clearing the source closes the decoder, so later frames use the live picture
                // until a new source is set.
                nativePov(null, 0);
            }
        }
        // A decoded frame is used as is unless the film world graded it, in which
        // case the graded picture is read back from the screen.
        boolean gradedRecording = nativeFrame && filmWorld != null
            && filmWorld.gradeRecording(b, pixels, nativeMatchesWorldShader);
        if (nativeFrame && !gradedRecording) {
            // The decoded frame is already in b.
        } else {
            // Only the live picture is graded here; recorded frames are graded through
            // gradeRecording above.
            if (!nativeFrame && filmWorld != null) filmWorld.gradeFrame();

            pixels.clear();
            // Alignment 1 packs rows tightly at w*3 bytes as ffmpeg expects; a width of 1366 gives
            // 4098-byte rows, which 4-byte alignment would pad.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
            pixels.get(b);
        }
        try {
            // A dropped frame is better than a frozen game (local export)
            if (localOnly) {
                // When the queue is full the frame is dropped and not counted, so frames and
                // seconds() only ever cover delivered pictures.
                if (!queue.offer(b)) { free.offer(b); return; }
            } else {
                // Blocks the render thread until the writer makes room, so no frame is lost.
                queue.put(b);
            }
            if (replayPov) replayPovFrames++;
            boolean firstPerson = nativeFrame || replayPov;
            // Boundaries are frame indices where the picture switches between first-person and
            // live view; a switch on the very first frame records index 0 but no cut.
            if (lastPovFrame != firstPerson) {
                nativeBoundaries.add(frames);
                if (effectsUsed && frames > 0) {
                    MontageEffects.event(effectCuts, seconds());
                }
                lastPovFrame = firstPerson;
            }
            if (!localOnly && !audioFailed) {
                // A failure here turns game audio off for the rest of the recording and discards
                // what was written.
                try { gameAudio.frame(audioSource, audioTime, audioSpeed); }
                catch (Exception ex) { audioFailed = true; gameAudio.discard(); BwLog.LOG.warn("Spielton-Schnitt", ex); }
            }
            // Counted only after enqueueing, so event times taken during this frame use the index
            // of the frame just queued.
            frames++;
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; the frame is not counted.
            Thread.currentThread().interrupt();
        }
    }

    public void finish(boolean keep, Consumer<File> done) {
        Minecraft mc = Minecraft.func_71410_x();
        // Cleared first so active() is false and no further frame() calls happen while the
        // recording shuts down.
        cur = null;
        FilmActors.clear();
        if (filmWorld != null) { filmWorld.close(); filmWorld = null; }
        if (montageShader != null) { montageShader.close(); montageShader = null; }
        restoreTimer(mc);
        restoreSize(mc);
        if (savedView >= 0) mc.field_71474_y.field_74320_O = savedView;
        savedView = -1;
        // Lets the writer finish once it has drained the queue.
        closing = true;
        BwLog.LOG.info("[FilmActors] fullBodies=" + effectFullActors + " reconstructedPasses=" + reconstructedActors);
        nativeDecoder.close();
        try { gameAudio.close(); }
        catch (Exception ex) { audioFailed = true; gameAudio.discard(); BwLog.LOG.warn("Spielton-Abschluss", ex); }
        BwLog.LOG.info("[HybridMontage] nativeFrames=" + nativeFrames
            + " replayPovFrames=" + replayPovFrames
            + " totalFrames=" + frames
            + " gameAudioFrames=" + gameAudio.sourceFrames()
            + " gameAudioAudible=" + (gameAudio.result() != null)
            + " repairedSourceFrames=" + nativeDecoder.repairedFrames()
            + " repeatedTimeFrames=" + nativeDecoder.repeatedFrames());

        VideoRender v = this;
        // Captured before clearing, so the background thread still uploads to the target of this
        // recording.
        String web = localOnly ? null : webTarget;
        if (!localOnly) webTarget = null;
        // The encode can take a few seconds; do it off the render thread so the game doesn't stall.
        Thread t = new Thread(() -> {
            File result = null;
            try {
                // Waits up to two minutes for the writer and ten for ffmpeg; only exit code 0
                // counts as a good encode.
                v.writer.join(120_000);                 // let the writer flush everything to ffmpeg
                boolean ok = v.proc.waitFor(10, TimeUnit.MINUTES) && v.proc.exitValue() == 0;
                // A discarded, empty or failed recording is deleted and the callback gets null.
                if (ok && keep && v.frames > 0 && v.file.length() > 0) {
                    if (v.effectsUsed && v.effectChoice > 0) {
                        try {
                            // Effect 4 uses the recorded contacts when there are any.
                            List<Double> pictureHits = v.effectChoice == 4 && !v.contacts.isEmpty()
                                ? v.contacts : v.impacts;
                            BwLog.LOG.info("[MontageContacts] recordedNearbyHurts="
                                + v.contacts.size() + " outputTimes=" + v.contacts);
                            // The effect range ends at the earlier of the video end and effectEnd;
                            // on failure the encoded video stays as it was.
                            MontageEffects.apply(ffmpeg(), v.file, v.effectChoice,
                                v.effectMotion, v.portraitOutput, v.fps, v.beatSeconds(),
                                v.beatOffsetSeconds(), Math.min(v.seconds(), v.effectEnd),
                                pictureHits, v.effectCuts, v.effectLighting,
                                v.nativeBoundaries, v.frames);
                        } catch (Exception ex) {
                            BwLog.LOG.warn("Montage effects; original video retained", ex);
                            ToastHud.notice(Lang.english()
                                    ? "Video saved; picture effects failed"
                                    : "Video gespeichert; Bildeffekte fehlgeschlagen", 0xFFEF4444);
                        }
                    }
                    // Decoration only runs when RankMedia allows it for this combination of local,
                    // replay, effects and upload target.
                    if (v.rankStyle != null && RankMedia.presentationAllowed(
                            v.localOnly, v.replayPov, v.effectsUsed, web)) {
                        try {
                            v.rankStyle.apply(ffmpeg(), v.file, v.w, v.h, v.seconds());
                        } catch (Exception ex) {
                            BwLog.LOG.warn("Rank replay decoration failed; original video retained", ex);
                        }
                    }
                    // Runs after the picture passes, since the mix stream-copies whatever video
                    // the file then holds.
                    if (v.musicChoice > 0 || !v.voices.isEmpty() || v.gameAudio.result() != null) {
                        String ff = ffmpeg();
                        if (ff != null) {
                            BwLog.LOG.info("[MontageAudio] gain=" + v.gameAudio.gain());
                            v.addMusic(ff);
                        }
                    }
                    result = v.file;
                    if (!v.localOnly && share) {
                        String ff = ffmpeg();
                        if (ff != null) {
                            String link = AscendWeb.shareVideo(v.file, v.title, v.title,
                                v.seconds(), ff);
                            BwLog.LOG.info("Video: geteilt " + link);
                        }
                    }
                    if (web != null) {
                        String ff = ffmpeg();
                        if (ff != null) AscendWeb.uploadReplayVideo(v.file, web, v.seconds(), ff);
                    }
                } else {
                    v.file.delete();
                }
            } catch (Exception e) {
                BwLog.LOG.warn("Video: Abschluss fehlgeschlagen", e);
            }
            // Local exports kill an encoder that is still running after the wait.
            if (v.localOnly && v.proc.isAlive()) v.proc.destroyForcibly();
            // Deletes the temporary game-audio file, which addMusic has used by now if it was
            // needed.
            v.gameAudio.discard();
            BwLog.LOG.info("Video: " + (result != null
                ? "fertig " + result.getName() + " (" + v.frames + " Bilder"
                    + ", Musik " + musicName() + ", " + v.impacts.size() + " Treffer)"
                : "verworfen"));
            File r = result;
            // The result, or null, is delivered on the client thread.
            if (done != null) mc.func_152344_a(() -> done.accept(r));
        }, "Ascend-Video-Ende");
        t.setDaemon(true);
        t.start();
    }

    /** After a live POV seek, keep normal frames flowing until Minecraft has rebuilt the region. */
    public void rewarm() { nativePov(null, 0); warmSince = 0; }

    /**
     * Example: the first call stamps the time; calls within 1.5 s return true; up to 8 s they stay
     * true while chunks are still pending; after that, or once the world is ready, it stores -1
     * and returns false until rewarm.
     */
    public boolean warming() {
        long now = System.currentTimeMillis();
        if (warmSince == 0) warmSince = now;
        if (warmSince < 0) return false;
        long age = now - warmSince;
        if (age < 1500) return true;                       // always let a minimum of frames settle
        if (age <= 8000 && !worldReady()) return true;     // chunks still building
        warmSince = -1;
        return false;
    }

    /** True once Minecraft has no more chunks to build or upload. */
    private boolean worldReady() {
        Minecraft mc = Minecraft.func_71410_x();
        try {
            Set<?> todo = (Set<?>) ReflectionHelper.findField(RenderGlobal.class,
                "chunksToUpdate", "field_175009_l").get(mc.field_71438_f);
            // Chunks still waiting for a rebuild mean the world is not ready.
            if (!todo.isEmpty()) return false;
            if (!filmLook()) return true;
            // For the film look the dispatcher's build and upload queues must be drained as well.
            Class<?> type = ChunkRenderDispatcher.class;
            Object dispatcher = ReflectionHelper.findField(RenderGlobal.class,
                "renderDispatcher", "field_174995_M").get(mc.field_71438_f);
            Queue<?> builds = (Queue<?>) ReflectionHelper
                .findField(type, "queueChunkUpdates", "field_178519_d").get(dispatcher);
            Queue<?> uploads = (Queue<?>) ReflectionHelper
                .findField(type, "queueChunkUploads", "field_178524_h").get(dispatcher);
            BlockingQueue<?> builders = (BlockingQueue<?>) ReflectionHelper
                .findField(type, "queueFreeRenderBuilders", "field_178520_e").get(dispatcher);
            // A full free-builder queue means no builder is busy; the three checks are read while
            // holding the uploads queue's lock.
            synchronized (uploads) {
                return builds.isEmpty() && uploads.isEmpty()
                    && builders.remainingCapacity() == 0;
            }
        } catch (Exception e) {
            return true;   // the 8-second cap still applies; never hang on reflection trouble
        }
    }

    /**
     * A Timer that advances by the same increment every frame, whatever the wall clock did in between.
     */
    static final class FixedTimer extends net.minecraft.util.Timer {

        /**
         * Ticks added per frame, equal to 20 divided by the frame rate.
         */
        private final float step;

        FixedTimer(float ticksPerFrame) {
            // Built as a normal 20-ticks-per-second timer; only the update step is replaced.
            super(20f);
            this.step = ticksPerFrame;
        }

        @Override
        public void func_74275_a() {
            // At 30 fps and normal speed: frame 1 gives 0.667 and 0 ticks; frame 2 gives 1.333, so
            // 1 tick with 0.333 left; frame 3 gives 1.0, so 1 tick with 0 left. That is 2 ticks
            // per 3 frames, 20 per second of video.
            field_74279_e += step * field_74278_d;
            field_74280_b = (int) field_74279_e;
            field_74279_e -= field_74280_b;
            if (field_74280_b > 10) field_74280_b = 10;   // cap the ticks per frame
            // The leftover fraction is also stored here, so the in-between position comes from
            // video time, not from the wall clock.
            field_74281_c = field_74279_e;
        }
    }
}
