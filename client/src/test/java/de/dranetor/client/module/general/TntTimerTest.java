/*
 * Checks the TNT countdown. A primed TNT is spawned and ticked, and its remaining seconds must be
 * drawn. After the TNT is removed, the module must record how many ticks it lasted as the fuse for
 * this kind of server. The learned fuse setting is saved first and restored in finally, together
 * with the blocks the test placed.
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
import net.minecraft.util.BlockPos;
import org.junit.jupiter.api.Test;

/** TNT-Countdown: seconds to the explosion above lit TNT, from the fuse the client learns on each server kind. */
class TntTimerTest {
    @Test
    void litTntShowsItsCountdownAndTheFuseIsLearned() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("tnttimer");
        m.setEnabled(true);
        String learned = TntTimer.LEARNED.get();
        mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
        // The TNT lies on a block the server sent; the player stands on another.
        mc.field_71441_e.func_175656_a(new BlockPos(0, 63, 4), Blocks.field_150348_b.func_176223_P());
        mc.field_71441_e.func_175656_a(new BlockPos(0, 63, 0), Blocks.field_150348_b.func_176223_P());
        try {
            // The server lights TNT there; the client's TNT burns its fuse down by itself.
            Console.run("spawn 4711 PrimedTnt 0.5 64 4.5", "tick 39");
            List<String> drawn = Console.frame();
            assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": 2.0s")), drawn.toString());
            // The TNT is removed 60 ticks after it was spawned (39, then 20, then 1), and that
            // count is what the module learns as this server's fuse.
            Console.run("tick 20", "remove 4711", "tick");
            assertEquals(60, TntTimer.fuseTicks(false), "this server's TNT exploded after 60 ticks");
        } finally {
            Console.run("remove 4711");
            mc.field_71441_e.func_175698_g(new BlockPos(0, 63, 4));
            mc.field_71441_e.func_175698_g(new BlockPos(0, 63, 0));
            // Restores the learned setting so the 60 from this test does not leak into later
            // tests.
            TntTimer.LEARNED.set(learned);
            m.setEnabled(false);
        }
    }
}
