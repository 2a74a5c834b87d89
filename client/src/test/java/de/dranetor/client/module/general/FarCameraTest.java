/*
 * Asks the module for the third-person distance, passing the game's value 4, first while on a
 * server and then after loading the island. The module stays enabled only inside the try block,
 * and a tick and a new join in finally leave the island.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import org.junit.jupiter.api.Test;

/** F5 camera distance: in an own (integrated) world the third-person camera stands at the set distance; on a server the game's stays. */
class FarCameraTest {
    @Test
    void theSetDistanceHoldsOnlyInAnOwnWorld() {
        TestGame.get();
        Module m = Console.module("farcamera");
        m.setEnabled(true);
        try {
            // On a server the passed game value comes back unchanged.
            assertEquals(4.0F, FarCamera.distance(4.0F), "on a server");
            ConsoleRun.island();
            // In the integrated world the module's own distance, 6 in this run, replaces the
            // passed 4.
            assertEquals(6.0F, FarCamera.distance(4.0F), "in the own world");
        } finally {
            m.setEnabled(false);
            ConsoleRun.run("tick", "join localhost");
        }
    }
}
