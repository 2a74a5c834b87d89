/*
 * Runs the island adventure end to end through its English menus, from Start and the confirmation
 * to leave the server, through the training world loading, to Return to island. The checks read
 * IslandAdventures state and mode, the player's height and the block under the player. The finally
 * block stops a session still running, closes the screen and rejoins localhost so later tests find
 * a server again.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** Island adventures: Start in their menu on a server leaves it (after asking) for the island, where the escape room is built and the player put at its start; "Return to island" ends it. */
class IslandAdventuresTest {
    @Test
    void startBuildsTheEscapeRoomOnTheIsland() {
        Minecraft mc = TestGame.get();
        // English is forced because the clicks find buttons by their label text.
        Lang.force(true);
        try {
            IslandAdventures.open(null);
            Console.click("Start");
            Console.click("● Watch real replay (leave server)");
            // 200 ticks give the server time to build the room and send it before ready is
            // checked.
            ConsoleRun.run("tick 200");
            assertTrue(TrainingWorld.active() && IslandAdventures.active() && IslandAdventures.state().ready, "the adventure is ready");
            // Start from the adventures menu leads to the ESCAPE mode.
            assertEquals(IslandAdventures.Mode.ESCAPE, IslandAdventures.mode());
            // The player stands at the room's start, on the floor the server built and sent.
            IslandAdventures.Session s = IslandAdventures.state();
            assertEquals(s.y + 1, mc.field_71439_g.field_70163_u, 0.01);
            assertFalse(mc.field_71441_e.func_175623_d(new net.minecraft.util.BlockPos(mc.field_71439_g).func_177977_b()));
            ConsoleRun.hold(Keyboard.KEY_BACK); // opens the adventure menu
            Console.click("Return to island");
            // Returning ends the session at once, with no tick after the click.
            assertFalse(IslandAdventures.active());
        } finally {
            // Stopping here as well covers a run where an assertion failed before the return was
            // clicked.
            if (IslandAdventures.active()) IslandAdventures.stop();
            mc.func_147108_a(null);
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
