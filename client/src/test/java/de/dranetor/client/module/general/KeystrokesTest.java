/*
 * Renders the keystrokes HUD after three mouse clicks. It checks that W, A, S and D appear, with
 * "3 CPS" for the clicked button and "0 CPS" for the other. The HUD font is set to "Minecraft" for
 * the run and put back, together with the module, in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

class KeystrokesTest {
    @Test
    void showsTheMovementKeysAndTheClicksPerSecondInTheMouseKeys() {
        Module m = Console.module("keystrokes");
        m.setEnabled(true);
        String font = ClientModule.FONT_HUD.get();
        ClientModule.FONT_HUD.set("Minecraft");
        try {
            // The first frame in the world loads the renderers; the clicks are counted over the last second.
            Console.run("render");
            // Three press and release pairs of button 0 within the last second give the expected 3
            // CPS; the other button stays at 0.
            for (int i = 0; i < 3; i++) {
                Mouse.addEvent(0, true, 10, 10, 0);
                Mouse.addEvent(0, false, 10, 10, 0);
            }
            Console.run("tick");
            List<String> drawn = Console.drawn("render");
            for (String key : new String[] {"W", "A", "S", "D", "3 CPS", "0 CPS"})
                assertTrue(drawn.stream().anyMatch(s -> s.endsWith(": " + key)), key + " in " + drawn);
        } finally {
            ClientModule.FONT_HUD.set(font);
            m.setEnabled(false);
        }
    }
}
