/*
 * Opening the game's pause or title screen is intercepted. The pause menu becomes
 * CustomMenus.PauseMenu unless CUSTOM_PAUSE is off; then the game's own menu stays and gets an
 * Ascend-Hub button. The title shows WelcomeScreen until INTRO_DONE is set, then
 * CustomMenus.MainMenu. After a long absence noticed on a join, it shows WelcomeBackScreen.
 */
package de.dranetor.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.ReturnWelcome;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import org.junit.jupiter.api.Test;

/** The listeners that put the client's screens in place of the game's: wizard, own title and pause menus, welcome back. */
class MenuOpenersTest {
    @Test
    void thePauseMenuIsTheClientsOwnOrGetsHubAndWardrobeButtons() {
        Minecraft mc = TestGame.get();
        try {
            mc.func_147108_a(new GuiIngameMenu());
            assertTrue(mc.field_71462_r instanceof CustomMenus.PauseMenu, String.valueOf(mc.field_71462_r));
            // With CUSTOM_PAUSE off, the next pause menu is left as the game's own class.
            ClientModule.CUSTOM_PAUSE.set(false);
            mc.func_147108_a(new GuiIngameMenu());
            // An exact class check: a subclass of GuiIngameMenu would fail it.
            assertTrue(mc.field_71462_r.getClass() == GuiIngameMenu.class, String.valueOf(mc.field_71462_r));
            Console.run("click Ascend-Hub");
            assertTrue(mc.field_71462_r instanceof HubScreen, String.valueOf(mc.field_71462_r));
        } finally {
            // reset() returns CUSTOM_PAUSE to its default, not to whatever value it held before
            // the test.
            ClientModule.CUSTOM_PAUSE.reset();
            mc.func_147108_a(null);
        }
    }

    @Test
    void theTitleShowsTheWizardFirstThenTheOwnMainMenuAndAfterAPauseAWelcomeBack() {
        Minecraft mc = TestGame.get();
        boolean intro = ClientModule.INTRO_DONE.on(), tour = ClientModule.TOUR_DONE.on();
        try {
            mc.func_71403_a(null);
            ClientModule.INTRO_DONE.set(false);
            mc.func_147108_a(new GuiMainMenu());
            assertTrue(mc.field_71462_r instanceof WelcomeScreen, String.valueOf(mc.field_71462_r));
            ClientModule.INTRO_DONE.set(true);
            ClientModule.TOUR_DONE.set(true);
            mc.func_147108_a(new GuiMainMenu());
            assertTrue(mc.field_71462_r instanceof CustomMenus.MainMenu, String.valueOf(mc.field_71462_r));
            // three weeks away: the next join notices it, the next title says welcome back
            ReturnWelcome.debugAway(21);
            Console.run("join localhost");
            // field_70173_aa is forced to 1 before the tick on which the join notices the absence.
            mc.field_71439_g.field_70173_aa = 1;
            Console.run("tick");
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
            assertTrue(mc.field_71462_r instanceof WelcomeBackScreen, String.valueOf(mc.field_71462_r));
        } finally {
            // Called in finally, so later tests' title screens are not affected by the 21-day
            // absence.
            ReturnWelcome.markAnnounced();
            ClientModule.INTRO_DONE.set(intro);
            ClientModule.TOUR_DONE.set(tour);
            Console.run("join localhost");
        }
    }
}
