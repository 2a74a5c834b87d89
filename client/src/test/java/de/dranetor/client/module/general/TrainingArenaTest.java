/*
 * Checks that the training arena's bridge course starts on the island when its button is pressed
 * and ends on its stop button. While it runs, the HUD's second line names the course. Language is
 * forced for that label, and the finally block rejoins a normal session.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import org.junit.jupiter.api.Test;

/** Training arena: on the island its bridge course starts and its stop button ends it. */
class TrainingArenaTest {
    @Test
    void aBridgeCourseRunsOnTheIslandUntilStopped() {
        TestGame.get();
        Lang.force(true);
        try {
            ConsoleRun.island();
            ConsoleRun.press("trainingarena", "bridge");
            // Forty ticks give the course time to start before it is checked.
            ConsoleRun.run("tick 40");
            assertTrue(TrainingArena.running());
            assertEquals("Bridge-Strecke", Console.hud(Console.module("trainingarena")).get(1));
            ConsoleRun.press("trainingarena", "stop");
            ConsoleRun.run("tick 5");
            assertFalse(TrainingArena.running());
        } finally {
            // Rejoining leaves the island, so later tests do not start inside it.
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
