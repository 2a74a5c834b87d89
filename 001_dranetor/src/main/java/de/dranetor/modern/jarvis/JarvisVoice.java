/*
 * Speaks single lines through an external process. speak replaces any running process with a new
 * one for the given line and writes the text to its standard input. stop kills that process, and
 * close silences the voice for good. All methods are synchronized, so calls from different threads
 * share one process field and one set of flags.
 */
package de.dranetor.modern.jarvis;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Jarvis's voice: each line goes to the system's speech synthesizer (Windows speech through
 * PowerShell, say on macOS, espeak elsewhere), one line at a time, as the 1.8.9 part's voice does.
 * The synthesizer is started only for the first spoken line. Under the smoke test, and when no
 * synthesizer is available, lines are kept silent and counted.
 */
public final class JarvisVoice {
    private Process process;
    private boolean initialized, failed, closed;
    private int suppressed;

    public synchronized void speak(String text, float volume) {
        // Closed voices and empty lines are dropped without counting as suppressed.
        if (closed || text == null || text.isBlank()) return;
        if (Boolean.getBoolean("ascend.smokeTest") || failed) { suppressed++; return; }
        // The previous line is cut off so two lines never overlap.
        stop();
        // Volume is clamped to 0..1 and scaled per tool: 0.5 gives Windows volume 50, espeak
        // amplitude 100 and the macOS tag [[volm 0.50]].
        float level = Math.max(0f, Math.min(1f, volume));
        String line = text.replaceAll("[\\r\\n]+", " ").replace("·", ",").strip();
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // The text reaches every tool through standard input, so it never becomes part of the
        // command line.
        List<String> command = os.contains("win")
            ? List.of("powershell", "-NoProfile", "-NonInteractive", "-Command", "Add-Type -AssemblyName System.Speech; "
                + "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; $s.Volume = " + Math.round(level * 100)
                + "; $s.Speak([Console]::In.ReadToEnd())")
            : os.contains("mac") ? List.of("say") : List.of("espeak", "-a", String.valueOf(Math.round(level * 200)), "--stdin");
        if (os.contains("mac")) line = "[[volm " + String.format(Locale.ROOT, "%.2f", level) + "]] " + line;
        // Set before the start attempt, so it also turns true when that attempt fails.
        initialized = true;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Closing standard input ends the text the tool reads.
            try (OutputStream in = process.getOutputStream()) { in.write(line.getBytes(StandardCharsets.UTF_8)); }
        } catch (IOException unavailable) {
            // Without a synthesizer the voice stays silent for the rest of the run.
            failed = true;
            suppressed++;
        }
    }

    /** Ends the line being spoken. */
    public synchronized void stop() {
        if (process != null) process.destroy();
        process = null;
    }

    public synchronized void close() { stop(); closed = true; }

    /** Lines that were kept silent. */
    public synchronized int suppressed() { return suppressed; }

    /** Whether a synthesizer was ever started. */
    public synchronized boolean initialized() { return initialized; }
}
