/*
 * Teaches buildlimit the limit of Lighthouse from a refused placement and checks how that limit is
 * used. After a sidebar that names the map, a right click on top of y 89 followed by the server's
 * refusal line stores Y 90 for Lighthouse in LEARNED. The HUD then counts the blocks left above
 * the player's height, and close to the limit a fading warning appears in the frame. LEARNED and
 * hudStyle are restored in finally, so the limit learned here does not stay.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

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

/** Build-Limit: a block the server refuses teaches the map's limit; the HUD counts down to it and warns near it. */
class BuildLimitTest {
    @Test
    void aRefusedBlockTeachesTheLimitWhichIsShownAndWarned() throws InterruptedException {
        Minecraft mc = TestGame.get();
        Module m = Console.module("buildlimit");
        m.setEnabled(true);
        // The stored limits are kept so they can be put back in finally.
        String learned = BuildLimit.LEARNED.get();
        // Text style produces the drawn line that is compared with endsWith below.
        Console.setting(m, "hudStyle").set("Text");
        try {
            // Emptied so that Lighthouse has no limit until the refusal teaches one.
            BuildLimit.LEARNED.set("");
            Console.run("join localhost", "tick");
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.field_71439_g.field_71071_by.field_70462_a[0] = new ItemStack(Item.func_150898_a(Blocks.field_150325_L), 16);
            mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
            Console.run("sidebar BED WARS|Map: Lighthouse|Red: ✓ YOU|Blue: ✓", "tick 20");
            // The player is lifted to y 90, the height the refused block would take.
            mc.field_71439_g.func_70080_a(0.5, 90, 0.5, 0, 0);
            // the game posts the right click on the block below, the server refuses the block above it
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(mc.field_71439_g, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK,
                    new BlockPos(0, 89, 0), EnumFacing.UP, mc.field_71441_e));
            // The refused block would have gone on top of (0,89,0), at y 90, which becomes the
            // learned limit.
            List<String> chat = Console.chat("receive You can't place blocks above the build height limit!");
            assertTrue(chat.contains("» Build-Limit gelernt: Y 90 (Lighthouse)"), chat.toString());
            mc.field_71439_g.func_70080_a(0.5, 80, 0.5, 0, 0);
            Console.run("tick");
            List<String> hud = Console.drawnHud(m.hudElements().get(0));
            // At y 80 with a limit of 90, 90 - 80 = 10 blocks are left.
            assertTrue(hud.get(0).endsWith("Build-Limit Y 90 · noch 10"), hud.toString());
            // At y 88 only 2 blocks are left, which brings up the warning checked below.
            mc.field_71439_g.func_70080_a(0.5, 88, 0.5, 0, 0);
            Console.run("tick");
            Thread.sleep(150); // the warning fades in
            assertTrue(Console.frame().stream().anyMatch(t -> t.endsWith(": noch 2 Blöcke")), "the warning near the limit");
            // LEARNED holds map=height pairs, here Lighthouse=90.
            assertEquals("Lighthouse=90", BuildLimit.LEARNED.get());
        } finally {
            mc.field_71439_g.field_71071_by.field_70462_a[0] = null;
            BuildLimit.LEARNED.set(learned);
            Console.setting(m, "hudStyle").reset();
            m.setEnabled(false);
            Console.run("join localhost", "tick");
        }
    }
}
