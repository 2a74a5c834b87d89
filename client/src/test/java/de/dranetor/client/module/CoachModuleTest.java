/*
 * The first test sets up a Bed Wars round against Bob, places him two blocks in front of the
 * player, and runs four passes. Each pass posts an attack confirmed by a hurt animation on Bob,
 * then a hit the server deals to the player. A kill message ends the fight, after which CoachStats
 * must hold one fight, one win and four hits each way, and /coach letzte and /coach info must
 * report it; /coach reset confirm clears it. The second test checks that /coach reset alone only
 * asks, that /coach toggle flips ModConfig.enabled both ways, and the help header.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.coach.config.ModConfig;
import de.dranetor.client.coach.stats.CoachStats;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import org.junit.jupiter.api.Test;

/** Kampf-Coach: a fight against an enemy is evaluated when it is decided; /coach shows and resets the statistics. */
class CoachModuleTest {
    @Test
    void aWonFightIsEvaluatedAndCounted() {
        Minecraft mc = TestGame.get();
        Console.module("coach").setEnabled(true);
        Console.run("join localhost Bob");
        // The prefixes §c and §9 put the player on Red and Bob on Blue, so Bob counts as an enemy.
        Console.team("§cR ", "Player");
        Console.team("§9B ", "Bob");
        // Stats are cleared first, so every count asserted below comes from this one fight.
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓", "/coach reset confirm");
        EntityOtherPlayerMP bob = new EntityOtherPlayerMP(mc.field_71441_e,
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)), "Bob"));
        bob.func_70080_a(0.5, 64, 2.5, 180, 0);
        mc.field_71441_e.func_72838_d(bob);
        mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
        try {
            Console.run("tick");
            for (int hit = 0; hit < 4; hit++) {
                // the game posts the attack; the server's hurt animation confirms the hit
                MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(mc.field_71439_g, bob));
                // The hurt time is set for a single tick and cleared again, so each pass confirms
                // exactly one hit and hitsGiven ends at 4.
                bob.field_70737_aN = 10;
                Console.run("tick");
                bob.field_70737_aN = 0;
                // Bob hits back: the server hurts you
                Console.run("tick", "hurt me 1", "tick 10");
            }
            // The message that Bob was killed by Player decides the fight as a win.
            Console.run("receive Bob was killed by Player.");
            List<String> last = Console.chat("/coach letzte");
            assertFalse(last.isEmpty() || last.get(0).contains("Noch kein Kampf"), last.toString());
            assertEquals(1, CoachStats.get().fights);
            assertEquals(1, CoachStats.get().wins);
            assertEquals(4, CoachStats.get().hitsGiven);
            assertEquals(4, CoachStats.get().hitsTaken);
            List<String> info = Console.chat("/coach info");
            // The second info line holds four values separated by |: here 1, 1, 0 and 100%, since
            // one win out of one fight is 100%.
            assertTrue(info.get(1).matches("\\S+ 1 \\| \\S+ 1 \\| \\S+ 0 \\| \\S+ 100%"), info.toString());
            Console.run("/coach reset confirm");
            assertEquals(0, CoachStats.get().fights);
        } finally {
            mc.field_71441_e.func_72900_e(bob);
            Console.module("coach").setEnabled(false);
            Console.run("join localhost", "tick");
        }
    }

    @Test
    void coachCommandTogglesAndAsksBeforeDeleting() {
        TestGame.get();
        boolean on = ModConfig.enabled;
        // Without confirm nothing is deleted; the reply only points to the confirm form.
        assertTrue(Console.chat("/coach reset").get(0).contains("/coach reset confirm"));
        Console.run("/coach toggle");
        assertEquals(!on, ModConfig.enabled);
        Console.run("/coach toggle");
        assertEquals(on, ModConfig.enabled);
        assertEquals("Kampf-Coach", Console.chat("/coach help").get(0));
    }
}
