/*
 * Keeps per-sound volume percentages in one hidden JSON text setting that maps sound names to
 * integers from 0 to 100, and scales playing sounds by them. The parsed map is cached in gains and
 * parsed again only when the setting text differs from the text last parsed, so reads after
 * setGain or reset see the change. Sounds with no entry play at 100%, and only values below 100
 * are stored.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.SoundMixerScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;

/** Per-sound client-side gain (0–100%). */
public final class SoundMixer extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final TextSetting GAINS = (TextSetting) new TextSetting("gains", "Einzel-Lautstärken", "{}").hidden();

    /**
     * Text that gains was last parsed from; null before the first load.
     */
    private static String loaded;
    private static Map<String, Integer> gains = Collections.emptyMap();

    public SoundMixer() {
        super("soundmixer", "Sound-Mixer",
            "Einzelne Spielgeräusche zwischen stumm und voller Lautstärke mischen", Category.ALLGEMEIN);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(GAINS);
        add(new ButtonSetting("browse", "Geräusche mischen", () -> MenuOpener.openNextTick(new SoundMixerScreen(Minecraft.func_71410_x().field_71462_r))));
    }

    static Map<String, Integer> parse(String text) {
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        // Null input, or text longer than 65,536 characters, gives an empty map, so every sound
        // plays at full volume.
        if (text == null || text.length() > 65_536) return result;
        try {
            JsonElement value = new JsonParser().parse(text);
            if (!value.isJsonObject()) return result;
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                // At most 256 entries are read, and any later ones are ignored.
                if (result.size() == 256) break; // cap the number of entries
                // Keys must have the form namespace:path in lower case. Values that are not
                // numbers, NaN, infinities and values outside 0..100 are skipped, and 42.5 rounds
                // to 43.
                if (entry.getKey().matches("[a-z0-9_.-]+:[a-z0-9_./-]+") && entry.getValue().isJsonPrimitive()
                    && entry.getValue().getAsJsonPrimitive().isNumber()) {
                    double gain = entry.getValue().getAsDouble();
                    if (!Double.isNaN(gain) && !Double.isInfinite(gain) && gain >= 0 && gain <= 100)
                        result.put(entry.getKey(), (int) Math.round(gain));
                }
            }
        } catch (RuntimeException ignored) {}
        // An exception during parsing ends the loop but keeps the entries already read.
        return result;
    }

    private static void load() {
        if (Objects.equals(loaded, GAINS.get())) return;
        loaded = GAINS.get();
        gains = parse(loaded);
    }
    /**
     * Names with no entry default to 100, which is full volume.
     */
    public static int gain(String name) { load(); return gains.containsKey(name) ? gains.get(name) : 100; }
    public static boolean setGain(String name, int gain) {
        load();
        if (!name.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Sound name");
        // A TreeMap keeps the written JSON keys in sorted order.
        Map<String, Integer> next = new TreeMap<String, Integer>(gains);
        // A value of 100 or more removes the entry, because 100 is the default. Values below 0 are
        // stored as 0.
        if (gain >= 100) next.remove(name);
        else {
            // A new name is refused once 256 are stored, matching the parse cap. Names that
            // already exist can still be changed.
            if (next.size() >= 256 && !next.containsKey(name)) return false;
            next.put(name, Math.max(0, gain));
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Integer> entry : next.entrySet()) out.addProperty(entry.getKey(), entry.getValue());
        // Changing the text makes the next load parse it again, which refreshes gains.
        GAINS.set(out.toString());
        return true;
    }
    public static void reset() { GAINS.set("{}"); }

    /** Scales the given volume by the sound's configured gain while the module is on. */
    public static float volume(float nativeVolume, ISound sound) {
        // At gain 50, a native volume of 0.8 becomes 0.4. When the module is off or the sound is
        // null, the native volume is returned unchanged.
        return ON.on() && sound != null ? nativeVolume * gain(sound.func_147650_b().toString()) / 100f : nativeVolume;
    }
}
