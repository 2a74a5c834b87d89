/*
 * Checks that InteractiveTab opens PlayerListScreen when the use action happens while the tab key
 * is held, driving the client with one console script.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.gui.PlayerListScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Interaktive Spielerliste: a right-click while the tab list is held opens the searchable player list. */
class InteractiveTabTest {
    @Test
    void rightClickWithTheTabListOpensThePlayerList() {
        Minecraft mc = TestGame.get();
        Console.module("interactivetab").setEnabled(true);
        try {
            // With the tab list held, a right click.
            Console.run("join localhost Bob", "hold TAB down", "tick", "use", "hold TAB up", "tick");
            assertTrue(mc.field_71462_r instanceof PlayerListScreen, String.valueOf(mc.field_71462_r));
        } finally {
            // TAB is released again in case the script stopped before hold TAB up, since a held
            // key would affect later tests.
            KeyBinding.func_74510_a(Keyboard.KEY_TAB, false);
            mc.func_147108_a(null);
            Console.module("interactivetab").setEnabled(false);
        }
    }
}
