/*
 * Holds the forward key on the training island and expects the player to move past a mark while
 * staying on the ground at height 101. After rejoining the localhost server, it moves the player
 * to height 80 and ticks 20 times. The height must stay exactly 80, because with no chunk received
 * the player waits in place.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Walking: the keys move the client's own player on the island; where no chunk came, he waits. */
class WalkingTest {
    @Test
    void forwardWalksOnTheIslandAndNoChunkHoldsThePlayer() {
        Minecraft mc = TestGame.get();
        try {
            ConsoleRun.island();
            // Start at 0.5 101 5.5 facing 0 0; the 5 ticks let the position settle before the key
            // is held.
            ConsoleRun.run("move me 0.5 101 5.5 0 0", "tick 5");
            ConsoleRun.run("hold W 10");
            // The value must pass 7.5, more than two blocks beyond the start of 5.5.
            assertTrue(mc.field_71439_g.field_70161_v > 7.5, "walked south: " + mc.field_71439_g.field_70161_v);
            assertEquals(101.0D, mc.field_71439_g.field_70163_u, 1.0E-6);
            assertTrue(mc.field_71439_g.field_70122_E);
        } finally {
            ConsoleRun.run("tick", "join localhost");
        }
        // This runs after the finally block, so it is on the localhost server again.
        ConsoleRun.run("move me 0.5 80 0.5", "tick 20");
        assertEquals(80.0D, mc.field_71439_g.field_70163_u, 1.0E-6);
    }
}
