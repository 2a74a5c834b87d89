/*
 * Runs the gravity lab end to end through its English menus. The adventures menu opens, the lab's
 * Start asks before leaving the server, and after the training world loads the player must stand
 * at the lab's start. Ending the activity from its menu stops the session, and finally the client
 * rejoins localhost so later tests are on a server again.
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

/**
 * Gravity lab: Start in its menu on a server leaves it (after asking) for the island, where the lab is built and the player put at its start;
 * "End activity" in its menu ends it.
 */
class GravityLabTest {
    @Test
    void startBuildsTheLabOnTheIsland() {
        Minecraft mc = TestGame.get();
        // English is forced because the clicks find buttons by their label text.
        Lang.force(true);
        try {
            IslandAdventures.open(null);
            Console.click("Gravity lab");
            Console.click("Start");
            Console.click("● Watch real replay (leave server)");
            // 200 ticks give the world time to be built before ready is checked.
            ConsoleRun.run("tick 200");
            GravityLab.Session lab = GravityLab.state();
            assertTrue(TrainingWorld.active() && lab != null && lab.ready, "the lab is ready");
            // The player stands centred on GravityLab.X and one block above the session's y.
            assertEquals(GravityLab.X + 0.5, mc.field_71439_g.field_70165_t, 0.01);
            assertEquals(lab.y + 1, mc.field_71439_g.field_70163_u, 0.01);
            ConsoleRun.hold(Keyboard.KEY_BACK); // opens its menu
            Console.click("End activity");
            ConsoleRun.run("tick");
            assertFalse(GravityLab.active());
        } finally {
            // Stopping here as well covers a run where an assertion failed before End activity was
            // clicked.
            if (GravityLab.active()) GravityLab.stop();
            mc.func_147108_a(null);
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
