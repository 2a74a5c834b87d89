/*
 * Presses the run button of bewegungstechniken and waits 80 ticks for the island to start. It
 * checks that both the training world and the course are active and that the HUD shows the first
 * course, then presses stop and expects the course to end. The finally block ticks, rejoins
 * localhost to leave the island, and resets the language.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import org.junit.jupiter.api.Test;

/** Movement techniques: a course started on a server launches the island and runs there until its stop button ends it. */
class MovementTechniquesTest {
    @Test
    void aCourseRunsOnTheIslandUntilStopped() {
        TestGame.get();
        Lang.force(true);
        try {
            ConsoleRun.press("bewegungstechniken", "run");
            ConsoleRun.run("tick 80");
            assertTrue(TrainingWorld.active() && MovementTechniques.active());
            // The first HUD line of the module names the running course; Lang.force(true) decides
            // the language it is checked in.
            assertEquals("Bridging-Lauf 50 Gerade", Console.hud(Console.module("bewegungstechniken")).get(0));
            ConsoleRun.press("bewegungstechniken", "stop");
            ConsoleRun.run("tick 5");
            assertFalse(MovementTechniques.active());
        } finally {
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
