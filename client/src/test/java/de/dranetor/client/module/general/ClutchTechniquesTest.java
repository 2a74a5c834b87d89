/*
 * Forces the language, starts the island and presses speedclutch on the clutchtechniken module.
 * After forty ticks the technique must be active with its HUD line. Pressing stop and five ticks
 * must end it. The finally block ticks and joins localhost to leave the island, then unforces the
 * language.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import org.junit.jupiter.api.Test;

/** Clutch techniques: on the island a technique builds its spot and runs until its stop button ends it. */
class ClutchTechniquesTest {
    @Test
    void aTechniqueRunsOnTheIslandUntilStopped() {
        TestGame.get();
        Lang.force(true);
        try {
            ConsoleRun.island();
            ConsoleRun.press("clutchtechniken", "speedclutch");
            ConsoleRun.run("tick 40");
            assertTrue(ClutchTechniques.active());
            // The first HUD line names the technique and its level as the forced language renders
            // them.
            assertEquals("Speed Clutch Mittel", Console.hud(Console.module("clutchtechniken")).get(0));
            ConsoleRun.press("clutchtechniken", "stop");
            ConsoleRun.run("tick 5");
            assertFalse(ClutchTechniques.active());
        } finally {
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
