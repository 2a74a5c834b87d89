/*
 * Checks the training camp from start to finish. Pressing the clutch scenario must start the
 * training island on the integrated server, set the clutch mode and show its HUD title. It must
 * also put the player on a bridge present in both the server and client world, and later push the
 * player upward. The island command then switches the camp to the editor. The wait loop ticks with
 * real sleeps because the push is timed in real time.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.util.BlockPos;
import org.junit.jupiter.api.Test;

/** Training camp: a scenario started on a server launches the training island and runs there (the clutch push moves the player); /client insel opens the island editor. */
class TrainingCampTest {
    @Test
    void aScenarioLaunchesTheIslandAndInselSwitchesToTheEditor() throws InterruptedException {
        Minecraft mc = TestGame.get();
        Module camp = Console.module("trainingcamp");
        Lang.force(true);
        try {
            ConsoleRun.press("trainingcamp", "clutch");
            ConsoleRun.run("tick 60");
            assertTrue(TrainingWorld.active() && mc.func_71356_B(), "the training island runs on the integrated server");
            assertEquals(TrainingCamp.Mode.CLUTCH, TrainingCamp.mode());
            assertEquals("Clutch training", Console.hud(camp).get(0));
            // The player stands on the bridge the server built, which the client got too.
            BlockPos below = new BlockPos(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u - 1, mc.field_71439_g.field_70161_v);
            // Both worlds are checked at the same position, so the client must already hold the
            // server's blocks there.
            assertTrue(!mc.func_71401_C().func_71218_a(0).func_175623_d(below) && !mc.field_71441_e.func_175623_d(below), below.toString());
            // The first push, 3 s of real time after the round starts, is the server's motion: it lifts the player off the bridge.
            double bridge = mc.field_71439_g.field_70163_u;
            // Waits at most 200 ticks of 50 ms each, about ten seconds, which leaves a margin over
            // the three-second delay; the loop ends as soon as the player rises.
            for (int i = 0; i < 200 && mc.field_71439_g.field_70163_u <= bridge; i++) {
                Thread.sleep(50);
                ConsoleRun.run("tick");
            }
            assertTrue(mc.field_71439_g.field_70163_u > bridge, "pushed");
            ConsoleRun.run("/client insel", "tick");
            assertEquals(TrainingCamp.Mode.EDITOR, TrainingCamp.mode());
            assertTrue(Console.hud(camp).get(0).startsWith("Island editor"), Console.hud(camp).toString());
        } finally {
            // Stops only a mode that is running, since an assertion may fail before or after the
            // editor starts.
            if (TrainingCamp.mode() != TrainingCamp.Mode.NONE) TrainingCamp.stop();
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
