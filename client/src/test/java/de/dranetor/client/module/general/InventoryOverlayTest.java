/*
 * Checks that InventoryOverlay draws the number keys 1 to 9 over the hotbar and, with newItems on,
 * marks a stack that just appeared with a + once the inventory screen is open. Console.frame gives
 * the texts of one rendered frame, each with its position before ': '.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Hotbar-Tasten & Trank-Symbole: the keys above the hotbar slots, and a mark on items that just arrived in the inventory. */
class InventoryOverlayTest {
    @Test
    void hotbarKeysAndNewItemsAreMarked() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("inventoryoverlay");
        m.setEnabled(true);
        Console.setting(m, "newItems").set(true);
        try {
            Console.run("join localhost", "tick 5");
            // The position before the first ': ' is dropped so only the drawn text is compared.
            List<String> keys = Console.frame().stream().map(t -> t.substring(t.indexOf(": ") + 2)).toList();
            assertTrue(keys.containsAll(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9")), keys.toString());
            // Index 12 lies outside the hotbar's nine slots; the following ticks let the module
            // notice the new stack.
            mc.field_71439_g.field_71071_by.field_70462_a[12] = new ItemStack(Items.field_151045_i, 3);
            Console.run("tick 5");
            mc.func_147108_a(new GuiInventory(mc.field_71439_g.field_71069_bz));
            // Exactly one mark is expected, for the new stack alone.
            List<String> marks = Console.frame().stream().filter(t -> t.endsWith(": +")).toList();
            assertEquals(1, marks.size(), marks.toString());
        } finally {
            mc.func_147108_a(null);
            mc.field_71439_g.field_71071_by.field_70462_a[12] = null;
            Console.setting(m, "newItems").reset();
            m.setEnabled(false);
        }
    }
}
