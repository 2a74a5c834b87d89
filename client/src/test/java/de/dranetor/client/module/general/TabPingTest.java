/*
 * Checks that the tab-ping module adds ping numbers to the client's own tab list while the tab key
 * is held. Without the module no drawn entry ends in the ping text; with it, at least two do. The
 * test joins a session with two other names and pins the HUD font to a fixed value so drawn
 * strings compare as text. Key, modules and font are restored in the finally block.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class TabPingTest {
    @Test
    void theHeldTabListShowsThePingAsANumber() {
        // the client's own tab list (Tab-Stats) is the one that shows the ping
        Module m = Console.module("tabping"), tabList = Console.module("tabstats");
        tabList.setEnabled(true);
        String font = ClientModule.FONT_HUD.get();
        ClientModule.FONT_HUD.set("Minecraft");
        Console.run("join localhost Alex Bob");
        // The tab key goes down before the try and is released in finally, so the list stays held
        // across every tick of the test.
        Keyboard.addEvent(Keyboard.KEY_TAB, '\t', true);
        try {
            Console.run("tick");
            assertFalse(Console.drawn("render").stream().anyMatch(s -> s.endsWith(": 20ms")));
            m.setEnabled(true);
            Console.run("tick");
            List<String> drawn = Console.drawn("render");
            // At least two entries are required, because the joined session lists more than one
            // player with the same ping.
            assertTrue(drawn.stream().filter(s -> s.endsWith(": 20ms")).count() >= 2, drawn.toString());
            assertTrue(drawn.stream().anyMatch(s -> s.endsWith(": Alex")), drawn.toString());
        } finally {
            Keyboard.addEvent(Keyboard.KEY_TAB, '\t', false);
            m.setEnabled(false);
            tabList.setEnabled(false);
            ClientModule.FONT_HUD.set(font);
            Console.run("tick");
        }
    }
}
