/*
 * Provides a colorblind mode that tells teams apart by symbols. Its state is a hidden boolean
 * setting mirrored into the global Bedwars.colorblind flag. Toggling the module writes both. A
 * client tick handler then copies the setting into the flag every tick, so the flag follows ON
 * even when ON is changed without going through the toggle.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class Colorblind extends Module {

    /**
     * Hidden from the menu; it stores the value that the module toggle is bound to in init.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public Colorblind() {
        super("colorblind", "Farbenblind-Modus",
                "Unterscheidet Teams zusätzlich mit Symbolen", Category.OPTIK);
    }

    @Override
    public String icon() {
        return "eye";
    }

    @Override
    public void init() {
        bindEnabled(() -> ON.get(), v -> {
            ON.set(v);
            Bedwars.colorblind = v;
        });
        // The panel only lists symbols for the user; these strings do not drive how teams are
        // marked.
        add(new InfoSetting("symbols", "Symbole", () -> Arrays.asList(
                "§c■ Rot  §9● Blau  §a▲ Grün  §e★ Gelb",
                "§b◆ Aqua  §f○ Weiß  §d♥ Pink  §8✚ Grau",
                "§7In Tab-Liste, Team-Übersicht, Final-Zielen und Warnungen.")));
        // The module registers itself so that onTick receives client tick events.
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Synchron halten, falls ON von außerhalb geändert wurde.
        Bedwars.colorblind = ON.on();
    }

}
