/*
 * Starts the flat fight from the module's button on the island and checks that the fight is
 * active, that the HUD names mode and difficulty, and that the opponent bot lives in the
 * integrated server's world. The stop button must then end the fight and remove every bot within
 * five ticks. The language is forced for the expected strings and released in finally after the
 * island is left.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import de.dranetor.client.module.general.fake.FakePlayers;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Fight modes: on the island a fight against a bot in its world runs until its stop button ends it. */
class FightModesTest {
    @Test
    void aFightRunsOnTheIslandUntilStopped() {
        TestGame.get();
        Lang.force(true);
        try {
            ConsoleRun.island();
            ConsoleRun.press("kampfmodi", "flat");
            // Forty ticks give the fight time to start and spawn its opponent.
            ConsoleRun.run("tick 40");
            assertTrue(FightModes.active());
            assertEquals("Flat Fight · Durchschnitt", Console.hud(Console.module("kampfmodi")).get(0));
            // The opponent is a bot in the island's world.
            assertTrue(FakePlayers.all().stream().anyMatch(b -> b.func_70005_c_().equals("Gegner")
                    && b.field_70170_p == Minecraft.func_71410_x().func_71401_C().func_71218_a(0)), FakePlayers.all().toString());
            ConsoleRun.press("kampfmodi", "stop");
            ConsoleRun.run("tick 5");
            assertFalse(FightModes.active());
            assertTrue(FakePlayers.all().isEmpty());
        } finally {
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
