/*
 * Starts a bed wars round at the origin with wool in hand, then aims at blocks and reads the frame
 * for the no-build warning. Near the start position the warning must appear as the spawn zone; at
 * 30,63,30 it must not. After a right-click there and the server's refusal message, that spot must
 * warn as a learned zone. The held item and the module are reset in finally, and the game rejoins
 * localhost.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** No-build zones: the spawn zone at the round's start and zones learned from refused blocks warn at the crosshair. */
class NoBuildZonesTest {
    private static void aimAt(Minecraft mc, BlockPos block) {
        // A block is placed at the target first so there is something to aim at; the player then
        // stands on top of it and looks at it.
        mc.field_71441_e.func_175656_a(block, Blocks.field_150348_b.func_176223_P());
        Console.run("move me " + (block.func_177958_n() + 0.5) + " " + (block.func_177956_o() + 1) + " " + (block.func_177952_p() + 0.5),
                "look " + block.func_177958_n() + " " + block.func_177956_o() + " " + block.func_177952_p());
    }

    /**
     * Renders a new frame on each call, so every check reflects the current aim.
     */
    private static boolean warned() {
        return Console.frame().stream().anyMatch(t -> t.endsWith(": ✖ Hier kannst du nicht bauen"));
    }

    @Test
    void spawnAndLearnedZonesWarnAtTheCrosshair() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("nobuild");
        m.setEnabled(true);
        try {
            Console.run("join localhost", "tick");
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.field_71439_g.field_71071_by.field_70462_a[0] = new ItemStack(Item.func_150898_a(Blocks.field_150325_L), 16);
            mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
            // The player stands at 0.5, 64, 0.5 when the round starts, so 1,63,1 lies inside the
            // spawn zone and 30,63,30 outside it.
            Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓", "tick 45");
            aimAt(mc, new BlockPos(1, 63, 1));
            assertTrue(warned(), "inside the spawn zone");
            aimAt(mc, new BlockPos(30, 63, 30));
            assertFalse(warned());
            // The interaction comes before the refusal line, so the module has the block that the
            // refusal refers to.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(mc.field_71439_g, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK,
                    new BlockPos(30, 63, 30), EnumFacing.UP, mc.field_71441_e));
            Console.run("receive You can't place blocks here!");
            assertTrue(warned(), "a refused block becomes a zone");
        } finally {
            mc.field_71476_x = null;
            mc.field_71439_g.field_71071_by.field_70462_a[0] = null;
            m.setEnabled(false);
            Console.run("join localhost", "tick");
        }
    }
}
