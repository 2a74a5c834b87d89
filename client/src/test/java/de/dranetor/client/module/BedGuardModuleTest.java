/*
 * Enables the bedguard module, joins a local server and builds a bed with nine wool blocks in a
 * layer above it, plus a floor block for the player about ten blocks away. The sidebar line then
 * marks a Bed Wars round. After 60 ticks, BedGuard must have found the bed and counted 9 defence
 * blocks. Removing two and ticking 10 more must produce a chat warning, the ALERT state and a
 * visible HUD element. The finally block removes every placed block, turns the module off and
 * joins again so later tests start without this round.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.extra.BedGuard;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import org.junit.jupiter.api.Test;

/** Bett-Wächter: defence blocks broken at the own bed within hearing range raise an alarm. */
class BedGuardModuleTest {
    @Test
    void brokenDefenceAroundTheOwnBedRaisesAnAlarm() {
        Minecraft mc = TestGame.get();
        Console.module("bedguard").setEnabled(true);
        Console.run("join localhost", "tick");
        World w = mc.field_71441_e;
        BlockPos bed = new BlockPos(0, 64, 10);
        List<BlockPos> wool = new ArrayList<>();
        // dx and dz each run from -1 to 1, giving nine positions one block above the bed, centred
        // on it; the expected defence count of 9 depends on exactly this layer.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) wool.add(bed.func_177982_a(dx, 1, dz));
        w.func_175656_a(bed, Blocks.field_150324_C.func_176223_P());
        for (BlockPos p : wool) w.func_175656_a(p, Blocks.field_150325_L.func_176223_P());
        // The player stands on a block of the world (it moves by itself where blocks are).
        BlockPos floor = new BlockPos(0, 63, 0);
        w.func_175656_a(floor, Blocks.field_150348_b.func_176223_P());
        mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
        // The sidebar text puts the client in a Bed Wars round with the player on Red, which makes
        // the bed at 0 64 10 the player's own.
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
        try {
            // Sixty ticks let the guard locate the bed and count its defence before any block is
            // taken away, so the two removals below count as a loss against 9.
            Console.run("tick 60");
            assertEquals(bed, BedGuard.get().bed());
            assertEquals(9, BedGuard.get().defense());
            // Two of the nine wool blocks go, which is why the message must say -2 Blöcke; the
            // player at z 0.5 and the bed at z 10 are about ten blocks apart, shown as 10 m.
            w.func_175698_g(wool.get(0));
            w.func_175698_g(wool.get(1));
            List<String> chat = Console.chat("tick 10");
            assertTrue(chat.stream().anyMatch(l -> l.startsWith("⚠ BETT Deine Bettverteidigung wird abgebaut! (-2 Blöcke, 10 m entfernt)")),
                    chat.toString());
            assertEquals(BedGuard.State.ALERT, BedGuard.get().state());
            assertTrue(Console.module("bedguard").hudElements().get(0).shouldRender());
        } finally {
            w.func_175698_g(bed);
            w.func_175698_g(floor);
            for (BlockPos p : wool) w.func_175698_g(p);
            Console.module("bedguard").setEnabled(false);
            // Joining again and ticking once ends this round for the tests that follow.
            Console.run("join localhost", "tick");
        }
    }
}
