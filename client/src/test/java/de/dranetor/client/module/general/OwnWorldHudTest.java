package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import org.junit.jupiter.api.Test;

/** The own-world HUDs, switched on, on the training island: the world's day and its map. */
class OwnWorldHudTest {
    @Test
    void theDayCounterAndTheMapShowTheOwnWorld() {
        TestGame.get();
        Lang.force(true);
        ConsoleRun.island();
        ModuleManager.byId("worlddays").setEnabled(true);
        ModuleManager.byId("worldminimap").setEnabled(true);
        try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
            List<String> drawn = Console.drawn("render");
            assertTrue(drawn.stream().anyMatch(l -> l.endsWith(": Day 0")), drawn.toString());
            assertTrue(drawn.stream().anyMatch(l -> l.endsWith(": World map")), drawn.toString());
            drawn = Console.drawn("time 50000", "tick", "render");
            assertTrue(drawn.stream().anyMatch(l -> l.endsWith(": Day 2")), drawn.toString());
        }
    }
}
