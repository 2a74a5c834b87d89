/*
 * Finds the FFmpeg executable that MP4 export needs, and installs or re-checks a managed copy
 * under the config's ffmpeg directory through EncoderTool. Each check and install runs on one
 * daemon worker thread, so UI calls return at once. The volatile fields busy, bytes, managed and
 * status are the state that the worker writes and that status() and executable() read. The
 * constructor starts a background check only when an install receipt already exists, setup()
 * queues a reuse-or-install job, and executable() searches candidate paths in a fixed order.
 * close() ends the worker.
 */
package de.dranetor.modern.replay;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.gui.VideoToolScreen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;

public final class VideoToolModule extends ModernModule {
    private final Path directory;
    /**
     * Verified managed executable; null until a check or install succeeds. Only the worker writes
     * it, and it is volatile so UI-thread reads see the result.
     */
    private volatile Path managed;
    /**
     * True while a job is queued or running. setup() refuses a second job while it is set, and
     * status() and executable() switch their wording.
     */
    private volatile boolean busy;
    /**
     * Download progress written by install's callback; status() shows it in whole MB.
     */
    private volatile long bytes;
    private volatile String status = "FFmpeg ist ein optionales Werkzeug für MP4-Videos";
    /**
     * A single thread runs the startup check and every setup job one after another, so two jobs
     * never write the directory at the same time. The thread is a daemon, so a pending job does
     * not keep the JVM alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ascend-Video-Werkzeug");
        t.setDaemon(true);
        return t;
    });
    /**
     * When not blank, this path overrides every other candidate in executable().
     */
    public final TextSetting custom = add(new TextSetting("path", "Eigener FFmpeg-Dateipfad", "").maxLength(500));

    public VideoToolModule(Path config) {
        super("replayvideo", "Replay-Videoexport", "FFmpeg prüfen und für das eigene System einrichten",
                Category.STREAMER, true);
        directory = config.resolve("ffmpeg");
        add(new ButtonSetting("open", "Video-Werkzeug öffnen", this::open));
        add(new InfoSetting("status", "Stand", () -> List.of(status())));
        // Without a receipt from an earlier install, managed stays null and status keeps its
        // default text. busy is set before the job is queued, so status() reports checking at once
        // and setup() cannot start a parallel job.
        if (Files.isRegularFile(directory.resolve("managed-tool.json"))) {
            busy = true;
            io.execute(() -> {
                try {
                    managed = EncoderTool.managed(directory, EncoderTool.platform());
                    status = managed == null ? "FFmpeg für dieses System neu einrichten"
                            : "Geprüftes FFmpeg bereit";
                } catch (Exception ignored) {
                    status = "Vorhandenes FFmpeg nicht übernommen; Datei bleibt erhalten";
                } finally {
                    busy = false;
                }
            });
        }
    }

    @Override
    public boolean toggleable() {
        return false;
    }

    public void open() {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new VideoToolScreen(this, mc.field_1755));
    }

    public boolean busy() {
        return busy;
    }

    public String status() {
        // Integer division truncates: for example, bytes = 5_242_880 gives "… · 5 MB", and
        // anything under 1_048_576 shows 0 MB.
        return busy ? status + " · " + bytes / 1_048_576 + " MB" : status;
    }

    /**
     * Returns at once while a job is pending. Otherwise it resets progress and queues one job that
     * reuses a verified managed copy or, failing that, installs a new one.
     */
    public void setup() {
        if (busy)
            return;
        busy = true;
        bytes = 0;
        status = "FFmpeg wird geladen und geprüft …";
        io.execute(() -> {
            try {
                Path existing;
                try {
                    existing = EncoderTool.managed(directory, EncoderTool.platform());
                } catch (IOException broken) {
                    Path receipt = directory.resolve("managed-tool.json");
                    if (Files.exists(receipt))
                        Files.move(receipt,
                                receipt.resolveSibling("managed-tool.damaged-" + UUID.randomUUID() + ".json"));
                    existing = null;
                }
                managed = existing != null ? existing
                        : EncoderTool.install(directory, EncoderTool.platform(), n -> bytes = n);
                status = "Geprüftes FFmpeg bereit";
            } catch (Exception e) {
                status = "FFmpeg nicht eingerichtet · Verbindung oder Speicher prüfen";
            } finally {
                busy = false;
            }
        });
    }

    /**
     * Lookup order: custom path, managed copy, the config directory, each PATH entry, two fixed
     * Unix directories, then the APPDATA path; the first regular file wins. An os.name containing
     * "win" selects ffmpeg.exe.
     */
    public String executable() throws IOException {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "ffmpeg.exe"
                : "ffmpeg";
        if (!custom.get().isBlank()) {
            Path p;
            // Path.of throws on malformed text; the exception is rethrown as IOException so
            // callers handle a single exception type.
            try {
                p = Path.of(custom.get().strip());
            } catch (Exception e) {
                throw new IOException("Eigenen FFmpeg-Dateipfad prüfen");
            }
            // A configured custom path never falls through to the other candidates: if it is
            // missing, the lookup fails here.
            if (Files.isRegularFile(p))
                return p.toAbsolutePath().toString();
            throw new IOException("Eigenes FFmpeg nicht gefunden");
        }
        if (managed != null && Files.isRegularFile(managed))
            return managed.toString();
        Path direct = directory.resolve(name);
        if (Files.isRegularFile(direct))
            return direct.toString();
        // An unset PATH splits to one empty entry, which resolves to the bare name relative to the
        // working directory.
        for (String entry : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
            try {
                Path p = Path.of(entry).resolve(name);
                if (Files.isRegularFile(p))
                    return p.toString();
            } catch (Exception ignored) {
            }
        for (String entry : List.of("/opt/homebrew/bin", "/usr/local/bin")) {
            Path p = Path.of(entry).resolve(name);
            if (Files.isRegularFile(p))
                return p.toString();
        }
        String appdata = System.getenv("APPDATA");
        if (appdata != null) {
            Path p = Path.of(appdata, ".minecraft/config/ascend/ffmpeg", name);
            if (Files.isRegularFile(p))
                return p.toString();
        }
        // While a check is still running, the user is told to wait rather than to set up FFmpeg.
        throw new IOException(busy ? "FFmpeg wird noch geprüft"
                : "Für MP4 zuerst „Video-Werkzeug“ öffnen und FFmpeg einrichten");
    }

    /**
     * Interrupts a running job and drops queued ones.
     */
    public void close() {
        io.shutdownNow();
    }
}
