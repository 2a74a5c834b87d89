/*
 * Checks that, with the chat moved by ChatPosition, a party invite's [Annehmen] part is drawn at
 * the new place and answers a click there. Render output lines start with the x coordinate before
 * a comma, which the test parses; x above 100 shows the row was drawn away from the left edge. The
 * finally block moves the chat back, closes the screen and disables both modules.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import org.junit.jupiter.api.Test;

class ChatPositionTest {
    @Test
    void movedChatIsDrawnThereAndItsLinksWorkThere() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        ModuleManager.byId("chatpos").setEnabled(true);
        ModuleManager.byId("partyinvite").setEnabled(true);
        try {
            // The project's own self-test step: the chat box dragged to the upper right.
            ChatPosition.debugMove(true);
            ConsoleRun.run("receive Steve has invited you to join their party!");
            mc.func_147108_a(new GuiChat());
            String row = ConsoleRun.run("render").stream().filter(line -> line.contains("[Annehmen]")).findFirst().orElseThrow();
            int x = Integer.parseInt(row.substring(0, row.indexOf(',')));
            assertTrue(x > 100, row);
            // A click on [Annehmen] where it is drawn runs its command.
            assertEquals(List.of("[to server] /party accept Steve"), ConsoleRun.clickOn("[Annehmen]"));
        } finally {
            ChatPosition.debugMove(false);
            mc.func_147108_a(null);
            ModuleManager.byId("partyinvite").setEnabled(false);
            ModuleManager.byId("chatpos").setEnabled(false);
            Lang.force(null);
        }
    }
}
