/*
 * Checks toggle sprint and toggle sneak by reading the game's key-binding states after simulated
 * key presses. With the module on, sprint reads as held without any key. In the toggle mode each
 * press of left control flips it, and with sneak toggling and status enabled, left shift flips
 * sneak and the HUD shows that state. Settings are reset in finally, and the last tick confirms
 * sprint is released once the module is off.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.settings.GameSettings;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class ToggleSprintTest {
    /** The key is held for one tick, then let go. */
    private static void press(int key) {
        Keyboard.addEvent(key, (char) 0, true);
        Console.run("tick");
        Keyboard.addEvent(key, (char) 0, false);
        Console.run("tick");
    }

    @Test
    void sprintStaysOnOrTogglesAndSneakTogglesWithItsStatus() {
        GameSettings s = TestGame.get().field_71474_y;
        Module m = Console.module("togglesprint");
        m.setEnabled(true);
        try {
            // One tick is enough for the default mode to hold sprint.
            Console.run("tick");
            assertTrue(s.field_151444_V.func_151470_d());
            ToggleSprint.MODE.set("Umschalten mit Taste");
            press(Keyboard.KEY_LCONTROL);
            assertFalse(s.field_151444_V.func_151470_d());
            press(Keyboard.KEY_LCONTROL);
            assertTrue(s.field_151444_V.func_151470_d());
            ToggleSprint.SNEAK.set(true);
            ToggleSprint.STATUS.set(true);
            press(Keyboard.KEY_LSHIFT);
            assertTrue(s.field_74311_E.func_151470_d());
            // The status text is the module's own label for toggled sneak, in brackets.
            assertEquals(List.of("[Schleichen (umgeschaltet)]"), Console.hud(m));
            press(Keyboard.KEY_LSHIFT);
            assertFalse(s.field_74311_E.func_151470_d());
        } finally {
            ToggleSprint.MODE.reset();
            ToggleSprint.SNEAK.reset();
            ToggleSprint.STATUS.reset();
            m.setEnabled(false);
        }
        // Runs after the finally block, so this tick happens with the module already disabled.
        Console.run("tick");
        assertFalse(s.field_151444_V.func_151470_d());
    }
}
