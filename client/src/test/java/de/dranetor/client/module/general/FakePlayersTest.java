/*
 * Starts a flat fight on the island to get a bot, checks that ten server ticks age it by exactly
 * ten, then removes it from its world by hand and checks that the list drops it on the next tick.
 * Stopping the fight and joining again in finally clear the island for later tests.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dranetor.client.TestGame;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;

import org.junit.jupiter.api.Test;

/** Fake players: each server tick ticks every bot in its world once; a bot that left its world leaves the list at the next tick. */
class FakePlayersTest {
    @Test
    void botsTickWithTheServerAndLeaveWithTheirWorld() {
        TestGame.get();
        try {
            ConsoleRun.island();
            ConsoleRun.press("kampfmodi", "flat");
            // Forty ticks give the fight time to spawn its bot before entry 0 is read.
            ConsoleRun.run("tick 40");
            FakePlayer bot = FakePlayers.all().get(0);
            int age = bot.field_70173_aa;
            ConsoleRun.run("tick 10");
            // One age step per server tick: 10 ticks give age + 10, while a bot ticked twice per
            // tick would show + 20.
            assertEquals(age + 10, bot.field_70173_aa);
            bot.field_70170_p.func_72900_e(bot);
            ConsoleRun.run("tick");
            assertFalse(FakePlayers.all().contains(bot));
        } finally {
            ConsoleRun.press("kampfmodi", "stop");
            ConsoleRun.run("tick", "join localhost");
        }
    }
}
