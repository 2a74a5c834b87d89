/*
 * Shows the title screen and checks that a loading tip is drawn, with heading and text accepted in
 * either English or German. It then switches LOADING_TIPS off and checks that the heading is gone.
 * The intro and tour flags are set to done and the menu font is fixed for the run. Their previous
 * values are restored in finally, and the game rejoins localhost.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import org.junit.jupiter.api.Test;

class LoadingTipsTest {
    @Test
    void theTitleScreenShowsATipUnlessSwitchedOff() {
        Minecraft mc = TestGame.get();
        boolean intro = ClientModule.INTRO_DONE.on(), tour = ClientModule.TOUR_DONE.on();
        String font = ClientModule.FONT_MENU.get();
        ClientModule.INTRO_DONE.set(true);
        ClientModule.TOUR_DONE.set(true);
        ClientModule.FONT_MENU.set("Minecraft");
        try {
            // Called with null before the menu opens; the localhost join in finally puts the game
            // back on the test server.
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
            // Tip index 0 is pinned, so the wool tip checked below is the one drawn.
            LoadingTips.debugSet(0);
            List<String> drawn = Console.drawn("render");
            assertTrue(drawn.stream().anyMatch(s -> s.endsWith(": GAME TIP") || s.endsWith(": SPIELTIPP")), drawn.toString());
            assertTrue(drawn.stream().anyMatch(s -> s.contains("Buy wool early") || s.contains("Kauf früh Wolle")), drawn.toString());
            ClientModule.LOADING_TIPS.set(false);
            // A fresh menu is opened after the setting changes, so the second check sees a new
            // screen drawn with tips off.
            mc.func_147108_a(new GuiMainMenu());
            assertFalse(Console.drawn("render").stream().anyMatch(s -> s.endsWith(": GAME TIP") || s.endsWith(": SPIELTIPP")));
        } finally {
            // reset returns the setting to its default rather than forcing it on.
            ClientModule.LOADING_TIPS.reset();
            ClientModule.FONT_MENU.set(font);
            ClientModule.INTRO_DONE.set(intro);
            ClientModule.TOUR_DONE.set(tour);
            Console.run("join localhost");
        }
    }
}
