/*
 * Turns a still image or a video file into frames of opaque ARGB ints on a daemon thread, for a
 * consumer that pulls them while drawing. PNG and JPEG files are read once through ImageIO and
 * shrunk to fit `maxEdge`. All other supported files are piped through an ffmpeg process as raw
 * BGRA frames of exactly `w`×`h` at 24 fps. The decoder and the consumer share the
 * `current`/`spare` buffers under this object's monitor: `poll()` takes the newest frame and
 * `recycle()` returns it for reuse. Calls run `start()`, then `poll`/`recycle` repeatedly, then
 * `close()` and optionally `awaitClosed`; failures show up only as short `error()` codes.
 */
package de.dranetor.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class TitleMedia implements AutoCloseable {
    /**
     * Pixels are stored row by row, so the pixel at (x, y) is at index y * width + x.
     */
    static final class Frame { final int width, height; final int[] pixels; Frame(int w, int h) { width = w; height = h; pixels = new int[w * h]; } }
    private final File file; private final String ffmpeg; private final int w, h, maxEdge; private final boolean stream;
    /**
     * `current` is the newest frame the consumer has not yet taken and `spare` is a buffer it has
     * handed back; both are guarded by `synchronized (this)`.
     */
    private volatile boolean closed; private volatile Process process; private volatile String error; private Frame current, spare; private Thread thread; private volatile long frames;
    TitleMedia(File file, String ffmpeg, int w, int h, int maxEdge, boolean loop) { this.file = file; this.ffmpeg = ffmpeg; this.w = w; this.h = h; this.maxEdge = maxEdge; stream = loop; }
    static boolean image(File f) { String n = f.getName().toLowerCase(Locale.ROOT); return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg"); }
    /**
     * GIF is accepted but left out of `image`, so it goes through ffmpeg and not ImageIO.
     */
    static boolean supported(File f) { String n = f.getName().toLowerCase(Locale.ROOT); return image(f) || n.endsWith(".mp4") || n.endsWith(".webm") || n.endsWith(".mov") || n.endsWith(".gif"); }
    void start() { thread = new Thread(this::decode, "Ascend-TitleMedia"); thread.setDaemon(true); thread.start(); }
    private void decode() {
        try {
            if (!file.isFile() || !supported(file)) throw new IOException("file");
            // An image is published only if `close()` has not run yet, but `frames` is counted
            // either way.
            if (image(file)) { Frame loaded = loadImage(file, maxEdge); synchronized (this) { if (!closed) current = loaded; } frames++; return; }
            // Without an ffmpeg path, a video ends with the "ffmpeg" error and no frames.
            if (ffmpeg != null) video(); else error = "ffmpeg";
        } catch (Exception | OutOfMemoryError ignored) { if (!closed) error = "decode"; }
        finally { Process p = process; if (p != null) p.destroy(); process = null; }
    }
    /**
     * Decodes only the first image in the file.
     */
    static Frame loadImage(File file, int limit) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in == null) throw new IOException("image");
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in); if (!readers.hasNext()) throw new IOException("image");
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true); int sourceW = reader.getWidth(0), sourceH = reader.getHeight(0);
                // Checks the header size before any pixels are decoded, so oversized files fail
                // without allocating large buffers.
                if (sourceW <= 0 || sourceH <= 0 || sourceW > 32768 || sourceH > 32768 || (long) sourceW * sourceH > 100_000_000L) throw new IOException("dimensions");
                ImageReadParam param = reader.getDefaultReadParam();
                // Integer subsampling first shrinks very large images cheaply; a 4000×3000 picture
                // with limit 1024 gives a step of 3 and about 1334×1000 pixels.
                int sampling = Math.max(1, Math.max(sourceW, sourceH) / limit); param.setSourceSubsampling(sampling, sampling, 0, 0);
                // The exact fit is done by scaling afterwards; for the 1334×1000 example the scale
                // is about 0.768, which gives roughly 1024×767, and smaller images are never
                // enlarged.
                BufferedImage sampled = reader.read(0, param); double scale = Math.min(1.0d, (double) limit / Math.max(sampled.getWidth(), sampled.getHeight()));
                int width = Math.max(1, (int) (sampled.getWidth() * scale)), height = Math.max(1, (int) (sampled.getHeight() * scale));
                // The target has no alpha channel, so transparent areas end up over the new
                // image's black background.
                BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB); Graphics2D g = scaled.createGraphics();
                try { g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC); g.drawImage(sampled, 0, 0, width, height, null); }
                finally { g.dispose(); }
                Frame frame = new Frame(width, height); scaled.getRGB(0, 0, width, height, frame.pixels, 0, width); return frame;
            } finally { reader.dispose(); }
        }
    }
    static List<String> command(String ffmpeg, File file, int w, int h, boolean loop) {
        List<String> command = new ArrayList<>(Arrays.asList(ffmpeg, "-hide_banner", "-loglevel", "error", "-nostdin", "-threads", "2", "-filter_threads", "1", "-protocol_whitelist", "file,pipe"));
        // With looping, the input repeats forever at its native rate (`-re`) and is not decoded as
        // fast as possible.
        if (loop) Collections.addAll(command, "-stream_loop", "-1", "-re");
        Collections.addAll(command, "-i", file.getAbsolutePath(), "-map", "0:v:0", "-an", "-sn", "-dn",
                "-vf", "fps=24,scale=" + w + ":" + h + ":force_original_aspect_ratio=increase,crop=" + w + ":" + h + ",setsar=1");
        if (!loop) Collections.addAll(command, "-frames:v", "1"); Collections.addAll(command, "-pix_fmt", "bgra", "-f", "rawvideo", "pipe:1"); return command;
    }
    private void video() throws Exception {
        // `close()` may have run before `process` was set, so the closed flag is checked again
        // here to avoid leaving a stray process.
        Process p = new ProcessBuilder(command(ffmpeg, file, w, h, stream)).start(); process = p; if (closed) { p.destroy(); return; }
        // Draining stderr stops ffmpeg from blocking once its error pipe is full.
        Thread errors = new Thread(() -> { try (InputStream in = p.getErrorStream()) { byte[] ignored = new byte[2048]; while (in.read(ignored) >= 0) { } } catch (IOException ignored) { } }, "Ascend-TitleMedia-errors");
        errors.setDaemon(true); errors.start();
        byte[] raw = new byte[w * h * 4]; Frame writing = new Frame(w, h);
        synchronized (this) { spare = new Frame(w, h); }
        try (InputStream in = new BufferedInputStream(p.getInputStream(), 65536)) {
            while (!closed) {
                // Fills exactly one frame; hitting end of stream is an error only while still open
                // and when nothing was produced yet or the stream was meant to loop forever.
                for (int offset = 0; offset < raw.length && !closed; ) { int n = in.read(raw, offset, raw.length - offset); if (n < 0) { if (!closed && (frames == 0 || stream)) error = "decode"; return; } offset += n; }
                if (closed) return;
                // Converts BGRA to ARGB with full alpha; bytes 0x10, 0x20, 0x30 for B, G, R give
                // 0xFF302010.
                for (int i = 0, s = 0; i < writing.pixels.length; i++, s += 4) writing.pixels[i] = 0xff000000 | (raw[s + 2] & 255) << 16 | (raw[s + 1] & 255) << 8 | (raw[s] & 255);
                synchronized (this) {
                    // If the consumer has not taken the previous frame, that frame is overwritten
                    // on the next pass; otherwise the buffer it returned through `recycle` is
                    // used.
                    Frame reuse = current != null ? current : spare; current = writing; spare = null; frames++;
                    // Waits in 100 ms steps until the consumer returns a buffer or the object is
                    // closed.
                    while (reuse == null && !closed) { wait(100); reuse = spare; spare = null; }
                    writing = reuse;
                }
                // Without looping, ffmpeg was told to emit a single frame, so decoding stops after
                // it.
                if (!stream) return;
            }
        }
    }
    /**
     * Passes ownership of the frame to the caller and returns null if no new frame arrived since
     * the last call.
     */
    synchronized Frame poll() { Frame f = current; current = null; return f; }
    /**
     * Frames recycled after `close()` are dropped, so the closed decoder does not keep them.
     */
    synchronized void recycle(Frame frame) { if (!closed) { spare = frame; notifyAll(); } }
    String error() { return error; } long frames() { return frames; } boolean running() { return thread != null && thread.isAlive(); }
    /**
     * The flag is set before anything is woken so that every loop exits; interrupting the thread
     * breaks a pending `wait`, and the resulting exception is not reported because `closed` is
     * already set.
     */
    @Override public void close() { closed = true; synchronized (this) { spare = null; current = null; notifyAll(); } Process p = process; if (p != null) { p.destroy(); if (p.isAlive()) p.destroyForcibly(); } if (thread != null) thread.interrupt(); }
    /**
     * Also returns true when `start()` was never called.
     */
    boolean awaitClosed(long millis) throws InterruptedException { if (thread != null) thread.join(millis); return !running(); }
}
