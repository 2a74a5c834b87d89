/*
 * Runs a recording session of ActiveLearning from start to end. The menu choices leave the server
 * for the TrainingWorld island, where the course is built and 20 seconds are recorded. A player
 * who does not move finishes without a saved profile, and the menu's end action stops the session.
 * English is forced because the test clicks English labels.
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
 * Active learning: recording a movement profile, started in its menu on a server, leaves it (after asking) for the island, where
 * the course is built and 20 seconds are recorded; "End activity" in its menu ends it.
 */
class ActiveLearningTest {
    @Test
    void aRecordingRunsOnTheIslandForTwentySeconds() {
        Minecraft mc = TestGame.get();
        Lang.force(true);
        try {
            ActiveLearning.open(null, ActiveLearning.Mode.RECORD);
            Console.click("Record yourself for 20 seconds");
            Console.click("● Watch real replay (leave server)");
            // 200 ticks, ten seconds at 20 ticks per second, give time to leave the server and
            // build the course.
            ConsoleRun.run("tick 200");
            ActiveLearning.Session s = ActiveLearning.state();
            assertTrue(TrainingWorld.active() && s != null && s.ready, "the course is ready");
            // 20 seconds of standing still with no contact give no profile.
            ConsoleRun.run("tick 400");
            assertTrue(s.finished && !s.recordingSaved && !ActiveLearning.hasProfile());
            assertEquals("Move and land at least five contacts. Try again.", s.message);
            ConsoleRun.hold(Keyboard.KEY_BACK); // opens its menu
            Console.click("End activity");
            ConsoleRun.run("tick");
            assertFalse(ActiveLearning.active());
        } finally {
            // Stops the session only if it is still running, so a failure partway through does not
            // leave one behind.
            if (ActiveLearning.active()) ActiveLearning.stop();
            mc.func_147108_a(null);
            // Rejoins localhost so later tests are back on the server.
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
