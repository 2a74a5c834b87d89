/*
 * Pipes raw RGB frames into an external FFmpeg process and reports the finished MP4 through
 * result(). The caller offers frames without blocking into a queue of three, and a daemon worker
 * drains them into the process's stdin. finish() then queues the empty END marker. On END the
 * worker closes stdin, waits for FFmpeg, checks its output and renames the partial file to the
 * final name. A failure or cancel() completes result exceptionally instead.
 */
package de.dranetor.modern.replay;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Schreibt Rohbilder auf einem Hintergrundthread in FFmpegs stdin. */
public final class VideoEncoder implements AutoCloseable {
    /** Höchstens drei Bilder warten auf den Encoder. */
    private final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(3);
    /**
     * write() compares against this marker by identity, and offer() rejects empty arrays through
     * the size check, so a real frame cannot end the stream.
     */
    private static final byte[] END = new byte[0];
    private final Process process;
    private final Path temporary, target;
    /**
     * width × height × 3, where multiplyExact throws instead of overflowing. For example,
     * 1920×1080 gives 6220800 bytes.
     */
    private final int frameBytes;
    private final CompletableFuture<Path> result = new CompletableFuture<>();
    /**
     * Volatile because the caller, the worker and the finish() task all read these flags.
     */
    private volatile boolean cancelled, ended;
    private final Thread worker;
    /**
     * Number of frames the worker has written to stdin.
     */
    private long written;

    public VideoEncoder(String executable, Path directory, int width, int height, int fps) throws IOException {
        // Accepts only even sizes from 16×16 to 3840×2160 and rates from 1 to 60.
        if (executable == null || executable.isBlank() || width < 16 || height < 16 || width > 3840 || height > 2160
                || (width & 1) != 0 || (height & 1) != 0 || fps < 1 || fps > 60)
            throw new IOException("Video-Einstellungen ungültig");
        Files.createDirectories(directory);
        directory = directory.toRealPath();
        // A random name per encoder, together with FFmpeg's -n (never overwrite), keeps runs from
        // reusing each other's files.
        String id = "Replay-" + UUID.randomUUID();
        target = directory.resolve(id + ".mp4");
        temporary = directory.resolve(id + ".partial.mp4");
        frameBytes = Math.multiplyExact(Math.multiplyExact(width, height), 3);
        // FFmpeg reads rgb24 frames of the given size and rate from pipe:0 with no audio. It
        // encodes H.264 in yuv420p with faststart into the partial file, and its stderr goes to an
        // .log file beside it.
        List<String> command = List.of(executable, "-hide_banner", "-loglevel", "warning", "-nostdin", "-n",
                "-f", "rawvideo", "-pixel_format", "rgb24", "-video_size", width + "x" + height,
                "-framerate", Integer.toString(fps), "-i", "pipe:0", "-an",
                "-c:v", "libx264", "-threads", "2", "-preset", "veryfast", "-crf", "18", "-pix_fmt", "yuv420p",
                "-movflags", "+faststart", temporary.toString());
        process = new ProcessBuilder(command).redirectError(directory.resolve(id + ".log").toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        worker = new Thread(this::write, "Ascend-Replay-Video");
        worker.setDaemon(true);
        worker.start();
    }

    /** Reiht ein Bild ein; false, wenn die Warteschlange voll ist. */
    public boolean offer(byte[] rgb) throws IOException {
        if (rgb.length != frameBytes) throw new IOException("Videobild hat eine andere Größe");
        // Once finish(), cancel() or a worker failure has happened, further frames are refused
        // with an exception. A full queue only returns false.
        if (ended || cancelled || result.isDone()) throw new IOException("Videoencoder wurde beendet");
        return frames.offer(rgb);
    }

    public void finish() {
        // Calling it more than once has no effect, and after it offer() throws.
        if (ended) return;
        ended = true;
        // Endmarke asynchron einreihen, damit der Aufrufer nicht blockiert.
        CompletableFuture.runAsync(() -> {
            // Retries every 100 ms until the marker fits, and stops early if cancelled or if the
            // result is already complete.
            try { while (!cancelled && !result.isDone() && !frames.offer(END, 100, TimeUnit.MILLISECONDS)); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); cancel(); }
        });
    }

    public CompletableFuture<Path> result() { return result; }
    public long frames() { return written; }

    private void write() {
        try {
            try (BufferedOutputStream out = new BufferedOutputStream(process.getOutputStream(), 1 << 20)) {
                byte[] rgb;
                // take() blocks until a frame arrives. If cancel() interrupts it, the exception
                // goes to the outer catch.
                while (!cancelled && (rgb = frames.take()) != END) {
                    out.write(rgb);
                    written++;
                    // Dateigröße alle 30 Bilder prüfen.
                    if (written % 30 == 0 && Files.exists(temporary) && Files.size(temporary) > 4L * 1024 * 1024 * 1024)
                        throw new IOException("Video-Dateigrenze von 4 GiB erreicht");
                }
            }
            // Leaving the try has closed stdin, so FFmpeg sees the end of input. A cancel during
            // the loop still fails here.
            if (cancelled) throw new IOException("Videoexport abgebrochen; Teil-Datei bleibt erhalten");
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Videoencoder antwortet nicht");
            }
            // Success requires exit code 0, at least one written frame, and a regular partial file
            // of 32 bytes or more.
            if (process.exitValue() != 0 || written == 0 || !Files.isRegularFile(temporary)
                    || Files.size(temporary) < 32) throw new IOException("FFmpeg konnte kein vollständiges Video erstellen; siehe Export-Log");
            // Falls back to a plain move where the file system does not support atomic moves.
            try { Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temporary, target); }
            result.complete(target);
        } catch (Exception e) {
            // Kills the process on any failure. If cancel() already failed the result, the
            // completeExceptionally call below does nothing.
            process.destroyForcibly();
            result.completeExceptionally(e);
        }
    }

    /**
     * Stops everything at once: the worker loop sees cancelled or is interrupted, and result fails
     * unless it has already completed.
     */
    public void cancel() {
        cancelled = true;
        process.destroyForcibly();
        worker.interrupt();
        result.completeExceptionally(new IOException("Videoexport abgebrochen; Teil-Datei bleibt erhalten"));
    }

    /**
     * Cancels only an encoder whose result is still pending, so a finished video is left as it is.
     */
    @Override public void close() { if (!result.isDone()) cancel(); }
}
