/*
 * Sets up the bed guard settings as static fields, links the module switch to the ENABLED setting,
 * and adds the HUD element. Registering the BedGuard singleton in init lets it receive events once
 * the module is set up.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.extra.BedGuard;
import de.dranetor.client.extra.BedGuardHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

/** Module: warns when blocks of the defense around the own bed are broken within hearing range. */
public final class BedGuardModule extends Module {

    /**
     * The module's on/off state lives here through bindEnabled, so toggling the module and this
     * setting are the same action.
     */
    public static final BoolSetting ENABLED = new BoolSetting("enabled", "Aktiv", true);
    public static final SliderSetting RADIUS = new SliderSetting("radius",
            "Verteidigungs-Radius", 2, 6, 1, 3);
    public static final SliderSetting HEAR_RANGE = new SliderSetting("hearRange", "Hörweite", 8, 16, 1, 16);
    public static final SliderSetting MIN_LOST = new SliderSetting("minLost", "Alarm ab", 1, 6, 1, 2);
    public static final BoolSetting CHAT = new BoolSetting("chat", "Chat-Meldung", true);
    public static final BoolSetting SOUND = new BoolSetting("sound", "Warnton", true);
    public static final BoolSetting HUD = new BoolSetting("hud", "Bett-Status im HUD", true);

    public BedGuardModule() {
        super("bedguard", "Bett-Wächter",
                "Alarm, wenn in Hörweite deine Bettverteidigung abgebaut wird", Category.WELT);
    }

    @Override public void init() {
        // Reads and writes ENABLED directly, so the module switch stores no state of its own.
        bindEnabled(ENABLED::get, ENABLED::set);
        add(RADIUS.suffix(" Blöcke").desc("Wie weit um das Bett die Verteidigung gezählt wird"));
        add(HEAR_RANGE.suffix(" Blöcke").desc("Nur in Hörweite vom Bett – weiter weg keine Meldung"));
        add(MIN_LOST.suffix(" Blöcke").desc("Wie viele Blöcke fehlen müssen, bevor es Alarm gibt"));
        add(CHAT.desc("Warnung im Chat (nur für dich sichtbar)"));
        add(SOUND);
        add(HUD.desc("Anzeige 'Bett: Sicher / Wird abgebaut'", "(Position im HUD-Editor)"));
        // The HUD element is attached to this module, and its position is set in the HUD editor.
        addHud(new BedGuardHud());
        // Registers the shared BedGuard instance for events once, when the module is set up.
        SafeEvents.register(BedGuard.get());
    }
}
