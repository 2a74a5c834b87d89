/*
 * Renders coach text to a .wav file with an external speech process and returns the file only if
 * it came out larger than 1000 bytes. A Piper voice is tried first when JarvisVoices yields a
 * selected voice that JarvisSetup reports ready. If that produces no usable file, a PowerShell
 * command uses System.Speech to write the same file. Both processes send their output to
 * stimme.log next to the target, and any exception is logged, not thrown.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sprachausgabe als .wav-Datei fuer das Coach-Feedback.
 * Nutzt die fuer Jarvis gewaehlte Piper-Stimme, wenn sie bereit ist; sonst
 * die eingebaute Windows-Stimme ueber PowerShell.
 */
final class CoachVoice {

    private CoachVoice() {
    }

    /** Spricht den Text in die angegebene .wav; null bei Fehlschlag. */
    static File wav(String text, File out) {
        out.getParentFile().mkdirs();
        // Deleting first ensures the size checks below only see a file written by this call.
        out.delete();
        try {
            JarvisVoices.Voice v = JarvisVoices.selected(Jarvis.VOICE_ENGINE.index());
            if (v != null && JarvisSetup.voiceReady(v)) {
                File exe = JarvisSetup.piperExe();
                List<String> cmd = new ArrayList<>();
                Collections.addAll(cmd,
                        exe.getAbsolutePath(),
                        "--model", v.model().getAbsolutePath(),
                        "--output_file", out.getAbsolutePath(),
                        // 0,2 s Pause zwischen Saetzen
                        "--sentence_silence", "0.2");
                // A negative speaker value leaves the flag out, so Piper uses its default speaker.
                if (v.speaker >= 0) {
                    cmd.add("--speaker");
                    cmd.add(String.valueOf(v.speaker));
                }
                // ProcessBuilder.Redirect.to truncates stimme.log, so a PowerShell fallback
                // overwrites the Piper log.
                Process p = new ProcessBuilder(cmd).directory(exe.getParentFile()).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.to(new File(out.getParentFile(), "stimme.log")))
                        .start();
                try (BufferedWriter w = new BufferedWriter(
                        new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8))) {
                    // Newlines become spaces so the text goes in as one line; closing the writer
                    // ends Piper's input.
                    w.write(text.replace('\n', ' '));
                    w.newLine();
                }
                // Waits at most 60 seconds; success is judged by the file size below, not by the
                // exit code.
                p.waitFor(60L, TimeUnit.SECONDS);
            }
            // Under 1000 bytes the file is treated as failed, which covers both no Piper voice and
            // a Piper run that wrote too little.
            if (!out.isFile() || out.length() < 1000) {
                // PowerShell wertet auch typografische Apostrophe als Stringende
                String t = text.replaceAll("[\u2018\u2019\u201A\u201B]", "'")
                        .replace("'", "''").replace('\n', ' ');
                String ps = "Add-Type -AssemblyName System.Speech; "
                        + "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; "
                        + "$s.Rate = 0; "
                        + "$s.SetOutputToWaveFile('" + out.getAbsolutePath().replace("'", "''") + "'); "
                        + "$s.Speak('" + t + "'); $s.Dispose()";
                Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                        "-WindowStyle", "Hidden", "-Command", ps)
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.to(new File(out.getParentFile(), "stimme.log")))
                        .start();
                p.waitFor(60L, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // After a failure, the size check below still decides whether a file is returned.
            BwLog.LOG.info("Coach-Stimme: " + e);
        }
        return out.isFile() && out.length() > 1000 ? out : null;
    }
}
