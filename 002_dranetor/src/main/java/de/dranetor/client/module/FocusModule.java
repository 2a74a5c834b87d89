/*
 * Wires the focus tracker's settings, status lines, reset button and HUD element into one module.
 * The settings are public static fields, so their values are reachable without the module
 * instance. The FocusTracker singleton, not the module, is registered for events, and the status
 * lines and reset button call FocusTracker.get() each time they run, so they act on the current
 * session.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.extra.FocusHud;
import de.dranetor.client.extra.FocusTracker;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Arrays;

/**
 * Fokus-Wächter: wertet den Spielverlauf (Tode, Niederlagen) und die Session-
 * dauer aus und zeigt ein HUD-Barometer plus Chat-Hinweise.
 */
public final class FocusModule extends Module {

    public static final BoolSetting ENABLED = new BoolSetting("enabled", "Aktiv", true);
    public static final BoolSetting HUD = new BoolSetting("hud", "Fokus-Anzeige", true);
    public static final BoolSetting CHAT = new BoolSetting("chat", "Hinweise im Chat", true);
    /**
     * Sliders take minimum, maximum, step and a start value: the warning threshold ranges 10 to 70
     * in steps of 5, starting at 35.
     */
    public static final SliderSetting WARN_BELOW = new SliderSetting("warnBelow",
            "Hinweis unter Fokus", 10, 70, 5, 35);
    public static final SliderSetting DEATH_COUNT = new SliderSetting("deathCount",
            "Hinweis ab Toden", 2, 8, 1, 3);
    /**
     * The window for the death count spans 1 to 10 and is displayed in minutes as a sub-option of
     * the count.
     */
    public static final SliderSetting DEATH_WINDOW = new SliderSetting("deathWindow",
            "... innerhalb von", 1, 10, 1, 3);
    public static final SliderSetting LOSS_STREAK = new SliderSetting("lossStreak",
            "Hinweis ab Niederlagen in Folge", 2, 8, 1, 3);
    /**
     * 0 to 180 in steps of 15; the formatter in init turns anything below 1, i.e. 0, into 'aus'
     * and e.g. 90 into '90 min'.
     */
    public static final SliderSetting SESSION_REMINDER = new SliderSetting("sessionReminder",
            "Pausen-Erinnerung alle", 0, 180, 15, 90);

    public FocusModule() {
        super("focus", "Fokus-Wächter", "Erkennt Tilt und hilft dir runterzukommen.", Category.TRAINING);
    }

    @Override
    public void init() {
        bindEnabled(ENABLED::get, ENABLED::set);
        add(HUD.desc("Balken 0–100 %: sinkt bei Toden und Niederlagen, steigt mit der Zeit"));
        add(CHAT.desc("Kurzer Hinweis mit Tipp, wenn es gerade schlecht läuft"));
        add(WARN_BELOW.suffix("%").desc("Hinweis, wenn der Fokus unter diesen Wert fällt"));
        add(DEATH_COUNT.desc("So viele Tode in kurzer Zeit lösen einen Hinweis aus"));
        add(DEATH_WINDOW.suffix(" min").sub());
        add(LOSS_STREAK.desc("Runden hintereinander, in denen du ausgeschieden bist"));
        add(SESSION_REMINDER.format(v -> v < 1 ? "aus" : Math.round(v) + " min")
                .desc("Erinnerung an eine kurze Pause (0 = aus)"));
        // The supplier queries the tracker on every call instead of holding copies, so focus, loss
        // streak and session minutes reflect its state at that moment.
        add(new InfoSetting("state", "Status", () -> Arrays.asList(
                "\u00a77Fokus \u00a7f" + FocusTracker.get().focus() + "% \u00a78\u00b7 \u00a77Niederlagen in Folge \u00a7f"
                        + FocusTracker.get().lossStreak(),
                "\u00a77Sitzung läuft seit \u00a7f" + FocusTracker.get().sessionMinutes() + " min")));
        add(new ButtonSetting("reset", "Sitzung neu starten",
                () -> FocusTracker.get().resetSession()));
        addHud(new FocusHud());
        SafeEvents.register(FocusTracker.get());
    }
}
