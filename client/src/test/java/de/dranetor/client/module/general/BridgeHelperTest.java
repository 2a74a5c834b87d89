/*
 * Simulates four placements of a wool bridge built toward the north and checks the bridge module's
 * two HUD lines. The first line holds the pitch and side angle against the technique's targets;
 * the second holds blocks per second with the bridge's length and its record. The blocks come from
 * a wool stack in hotbar slot 0, which is cleared in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** Bridge-Helfer: the view angles against the technique's targets, blocks per second and the bridge's length. */
class BridgeHelperTest {
    @Test
    void anglesBlocksPerSecondAndBridgeLengthWhileBridging() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("bridge");
        m.setEnabled(true);
        try {
            Console.run("join localhost", "tick");
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.field_71439_g.field_71071_by.field_70462_a[0] = new ItemStack(Item.func_150898_a(Blocks.field_150325_L), 64);
            // Yaw 180 and pitch 77.5 make the HUD read Neigung 77,5° and Seite 0,0°, matching the
            // targets it shows.
            mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 180, 77.5F);
            // z runs from 0 to -3: four clicks, each on the north face of the block at z+1, which
            // is the current end of the bridge.
            for (int z = 0; z >= -3; z--)
                // the game posts each right click on the side of the last block of the bridge
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(mc.field_71439_g, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK,
                        new BlockPos(0, 63, z + 1), EnumFacing.NORTH, mc.field_71441_e));
            List<String> lines = Console.hud(m);
            // Four clicks give Blöcke/s 4,0 and a bridge of 4, which is also the record; numbers
            // use a German decimal comma.
            assertEquals(List.of("Neigung 77,5°  Seite 0,0° (Ziel 77,5° / 0,0°)", "Blöcke/s 4,0  Brücke 4 (Rekord 4)"), lines);
        } finally {
            mc.field_71439_g.field_71071_by.field_70462_a[0] = null;
            m.setEnabled(false);
        }
    }
}
