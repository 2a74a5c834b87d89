/*
 * Builds a Bed Wars round with the local player on red and one opponent on blue, then reads the
 * HUD of the teams module. For each enemy team the HUD shows the bed, the players and the best
 * gear seen on them, and it leaves out the own team and eliminated teams. The opponent is equipped
 * in two steps, each followed by ten ticks, so the overview has to keep gear it saw earlier.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Team-Übersicht: each enemy team's bed, players and the best gear and threats seen on its players. */
class TeamOverviewModuleTest {
    @Test
    void enemyTeamsShowBedPlayersAndSeenGear() {
        Minecraft mc = TestGame.get();
        Console.module("teams").setEnabled(true);
        Console.run("join localhost Bob");
        Console.team("§cR ", "Player");
        Console.team("§9B ", "Bob");
        // Blue has a bed, green has 2 players left, and yellow is marked as eliminated.
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓|Green: 2|Yellow: ✗");
        EntityOtherPlayerMP bob = new EntityOtherPlayerMP(mc.field_71441_e,
                new GameProfile(webservices.Players.account("Bob"), "Bob"));
        // The opponent stands 5 blocks along +z from the player, who faces +z with yaw 0.
        bob.func_70080_a(0.5, 64, 5.5, 180, 0);
        bob.func_70062_b(0, new ItemStack(Items.field_151048_u));
        bob.func_70062_b(1, new ItemStack(Items.field_151167_ab));
        mc.field_71441_e.func_72838_d(bob);
        mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
        try {
            Console.run("tick 10");
            // The held item is replaced here, yet the expected line still lists the earlier gear
            // next to the new P entry.
            bob.func_70062_b(0, new ItemStack(Items.field_151079_bi));
            Console.run("tick 10");
            List<String> drawn = Console.drawnHud(Console.module("teams").hudElements().get(0));
            assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": B Blau ✔ | Eisen | Dia | P")), drawn.toString());
            // No players are seen for green, so its gear columns show ?.
            assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": G Grün 2 | ? | ?")), drawn.toString());
            assertTrue(drawn.stream().noneMatch(t -> t.contains("Gelb") || t.contains("Rot")), "own and eliminated teams are left out");
        } finally {
            mc.field_71441_e.func_72900_e(bob);
            Console.module("teams").setEnabled(false);
            // Joining with no names empties the tab list again for the tests that follow.
            Console.run("join localhost", "tick");
        }
    }
}
