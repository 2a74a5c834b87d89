package de.dranetor.client.module.general;

/**
 * Jarvis' ears: offline speech recognition through Windows' own
 * SpeechRecognitionEngine, driven by a persistent hidden PowerShell child.
 *
 * <p>In dictation (push-to-talk) mode it transcribes one phrase per "LISTEN"
 * command. In wake-word mode it loop-recognizes and only forwards what follows
 * the word "Jarvis". If the recognizer cannot start, Jarvis says so once
 * instead of failing silently.</p>
 */
final class JarvisEars {
    private JarvisEars() {}

    /**
     * proc, in and wakeMode are only touched from synchronized methods. The reader thread receives
     * its process as an argument instead.
     */
    private static Process proc;
    private static java.io.BufferedWriter in;
    /**
     * Never cleared once set, so available() stays false for the rest of the session.
     */
    private static boolean failed;
    private static boolean wakeMode; // mode the running child was started with

    static volatile boolean listening;
    static volatile String lastHeard = ""; // last phrase recognized

    static boolean available() {
        // A missing os.name counts as non-Windows.
        if (failed || !System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win"))
            return false;
        return true;
    }

    /** Push-to-talk: transcribe one phrase. No-op when the mic is not allowed. */
    static synchronized void listenOnce() {
        if (!available() || !JarvisMic.allowed()) return;
        try {
            ensure(false);
            // Set before the command is sent. The reader clears it on TEXT, NONE or when the
            // child's output ends.
            listening = true;
            in.write("LISTEN");
            in.newLine();
            in.flush();
        } catch (Exception e) { fail(e); }
    }

    /** Wake-word mode. Only runs when the microphone has been chosen. */
    static synchronized void setWake(boolean on) {
        on = on && JarvisMic.chosen();
        // Nothing to do if the requested state is already running. A dead child counts as off and
        // is restarted.
        if (!available() || on == (wakeMode && proc != null && proc.isAlive())) return;
        // Only one child runs at a time, so this also ends a push-to-talk child.
        stop();
        if (on) {
            try { ensure(true); } catch (Exception e) { fail(e); }
        }
    }

    private static void fail(Exception e) {
        failed = true;
        listening = false;
        de.dranetor.client.core.BwLog.LOG.warn("Jarvis-Spracherkennung nicht verfügbar: " + e);
        // The spoken message is queued through Minecraft rather than called from the current
        // thread.
        net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() ->
                Jarvis.say(Jarvis.tr("Ich kann dich leider nicht hören – die Windows-Spracherkennung fehlt.",
                        "I can't hear you – Windows speech recognition is missing."), true));
    }

    private static void ensure(boolean wake) throws Exception {
        // A live child in the same mode is reused; a mode change restarts it.
        if (proc != null && proc.isAlive() && wakeMode == wake) return;
        stop();
        wakeMode = wake;
        // Recognize in the user's own language.
        String culture = de.dranetor.client.core.Lang.english() ? "en-US" : "de-DE";
        // If the requested culture cannot be created, the default recognizer is used. Output is
        // UTF-8 to match the reader's decoding. read does not act on the READY line.
        String setup = "Add-Type -AssemblyName System.Speech;"
                + "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8;"
                + "try { $r = New-Object System.Speech.Recognition.SpeechRecognitionEngine("
                + "[System.Globalization.CultureInfo]::GetCultureInfo('" + culture + "')) }"
                + " catch { $r = New-Object System.Speech.Recognition.SpeechRecognitionEngine };"
                + "$r.LoadGrammar((New-Object System.Speech.Recognition.DictationGrammar));"
                + "$r.SetInputToDefaultAudioDevice();$r.InitialSilenceTimeout = [TimeSpan]::FromSeconds(4);"
                + " $r.EndSilenceTimeout = [TimeSpan]::FromSeconds(0.8);"
                + "[Console]::Out.WriteLine('READY'); [Console]::Out.Flush();";
        // Wake mode recognizes in 10 s windows and drops results with confidence 0.3 or below.
        // Dictation answers each LISTEN with TEXT or NONE within 6 s and ends when stdin closes.
        String loop = wake
                ? "while ($true) { $x = $r.Recognize([TimeSpan]::FromSeconds(10));"
                + " if ($x -ne $null -and $x.Confidence -gt 0.3) {"
                + " [Console]::Out.WriteLine('TEXT:' + $x.Text); [Console]::Out.Flush() } }"
                : "while (($l = [Console]::In.ReadLine()) -ne $null) {"
                + " if ($l -eq 'LISTEN') { $x = $r.Recognize([TimeSpan]::FromSeconds(6));"
                + " if ($x -ne $null) { [Console]::Out.WriteLine('TEXT:' + $x.Text) }"
                + " else { [Console]::Out.WriteLine('NONE') };"
                + " [Console]::Out.Flush() } }";
        ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                "-WindowStyle", "Hidden", "-Command", setup + loop);
        // Error output shares the stream, so PowerShell errors reach the reader's Exception/Fehler
        // check.
        pb.redirectErrorStream(true);
        proc = pb.start();
        in = new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                proc.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8));
        // The reader stays bound to this process, not to whatever proc holds later.
        Process p = proc;
        Thread reader = new Thread(() -> read(p, wake), "BwClient-JarvisEars");
        // Daemon, so it does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Every recognized phrase is stored in {@link #lastHeard};
     *  in wake mode only the part after the word "Jarvis" is forwarded. */
    private static void read(Process p, boolean wake) {
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("TEXT:")) {
                    String text = line.substring(5).trim();
                    listening = false;
                    String heard = text;
                    if (wake) {
                        String low = text.toLowerCase(java.util.Locale.ROOT);
                        // The wake word must start within the first 6 characters. "hey jarvis
                        // open" (index 4) passes; "what did jarvis say" (index 9) does not.
                        int i = low.indexOf("jarvis");
                        if (i < 0 || i > 6) continue; // not addressed to us (ignore false wake-ups)
                        // Skips the 6 letters of "jarvis" plus leading commas or spaces, so
                        // "Jarvis, open chest" becomes "open chest".
                        heard = text.substring(i + 6).replaceFirst("^[,\\s]+", "");
                        // The wake word alone gets a short reply instead of being asked as a
                        // question.
                        if (heard.isEmpty()) {
                            String answer = Jarvis.tr("Ja?", "Yes?");
                            net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() ->
                                    Jarvis.say(answer + (Jarvis.sir().isEmpty() ? "" : " " + Jarvis.sir() + "?"), true));
                            continue;
                        }
                    }
                    lastHeard = heard; // phrase the user actually spoke (wake word stripped)
                    final String ask = heard;
                    net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() -> Jarvis.ask(ask));
                } else if (line.equals("NONE")) {
                    listening = false;
                    net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() ->
                            Jarvis.say(Jarvis.tr("Ich habe nichts verstanden.", "I didn't catch anything."), false));
                } else if (line.contains("Exception") || line.contains("Fehler")) {
                    // e.g. recognizer culture missing: stay quiet, log it at debug level
                    de.dranetor.client.core.BwLog.LOG.debug("Jarvis-Ohren: " + line);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Also clears the flag when the child exits or the stream fails.
            listening = false;
        }
    }

    static synchronized void stop() {
        if (proc != null) {
            // Closing stdin first lets the dictation loop's ReadLine return null before the
            // process is destroyed.
            try { in.close(); } catch (Exception ignored) {}
            proc.destroy();
            proc = null;
        }
        listening = false;
    }
}
