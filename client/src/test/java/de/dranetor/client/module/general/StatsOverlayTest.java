/*
 * Checks that statsoverlay draws a table in the Bed Wars waiting lobby. After joining with Alex
 * and Bob, no drawn text ends in ": FKDR". Once a sidebar with a player count appears, the FKDR
 * and WLR heads and both names must be drawn. The HUD font is set to "Minecraft" for the run. The
 * finally block restores the font and the module, then clears the sidebar with a 60 ms wait so the
 * next test starts without it.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class StatsOverlayTest {
    @Test
    void listsTheOtherPlayersInTheWaitingLobby() throws InterruptedException {
        Minecraft mc = TestGame.get();
        Module m = Console.module("statsoverlay");
        m.setEnabled(true);
        String font = ClientModule.FONT_HUD.get();
        ClientModule.FONT_HUD.set("Minecraft");
        try {
            Console.run("join localhost Alex Bob");
            assertFalse(Console.drawn("render").stream().anyMatch(s -> s.endsWith(": FKDR")));
            Console.run("sidebar BED WARS|Map: Lighthouse|Players: 3/8");
            Thread.sleep(60); // the sidebar is read again after 50 ms
            List<String> drawn = Console.drawn("render");
            for (String text : List.of("FKDR", "WLR", "Alex", "Bob"))
                assertTrue(drawn.stream().anyMatch(s -> s.endsWith(": " + text)), text + " in " + drawn);
            // no row for the own player (named "Player" like the column head)
            assertTrue(drawn.stream().filter(s -> s.endsWith(": Player")).count() == 1, drawn.toString());
        } finally {
            ClientModule.FONT_HUD.set(font);
            m.setEnabled(false);
            mc.field_71441_e.func_96441_U().func_96519_k(mc.field_71441_e.func_96441_U().func_96518_b("sidebar"));
            Thread.sleep(60);
        }
    }
}
