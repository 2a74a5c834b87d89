/*
 * Checks that the tooltips module adds an inventory total to block tooltips and a durability line
 * to a damaged sword, and that it adds nothing once disabled. Three stacks are put in slots 0 to 2
 * and removed in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

class BetterTooltipsTest {
    @Test
    void durabilityAndInventoryTotalInTooltips() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        ModuleManager.byId("tooltips").setEnabled(true);
        ItemStack[] inventory = mc.field_71439_g.field_71071_by.field_70462_a;
        ItemStack wool = new ItemStack(Blocks.field_150325_L, 16);
        ItemStack sword = new ItemStack(Items.field_151040_l, 1, 200);
        inventory[0] = wool;
        inventory[1] = new ItemStack(Blocks.field_150325_L, 30);
        // This wool stack has damage value 14 and is left out of the total, which is 16 + 30 = 46
        // from the two plain stacks.
        inventory[2] = new ItemStack(Blocks.field_150325_L, 64, 14);
        try {
            List<String> tip = wool.func_82840_a(mc.field_71439_g, false);
            assertEquals("§7Im Inventar: §f46 Blöcke", tip.get(tip.size() - 1));
            tip = sword.func_82840_a(mc.field_71439_g, false);
            // The red number is func_77958_k() minus the damage of 200, and it is followed by the
            // full value.
            assertEquals("§7Haltbarkeit: §c" + (sword.func_77958_k() - 200) + "§7/" + sword.func_77958_k(), tip.get(tip.size() - 1));
            ModuleManager.byId("tooltips").setEnabled(false);
            // Once the module is disabled, the wool tooltip is back to a single line.
            assertEquals(1, wool.func_82840_a(mc.field_71439_g, false).size());
        } finally {
            for (int i = 0; i < 3; i++) inventory[i] = null;
            ModuleManager.byId("tooltips").setEnabled(false);
            Lang.force(null);
        }
    }
}
