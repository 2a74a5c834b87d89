package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.util.regex.Pattern;

import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;

/** Weckwort-Lauschen ("hey Jarvis …"), on-device: Das Mikrofon bleibt offen, erst laute Segmente werden mit dem kleinen Schnell-Modell auf das Weckwort geprüft. Erst bei erkanntem Weckwort wird das große Modell bemüht. Folgt kein Befehl, wartet Jarvis kurz auf einen Folge-Befehl. */
final class JarvisWake {

    private JarvisWake() {
    }

    /**
     * 16000 samples/s × 2 bytes × 0.1 s = 3200 bytes.
     */
    private static final int CHUNK = 3200; // 100 ms bei 16 kHz 16-bit mono
    private static volatile boolean running;
    private static volatile Thread thread;
    private static volatile long followUntil;
    // Weckwort (optional höflich), danach der Befehl (Whisper tippt Eigennamen uneinheitlich: jarvis/jarwis/javis/tschavis/jervis …). ^ verankert am Segment-Anfang, damit ein Weckwort mitten im Satz keinen Befehl vortäuscht.
    private static final Pattern WAKE = Pattern.compile("^\\W*(hey |hi |hei |he |hallo |ok |okay )?(jarvis|jarwis|javis|tschavis|dschavis|jervis|jarvi|travis)\\b[\\s,.!?:-]*(.*)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /** Folge-Befehl nach erkanntem Weckwort erwartet (→ großes Modell auch bei kurzem/leisem Auftrag)? */
    static boolean awaitingCommand() {
        return System.currentTimeMillis() < followUntil;
    }

    /** Startet das Lauschen, wenn aktiviert und keine Aufnahme/Transkription läuft; stoppt es bei Deaktivierung. */
    static void tick(boolean enabled) {
        // Recording or transcribing only blocks starting; a running listener is stopped here only
        // when disabled, otherwise through pause().
        boolean want = enabled && !JarvisWhisper.recording && !JarvisWhisper.transcribing;
        if (want && !running)
            start();
        else if (!enabled && running)
            stop();
    }

    /** Lauschen anhalten (z. B. vor Push-to-Talk). */
    static void pause() {
        if (running)
            stop();
    }

    private static synchronized void start() {
        if (running)
            return;
        running = true;
        Thread t = new Thread(JarvisWake::loop, "BwClient-JarvisWake");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        thread = t;
        t.start();
    }

    private static void stop() {
        running = false;
        Thread t = thread;
        if (t != null) {
            try {
                // Waits at most 600 ms; the loop may still be inside a read or a transcription and
                // exits after its current pass.
                t.join(600);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void loop() {
        TargetDataLine mic = null;
        try {
            mic = JarvisMic.open();
            mic.open(JarvisWhisper.FMT, 16000);
            mic.start();
            byte[] buf = new byte[CHUNK];
            // Keeps the last 4 chunks, 4 × 100 ms = 0.4 s, so the start of the first word is not
            // cut off.
            java.util.ArrayDeque<byte[]> pre = new java.util.ArrayDeque<>(); // ~0,4 s Vorlauf gegen abgeschnittene Worte
            java.io.ByteArrayOutputStream seg = null;
            double floor = 200;
            int quietRun = 0, chunks = 0;
            while (running) {
                int n = mic.read(buf, 0, CHUNK);
                if (n <= 0)
                    continue;
                double rms = rms(buf, n);
                // Loud means above 450 and above three times the noise floor; with the initial
                // floor of 200 the threshold is 600.
                boolean loud = rms > Math.max(450, floor * 3);
                if (seg == null) {
                    if (!loud)
                        floor = floor * 0.95 + rms * 0.05; // Grundrauschen adaptiv mitführen
                    pre.addLast(java.util.Arrays.copyOf(buf, n));
                    if (pre.size() > 4)
                        pre.removeFirst();
                    if (loud) { // Segment beginnt
                        seg = new java.io.ByteArrayOutputStream();
                        for (byte[] p : pre) seg.write(p, 0, p.length);
                        pre.clear();
                        quietRun = 0;
                        chunks = 0;
                    }
                    continue;
                }
                seg.write(buf, 0, n);
                chunks++;
                quietRun = loud ? 0 : quietRun + 1;
                // 8 quiet chunks = 0.8 s of silence; 80 chunks cap a segment at about 8 s.
                if (quietRun >= 8 || chunks >= 80) { // ~0,8 s Stille oder ~8 s: Segment beenden
                    byte[] pcm = seg.toByteArray();
                    seg = null;
                    // chunks - quietRun counts the chunks up to the last loud one; fewer than 3
                    // are dropped.
                    if (chunks - quietRun >= 3) // mehrere laute Chunks nötig, Klatscher werden verworfen
                        handle(pcm);
                    // Drops audio buffered while handle() was transcribing, so the next segment
                    // starts fresh.
                    mic.flush();
                }
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Jarvis: Weckwort-Mikrofon nicht verfügbar: " + e);
            try {
                // The pause before running turns false keeps tick() from reopening a failing
                // microphone at once.
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        } finally {
            if (mic != null) {
                try {
                    mic.stop();
                    mic.close();
                } catch (Exception ignored) {
                }
            }
            running = false;
        }
    }

    private static double rms(byte[] b, int n) {
        long sum = 0;
        for (int i = 0; i + 1 < n; i += 2) {
            // Little-endian signed 16-bit sample.
            int s = (short) ((b[i + 1] << 8) | (b[i] & 0xFF));
            sum += (long) s * s;
        }
        return Math.sqrt(sum / Math.max(1.0, n / 2.0));
    }

    private static void handle(byte[] pcm) throws Exception {
        boolean follow = awaitingCommand() || Jarvis2.awaitingAnswer(); // bei offener Rückfrage ist kein Weckwort nötig
        if (follow) { // Folge-Befehl: gleich mit dem großen Modell erfassen
            String full = JarvisWhisper.transcribe(pcm, JarvisSetup.whisperModel(), threads(), "weckwort.wav");
            // The follow-up window is used once; the next segment needs the wake word again.
            followUntil = 0;
            dispatch(JarvisWhisper.clean(full));
            return;
        }
        // 51200 bytes = 1.6 s at 32000 bytes per second.
        byte[] head = pcm.length > 51200 ? java.util.Arrays.copyOf(pcm, 51200) : pcm; // nur ~1,6 s auf das Weckwort prüfen
        String quick = JarvisWhisper.clean(JarvisWhisper.transcribe(head, JarvisSetup.fastModel(), 2, "weckwort.wav"));
        if (!WAKE.matcher(quick).find())
            return;
        // Weckwort erkannt → ganzes Segment mit dem großen Modell, außer es wurde schon vollständig geprüft
        String text = head == pcm ? quick : JarvisWhisper.clean(JarvisWhisper.transcribe(pcm, JarvisSetup.whisperModel(), threads(), "weckwort.wav"));
        java.util.regex.Matcher m = WAKE.matcher(text);
        String cmd = m.find() ? m.group(3).trim() : "";
        BwLog.LOG.info("Jarvis Weckwort: \"" + text + "\"");
        // Fewer than 2 letters or digits after the wake word counts as a bare call; it opens a 6 s
        // window for a follow-up.
        if (cmd.replaceAll("[\\W_]+", "").length() < 2) {
            followUntil = System.currentTimeMillis() + 6000;
            Minecraft.func_71410_x().func_152344_a(() -> Jarvis.say(Jarvis.tr("Ja" + (Jarvis.sir().isEmpty() ? "?" : ", " + Jarvis.sir() + "?"),
                    "Yes" + (Jarvis.sir().isEmpty() ? "?" : ", " + Jarvis.sir() + "?")), true));
        } else
            dispatch(cmd);
    }

    private static void dispatch(String cmd) {
        if (cmd == null || cmd.trim().isEmpty())
            return;
        String c = cmd.trim();
        BwLog.LOG.info("Jarvis hat gehört (Weckwort): \"" + c + "\"");
        Minecraft.func_71410_x().func_152344_a(() -> Jarvis.ask(c));
    }

    private static int threads() {
        // Half the cores, clamped to 2..6: 4 cores give 2, 16 cores give 6.
        return Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() / 2));
    }
}
