/*
 * Checks that the quickplay key P opens QuickPlay.Screen. Clicking the "Doppel" entry must close
 * it, send exactly one server command and store that command in PlayAgain.lastPlay.
 * ConsoleRun.gameFonts() is held in try-with-resources, so its restore runs when the block ends.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class QuickPlayTest {
    @Test
    void keyOpensMenuAndAPickSendsOneCommand() {
        Minecraft mc = TestGame.get();
        ModuleManager.byId("quickplay").setEnabled(true);
        try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
            List<String> shown = ConsoleRun.run("key P", "render");
            assertTrue(mc.field_71462_r instanceof QuickPlay.Screen, String.join("\n", shown));
            // Only lines starting with [to are kept, so other output of the click does not count;
            // the list must hold exactly that one command.
            assertEquals(List.of("[to server] /play bedwars_eight_two"), ConsoleRun.run("click Doppel").stream().filter(l -> l.startsWith("[to")).toList());
            assertEquals(null, mc.field_71462_r);
            assertEquals("/play bedwars_eight_two", PlayAgain.lastPlay);
        } finally {
            // Closes the screen here as well, so none is left open if the click failed to close
            // it.
            mc.func_147108_a(null);
            ModuleManager.byId("quickplay").setEnabled(false);
        }
    }
}
