/*
 * Checks the buyadvisor HUD against a changing inventory during a faked Bed Wars round. With 10
 * iron it advises a wooden pickaxe and saving for chain armour; with 30 iron it advises the chain
 * armour and no saving goal. With an item set in slot 2 through func_70062_b and 5 gold, it
 * advises a golden apple and saving for iron armour. The finally block empties the inventory and
 * that slot and sets a lobby sidebar.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Kauf-Berater: the next purchase and the saving goal from the resources and gear in the inventory. */
class BuyAdvisorTest {
    @Test
    void advisesTheNextPurchaseAndTheSavingGoal() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("buyadvisor");
        m.setEnabled(true);
        ItemStack[] inv = mc.field_71439_g.field_71071_by.field_70462_a;
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
        try {
            inv[1] = new ItemStack(Item.func_150898_a(Blocks.field_150325_L), 16);
            // 10 iron pays the 10 iron of the pickaxe but not the 24 iron of chain armour, shown
            // as 10/24.
            inv[2] = new ItemStack(Items.field_151042_j, 10);
            assertEquals(List.of("Kaufen: Holzspitzhacke (10 Eisen)", "Sparen auf: Kettenrüstung (10/24 Eisen)"), Console.hud(m));
            // 30 is at least 24, so the chain armour becomes the purchase and the saving line is
            // dropped.
            inv[2].field_77994_a = 30;
            assertEquals(List.of("Kaufen: Kettenrüstung (24 Eisen)"), Console.hud(m), "no saving goal for what can be bought now");
            // With this item in slot 2 of func_70062_b, chain armour is no longer advised.
            mc.field_71439_g.func_70062_b(2, new ItemStack(Items.field_151022_W));
            inv[3] = new ItemStack(Items.field_151043_k, 5);
            // 5 gold covers the apple's 3 but not the 12 of iron armour, shown as 5/12.
            assertEquals(List.of("Kaufen: Goldener Apfel (3 Gold)", "Sparen auf: Eisenrüstung (5/12 Gold)"), Console.hud(m));
        } finally {
            Arrays.fill(inv, null);
            mc.field_71439_g.func_70062_b(2, null);
            m.setEnabled(false);
            Console.run("sidebar Lobby|", "tick");
        }
    }
}
