package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;

/**
 * Lokale Spracherkennung mit Whisper - alles auf dem PC.
 *
 * Ablauf: Ein Mikrofon-Thread schreibt rohes PCM mit, nach dem Stoppen
 * (oder spaetestens nach {@link #MAX_SECONDS}) wird daraus eine WAV erzeugt,
 * von whisper als eigener Prozess transkribiert und das Ergebnis weitergereicht.
 */
final class JarvisWhisper {

    /** Whisper will 16 kHz mono PCM 16-bit. */
    static final AudioFormat FMT = new AudioFormat(16000F, 16, 1, true, false);
    /**
     * Hard cap checked by the reader thread. At 32000 bytes per second, 20 s of PCM is 640,000
     * bytes.
     */
    private static final int MAX_SECONDS = 20;
    /** Nachlauf nach dem Stoppen, damit das letzte Wort noch mitkommt. */
    private static final int TAIL_MS = 450;

    /** Vokabel-Hinweis fuer Whisper; dient auch zum Erkennen reiner Prompt-Echos. */
    private static final String PROMPT =
        "Jarvis, Sir, Bedwars, Bett, Final Kill, Diamant, Smaragd, Rot, Blau, Grün, Gelb, Team, "
            + "Rundenzentrale, Status, wer ist gefährlich, wen soll ich angreifen, was soll ich kaufen.";

    /**
     * Typische Whisper-Halluzinationen bei Stille; ein Treffer verwirft das Transkript.
     */
    private static final String[] HALLUCINATIONS = {
        "untertitel", "fürs zuschauen", "copyright", "zdf", "thanks for watching",
        "thank you for watching", "subtitles by", "amara.org", "bis zum nächsten mal"
    };

    /**
     * Both flags are read by the reader and worker threads, so they are volatile. start() refuses
     * while either one is set.
     */
    static volatile boolean recording;
    static volatile boolean transcribing;

    private static TargetDataLine mic;
    private static Thread reader;
    private static ByteArrayOutputStream audio;
    private static long startedAt;
    /**
     * Wall-clock time before which start() does nothing after the microphone failed to open.
     */
    private static long failUntil;

    private JarvisWhisper() {}

    static boolean ready() {
        return JarvisSetup.earsReady();
    }

    /** Startet die Aufnahme mit einem eigenen Lese-Thread. */
    static synchronized void start() {
        if (recording || transcribing || System.currentTimeMillis() < failUntil
            || !JarvisMic.allowed()) {
            return;
        }
        // Weckwort-Erkennung pausieren, solange aufgenommen wird.
        JarvisWake.pause();
        try {
            mic = JarvisMic.open();
            // A line buffer of 16000 bytes holds 0.5 s of audio at 32000 bytes per second.
            mic.open(FMT, 16000);
            mic.start();
            audio = new ByteArrayOutputStream();
            recording = true;
            startedAt = System.currentTimeMillis();

            // The reader keeps its own line and buffer, so a later start() that replaces the
            // static fields does not redirect it.
            final TargetDataLine m = mic;
            final ByteArrayOutputStream a = audio;
            Thread t = new Thread(() -> {
                byte[] buf = new byte[3200]; // 0.1 s
                while (recording && m.isOpen()) {
                    int n = m.read(buf, 0, buf.length);
                    if (n > 0) a.write(buf, 0, n);
                    // On reaching MAX_SECONDS the reader hands stop() to func_152344_a and leaves
                    // the loop, so it queues stop only once.
                    if (System.currentTimeMillis() - startedAt > MAX_SECONDS * 1000L) {
                        Minecraft.func_71410_x().func_152344_a(JarvisWhisper::stop);
                        break;
                    }
                }
            }, "BwClient-JarvisMic");
            t.setDaemon(true);
            t.start();
            reader = t;
        } catch (Exception e) {
            // After a failed open, new attempts are refused for 5 s and the player is told the
            // selected microphone's label.
            recording = false;
            failUntil = System.currentTimeMillis() + 5000;
            BwLog.LOG.warn("Jarvis: Mikrofon nicht verfügbar: " + e);
            Jarvis.say(Jarvis.tr(
                "Ich kann das Mikrofon \"" + JarvisMic.label() + "\" nicht öffnen. Wähle in den Jarvis-Einstellungen ein anderes und drück \"Mikrofon testen\".",
                "I can't open the microphone \"" + JarvisMic.label() + "\". Pick another one in the Jarvis settings and press \"Test microphone\"."), false);
        }
    }

    /** Beendet die Aufnahme und transkribiert sie im Hintergrund. */
    static synchronized void stop() {
        if (!recording || transcribing) return;
        // This is set before the worker starts, so a second stop() or a start() during the tail or
        // transcription returns early.
        transcribing = true;
        final TargetDataLine m = mic;
        final Thread r = reader;
        final ByteArrayOutputStream a = audio;

        Thread t = new Thread(() -> {
            try {
                // Das letzte Wort noch mitnehmen.
                Thread.sleep(TAIL_MS);
                // recording stays true through the tail so the reader keeps filling the buffer.
                // The join lets its last write finish before the rest is drained into the same
                // stream.
                recording = false;
                if (r != null) r.join(800);
                try {
                    // Nur ganze Frames (2 Byte) lesen.
                    int avail = Math.min(m.available(), 32000) & ~1;
                    if (avail > 0) {
                        byte[] rest = new byte[avail];
                        int n = m.read(rest, 0, avail);
                        if (n > 0) a.write(rest, 0, n);
                    }
                    m.stop();
                    m.close();
                } catch (Exception ignored) {
                }

                byte[] pcm = a.toByteArray();
                // 10666 bytes is about a third of a second (10666 / 32000 ≈ 0.33 s).
                if (pcm.length < 10666 || quiet(pcm)) {
                    // Zu kurz oder nur Rauschen: gar nicht erst transkribieren.
                    Minecraft.func_71410_x().func_152344_a(() ->
                        Jarvis.say(Jarvis.tr("Ich habe nichts gehört.", "I didn't hear anything."), false));
                    return;
                }

                String text = transcribe(pcm);
                BwLog.LOG.info("Jarvis hat gehört: \"" + text + "\"");
                Minecraft.func_71410_x().func_152344_a(() -> {
                    if (text == null || text.isEmpty()) {
                        Jarvis.say(Jarvis.tr("Das habe ich nicht verstanden.", "I didn't understand that."), false);
                    } else {
                        Jarvis.ask(text);
                    }
                });
            } catch (Exception e) {
                BwLog.LOG.warn("Jarvis: Whisper fehlgeschlagen", e);
                Minecraft.func_71410_x().func_152344_a(() ->
                    Jarvis.say(Jarvis.tr("Meine Spracherkennung hatte einen Fehler.", "My speech recognition failed."), false));
            } finally {
                // This is cleared on every path, including the early return, so start() works
                // again.
                transcribing = false;
            }
        }, "BwClient-JarvisWhisper");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Prueft ob die Aufnahme nur Hintergrundrauschen ist.
     * Sprache muss absolut laut genug sein und deutlich ueber dem eigenen Grundrauschen liegen.
     */
    private static boolean quiet(byte[] pcm) {
        // Loudness is measured per 0.1 s window of 1600 samples. A trailing partial window is
        // ignored.
        double peak = 0;
        double floor = Double.MAX_VALUE;
        int win = 3200; // 0.1 s
        for (int start = 0; start + win <= pcm.length; start += win) {
            long sum = 0;
            for (int i = start; i + 1 < start + win; i += 2) {
                // Each sample is little-endian signed 16-bit: the low byte is taken unsigned and
                // the high byte carries the sign.
                int s = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
                sum += (long) s * s;
            }
            // Example: if the quietest window has an RMS of 250, speech must peak at 450 or more
            // (250 × 1.8) and also at 300 or more.
            double rms = Math.sqrt(sum / (win / 2.0));
            peak = Math.max(peak, rms);
            floor = Math.min(floor, rms);
        }
        // Spitzenwert UND deutlicher Abstand zum Grundrauschen.
        return peak < 300 || peak < floor * 1.8;
    }

    private static String transcribe(byte[] pcm) throws Exception {
        // Einen Kern frei lassen, zwischen 2 und 8 Threads.
        int threads = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() - 1));
        // The thread count is availableProcessors − 1 clamped to 2..8: 4 cores give 3, 2 cores
        // give 2, 16 cores give 8.
        return transcribe(pcm, JarvisSetup.whisperModel(), threads, "aufnahme.wav");
    }

    /**
     * Schreibt das PCM als WAV und laesst whisper darueber laufen.
     */
    static String transcribe(byte[] pcm, File model, int threads, String wavName) throws Exception {
        File wav = new File(JarvisSetup.dir(), wavName);
        // The frame count is pcm.length / 2 because each mono 16-bit frame is 2 bytes.
        try (AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(pcm),
            FMT, pcm.length / 2)) {
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, wav);
        }

        // Sprache passend zum Jarvis-Modus.
        String lang = Jarvis.english() ? "en" : "de";
        ProcessBuilder pb = new ProcessBuilder(JarvisSetup.whisperExe().getAbsolutePath(),
            "-m", model.getAbsolutePath(), "-f", wav.getAbsolutePath(),
            "-l", lang, "-nt", "-np",
            "-t", String.valueOf(threads),
            "--prompt", PROMPT);
        pb.directory(JarvisSetup.whisperExe().getParentFile());
        // stderr goes to a file instead of a pipe, so only stdout has to be drained.
        pb.redirectError(ProcessBuilder.Redirect.to(new File("NUL")));

        Process p = pb.start();
        StringBuilder sb = new StringBuilder();
        // stdout is read to EOF before waitFor. Each line is trimmed and the lines are joined with
        // single spaces.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
            p.getInputStream(), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) {
                sb.append(l.trim()).append(' ');
            }
        }
        p.waitFor();

        wav.delete();
        // Anmerkungen in Klammern oder Sternen und Musiknoten entfernen.
        String text = sb.toString().replaceAll("\\[[^\\]]*\\]|\\([^)]*\\)|\\*[^*]*\\*|♪", "")
            .replaceAll("\\s+", " ").trim();
        return clean(text);
    }

    /**
     * Verwirft typische Halluzinationen und reine Prompt-Echos.
     */
    static String clean(String text) {
        String low = text.toLowerCase(Locale.ROOT);
        for (String h : HALLUCINATIONS) {
            // A listed phrase anywhere in the lowercased text discards the whole transcript, not
            // just that phrase.
            if (low.contains(h)) return "";
        }
        // Nur der Prompt zurueckbekommen = Halluzination, kein Befehl.
        String[] words = low.replaceAll("[^\\p{L}\\s]", " ").trim().split("\\s+");
        String prompt = PROMPT.toLowerCase(Locale.ROOT);
        int fromPrompt = 0;
        // contains is a substring test against the whole prompt, so short words that occur inside
        // prompt words also count.
        for (String w : words) if (!w.isEmpty() && prompt.contains(w)) fromPrompt++;
        // This needs at least 4 words. With 5 words, all 5 must come from the prompt (5 × 0.85 =
        // 4.25).
        if (words.length >= 4 && fromPrompt >= words.length * 0.85) return "";

        // "Siehe" statt "Sir" korrigieren.
        text = text.replaceAll("(?i)\\bsiehe\\b", "Sir");
        return text;
    }
}
