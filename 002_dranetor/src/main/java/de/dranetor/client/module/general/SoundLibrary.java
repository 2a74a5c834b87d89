/*
 * Holds three hidden sound choices (hit, kill and notice), each stored as a sound name. Each
 * choice gets a button that opens the sound browser on it and a line that shows the current pick.
 * names lists every registered sound that is available, in sorted order. play checks a name before
 * playing it at a clamped volume, and notification plays the notice sound with an 80 ms guard
 * against repeats. Sounds in the ascend_sounds namespace count as available only while the pack
 * whose key prefixes their path is available.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.SoundBrowserScreen;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.SoundRegistry;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Shared picker state for sound-browser backed settings. */
public final class SoundLibrary extends Module {

    /**
     * An empty value means no custom sound is chosen, and the info line then shows the
     * existing-sound text.
     */
    public static final TextSetting HIT = (TextSetting)
        new TextSetting("hit", "Treffer-Sound", "").hidden();
    public static final TextSetting KILL = (TextSetting)
        new TextSetting("kill", "Kill-Sound", "").hidden();
    public static final TextSetting NOTICE = (TextSetting)
        new TextSetting("notice", "Hinweis-Sound", "").hidden();

    /**
     * Time of the last notice sound that actually played, used for the 80 ms guard.
     */
    private static long noticeAt;

    public SoundLibrary() {
        super("soundlibrary", "Sound-Browser",
            "Spiel- und Texturenpaket-Sounds suchen, vorhören und auswählen", Category.OPTIK);
    }

    @Override public void init() {
        for (TextSetting setting : new TextSetting[] {HIT, KILL, NOTICE}) {
            add(setting);
            // The setting id makes the ids of the extra entries unique, for example "pickhit" and
            // "selectedhit".
            add(new ButtonSetting("pick" + setting.id, setting.name + " wählen",
                () -> open(setting)));
            add(new InfoSetting("selected" + setting.id, "Auswahl",
                () -> Collections.singletonList(setting.get().isEmpty()
                    ? Lang.tr("Bisheriger Sound", "Existing sound") : setting.get())));
        }
    }

    public static void open(TextSetting setting) {
        // The current screen is passed so the browser has a screen to go back to.
        Minecraft.func_71410_x().func_147108_a(new SoundBrowserScreen(Minecraft.func_71410_x().field_71462_r, setting));
    }

    public static List<String> names() {
        // Reads the sound handler's private registry by reflection, trying each of the two given
        // field names.
        SoundRegistry registry = ReflectionHelper.getPrivateValue(SoundHandler.class,
            Minecraft.func_71410_x().func_147118_V(), "sndRegistry", "field_147697_e");
        List<String> result = new ArrayList<String>();
        for (ResourceLocation name : registry.func_148742_b()) {
            if (available(name)) result.add(name.toString());
        }
        Collections.sort(result);
        return result;
    }

    /** Sounds in the ascend_sounds namespace only count while their pack is available. */
    private static boolean available(ResourceLocation name) {
        if (!"ascend_sounds".equals(name.func_110624_b())) return true;
        for (SoundPacks.Pack pack : SoundPacks.Pack.values()) {
            // The first pack with a non-empty key, where that key plus a dot starts the path,
            // decides the result. A path that matches no pack is unavailable.
            if (!pack.key.isEmpty() && name.func_110623_a().startsWith(pack.key + ".")) return pack.available();
        }
        return false;
    }

    public static boolean play(String name, float volume) {
        if (name.isEmpty()) return false;
        try {
            ResourceLocation id = new ResourceLocation(name);
            // Unknown or unavailable names return false and play nothing.
            if (!available(id) || Minecraft.func_71410_x().func_147118_V().func_147680_a(id) == null) return false;
            // Volume is clamped to 0..1 and pitch is fixed at 1.
            Minecraft.func_71410_x().func_147118_V().func_147682_a(new PositionedSoundRecord(id,
                Math.max(0f, Math.min(1f, volume)), 1f, 0f, 0f, 0f));
            return true;
        } catch (IllegalArgumentException ignored) {
            // If building or playing the sound throws IllegalArgumentException, the caller gets
            // false.
            return false;
        }
    }

    public static boolean notification(float volume) {
        if (NOTICE.get().isEmpty()) return false;
        long now = System.currentTimeMillis();
        // Within 80 ms of the last played notice, it reports success without playing again, so a
        // burst of calls gives one sound.
        if (now - noticeAt < 80L) return true;
        // A failed play leaves noticeAt unchanged, so the next call tries again at once.
        if (!play(NOTICE.get(), volume)) return false;
        noticeAt = now;
        return true;
    }
}
