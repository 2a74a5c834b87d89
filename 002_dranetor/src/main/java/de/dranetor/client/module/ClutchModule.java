/*
 * Defines the clutch-trainer module. Its settings are static fields, so other classes can read
 * them directly. init places them in the menu and adds a session statistics panel and a reset
 * button. It then attaches the result HUD and registers the shared ClutchTracker singleton for
 * events. The panel reads the tracker's counters each time it is built, and the reset button goes
 * through the same instance.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.extra.ClutchHud;
import de.dranetor.client.extra.ClutchTracker;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Arrays;
import java.util.Collections;

public final class ClutchModule extends Module {

    public static final BoolSetting ENABLED = new BoolSetting("enabled", "Aktiv", true);
    public static final SliderSetting MIN_FALL = new SliderSetting("minFall", "Start ab Fallhöhe", 0.5, 5.0, 0.5, 1.5);
    public static final BoolSetting CHAT = new BoolSetting("chat", "Ergebnis im Chat", false);
    public static final BoolSetting HUD = new BoolSetting("hud", "Ergebnis-Karte", true);
    public static final SliderSetting SHOW_SECONDS = new SliderSetting("showSeconds", "Karte anzeigen für",
            2.0, 12.0, 1.0, 5.0);
    public static final BoolSetting SOUND = new BoolSetting("sound", "Ton bei Ergebnis", true);

    public ClutchModule() {
        super("clutch", "Clutch-Trainer", "Misst, wie schnell du dich über dem Void rettest", Category.TRAINING);
    }

    @Override
    public void init() {
        // The enabled state is stored in ENABLED itself, so reading or setting the static field
        // and toggling the module act on the same value.
        bindEnabled(ENABLED::get, ENABLED::set);
        add(MIN_FALL.suffix(" Bl.").desc("Ab welcher Fallhöhe über dem Void ein Versuch zählt",
                "kleiner = auch kurze Stolperer"));
        add(HUD.desc("Karte mit Reaktionszeiten und Tipp nach jedem Versuch"));
        // The display duration only appears while the HUD card setting is on, and it is nested
        // under it.
        add(SHOW_SECONDS.suffix(" s").visibleIf(HUD::on).sub());
        add(CHAT.desc("Zusätzlich eine Zeile im Chat"));
        add(SOUND.desc("Kurzer Ton, wenn ein Versuch gewertet wird"));

        add(new InfoSetting("stats", "Sitzung", () -> {
            ClutchTracker t = ClutchTracker.get();
            // The zero-attempts case returns first, so the save percentage below never divides by
            // zero.
            if (t.attempts == 0)
                return Collections.singletonList("§7Noch keine Clutch-Situation in dieser Sitzung.");
            // Save rate rounds to the nearest percent, so 3 saves in 7 attempts gives 42.86, shown
            // as 43%. The average reaction shows – when reactionCount is 0. A negative best means
            // no best time yet.
            return Arrays.asList(
                    "§7Versuche §f" + t.attempts + " §8· §7gerettet §a" + t.saves + " §8(§f"
                            + Math.round(t.saves * 100.0 / t.attempts) + "%§8)",
                    "§7Ø erster Block §f" + (t.reactionCount == 0 ? "–" : ClutchTracker.sec(t.reactionSum / t.reactionCount))
                            + " §8· §7Bestzeit §a" + (t.best < 0 ? "–" : ClutchTracker.sec(t.best)));
        }));
        add(new ButtonSetting("reset", "Sitzung zurücksetzen",
                () -> ClutchTracker.get().resetStats()).confirm());

        addHud(new ClutchHud());
        SafeEvents.register(ClutchTracker.get());
    }

}
