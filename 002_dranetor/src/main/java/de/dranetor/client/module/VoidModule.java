/*
 * Exposes the void warning as a client module whose setting rows read and write the static fields
 * of ModConfig through getter and setter lambdas. The settings menu and the /voidwarn command
 * therefore act on the same state. init also adds VoidTextHud and registers DangerTracker and
 * WarningOverlay as event listeners.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.voidwarn.config.ModConfig;
import de.dranetor.client.voidwarn.feature.DangerTracker;
import de.dranetor.client.voidwarn.feature.VoidTextHud;
import de.dranetor.client.voidwarn.feature.WarningOverlay;

import java.util.Arrays;

/** Void-Warnung als Modul: warnt, wenn ein Treffer dich in die Leere stoßen würde. */
public final class VoidModule extends Module {

    /** Index = ModConfig.level: early, normal, late. */
    private static final String[] LEVELS = {"Früh", "Normal", "Spät"};
    /** Index = ModConfig.style: 0 ring only, 1 screen edges only, 2 both. */
    private static final String[] STYLES = {"Ring ums Fadenkreuz", "Bildschirmrand", "Beides"};

    public VoidModule() {
        super("voidwarn", "Void-Warnung", "Warnt, wenn ein Treffer dich in die Leere stoßen würde", Category.KAMPF);
    }

    /**
     * Maps a label back to its position; an unknown label gives the fallback. Both callers pass 1,
     * which selects "Normal" or "Bildschirmrand".
     */
    private static int index(String[] options, String v, int fallback) {
        int i = Arrays.asList(options).indexOf(v);
        return i < 0 ? fallback : i;
    }

    @Override
    public void init() {
        // The on/off state lives in the Void-Warnung ModConfig, which /voidwarn also flips.
        bindEnabled(() -> ModConfig.enabled, v -> ModConfig.enabled = v);
        add(new BoolSetting("onlyInBedwars", "Nur in Bedwars", () -> ModConfig.onlyInBedwars,
                v -> ModConfig.onlyInBedwars = v).desc("Außerhalb von Bedwars-Runden bleibt die Warnung aus"));
        add(new BoolSetting("sound", "Warnton", () -> ModConfig.sound, v -> ModConfig.sound = v)
                .desc("Ton bei roter Warnung (höchstens alle 3 s)"));
        add(new BoolSetting("warnWithoutEnemies", "Kanten immer zeigen", () -> ModConfig.warnWithoutEnemies,
                v -> ModConfig.warnWithoutEnemies = v).desc("Aus: nur, wenn ein sichtbarer Gegner in Reichweite ist"));
        // Whole blocks from 3 to 16 in steps of 1.
        add(SliderSetting.ofInt("enemyRange", "Gegner-Reichweite", 3, 16, 1,
                () -> ModConfig.enemyRange, v -> ModConfig.enemyRange = v).suffix(" Bl.")
                .desc("Wie nah ein Gegner sein muss, damit sein Treffer zählt"));
        // The getter clamps ModConfig.level to 0..2 before indexing, so a stored 5 shows "Spät"
        // and a stored -1 shows "Früh" instead of throwing.
        add(new ModeSetting("level", "Warnstufe", LEVELS, () -> LEVELS[Math.max(0, Math.min(2, ModConfig.level))],
                v -> ModConfig.level = index(LEVELS, v, 1)).desc("Früh: stärkere Treffer angenommen, sofort rot",
                "Spät: nur bei knappen Lagen"));
        // Same clamping for ModConfig.style.
        add(new ModeSetting("style", "Anzeige", STYLES, () -> STYLES[Math.max(0, Math.min(2, ModConfig.style))],
                v -> ModConfig.style = index(STYLES, v, 1)).desc("Ring um das Fadenkreuz, Markierungen am Bildschirmrand oder beides"));
        add(new BoolSetting("showText", "Warntext", () -> ModConfig.showText, v -> ModConfig.showText = v)
                .desc("\"VOID HINTER DIR\" als Text", "(Position im HUD-Editor)"));
        addHud(new VoidTextHud());
        // Listeners run whether or not the module is on; they check ModConfig.enabled themselves.
        SafeEvents.register(DangerTracker.get());
        SafeEvents.register(new WarningOverlay());
    }
}
