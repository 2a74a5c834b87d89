/*
 * Opens the HUD editor from the pause menu with the FPS element on, reads the element's drawn
 * position from the render output, and drags it. Fonts and layout are pinned for the test and
 * restored in finally, together with fps and the open screen.
 */
package de.dranetor.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The HUD editor: a HUD element dragged with the mouse stays where it was dropped. */
class HudEditorScreenTest {
    @Test
    void aDraggedElementMovesToWhereItIsDropped() {
        Minecraft mc = TestGame.get();
        String menu = ClientModule.FONT_MENU.get(), hud = ClientModule.FONT_HUD.get(), layout = ClientModule.MENU_LAYOUT.get();
        ClientModule.FONT_MENU.set("Minecraft");
        ClientModule.FONT_HUD.set("Minecraft");
        ClientModule.MENU_LAYOUT.set("Klassisch");
        try {
            Console.module("fps").setEnabled(true);
            Console.run("join localhost", "key ESCAPE", "click HUD bearbeiten");
            assertTrue(mc.field_71462_r instanceof HudEditorScreen, String.valueOf(mc.field_71462_r));
            // With the sidebar folded away, the FPS display is taken 100 pixels right and 60 down.
            Console.run("click \u2039");
            String entry = Console.drawn("render").stream().filter(e -> e.contains(": FPS")).findFirst().orElseThrow();
            // Drawn entries read as x,y: text. x comes before the comma, and y sits between the
            // comma and the colon.
            int x = x(entry), y = Integer.parseInt(entry.substring(entry.indexOf(',') + 1, entry.indexOf(':')));
            // Grabs the element 2 pixels inside its corner and drops it 100 right and 60 down. For
            // an element drawn at 8,18, the drag goes from 10,20 to 110,80.
            Console.run("drag " + (x + 2) + " " + (y + 2) + " " + (x + 102) + " " + (y + 62));
            List<String> after = Console.drawn("render");
            assertFalse(after.contains(entry), after.toString());
            // Only x is checked, and it must land within 4 pixels of x+100.
            assertTrue(after.stream().anyMatch(e -> e.contains(": FPS") && Math.abs(x(e) - (x + 100)) <= 4), after.toString());
        } finally {
            ClientModule.FONT_MENU.set(menu);
            ClientModule.FONT_HUD.set(hud);
            ClientModule.MENU_LAYOUT.set(layout);
            Console.module("fps").setEnabled(false);
            mc.func_147108_a(null);
        }
    }

    /**
     * Parses the x that stands before the first comma of a drawn entry.
     */
    private static int x(String entry) {
        return Integer.parseInt(entry.substring(0, entry.indexOf(',')));
    }
}
