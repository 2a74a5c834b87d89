/*
 * Declares the settings for rating how hard a waiting-lobby round will be and wires them up when
 * the module initialises. The settings are public static fields, so other code can read them
 * directly. init ties the module's on/off state to ENABLED, lists the options with their
 * descriptions, attaches LobbyHud and registers the shared LobbyRating instance for events.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.extra.LobbyRating;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

public final class LobbyModule extends Module {
    public static final BoolSetting ENABLED  = new BoolSetting("enabled", "Aktiv", true);
    public static final BoolSetting CHAT     = new BoolSetting("chat", "Chat-Meldung", true);
    public static final BoolSetting SOUND    = new BoolSetting("sound", "Ton bei schwerer Lobby", false);
    public static final BoolSetting HUD      = new BoolSetting("hud", "Anzeige im HUD", true);

    /** averages from these on read as Medium/Hard/Extreme */
    public static final SliderSetting MEDIUM  = new SliderSetting("medium", "'Mittel' ab \u00d8 FKDR", 0.5, 5.0, 0.1, 1.5);
    /**
     * The Medium, Hard and Extreme thresholds are separate sliders with overlapping ranges, so
     * which level comes first depends on the values the player sets.
     */
    public static final SliderSetting HARD    = new SliderSetting("hard", "'Schwer' ab \u00d8 FKDR", 1.0, 10.0, 0.1, 3.0);
    public static final SliderSetting EXTREME = new SliderSetting("extreme", "'Extrem' ab \u00d8 FKDR", 2.0, 20.0, 0.5, 6.0);
    /** FKDR from which a player counts as a sweat */
    public static final SliderSetting SWEAT   = new SliderSetting("sweat", "Sweat ab FKDR", 2.0, 15.0, 0.5, 4.0);
    /**
     * With a step of 1.0 this slider only takes whole counts; the default is three sweats.
     */
    public static final SliderSetting SWEAT_COUNT = new SliderSetting("sweatCount", "Mind. 'Schwer' ab Sweats", 1.0, 8.0, 1.0, 3.0);

    public LobbyModule() {
        super("lobby", "Lobby-Einsch\u00e4tzung", "Bewertet in der Wartelobby, wie schwer die Runde wird", Category.STATS);
    }

    @Override public void init() {
        // Switching the module on or off reads and writes ENABLED, so its default of true means
        // the module starts switched on.
        bindEnabled(ENABLED::get, ENABLED::set);
        add(CHAT.desc("Einmal pro Lobby: Stufe, \u00d8 FKDR und gef\u00e4hrlichste Spieler"));
        add(SOUND.desc("Tiefer Ton, wenn die Lobby 'Schwer' oder 'Extrem' ist"));
        add(MEDIUM.desc("Ab diesem Durchschnitt gilt die Lobby als 'Mittel'"));
        add(HARD.desc("Ab diesem Durchschnitt gilt die Lobby als 'Schwer'"));
        add(EXTREME.desc("Ab diesem Durchschnitt gilt die Lobby als 'Extrem'"));
        add(SWEAT.desc("Spieler mit so hoher FKDR (oder 500+ Sterne) z\u00e4hlen als 'Sweat'"));
        add(SWEAT_COUNT.desc("So viele Sweats machen die Lobby mindestens 'Schwer'"));
        add(HUD.desc("Kurzanzeige oben in der Wartelobby"));
        addHud(new de.dranetor.client.extra.LobbyHud());
        // Events go to the shared LobbyRating object, not to this module, which has no handlers of
        // its own.
        SafeEvents.register(LobbyRating.get());
    }
}
