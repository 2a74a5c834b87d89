package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Training drills: a drill card of the training menu started on a server launches the island, the drill runs there and its stop button ends it. */
class TrainingDrillsTest {
    @Test
    void aDrillCardRunsTheDrillOnTheIslandUntilStopped() {
        Minecraft mc = TestGame.get();
        Lang.force(true);
        try {
            TrainingHub.start("straight");
            ConsoleRun.run("tick 80");
            assertTrue(TrainingWorld.active() && TrainingDrills.running(), "the drill runs on the island");
            assertEquals("Gerade Bridge", Console.hud(Console.module("trainingdrills")).get(0));
            // The drill placed the player at its start, off the temple hub.
            assertTrue(Math.abs(mc.field_71439_g.field_70165_t - 0.5) + Math.abs(mc.field_71439_g.field_70161_v - 5.5) > 20,
                    mc.field_71439_g.field_70165_t + " " + mc.field_71439_g.field_70161_v);
            ConsoleRun.press("trainingdrills", "stop");
            ConsoleRun.run("tick 5");
            assertFalse(TrainingDrills.running());
        } finally {
            if (TrainingDrills.running()) TrainingDrills.stopAll();
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
