/*
 * Plays the client's own UI sounds through Java Sound instead of the game's sound system. `play`
 * computes a gain on the calling thread from the requested volume, the UI volume setting and the
 * game's master volume. It then hands the work to one daemon executor that decodes each OGG once
 * through `OggDecoder`, caches the result and starts a `Clip`. A counter of menu sounds lets
 * `clickAround` drop its click when the action already played a sound-pack cue. `alert`, `notify`
 * and `achievement` choose between the new sounds, sound packs and the caller's previous sound
 * based on settings.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.SoundPacks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundCategory;

/**
 * Die eigenen UI-Töne (Klick, Schalter, Menü auf/zu, Tab-Wechsel, Rang-Aufstieg ...) aus
 * {@code /assets/bwclient/sounds/<name>.ogg}. Lautstärke = Minecraft-Master × UI-Regler. Ohne
 * Datei oder Audiogerät bleibt es still.
 */
public final class UiSound {
    private UiSound() {
    }

    /** Töne, die das Menü gleich beim Öffnen braucht. */
    private static final String[] COMMON = {"ui_klick", "menue_auf", "menue_zu", "tab_wechsel",
            "schalter_an", "schalter_aus", "hover"};
    /** Dekodierte Töne; NONE merkt sich eine fehlende oder kaputte Datei. */
    private static final Map<String, OggDecoder.Result> CACHE = new ConcurrentHashMap<>();
    /**
     * Empty PCM marks a missing or broken file, so `start` returns early and the file is never
     * read again.
     */
    private static final OggDecoder.Result NONE = new OggDecoder.Result(0, 0, new byte[0]);
    /** One daemon thread decodes and starts the clips, so the render thread never waits. */
    private static final ExecutorService PLAYER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ascend-UiSound");
        t.setDaemon(true);
        return t;
    });
    /** Zählt die Menü-Töne, die Aktionen selbst ausgelöst haben. */
    private static volatile int menuActions;

    public static void play(String name) {
        // Full requested volume, still scaled by the UI and master settings.
        play(name, 1f);
    }

    /** Spielt einen eigenen Ton mit Lautstärke 0..1, sofern UI-Sounds an sind. */
    public static void play(String name, float volume) {
        if (name == null || name.isEmpty() || !ClientModule.UI_SOUNDS.on()) return;
        float gain;
        try {
            // Never louder than Minecraft's master volume.
            gain = volume * (float) (ClientModule.UI_VOLUME.value() / 100.0)
                    * Minecraft.func_71410_x().field_71474_y.func_151438_a(SoundCategory.MASTER);
        } catch (RuntimeException noGame) {
            // If the game or its settings cannot be reached yet, the sound is silently skipped.
            return;
        }
        // Example: volume 1, UI volume 50 and master 0.5 give 0.25. Anything at or below 0.0015,
        // about −56 dB, is not worth starting a clip.
        if (gain <= 0.0015f) return;
        // Name and gain are captured now; decoding and opening the line happen on the player
        // thread.
        PLAYER.execute(() -> start(name, gain));
    }

    /** Schalter umgelegt. */
    public static void toggled(boolean on) {
        // Toggles are a bit quieter than clicks.
        play(on ? "schalter_an" : "schalter_aus", 0.8f);
    }

    /** Sehr leiser Ton beim Überfahren, nur mit eigener Einstellung. */
    public static void hover() {
        // The hover sound needs its own setting on top of UI sounds, and it is played very
        // quietly.
        if (ClientModule.HOVER_SOUND.on()) play("hover", 0.25f);
    }

    /** Ton des gewählten Sound-Pakets; true, wenn einer lief. Zählt als Menü-Ton. */
    public static boolean playPack(SoundPacks.Cue cue) {
        // False means no pack cue played, so the caller falls back to its own sound.
        if (!SoundPacks.ui(cue)) return false;
        markMenuAction();
        return true;
    }

    /** Eine Aktion hat selbst einen Menü-Ton gespielt. */
    public static void markMenuAction() {
        menuActions++;
    }

    /** Zähler der Menü-Töne; ändert er sich während einer Aktion, entfällt der Klick. */
    public static int menuActions() {
        return menuActions;
    }

    /**
     * Führt die Klick-Aktion aus und spielt danach den Klick, außer ein Sound-Paket ist gewählt
     * und die Aktion hat schon einen eigenen Menü-Ton ausgelöst.
     */
    public static void clickAround(Runnable action) {
        // Example: with a pack configured, an action that plays its own cue moves the counter from
        // 5 to 6, and the click is skipped. Without a pack the click plays even if the counter
        // moved.
        int before = menuActions;
        action.run();
        if (SoundPacks.configured() && before != menuActions) return;
        // The pack's click comes first. This also bumps the counter, which is harmless because the
        // comparison is already done.
        if (!playPack(SoundPacks.Cue.CLICK)) play("ui_klick");
    }

    /** Neuer Warnton beim Fallen-Alarm; false, wenn die bisherigen Töne laufen sollen. */
    public static boolean alert() {
        // Only option index 1 plays the new alarm. Any other choice returns false so the caller
        // keeps its previous sounds.
        if (!ClientModule.UI_SOUNDS.on() || ClientModule.ALERT_SOUND.index() != 1) return false;
        play("alarm");
        return true;
    }

    /** Freundes-Meldung: neuer Ton oder der bisherige, den der Aufrufer übergibt. */
    public static void notify(Runnable previous) {
        if (ClientModule.UI_SOUNDS.on() && ClientModule.NOTIFY_SOUND.index() == 1) play("benachrichtigung");
        else previous.run();
    }

    /** Erfolg freigeschaltet; höhere Stufen klingen lauter. */
    public static void achievement(int tier) {
        if (playPack(SoundPacks.Cue.ACHIEVEMENT)) return;
        // Example: tier 0 plays at 0.7, tier 2 at 0.9, tier 3 and above at 1.0; negative tiers
        // count as 0.
        play("level_up", Math.min(1f, 0.7f + 0.1f * Math.max(0, tier)));
    }

    /** Dekodiert die Menü-Töne im Hintergrund vor. */
    public static void preload() {
        PLAYER.execute(() -> {
            // Runs on the same single thread as playback, so a play queued right after waits until
            // these are decoded.
            for (String name : COMMON) load(name);
        });
    }

    private static OggDecoder.Result load(String name) {
        OggDecoder.Result cached = CACHE.get(name);
        // `load` is only called from tasks on the player thread, so one name is never decoded
        // twice at once.
        if (cached != null) return cached;
        OggDecoder.Result result = NONE;
        try (InputStream raw = UiSound.class.getResourceAsStream("/assets/bwclient/sounds/" + name + ".ogg")) {
            // A missing resource leaves `NONE`. Read or linkage errors are logged and also cached
            // as `NONE`, so each failure is reported once.
            if (raw != null) result = OggDecoder.decode(raw);
        } catch (Exception | LinkageError e) {
            BwLog.LOG.warn("UI-Ton " + name + " nicht lesbar: " + e);
        }
        CACHE.put(name, result);
        return result;
    }

    private static void start(String name, float gain) {
        OggDecoder.Result r = load(name);
        // Skips `NONE` and results without usable channels.
        if (r.pcm.length == 0 || r.channels <= 0) return;
        try {
            // Interprets the PCM as 16-bit signed little-endian samples at the decoder's rate and
            // channel count.
            AudioFormat format = new AudioFormat(r.rate, 16, r.channels, true, false);
            Clip clip = AudioSystem.getClip();
            clip.open(new AudioInputStream(new ByteArrayInputStream(r.pcm), format,
                    r.pcm.length / format.getFrameSize()));
            try {
                FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                // Converts linear gain to decibels, capped at 0 dB so a sound is never amplified,
                // and clamped to the control's range. Example: 0.25 becomes about −12 dB.
                control.setValue(Math.max(control.getMinimum(),
                        Math.min(Math.min(0f, control.getMaximum()), (float) (20.0 * Math.log10(gain)))));
            } catch (IllegalArgumentException ignored) {
                // Without a gain control the clip plays at full volume of the line.
            }
            // The line is released as soon as the clip has played once.
            clip.addLineListener(e -> {
                // Closing on STOP frees the audio line once the clip has played.
                if (e.getType() == LineEvent.Type.STOP) clip.close();
            });
            clip.start();
        } catch (Exception | LinkageError e) {
            // Logged only at debug level, since a missing audio device would otherwise warn on
            // every sound.
            BwLog.LOG.debug("UI-Ton " + name + " nicht abspielbar: " + e);
        }
    }
}
