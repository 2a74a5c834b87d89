/*
 * Plays a looping background track chosen from the active UI theme whenever menu music is allowed,
 * driven once per client tick by TickHook. onTick maps the theme to a track key and stops the
 * current clip when music is not allowed or the key changes. It then starts the cached clip for
 * the new key. A clip that is not cached yet is decoded from an OGG resource on a daemon thread
 * and picked up on a later tick. Volume is reapplied on every tick as Minecraft's master volume
 * times the volume setting.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.module.ClientModule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundCategory;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Hintergrundmusik für das Menü, passend zum aktiven UI-Theme.
 *
 * <p>Lautstärke = Minecraft-Master × Slider. Schlägt das Laden fehl, bleibt es
 * still statt abzustürzen.
 */
public final class MenuMusic {

    /** Theme-Basis → Song. */
    private static final Map<String, String> TRACK_OF_THEME = new HashMap<String, String>();
    static {
        // Values are file names resolved as /assets/bwclient/music/<value>.ogg.
        TRACK_OF_THEME.put("Standard", "standard");
        TRACK_OF_THEME.put("Düster", "duester");
        TRACK_OF_THEME.put("Verspielt", "verspielt");
        TRACK_OF_THEME.put("Minimal", "minimal");
        TRACK_OF_THEME.put("Neon", "neon");
        TRACK_OF_THEME.put("Natur", "natur");
        TRACK_OF_THEME.put("Arena", "arena");
        TRACK_OF_THEME.put("Tiefsee", "tiefsee");
        TRACK_OF_THEME.put("Sakura", "sakura");
        TRACK_OF_THEME.put("Synthwave", "synthwave");
        TRACK_OF_THEME.put("Gold", "gold");
        TRACK_OF_THEME.put("Matrix", "matrix");
        TRACK_OF_THEME.put("Lava", "lava");
        TRACK_OF_THEME.put("Frost", "frost");
        TRACK_OF_THEME.put("Galaxie", "galaxie");
        TRACK_OF_THEME.put("Kaffee", "kaffee");
    }

    private static final int MAX_CACHED = 3;
    /**
     * accessOrder true makes get move an entry to the end, so the eldest entry is the least
     * recently used. Evicted clips are closed to free their audio line.
     */
    private static final Map<String, Clip> CACHE = new LinkedHashMap<String, Clip>(4, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Clip> eldest) {
            // If the eldest entry is the playing track nothing is evicted, so the cache can hold
            // more than three clips until a later put.
            if (size() > MAX_CACHED && !eldest.getKey().equals(currentKey)) {
                eldest.getValue().close();
                return true;
            }
            return false;
        }
    };

    /**
     * loadingKey tracks only the most recent load, and currentKey names the playing clip. Once
     * failed is set, allowed returns false for the rest of the session.
     */
    private static volatile String loadingKey;
    private static volatile String currentKey;
    private static volatile boolean failed;
    /** Debug: aktuell gespielter Track und ob er läuft. */
    public static volatile String debugCurrentKey = "";
    public static volatile boolean debugPlaying;

    private MenuMusic() {}

    /** Song zum aktiven Theme oder {@code null}, wenn keiner zugeordnet ist. */
    public static String keyForCurrentTheme() {
        Design.Mood m = Design.mood();
        // The base theme is tried first and then the theme's own name, so a variant whose base is
        // "Neon" plays "neon".
        String base = m.base != null ? m.base : m.name;
        String k = TRACK_OF_THEME.get(base);
        if (k != null) return k;
        return TRACK_OF_THEME.get(m.name);
    }

    private static boolean allowed(Minecraft mc) {
        if (!ClientModule.MENU_MUSIC.on() || failed) return false;
        if (Bedwars.inGame(mc)) return false;
        // In game, music is always off. Any open GUI allows it; outside a GUI it is allowed only
        // when the menu-only option is off.
        if (mc.field_71462_r != null) return true; // irgendein GUI offen
        return !ClientModule.MENU_MUSIC_MENU_ONLY.on();
    }

    private static void loadAsync(final String key) {
        // A request for a different key overwrites loadingKey, so two decode threads can run at
        // the same time.
        if (CACHE.containsKey(key) || key.equals(loadingKey)) return;
        loadingKey = key;
        Thread t = new Thread(() -> {
            try (InputStream raw = MenuMusic.class.getResourceAsStream("/assets/bwclient/music/" + key + ".ogg")) {
                // A missing resource returns without setting failed, and finally clears
                // loadingKey, so onTick requests the load again on later ticks.
                if (raw == null) return;
                OggDecoder.Result r = OggDecoder.decode(raw);
                // Builds signed 16-bit little-endian PCM at the decoder's rate and channel count.
                // The frame count is bytes divided by frame size; for stereo the frame size is 4
                // bytes.
                AudioFormat fmt = new AudioFormat(r.rate, 16, r.channels, true, false);
                AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(r.pcm), fmt,
                        r.pcm.length / fmt.getFrameSize());
                Clip c = AudioSystem.getClip();
                c.open(ais);
                synchronized (CACHE) {
                    CACHE.put(key, c);
                }
            } catch (Throwable e) {
                // A failure disables music only while nothing has been cached yet; otherwise it is
                // silently ignored.
                if (CACHE.isEmpty()) {
                    failed = true; // kein Audio verfügbar → stumm bleiben
                    BwLog.LOG.warn("Menü-Musik nicht verfügbar: " + e);
                }
            } finally {
                loadingKey = null;
            }
        }, "Ascend-MenuMusic");
        t.setDaemon(true);
        t.start();
    }

    private static void applyVolume(Clip c) {
        try {
            float master = Minecraft.func_71410_x().field_71474_y.func_151438_a(SoundCategory.MASTER);
            // The setting is a percentage, so a slider of 50 with master 1.0 gives vol 0.5.
            float vol = (float) (ClientModule.MENU_MUSIC_VOLUME.value() / 100.0) * master;
            FloatControl fc = (FloatControl) c.getControl(FloatControl.Type.MASTER_GAIN);
            // Values at or below 0.0015 (about -56.5 dB) jump straight to the control minimum.
            // Above that, gain is 20·log10(vol), so 0.5 gives about -6.02 dB, clamped to at most 0
            // dB and at least the minimum.
            if (vol <= 0.0015f) {
                fc.setValue(fc.getMinimum());
            } else {
                float db = (float) (20.0 * Math.log10(vol));
                fc.setValue(Math.max(fc.getMinimum(), Math.min(Math.min(0f, fc.getMaximum()), db)));
            }
        } catch (IllegalArgumentException ignored) {
            // Control nicht vorhanden → Lautstärke bleibt unverändert
        }
    }

    private static Clip cached(String key) {
        // On an access-ordered map, get reorders entries, so it must share the lock with the
        // loader's put.
        synchronized (CACHE) {
            return CACHE.get(key);
        }
    }

    /**
     * The clip stays cached; a later start rewinds it to frame 0.
     */
    private static void stop() {
        if (currentKey != null) {
            Clip c = cached(currentKey);
            if (c != null) c.stop();
        }
        currentKey = null;
        debugCurrentKey = "";
        debugPlaying = false;
    }

    public static void onTick() {
        Minecraft mc = Minecraft.func_71410_x();
        if (!allowed(mc)) {
            stop();
            return;
        }
        String key = keyForCurrentTheme();
        if (key == null) {
            stop();
            return;
        }
        if (!key.equals(currentKey)) {
            stop();
            Clip c = cached(key);
            if (c == null) {
                // currentKey stays null, so the next tick still sees a key change and retries
                // until the clip is cached.
                loadAsync(key); // nächster Tick, sobald da
                return;
            }
            currentKey = key;
            applyVolume(c);
            c.setFramePosition(0);
            c.loop(Clip.LOOP_CONTINUOUSLY);
            debugCurrentKey = key;
            debugPlaying = true;
            return;
        }
        // For the same key, reapplying volume lets changes to the slider or master volume take
        // effect while the track plays.
        Clip c = cached(key);
        if (c != null) {
            applyVolume(c);
            debugPlaying = c.isRunning();
        }
    }

    /** Debug: Song laden und bis zu ~5 s darauf warten. */
    public static boolean debugLoad(String key) {
        loadAsync(key);
        // Polls up to 500 times at 10 ms each, about 5 s, and stops early once the clip is cached
        // or loading has failed; the caller blocks meanwhile.
        for (int i = 0; i < 500 && !CACHE.containsKey(key) && !failed; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
                // With the interrupt flag restored, each further sleep throws at once, so the
                // remaining iterations run without waiting.
                Thread.currentThread().interrupt();
            }
        }
        return CACHE.containsKey(key);
    }

    public static boolean debugLoaded(String key) {
        return CACHE.containsKey(key);
    }

    /** Treibt die Musik per ClientTickEvent (Phase END). */
    public static final class TickHook {
        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent e) {
            // Filtering on the END phase makes the music update run once per tick instead of
            // twice.
            if (e.phase == TickEvent.Phase.END) MenuMusic.onTick();
        }
    }
}
