/*
 * Opens a chest screen over a container named like the ender chest, closes it again, and checks
 * that the module saved the contents to a data file and shows them in the ender chest item's
 * tooltip. Then the forget button must delete the file and the tooltip fall back to its empty
 * message. A tick runs after opening and after closing, since the module sees the open container
 * and the close only on ticks. The language is forced for the expected German strings and released
 * in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.io.File;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

class EnderChestMemoryTest {
    @Test
    void remembersWhatTheOpenedEnderChestHeld() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        ModuleManager.byId("enderchestmemory").setEnabled(true);
        try {
            // The container gets the ender chest's name key and 27 slots; a single stack of three
            // is put in.
            InventoryBasic chest = new InventoryBasic("container.enderchest", false, 27);
            chest.func_70299_a(4, new ItemStack(Items.field_151045_i, 3));
            mc.field_71439_g.field_71070_bA = new ContainerChest(mc.field_71439_g.field_71071_by, chest, mc.field_71439_g);
            mc.func_147108_a(new GuiChest(mc.field_71439_g.field_71070_bA));
            ConsoleRun.run("tick");
            mc.func_147108_a(null);
            // The player's own container is set back, so the following tick sees no chest open.
            mc.field_71439_g.field_71070_bA = mc.field_71439_g.field_71069_bz;
            ConsoleRun.run("tick");
            // Saved per account and server when the chest closes.
            File[] saved = ClientConfig.dataFile("enderchest").listFiles();
            assertEquals(1, saved.length);
            List<String> tip = new ItemStack(Blocks.field_150477_bB).func_82840_a(mc.field_71439_g, false);
            assertTrue(tip.get(1).startsWith("§bZuletzt gesehen: "), tip.get(1));
            assertEquals("§73× " + new ItemStack(Items.field_151045_i).func_82833_r(), tip.get(2));
            ConsoleRun.press("enderchestmemory", "forget");
            assertEquals(0, ClientConfig.dataFile("enderchest").listFiles().length);
            assertEquals("§bNoch keine Enderchest angesehen.", new ItemStack(Blocks.field_150477_bB).func_82840_a(mc.field_71439_g, false).get(1));
        } finally {
            ModuleManager.byId("enderchestmemory").setEnabled(false);
            Lang.force(null);
        }
    }
}
