package de.dranetor.client.module.general;

import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;

/**
 * Das Mikrofon.
 *
 * Was hier zählt: Jarvis hört NIE zu, von dem er nicht weiß, dass du es zugelassen
 * hast. Kein Standardwert, kein "irgendein Mikrofon" – ohne Wahl bleibt das Ohr zu.
 */
final class JarvisMic {
    private JarvisMic() {}

    /**
     * An empty value means no choice yet, and nothing is opened. "-" means off, "*" means the
     * system default, and anything else is a mixer name as listed by devices().
     */
    static final TextSetting CHOICE = (TextSetting) new TextSetting("mic", "Mikrofon", "").maxLength(120).hidden();

    /** Mikrofon aus – bleibt aber vollwertiger Gesprächspartner über die Konsole. */
    static final String NONE = "-";
    /** Windows-Standard – ausdrücklich gewählt, daher erlaubt. */
    static final String DEFAULT = "*";

    /** 16 kHz, 16 Bit, mono, little-endian. */
    static final AudioFormat FMT = new AudioFormat(16000, 16, 1, true, false);

    /** Ergebnis des Mikrofon-Tests, fürs Menü. */
    static volatile String testResult = "";

    /** Ist Zuhören erlaubt? */
    static boolean allowed() {
        String c = CHOICE.get();
        // A spoken hint follows only when listening is refused, and at most once per 15 s.
        if (!c.isEmpty() && !c.equals(NONE)) return true;
        // Nie still scheitern: höchstens alle 15 s sagen, warum nicht zugehört wird.
        long now = System.currentTimeMillis();
        if (now - hintAt > 15000) {
            hintAt = now;
            Jarvis.say(c.isEmpty()
                    ? Jarvis.tr("Ich höre erst zu, wenn du ein Mikrofon auswählst: Jarvis-Einstellungen → Sprachbefehle → Mikrofon.",
                        "I'll only listen once you pick a microphone: Jarvis settings → Voice commands → Microphone.")
                    : Jarvis.tr("Das Mikrofon ist ausgeschaltet. Du kannst mir aber in der Konsole schreiben.",
                        "The microphone is switched off. You can still type to me in the console."), false);
        }
        return false;
    }

    /**
     * Starts at 0, so the first refusal always speaks.
     */
    private static long hintAt;

    /** Wurde ein echtes Gerät gewählt (auch Windows-Standard)? */
    static boolean chosen() {
        String c = CHOICE.get();
        return !c.isEmpty() && !c.equals(NONE);
    }

    /** Steht Windows-Standard da? */
    static boolean isDefault() {
        return CHOICE.get().equals(DEFAULT);
    }

    /** Alle Eingabegeräte, die wirklich aufnehmen können. */
    static synchronized List<String> devices() {
        List<String> out = new ArrayList<>();
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, FMT);
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                String n = mi.getName();
                // Port mixers and aggregate capture drivers are skipped by name, in English and
                // German.
                if (n.startsWith("Port ") || n.contains("Primary Sound Capture")
                        || n.contains("Soundaufnahmetreiber")) continue; // Ports und Sammeltreiber überspringen
                // Only mixers offering a line in FMT are listed, and duplicate names appear once.
                if (AudioSystem.getMixer(mi).isLineSupported(info) && !out.contains(n)) out.add(n);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** Nächstes Gerät in der Liste (rotiert: Windows-Standard → jedes Gerät → Aus). */
    static void next() {
        List<String> all = new ArrayList<>();
        all.add(DEFAULT);
        all.addAll(devices());
        all.add(NONE);
        // An empty or unknown choice gives index -1, so the rotation starts at the system default.
        // After NONE it wraps back to DEFAULT.
        int i = all.indexOf(CHOICE.get());
        CHOICE.set(all.get((i + 1) % all.size()));
        testResult = "";
        JarvisEars.stop();
    }

    /** Mikrofon ausschalten. */
    static void off() {
        CHOICE.set(NONE);
        testResult = "";
        JarvisEars.stop();
    }

    /** Name für die Anzeige. */
    static String label() {
        String c = CHOICE.get();
        if (c.isEmpty()) return Jarvis.tr("§eNoch nicht gewählt §7– klicken", "§eNot chosen yet §7– click");
        if (c.equals(NONE)) return Jarvis.tr("Kein Mikrofon §7(Jarvis hört nie zu)", "No microphone §7(Jarvis never listens)");
        if (c.equals(DEFAULT)) return Jarvis.tr("Windows-Standard", "Windows default");
        return c;
    }

    /** Öffnet das gewählte Mikrofon. Fällt auf den Windows-Standard zurück, wenn das
     *  gewählte Gerät gerade weg ist (Headset aus) – dann aber mit Hinweis, nie still. */
    static synchronized TargetDataLine open() throws Exception {
        String c = CHOICE.get();
        // A named device must match exactly and support FMT. Otherwise the default line is used,
        // and the user is told instead of the switch happening silently.
        if (!c.equals(DEFAULT)) {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FMT);
            for (Mixer.Info mi : AudioSystem.getMixerInfo())
                if (mi.getName().equals(c) && AudioSystem.getMixer(mi).isLineSupported(info))
                    return (TargetDataLine) AudioSystem.getMixer(mi).getLine(info);
            Minecraft.func_71410_x().func_152344_a(() ->
                    Jarvis.say(Jarvis.tr("Dein gewähltes Mikrofon ist nicht da – ich nehme das Windows-Standard-Mikrofon.",
                            "Your chosen microphone is missing – using the Windows default."), false));
        }
        return AudioSystem.getTargetDataLine(FMT);
    }

    /** Probiert das gewählte Mikrofon zwei Sekunden und sagt, ob etwas ankommt. */
    static void test() {
        // This checks the choice directly instead of through allowed(), so no spoken hint is given
        // here.
        if (CHOICE.get().isEmpty() || CHOICE.get().equals(NONE)) {
            testResult = Jarvis.tr("§7Erst ein Mikrofon wählen.", "§7Choose a microphone first.");
            return;
        }
        testResult = Jarvis.tr("§eSprich jetzt etwas …", "§eSay something now …");
        Thread t = new Thread(() -> {
            try {
                TargetDataLine line = open();
                // The buffer is 16000 bytes, which is 0.5 s at 16 kHz with 2 bytes per sample.
                line.open(FMT, 16000);
                line.start();
                // 3200 bytes is 1600 samples, or 0.1 s per read.
                byte[] buf = new byte[3200];
                long end = System.currentTimeMillis() + 2000;
                int peak = 0;
                while (System.currentTimeMillis() < end) {
                    int n = line.read(buf, 0, buf.length);
                    for (int i = 0; i + 1 < n; i += 2) {
                        // Little-endian: the low byte comes first and the cast to short restores
                        // the sign. For example, bytes 0x10, 0xFF give -240.
                        int s = (short) (buf[i] & 0xff | (buf[i + 1] << 8));
                        peak = Math.max(peak, Math.abs(s));
                    }
                }
                line.stop();
                line.close();
                // A peak of 12000 fills all 20 bars. A peak of 3600 gives 6 bars ("works"), and
                // 1200 gives 2 ("quiet").
                int bars = Math.min(20, peak * 20 / 12000);
                StringBuilder b = new StringBuilder(bars >= 6 ? "§g" : bars >= 2 ? "§e" : "§h");
                // Bars from index "bars" onward are greyed. With 20 bars, none are grey.
                for (int i = 0; i < 20; i++) b.append(i == bars ? "§8" : "").append('|');
                testResult = b + (bars >= 6 ? Jarvis.tr(" §7– klappt", " §7– works")
                        : bars >= 2 ? Jarvis.tr(" §7– leise", " §7– quiet")
                        : Jarvis.tr(" §7– nichts gehört, anderes Gerät wählen", " §7– heard nothing, pick another device"));
            } catch (Exception e) {
                testResult = "§h" + Jarvis.tr("Gerät lässt sich nicht öffnen: ", "Can't open device: ") + e.getMessage();
            }
        }, "BwClient-MicTest");
        t.setDaemon(true);
        t.start();
    }
}
