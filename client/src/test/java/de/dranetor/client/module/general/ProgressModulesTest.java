/*
 * Checks that the open buttons on the erfolge and events module pages show the right screen.
 * opened() clears the current screen, presses the button, keeps the screen that results and clears
 * it again, so each check starts and ends with no screen open.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.gui.ErfolgeScreen;
import de.dranetor.client.setting.ButtonSetting;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Erfolge and Saison-Events: their pages open the achievements and the event screen. */
class ProgressModulesTest {
    private static Object opened(String module, String button) {
        Minecraft mc = TestGame.get();
        mc.func_147108_a(null);
        ((ButtonSetting) (Object) Console.setting(Console.module(module), button)).press();
        Object screen = mc.field_71462_r;
        mc.func_147108_a(null);
        return screen;
    }

    @Test
    void achievementsAndEventPagesOpen() {
        assertTrue(opened("erfolge", "open") instanceof ErfolgeScreen);
        String event = opened("events", "open").getClass().getSimpleName();
        // The events page may open either of two screens, so the class is matched by its simple
        // name.
        assertTrue(event.equals("GameEventScreen") || event.equals("EventCalendarScreen"), event);
    }
}
