/*
 * Runs an external capture program that records the game's own sound next to a POV video, and
 * tracks how that recording ends. start finds the helper, passes it this process's pid and start
 * time, and wraps the process in a Record. A daemon thread in Record reads the first GAME stamp
 * and turns it into an offset from the video origin. The caller ends the recording with finish,
 * which closes the helper's input and checks the file, or with stop, which kills the helper and
 * deletes the file; status follows each step.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The game's own sound for a POV recording, and the local capture helper that records it. The
 * helper is a separate program in the client folder that records one process's audio output
 * (Windows process loopback): {@code --game <pid> <startTicks> <wav> <maxMs>} records this game
 * into a WAV file until its input is closed, and {@code --music}/{@code --webplayer} record a
 * music player for the lyrics. When recording starts it prints {@code GAME <epoch ms>} (or
 * {@code MUSIC <epoch ms>}), which places the sound on the video's timeline.
 */
final class GameAudio {
    /** Upper limit of one recording: three hours. */
    static final long MAX_MS = 3 * 3_600_000L;

    /** Shown in the POV status line. */
    static volatile String status = Lang.tr("Spielton bereit", "Game sound ready");

    private GameAudio() {}

    /** The capture helper in the client's data folder. */
    static File helper() {
        // A missing os.name counts as not Windows; only on Windows does the helper name get
        // ".exe".
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        return ClientConfig.dataFile("audio/ascend-audio" + (windows ? ".exe" : ""));
    }

    /**
     * Starts recording the game's sound next to {@code video} (same name plus ".wav").
     * {@code origin} is the System.nanoTime() of the video's timeline. Returns null, with the
     * reason in {@link #status}, when the helper is missing or does not start; the video is then
     * recorded without sound.
     */
    static Record start(File video, long origin) {
        File helper = helper();
        if (!helper.isFile()) {
            status = Lang.tr("Spielton-Aufnahme fehlt", "Game sound capture missing");
            return null;
        }
        // Example: a video "clip.mp4" gets "clip.mp4.wav" in the same folder.
        File wav = new File(video.getParentFile(), video.getName() + ".wav");
        // The helper identifies this process by pid and start time (Windows FILETIME, 100 ns since 1601).
        ProcessHandle self = ProcessHandle.current();
        // When the process start instant is unknown, 0 is used.
        long started = self.info().startInstant().map(i -> i.toEpochMilli()).orElse(0L);
        // Adds the milliseconds from 1601 to 1970, then scales milliseconds to 100 ns units; a
        // start at epoch ms 1 000 gives (1 000 + 11 644 473 600 000)·10 000.
        long ticks = (started + 11_644_473_600_000L) * 10_000L;
        try {
            // The error stream is merged into standard output, so the single reader in Record
            // drains both.
            Process p = new ProcessBuilder(helper.getAbsolutePath(), "--game", Long.toString(self.pid()),
                    Long.toString(ticks), wav.getAbsolutePath(), Long.toString(MAX_MS))
                    .redirectErrorStream(true).start();
            // The epoch time of the video's origin, so the helper's stamp can be placed on it.
            long originEpoch = System.currentTimeMillis() - (System.nanoTime() - origin) / 1_000_000L;
            // originEpoch is the wall-clock time of the origin, 2 000 ms before now when origin
            // was taken 2 s ago; Record subtracts it from the helper's stamp.
            Record r = new Record(p, wav, originEpoch);
            status = Lang.tr("Spielton wird aufgenommen", "Recording game sound");
            return r;
        } catch (Exception e) {
            // Any failure to launch lands here, and the video goes on without sound.
            BwLog.LOG.warn("Spielton nicht aufgenommen: " + e);
            status = Lang.tr("Spielton-Aufnahme nicht startbar", "Game sound capture could not start");
            return null;
        }
    }

    /** One running recording. */
    static final class Record {
        /**
         * The WAV beside the video; stop deletes it.
         */
        final File file;
        /** Milliseconds after the video's origin at which the sound starts. */
        volatile double from;
        /** True once a finished, non-empty WAV file with a start stamp exists. */
        volatile boolean valid;
        private final Process process;
        private volatile boolean stamped;

        Record(Process process, File file, long originEpoch) {
            this.process = process;
            this.file = file;
            // Reads every line until the helper closes its output, which also keeps the pipe
            // drained; only the first GAME line is used.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(),
                        StandardCharsets.US_ASCII))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (!stamped && line.startsWith("GAME ")) {
                            // Example: a stamp of 1 000 500 with originEpoch 1 000 000 gives from
                            // = 500, so the sound starts 0.5 s into the video. A malformed number
                            // throws, ends the reader and leaves stamped false.
                            from = Long.parseLong(line.substring(5).trim()) - originEpoch;
                            stamped = true;
                        }
                    }
                } catch (Exception ignored) {
                    // The helper closed its output; finish() decides whether the file is usable.
                }
            }, "Ascend-GameAudio");
            // As a daemon, a reader still waiting on the helper does not keep the JVM running.
            reader.setDaemon(true);
            reader.start();
        }

        /** Ends the recording at once and discards it. */
        void stop() {
            valid = false;
            // The helper is killed without finishing the file, so the partial WAV is deleted.
            process.destroyForcibly();
            file.delete();
            status = Lang.tr("Spielton bereit", "Game sound ready");
        }

        /** Ends the recording: the helper finishes the file when its input closes. */
        void finish() {
            // Returns at once when an earlier finish already judged a dead helper's file valid, so
            // repeated calls don't check again.
            if (!process.isAlive() && valid) return;
            try {
                // Closing the helper's input is its signal to finish the file; it gets 5 s before
                // it is killed, and a killed helper leaves the recording invalid.
                process.getOutputStream().close();
                if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
                // A WAV header alone is 44 bytes, so a usable file is longer.
                valid = !process.isAlive() && process.exitValue() == 0 && stamped && file.length() > 44;
            } catch (Exception e) {
                // An interrupted wait or a failing close lands here and marks the recording
                // unusable.
                valid = false;
            }
            status = valid ? Lang.tr("Spielton bereit", "Game sound ready")
                    : Lang.tr("Spielton nicht aufgenommen", "Game sound not recorded");
        }
    }
}
