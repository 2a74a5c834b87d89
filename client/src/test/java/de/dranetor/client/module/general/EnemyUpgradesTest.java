/*
 * Places an enemy player in the client world holding an enchanted sword and wearing enchanted
 * leggings, with him and the local player on different teams of a Bed Wars sidebar. The module
 * must turn each enchantment into an upgrade of his team, announce each in chat once, stay silent
 * on the next round of ticks and list the team with both levels on its HUD. In finally the entity
 * is removed, the module's earlier state restored and a fresh join run.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Gegner-Upgrades: enchantments seen on an enemy become its team's upgrades, announced once and listed on the HUD. */
class EnemyUpgradesTest {
    @Test
    void seenEnchantmentsAreAnnouncedAndListedPerTeam() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("enemyupgrades");
        // The earlier state is kept so finally leaves the module as found.
        boolean was = m.isEnabled();
        m.setEnabled(true);
        Console.run("join localhost Bob");
        // Different team prefixes put the local player and the enemy on separate teams, and the
        // sidebar lists both teams.
        Console.team("§cR ", "Player");
        Console.team("§9B ", "Bob");
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
        EntityOtherPlayerMP bob = new EntityOtherPlayerMP(mc.field_71441_e,
                new GameProfile(webservices.Players.account("Bob"), "Bob"));
        ItemStack sword = new ItemStack(Items.field_151040_l);
        sword.func_77966_a(Enchantment.field_180314_l, 1);
        ItemStack legs = new ItemStack(Items.field_151165_aa);
        legs.func_77966_a(Enchantment.field_180310_c, 2);
        bob.func_70062_b(0, sword);
        bob.func_70062_b(2, legs);
        bob.func_70080_a(0.5, 64, 4.5, 180, 0);
        mc.field_71441_e.func_72838_d(bob);
        try {
            List<String> chat = Console.chat("tick 10");
            // The language isn't forced, so both wordings of the team name pass; two lines, one
            // per enchantment.
            assertEquals(2, chat.stream().filter(l -> l.startsWith("» Upgrade: Blau ") || l.startsWith("» Upgrade: Blue ")).count(), chat.toString());
            assertTrue(Console.chat("tick 10").isEmpty(), "announced once");
            List<String> hud = Console.hud(m);
            assertTrue(hud.get(1).startsWith("B ") && hud.get(1).contains("II") && hud.get(1).contains(" I"), hud.toString());
        } finally {
            mc.field_71441_e.func_72900_e(bob);
            m.setEnabled(was);
            Console.run("join localhost", "tick");
        }
    }
}
