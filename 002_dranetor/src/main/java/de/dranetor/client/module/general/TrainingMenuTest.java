package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.menu.ModMenu;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * DEBUG-Traversierer: öffnet nacheinander die Einstellungs-Tabs der
 * Trainingsmodule über ModMenu.debug und setzt je Tab einen Screenshot-Namen.
 * Jeder Aufruf von step gibt die Wartezeit bis zum nächsten Schritt zurück,
 * -1 am Ende.
 */
public final class TrainingMenuTest {

    /** Name des nächsten Screenshots. */
    public static String shot;

    private TrainingMenuTest() {}

    private static final Object[][] MODULES = {
            {"trainingdrills", "Kampf-Training"}, {"trainingdrills", "Ziel-Trainer"},
            {"trainingdrills", "Schnellwechsel"}, {"trainingdrills", "Bett-Verteidigung"},
            {"trainingdrills", "Fallen-Ausbruch"},
            {"trainingcamp", "Verhalten"},
            {"kampfmodi", "Allgemein"}, {"kampfmodi", "Kampfmodi mit Ziel"},
            {"ausbildung", "Allgemein"}, {"trainingspartner", "Techniken"}
    };

    public static int step(Minecraft mc, int stage) {
        // Without a player nothing happens; 20 is only the wait before the next call.
        if (mc.field_71439_g == null) return 20;
        if (stage == 0) {
            TrainingCamp.EXTRA.set(true);      // Extras einblenden
            TrainingDrills.EXTRA.set(true);
            FightModes.EXTRA.set(true);
            BwLog.LOG.info("TrainingMenuTest: " + ModMenu.debugTabs());
            return 2;
        }
        // Two stages per tab: stage 2k+1 opens tab k and stage 2k+2 names its shot. With ten tabs,
        // stage 21 ends the run.
        int i = (stage - 1) / 2;
        int phase = (stage - 1) % 2;
        if (i >= MODULES.length) {
            // Closes the menu before the final -1.
            mc.func_147108_a(null);
            return -1;
        }
        String id = (String) MODULES[i][0];
        String tab = (String) MODULES[i][1];
        if (phase == 0) {
            // Mauszeiger in die linke obere Ecke setzen, dann den Tab öffnen.
            ModMenu.debugMx = 5f;
            ModMenu.debugMy = 5f;
            ModMenu.debugTab(id, tab);
            mc.func_147108_a(ModMenu.debug("start", 0, null, id));
            // Waits so the tab can render before the screenshot name is set.
            return 40;
        }
        // Screenshot-Name aus Modul-ID und Tab, Leerzeichen durch Bindestriche ersetzt.
        String safeTab = tab.toLowerCase(Locale.ROOT).replace(' ', '-');
        TrainingMenuTest.shot = "training_settings_" + id + "_" + safeTab;
        return 5;
    }
}
