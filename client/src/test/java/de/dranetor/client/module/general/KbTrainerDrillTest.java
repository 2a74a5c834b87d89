/*
 * Tests the knockback trainer's drill on the training island. One test lets the drill run to its
 * end and checks the result line; the other leaves the island mid-drill and checks the cleanup.
 * Both enable kbtrainer, open the island, press the drill button and tick the game. The finally
 * blocks stop any drill still running, disable the module and rejoin localhost, so later tests
 * start on the normal test server.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;

import org.junit.jupiter.api.Test;

/** Knockback trainer's drill: on the island a partner hits the player at random; after 20 hits the drill ends with its result. */
class KbTrainerDrillTest {
    @Test
    void twentyHitsTakenEndTheDrillWithItsResult() {
        TestGame.get();
        Module m = de.dranetor.client.Console.module("kbtrainer");
        m.setEnabled(true);
        try {
            ConsoleRun.island();
            List<String> shown = ConsoleRun.press("kbtrainer", "drill");
            // 40 ticks give the drill time to start; the collected output goes into the assertion
            // message to help when the drill has not started.
            shown.addAll(ConsoleRun.run("tick 40"));
            assertTrue(KbTrainer.drillRunning(), shown.toString());
            // 1400 ticks leave room for the 20 randomly timed hits. The test never presses jump,
            // so the expected result is 0 % perfect resets.
            shown = ConsoleRun.run("tick 1400");
            assertFalse(KbTrainer.drillRunning());
            assertTrue(shown.stream().anyMatch(l -> l.equals("§a[KB-Trainer] §fFertig: §e0 % §fperfekte Resets")), shown.toString());
        } finally {
            if (KbTrainer.drillRunning()) KbTrainer.stopDrill();
            m.setEnabled(false);
            ConsoleRun.run("tick", "join localhost");
        }
    }

    @Test
    void leavingTheIslandMidDrillGivesBackTheGameModeAndRemovesThePartner() {
        TestGame.get();
        Module m = de.dranetor.client.Console.module("kbtrainer");
        m.setEnabled(true);
        try {
            ConsoleRun.island();
            // The server-side player matching the client player is fetched before the drill
            // starts, so the game mode and world read here are the ones the drill must leave
            // behind.
            EntityPlayerMP sp = Minecraft.func_71410_x().func_71401_C().func_71203_ab().func_177451_a(
                    Minecraft.func_71410_x().field_71439_g.func_110124_au());
            WorldSettings.GameType mode = sp.field_71134_c.func_73081_b();
            World w = sp.field_70170_p;
            ConsoleRun.press("kbtrainer", "drill");
            ConsoleRun.run("tick 40");
            assertTrue(KbTrainer.drillRunning());
            ConsoleRun.run("join localhost");
            assertEquals(mode, sp.field_71134_c.func_73081_b());
            // The partner is looked for as an EntityZombie in the world the player was in; one for
            // which func_70089_S still holds counts as not removed.
            assertFalse(w.field_72996_f.stream().anyMatch(o -> o instanceof EntityZombie && o.func_70089_S()));
        } finally {
            if (KbTrainer.drillRunning()) KbTrainer.stopDrill();
            m.setEnabled(false);
            ConsoleRun.run("tick", "join localhost");
        }
    }
}
