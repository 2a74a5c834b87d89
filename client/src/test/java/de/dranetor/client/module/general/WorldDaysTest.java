/*
 * Switches the day counter on while on the training island, then renders and expects "Day 0". It
 * then sets the world time through the console, ticks and renders again, expecting "Day 2".
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import org.junit.jupiter.api.Test;

/** The own-world day counter, switched on, on the training island: it counts the island world's days, which the console's time line sets. */
class WorldDaysTest {
    @Test
    void theDayCounterCountsTheIslandWorldsDays() {
        TestGame.get();
        Lang.force(true);
        ConsoleRun.island();
        ModuleManager.byId("worlddays").setEnabled(true);
        try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
            // drawn returns the text lines drawn during render; the check looks for a line ending
            // in ": Day 0".
            List<String> drawn = Console.drawn("render");
            assertTrue(drawn.stream().anyMatch(l -> l.endsWith(": Day 0")), drawn.toString());
            // With the game's 24000-tick day, time 50000 lies in day 2.
            drawn = Console.drawn("time 50000", "tick", "render");
            assertTrue(drawn.stream().anyMatch(l -> l.endsWith(": Day 2")), drawn.toString());
        }
    }
}
