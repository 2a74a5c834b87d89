/*
 * Speaks text aloud on Windows through one long-lived PowerShell process that reads sentences line
 * by line from its stdin. speak cleans the text and builds a settings key from gender, volume,
 * rate and language. When the process is gone, has died, or was started with another key, speak
 * calls stop, then start, before writing the line. start puts the settings straight into the
 * generated script and registers a shutdown hook once. All state is static, and speak and stop are
 * synchronized on the class.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;

import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Persistente Windows-Stimme: ein PowerShell-Hintergrundprozess, der zeilenweise übergebene Sätze nacheinander spricht (WinRT, SAPI als Fallback). Ändern sich Stimme, Lautstärke, Tempo oder Sprache, wird der Prozess neu gestartet. */
final class JarvisVoice {

    private JarvisVoice() {
    }

    /**
     * proc and in are replaced together by start. stop nulls only proc, so speak's null check
     * forces a fresh start before the old writer could be used.
     */
    private static Process proc;
    private static java.io.BufferedWriter in;
    /**
     * Once set by any exception in speak, failed is never cleared, so available stays false for
     * the rest of the run.
     */
    private static boolean failed;
    /**
     * Key of the running process. The empty initial value can never equal a built key, because
     * built keys always contain "|".
     */
    private static String config = "";
    /**
     * Guards against adding a new shutdown hook on every restart.
     */
    private static boolean hooked;

    /** Nur unter Windows verfügbar, solange der Sprecher nicht fehlgeschlagen ist. */
    static boolean available() {
        // A missing os.name falls back to "", which yields false.
        return !failed && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** Schickt einen Satz an den Sprecher-Prozess (startet ihn bei Bedarf neu). */
    static synchronized void speak(String text, boolean male, int volume, int rate) {
        if (!available() || text == null || text.trim().isEmpty())
            return;
        // Strips two-character section-sign formatting codes. Line breaks are collapsed to one
        // space so the sentence stays a single stdin line; otherwise the script would read and
        // speak it as separate lines.
        String clean = text.replaceAll("§.", "").replaceAll("[\\r\\n]+", " ").replace("·", ",").replace("–", ",").trim();
        // For example, a male voice at volume 80, rate 2 in German gives "true|80|2|false".
        String cfg = male + "|" + volume + "|" + rate + "|" + Lang.english();
        try {
            // config is updated only after start returns, so a start that throws leaves the old
            // key and sets failed.
            if (proc == null || !proc.isAlive() || !cfg.equals(config)) {
                stop();
                start(male, volume, rate);
                config = cfg;
            }
            in.write(clean);
            in.newLine();
            // Without the flush the BufferedWriter could keep the line, and the script's ReadLine
            // would wait.
            in.flush();
        } catch (Exception e) {
            // A broken pipe, for example after the process exited, also lands here and disables
            // the voice for good.
            failed = true;
            BwLog.LOG.warn("Jarvis-Stimme nicht verfügbar: " + e);
        }
    }

    private static void start(boolean male, int volume, int rate) throws Exception {
        String gender = male ? "Male" : "Female";
        String culture = Lang.english() ? "en" : "de";
        // The clamped value goes to WinRT as vol/100.0 (80 becomes 0.8) and to SAPI unchanged. The
        // SAPI rate is clamped separately to -10..10.
        int vol = Math.max(0, Math.min(100, volume));
        // Rate auf die WinRT-SpeakingRate abbilden, begrenzt auf 0,6..2,0
        String winRate = String.format(Locale.ROOT, "%.2f", Math.max(0.6, Math.min(2.0, 1.0 + rate * 0.08)));
        // The pitch is written verbatim into the WinRT branch only. Example for winRate: rate 5
        // gives 1.40, rate -10 gives 0.2, raised to 0.60.
        String pitch = male ? "0.88" : "1.0";
        // Natürliche Windows-Stimme per WinRT (SAPI als Fallback); liest die Sätze zeilenweise von stdin.
        String script =
                "[Console]::InputEncoding = [System.Text.Encoding]::UTF8; $mode = 'winrt';"
                        + "try { Add-Type -AssemblyName System.Runtime.WindowsRuntime;"
                        + " $asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0];"
                        + " [Windows.Media.SpeechSynthesis.SpeechSynthesizer, Windows.Media.SpeechSynthesis, ContentType = WindowsRuntime] | Out-Null;"
                        + " $syn = New-Object Windows.Media.SpeechSynthesis.SpeechSynthesizer;"
                        + " $all = [Windows.Media.SpeechSynthesis.SpeechSynthesizer]::AllVoices;"
                        + " $v = $all | Where-Object { $_.Language -like '" + culture + "*' -and ('' + $_.Gender) -eq '" + gender + "' } | Select-Object -First 1;"
                        + " if ($v -eq $null) { $v = $all | Where-Object { $_.Language -like '" + culture + "*' } | Select-Object -First 1 };"
                        + " if ($v -ne $null) { $syn.Voice = $v };"
                        + " $syn.Options.AudioVolume = " + (vol / 100.0) + "; $syn.Options.SpeakingRate = " + winRate + "; $syn.Options.AudioPitch = " + pitch + ";"
                        + " $sts = $asTask.MakeGenericMethod([Windows.Media.SpeechSynthesis.SpeechSynthesisStream]);"
                        + "} catch { $mode = 'sapi';"
                        + " Add-Type -AssemblyName System.Speech; $s = New-Object System.Speech.Synthesis.SpeechSynthesizer;"
                        + " try { $s.SelectVoiceByHints([System.Speech.Synthesis.VoiceGender]::" + gender + ") } catch {};"
                        + " $s.Volume = " + vol + "; $s.Rate = " + Math.max(-10, Math.min(10, rate)) + ";};"
                        + "while (($l = [Console]::In.ReadLine()) -ne $null) { if ($l.Length -gt 0) { try {"
                        + " if ($mode -eq 'winrt') { $t = $sts.Invoke($null, @($syn.SynthesizeTextToStreamAsync($l))); $t.Wait() | Out-Null;"
                        + " $ns = [System.IO.WindowsRuntimeStreamExtensions]::AsStreamForRead($t.Result); $p = New-Object System.Media.SoundPlayer $ns; $p.PlaySync() }"
                        + " else { $s.Speak($l) } } catch {} } }";
        ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-Command", script);
        // Merging stderr into stdout and sending both to the NUL device means the child never
        // blocks on an unread output pipe.
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.to(new File("NUL")));
        proc = pb.start();
        in = new java.io.BufferedWriter(new OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8));
        if (!hooked) {
            hooked = true;
            Runtime.getRuntime().addShutdownHook(new Thread(JarvisVoice::stop, "BwClient-JarvisStop"));
        }
    }

    /**
     * Closing stdin makes the script's ReadLine return null and its loop end, and destroy then
     * terminates the process. It also runs from the shutdown hook.
     */
    static synchronized void stop() {
        if (proc != null) {
            try {
                in.close();
            } catch (Exception ignored) {
            }
            proc.destroy();
            proc = null;
        }
    }
}
