/*
 * Sets up the enemy-team overview module, whose options are public static settings. init binds
 * ENABLED as the module's enabled flag, adds the display toggles and the view-range slider, then
 * adds a TeamHud and registers the TeamTracker instance for events.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.extra.TeamHud;
import de.dranetor.client.extra.TeamTracker;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

public final class TeamOverviewModule extends Module {

    /**
     * Public and static, so these options can be read without a module instance.
     */
    public static final BoolSetting ENABLED = new BoolSetting("enabled", "Aktiv", true);
    public static final BoolSetting SHOW_GEAR = new BoolSetting("gear", "Rüstung & Schwert", true);
    public static final BoolSetting SHOW_THREATS = new BoolSetting("threats", "Gefährliche Items", true);
    public static final BoolSetting SHOW_STRENGTH = new BoolSetting("strength", "Team-Stärke (Ø FKDR)", true);
    public static final BoolSetting SHOW_ELIMINATED = new BoolSetting("eliminated", "Ausgeschiedene zeigen", false);
    public static final SliderSetting VIEW_RANGE =
            new SliderSetting("viewRange", "Beobachtungs-Reichweite", 16, 96, 4, 64);

    public TeamOverviewModule() {
        super("teams", "Team-Übersicht",
                "Bett, Spieler, Ausrüstung und Stärke jedes Gegner-Teams", Category.KAMPF);
    }

    @Override
    public void init() {
        bindEnabled(ENABLED::get, ENABLED::set);
        add(SHOW_GEAR.desc("Beste gesehene Rüstung und Schwert des Teams"));
        add(SHOW_THREATS.desc("Feuerkugeln (F), Perlen (P), Bogen (B), TNT (T), Knockback-Stick (K)",
                "– sobald in der Hand gesehen"));
        add(SHOW_STRENGTH.desc("Ø FKDR der Team-Spieler (braucht Tab-Stats mit API-Key)"));
        add(SHOW_ELIMINATED);
        // The suffix marks the value as blocks, and the description says detection within it uses
        // line of sight only.
        add(VIEW_RANGE.suffix(" Bl.")
                .desc("Reichweite der Ausrüstungs-Erkennung (nur Sichtlinie)"));
        addHud(new TeamHud());
        SafeEvents.register(TeamTracker.get());
    }
}
