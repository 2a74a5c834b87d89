/*
 * Runs a skill drill through ConsoleRun. On the island, the bladderpillar button of skilluebungen
 * starts it, and 40 ticks later SkillDrills must be active with the HUD naming it. The stop button
 * must end it within 5 ticks. The language is forced to English and cleared again after the island
 * is left.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import org.junit.jupiter.api.Test;

/** Skill drills: on the island an exercise runs until its stop button ends it. */
class SkillDrillsTest {
    @Test
    void anExerciseRunsOnTheIslandUntilStopped() {
        TestGame.get();
        Lang.force(true);
        try {
            ConsoleRun.island();
            ConsoleRun.press("skilluebungen", "bladderpillar");
            ConsoleRun.run("tick 40");
            assertTrue(SkillDrills.active());
            assertEquals("Bladder Pillar", Console.hud(Console.module("skilluebungen")).get(0));
            ConsoleRun.press("skilluebungen", "stop");
            ConsoleRun.run("tick 5");
            assertFalse(SkillDrills.active());
        } finally {
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
