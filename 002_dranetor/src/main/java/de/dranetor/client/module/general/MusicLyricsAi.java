/*
 * Turns short audio captures of a music process or browser session into approximate, timed lyric
 * lines. The caller invokes tick repeatedly with the current track, source, playing state and
 * position. tick resets in-flight work when the track or source changes, on a seek or on a pause.
 * It also collects finished background captures into a per-track cache, picks the window that
 * covers the displayed position, and submits a new capture to a single daemon worker when nothing
 * covers the live position. capture records a WAV through an external helper, checks its loudness,
 * runs Whisper and parses the JSON into Window segments, while status explains to the user why no
 * lines appear.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Lang;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Approximate lyrics, transcribed locally with Whisper on Windows from short captures of the selected music or browser session. */
final class MusicLyricsAi{
    /**
     * Length of each capture in milliseconds; it is passed to the helper and also caps a window's
     * length.
     */
    private static final int WINDOW_MS = 8_000;
    /**
     * Converts WAV data bytes after the 44-byte header into milliseconds, e.g. a 1,536,044-byte
     * file gives 1,536,000 / 192 = 8,000 ms.
     */
    private static final int WAV_BYTES_PER_MS = 192;
    /**
     * Windows null device, used to discard child process output.
     */
    private static final File NUL = new File("NUL");
    
    /**
     * Identifies an audio session by process id, start ticks and web player flag; value equality
     * lets tick detect a session switch with equals.
     */
    static final class Source{
        final int pid;
        final long startTicks;
        final boolean webplayer;
        
        /**
         * Defaults to a non-web-player session.
         */
        Source(final int pid, final long startTicks){
            this(pid, startTicks, false);
        }
        
        Source(final int pid, final long startTicks, final boolean webplayer){
            this.pid = pid;
            this.startTicks = startTicks;
            this.webplayer = webplayer;
        }
        
        @Override
        public boolean equals(final Object other){
            if (!(other instanceof Source)) return false;
            final Source source = (Source)other;
            return pid == source.pid && startTicks == source.startTicks && webplayer == source.webplayer;
        }
        
        @Override
        public int hashCode(){
            return Objects.hash(Integer.valueOf(pid), Long.valueOf(startTicks), Boolean.valueOf(webplayer));
        }
    }
    
    /**
     * Access-ordered map that keeps windows for at most 8 tracks: computeIfAbsent refreshes a
     * track, and adding a ninth evicts the least recently used one.
     */
    private final Map<MusicLyrics.Track, List<Window>> cache = new LinkedHashMap<MusicLyrics.Track, List<Window>>(8, 0.75F, true){
        @Override protected boolean removeEldestEntry(final Map.Entry<MusicLyrics.Track, List<Window>> entry){
            return size() > 8;
        }
    };
    private ExecutorService worker;
    /**
     * In-flight capture on the worker; null when none is running or after reset.
     */
    private Future<Window> pending;
    private MusicLyrics.Track track;
    private Source source;
    /**
     * Newest finished window, replayed relative to the position at which it arrived (delayStart),
     * because it was captured before it could be shown.
     */
    private Window delayed;
    /**
     * lastPosition and lastTick feed seek detection; retryAt is a nanoTime before which no capture
     * is started.
     */
    private long delayStart, lastPosition, lastTick, retryAt;
    private boolean wasPlaying, noWords;
    private float progress;
    
    float progress(){
        return progress;
    }
    
    /**
     * Requires Windows and a 64-bit JVM, as reported by the sun.arch.data.model property.
     */
    static boolean supported(){
        return MusicPlayer.windows() && "64".equals(System.getProperty("sun.arch.data.model"));
    }
    
    /**
     * Returns the line to show at position plus offset, or an empty string, and updates progress
     * as a side effect.
     */
    String tick(final boolean enabled, final MusicLyrics.Track song, final Source app,
    final boolean playing, final long position, final long offset){
        progress = 0F;
        // Disabling drops every cached window, whereas a missing song or app only clears in-flight
        // state and keeps the cache.
        if (!enabled) cache.clear();
        if (!enabled || song == null || app == null || app.webplayer && !MusicLyrics.WEBPLAYER.on()){
            reset();
            track = null;
            source = null;
            return "";
        }
        
        // delta is the milliseconds since the previous tick; on the first call it is huge, but
        // changed is then true, so the seek test is skipped.
        final long now = System.nanoTime(), delta = TimeUnit.NANOSECONDS.toMillis(now - lastTick);
        final boolean changed = !song.equals(track) || !app.equals(source);
        // Seek test: if the last position was 10,000, delta is 250 and playback runs across both
        // ticks, then 10,300 deviates by 50 and is accepted, while 14,000 deviates by 3,750 and
        // exceeds 1,500. While paused, no advance is expected.
        final boolean sought = !changed && Math.abs(position - lastPosition - (playing && wasPlaying ? delta : 0L)) > 1500L;
        // A capture started before a change, seek or pause assumed a position that is no longer
        // valid, so it is cancelled.
        if (changed || sought || !playing && wasPlaying) reset();
        track = song;
        source = app;
        lastPosition = position;
        lastTick = now;
        wasPlaying = playing;
        
        final List<Window> windows = cache.computeIfAbsent(song, ignored -> new ArrayList<Window>());
        // Checking isDone first keeps get from blocking the caller.
        if (pending != null && pending.isDone()){
            try{
                final Window result = pending.get();
                if (result != null){
                    noWords = result.lines.isEmpty();
                    // Caps each track at 180 windows by dropping the oldest.
                    if (windows.size() >= 180) windows.remove(0);
                    windows.add(result);
                    delayed = result;
                    delayStart = position;
                }
            }catch(final ExecutionException failure){
                // A failed capture blocks new ones for 30 seconds.
                retryAt = now + TimeUnit.SECONDS.toNanos(30L);
            }catch(final InterruptedException failure){
                Thread.currentThread().interrupt();
            }
            pending = null;
        }
        
        final long displayPosition = position + offset;
        Window current = null;
        boolean covered = false;
        // The scan runs newest first, so the newest window wins where windows overlap. covered
        // uses the raw position to decide whether to capture, while current uses the offset
        // position for display.
        for (int index = windows.size() - 1; index >= 0; index--){
            final Window window = windows.get(index);
            if (window.covers(position)) covered = true;
            if (current == null && window.covers(displayPosition)) current = window;
        }
        
        // Captures only when at least 9 s remain or the duration is unknown, so the 8 s window
        // fits.
        if (playing && !covered && pending == null && now >= retryAt
        && (song.duration <= 0L || song.duration - position >= 9_000L)){
            if (JarvisSetup.lyricsModelReady()){
                // Wall-clock request time, which capture subtracts from the helper's timestamp.
                final long requestedAt = System.currentTimeMillis();
                pending = worker().submit(() -> capture(app, position, requestedAt, song.duration));
            }else retryAt = now + TimeUnit.SECONDS.toNanos(1L);
        }
        
        if (current != null){
            progress = current.progress(displayPosition);
            return approximate(current.at(displayPosition));
        }
        if (delayed != null && playing){
            // Example: the window starts at 20,000 and arrived when playback was at 24,500; at
            // position 26,000 with offset 0, the lookup is 21,500, 1.5 s into the window.
            final long delayedPosition = delayed.from + position - delayStart + offset;
            progress = delayed.progress(delayedPosition);
            return approximate(delayed.at(delayedPosition));
        }
        return "";
    }
    
    private static String approximate(final String text){
        // Non-empty text gets a localized AI tag; empty text stays empty.
        return text.isEmpty() ? "" : Lang.tr("[KI] ", "[AI] ") + text;
    }
    
    private void reset(){
        // cancel(true) interrupts the worker, which run turns into killing the child process.
        if (pending != null) pending.cancel(true);
        pending = null;
        delayed = null;
        noWords = false;
    }
    
    /**
     * Conditions are checked in order and the first one that matches decides the message.
     */
    String status(final Source app){
        if (!supported()) return Lang.tr("Lokale KI benötigt Windows (64 Bit).", "Local AI needs Windows (64-bit).");
        if (JarvisSetup.earsBusy() && !JarvisSetup.lyricsModelReady())
            return Lang.tr("Whisper-Modell wird geladen …", "Downloading the Whisper model …");
        if (!JarvisSetup.lyricsModelReady())
            return Lang.tr("Whisper-Modell zuerst installieren.", "Install the Whisper model first.");
        if (app != null && app.webplayer && !MusicLyrics.WEBPLAYER.on())
            return Lang.tr("Für den Browser zuerst Webplayer-Ton einschalten.",
                "Enable web player audio for this browser first.");
        if (app == null) return Lang.tr("Wartet auf eine eindeutige Musik- oder Browser-Sitzung.",
            "Waiting for an unambiguous music or browser session.");
        if (noWords) return Lang.tr("Noch keine verständlichen Worte erkannt. Lokale KI prüft weiter …",
            "No intelligible words detected yet. Local AI keeps checking …");
        if (pending != null) return Lang.tr("Lokale KI erfasst und verarbeitet einen kurzen Ausschnitt …",
            "Local AI is capturing and processing a short excerpt …");
        if (System.nanoTime() < retryAt) return Lang.tr("Lokale KI versucht es in Kürze erneut.",
            "Local AI will retry shortly.");
        return Lang.tr("Lokale KI · ungefähre Zeilen, beim ersten Hören verzögert.",
            "Local AI · approximate lines, delayed on the first listen.");
    }
    
    /**
     * Creates a single daemon thread on first use, so captures run one at a time; a shutdown hook
     * interrupts it and waits up to 3 seconds.
     */
    private ExecutorService worker(){
        if (worker != null) return worker; worker = Executors.newSingleThreadExecutor(task -> {
            final Thread thread = new Thread(task, "ascend-lyrics-ai"); thread.setDaemon(true); return thread;
        });
        final ExecutorService executor = worker;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            executor.shutdownNow();
            try{ executor.awaitTermination(3, TimeUnit.SECONDS); }catch(final InterruptedException failure){
                Thread.currentThread().interrupt();
            }
        }, "ascend-lyrics-ai-stop"));
        return executor;
    }
    
    private static Window capture(final Source app, final long position, final long requestedAt, final long trackDuration) throws Exception{
        final Path temp = Files.createTempDirectory("ascend-lyrics-ai-");
        final Path wav = temp.resolve("input.wav"), ready = temp.resolve("capture.txt");
        final Path output = temp.resolve("lyrics");
        try{
            final File helper = GameAudio.helper();
            run(new ProcessBuilder(helper.getAbsolutePath(), app.webplayer ? "--webplayer" : "--music",
                Integer.toString(app.pid), Long.toString(app.startTicks), wav.toString(), Integer.toString(WINDOW_MS))
                .redirectOutput(ready.toFile()).redirectError(NUL), 16);
            // The helper writes "MUSIC <millis>"; subtracting requestedAt gives the delay until
            // recording started.
            final String stamp = new String(Files.readAllBytes(ready), StandardCharsets.US_ASCII).trim();
            if (!stamp.startsWith("MUSIC ")) throw new IOException("Missing capture timestamp");
            final long activation = Long.parseLong(stamp.substring(6)) - requestedAt;
            // Only delays from 0 to 6,500 ms are accepted.
            if (activation < 0L || activation > 6_500L) throw new IOException("Invalid capture timestamp");
            // Assumes playback advanced in real time during the delay.
            final long from = position + activation;
            // Example: a file of 1,152,044 bytes gives 6,000 ms, but with a duration of 200,000
            // and from at 197,000 only 3,000 remain, so length becomes 3,000.
            final int length = (int)Math.min(Math.min((long)WINDOW_MS, (Files.size(wav) - 44L) / WAV_BYTES_PER_MS),
                trackDuration > 0L ? trackDuration - from : WINDOW_MS);
            // Under one second nothing is added, and the live position stays uncovered.
            if (length < 1_000) return null;
            // A silent capture still becomes a window, so its span counts as covered and tick sets
            // noWords.
            if (!hasSignal(wav, length)) return new Window(from, length, Collections.emptyList());
            return decode(JarvisSetup.whisperExe(), JarvisSetup.fastModel(), wav, output, from, length);
        }finally{
            Files.deleteIfExists(wav);
            Files.deleteIfExists(ready);
            Files.deleteIfExists(output.resolveSibling("lyrics.json"));
            Files.deleteIfExists(temp);
        }
    }
    
    /**
     * Checks consecutive 100 ms blocks after the header and returns true at the first loud block.
     * A trailing partial block is ignored, e.g. a length of 1,050 ms checks 10 blocks.
     */
    static boolean hasSignal(final Path wav, final int length) throws IOException{
        try(RandomAccessFile file = new RandomAccessFile(wav.toFile(), "r")){
            file.seek(44L);
            final byte[] block = new byte[WAV_BYTES_PER_MS * 100];
            for (int total = 0; total + block.length <= length * WAV_BYTES_PER_MS; total += block.length){
                file.readFully(block);
                long squares = 0L;
                for (int i = 0; i < block.length; i += 2){
                    // Little-endian 16-bit sample; the cast to short restores the sign.
                    final int sample = (short)((block[i] & 255) | (block[i + 1] << 8));
                    squares += (long)sample * sample;
                }
                // mean square of the block's 16-bit samples above 120²
                if (squares > (block.length / 2L) * 120L * 120L) return true;
            }
            return false;
        }
    }
    
    static Window decode(final File exe, final File model, final Path wav, final Path output, final long from,
    final int length) throws Exception{
        // Uses one thread fewer than the cores, clamped to 1 to 2, e.g. 4 cores give 2 and 1 core
        // gives 1.
        final int threads = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() - 1));
        // Passes the thread count and window length, requests JSON written at the output prefix
        // plus ".json", and allows 25 seconds.
        run(new ProcessBuilder(exe.getAbsolutePath(), "-m", model.getAbsolutePath(), "-f", wav.toString(), "-l", "auto",
            "-ng", "-np", "-nf", "-t", Integer.toString(threads), "-d", Integer.toString(length), "-oj",
            "-of", output.toString()).directory(exe.getParentFile()).redirectOutput(NUL).redirectError(NUL), 25);
        final Path json = output.resolveSibling(output.getFileName() + ".json");
        // Limits the JSON to 128 KiB before reading it into memory.
        if (Files.size(json) > 128 * 1024L) throw new IOException("Whisper output too large");
        return parse(new String(Files.readAllBytes(json), StandardCharsets.UTF_8), from, length);
    }
    
    /**
     * Fails on timeout or a non-zero exit. Cleanup force-kills a live child and waits up to 2 s
     * for it to end.
     */
    private static void run(final ProcessBuilder command, final int timeoutSeconds) throws Exception{
        final Process child = command.start();
        try{
            if (!child.waitFor(timeoutSeconds, TimeUnit.SECONDS) || child.exitValue() != 0)
                throw new IOException("Local lyrics worker failed");
        }catch(final InterruptedException failure){
            Thread.currentThread().interrupt();
            throw failure;
        }finally{
            boolean interrupted = Thread.interrupted();
            try{
                if (child.isAlive()) child.destroyForcibly();
                final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2L);
                while (child.isAlive() && System.nanoTime() < deadline){
                    try{ child.waitFor(Math.max(1L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS); }
                    catch(final InterruptedException failure){ interrupted = true; }
                }
                child.getOutputStream().close();
            }finally{
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Whisper offsets are milliseconds within the WAV; they are clamped to 0 to length and shifted
     * by from into track time.
     */
    static Window parse(final String json, final long from, final int length){
        final JsonArray transcription = new JsonParser().parse(json)
            .getAsJsonObject().getAsJsonArray("transcription");
        final List<Segment> lines = new ArrayList<>();
        for (final JsonElement element : transcription){
            final JsonObject row = element.getAsJsonObject();
            final JsonObject offsets = row.getAsJsonObject("offsets");
            final long start = Math.max(0L, offsets.get("from").getAsLong());
            final long end = Math.min(length, offsets.get("to").getAsLong());
            if (end <= start) continue;
            // Removes bracketed and parenthesized annotations, control characters, section signs
            // and note symbols, then collapses whitespace.
            String text = row.get("text").getAsString().replaceAll("\\[[^\\]]*]|\\([^)]*\\)|[\\p{Cntrl}§♪♫]", " ")
                .replaceAll("\\s+", " ").trim();
            // Segments without any letter, such as leftover punctuation, are dropped.
            if (text.isEmpty() || text.codePoints().noneMatch(Character::isLetter)) continue;
            // Text longer than 180 chars is cut to its first 90 code points plus an ellipsis.
            if (text.length() > 180) text = text.substring(0, text.offsetByCodePoints(0, 90)) + "…";
            lines.add(new Segment(from + start, from + end, text));
        }
        return new Window(from, length, lines);
    }
    
    /**
     * Captured span [from, to) in track milliseconds, with segments in Whisper order.
     */
    static final class Window{
        final long from, to;
        private final List<Segment> lines;
        
        private Window(final long from, final int length, final List<Segment> lines){
            this.from = from;
            to = from + length;
            this.lines = lines;
        }
        
        boolean covers(final long at){
            return at >= from && at < to;
        }
        
        /**
         * Returns the first segment containing the position, or an empty string in a gap.
         */
        String at(final long at){
            for (final Segment line : lines)
                if (at >= line.start && at < line.end) return line.text;
            return "";
        }
        
        float progress(final long at){
            for (final Segment line : lines)
                if (at >= line.start && at < line.end) return (at - line.start) / (float)(line.end - line.start);
            return 0F;
        }
    }
    
    /**
     * One transcribed line with absolute track times.
     */
    private static final class Segment{
        final long start, end;
        final String text;
        
        Segment(final long start, final long end, final String text){
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }
}
