/*
 * Gives buildstats six placements during a faked Bed Wars round by shrinking the held wool stack
 * by one per tick while moving the player one block along x. The HUD shows 6 blocks and a longest
 * bridge of 5, and emptying the sidebar ends the round with a single summary line that includes
 * the all-rounds total. The player's x, slot 0 and the module state are restored in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

class BuildStatsTest {
    @Test
    void countsPlacedBlocksAndTheLongestBridgeOfTheRound() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        BuildStats module = (BuildStats) ModuleManager.byId("buildstats");
        TextHud hud = (TextHud) module.hudElements().get(0);
        ItemStack wool = new ItemStack(Blocks.field_150325_L, 64);
        mc.field_71439_g.field_71071_by.field_70462_a[0] = wool;
        mc.field_71439_g.field_71071_by.field_70461_c = 0;
        // The starting x is kept because the loop moves the player and finally puts him back.
        double x = mc.field_71439_g.field_70165_t;
        module.setEnabled(true);
        try {
            ConsoleRun.sidebar(ConsoleRun.BEDWARS);
            ConsoleRun.run("tick");
            // Six blocks placed while walking six blocks forward.
            for (int i = 1; i <= 6; i++) {
                // Each tick sees the held stack one smaller and the player one block further along
                // x.
                wool.field_77994_a--;
                mc.field_71439_g.field_70165_t = x + i;
                ConsoleRun.run("tick");
            }
            // Six placements at x+1 to x+6 give 6 blocks and a longest bridge of 5.
            assertEquals(List.of("§7Blöcke §f6", "§7Längste Brücke §f5"), hud.lines(false));
            ConsoleRun.sidebar("");
            // Leaving the round sums it up (the total counts over all rounds).
            List<String> shown = ConsoleRun.run("tick");
            // Only the summary line appears; the number after gesamt is left open because it also
            // counts earlier rounds.
            assertEquals(1, shown.size());
            assertTrue(shown.get(0).startsWith("§8» §7Bau-Statistik: §f6 Blöcke §7· längste Brücke §f5 §7· gesamt §f"), shown.get(0));
        } finally {
            ConsoleRun.sidebar("");
            mc.field_71439_g.field_70165_t = x;
            mc.field_71439_g.field_71071_by.field_70462_a[0] = null;
            module.setEnabled(false);
            Lang.force(null);
        }
    }
}
