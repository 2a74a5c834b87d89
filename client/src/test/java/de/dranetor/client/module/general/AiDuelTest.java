/*
 * Starts the AI duel with the command, waits for the island and the duel, then drops the player to
 * lose a round. It checks the HUD's round line and score line and ends the duel with the stop key.
 * English is forced for the HUD texts, and finally stops any duel still running and rejoins the
 * server.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** AI duel: /client kiduell on a server launches the island and starts the duel; falling off loses the round; the stop key ends it. */
class AiDuelTest {
    @Test
    void kiduellStartsTheDuelAndAFallLosesTheRound() throws InterruptedException {
        Minecraft mc = TestGame.get();
        Module duel = Console.module("kiduell");
        Lang.force(true);
        try {
            // 80 ticks give time to launch the island and start the duel.
            ConsoleRun.run("/client kiduell", "tick 80");
            assertTrue(TrainingWorld.active() && AiDuel.running());
            assertEquals("AI duel · Round 1 · first to 3", Console.hud(duel).get(0));
            Thread.sleep(3100); // the countdown
            ConsoleRun.run("tick");
            // Moving the player 20 blocks straight down counts as falling off, which gives the
            // round to the AI; the score is the second HUD line.
            mc.field_71439_g.func_70080_a(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u - 20, mc.field_71439_g.field_70161_v, 0, 0);
            ConsoleRun.run("tick");
            assertEquals("You 0 : 1 KI", Console.hud(duel).get(1));
            ConsoleRun.hold(Keyboard.KEY_BACK); // the stop key
            assertFalse(AiDuel.running());
        } finally {
            if (AiDuel.running()) AiDuel.stop();
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
