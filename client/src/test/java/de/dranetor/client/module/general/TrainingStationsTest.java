/*
 * Walks the training island through console commands: the player stands before a station board,
 * opens it and picks the "Flat Fight" entry. The board must then render a START line. Turning the
 * mouse down onto it and attacking starts the fight mode, which the HUD reports and the module's
 * stop button ends again.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import org.junit.jupiter.api.Test;

/** Training stations: from the island's directory onto a station, the mouse turns the view down to the board's START, whose click starts the drill. */
class TrainingStationsTest {
    @Test
    void aClickOnTheBoardsStartStartsTheDrill() {
        TestGame.get();
        Lang.force(true);
        // The Restore resource puts the fonts back when the try block exits, even on failure.
        try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
            ConsoleRun.island();
            // Positions the player, looks at the board, uses it and clicks the menu entry "4 ·
            // Flat Fight".
            ConsoleRun.run("move me 160 101 4", "look 162 101 2", "use", "click 4 · Flat Fight");
            assertTrue(ConsoleRun.run("render").stream().anyMatch(t -> t.endsWith(": §f§l▶ START")));
            // The view turns from the board's first row down to START.
            ConsoleRun.run("mouse 0 -120", "attack", "tick 5");
            assertTrue(FightModes.active());
            assertEquals("Flat Fight · Durchschnitt", Console.hud(Console.module("kampfmodi")).get(0));
            ConsoleRun.press("kampfmodi", "stop");
            ConsoleRun.run("tick 5");
            assertFalse(FightModes.active());
        } finally {
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
