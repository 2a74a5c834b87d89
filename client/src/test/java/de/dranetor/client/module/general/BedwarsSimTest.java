package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Bed Wars simulator: the training camp's 2-rush launches the island and starts a simulated round against two attackers; its stop button ends it. */
class BedwarsSimTest {
    @Test
    void theRushStartsASimulatedRoundOnTheIsland() {
        Minecraft mc = TestGame.get();
        Lang.force(true);
        try {
            List<String> shown = ConsoleRun.press("trainingcamp", "rush");
            shown.addAll(ConsoleRun.run("tick 100"));
            assertTrue(TrainingWorld.active() && BedwarsSim.running(), shown.toString());
            assertTrue(shown.contains("§eDefend your bed – two enemies are coming together!"), shown.toString());
            assertTrue(Console.hud(Console.module("bedwarssim")).get(0).startsWith("Bedwars-Simulator · "));
            // The round's sidebar on the simulating server.
            assertEquals("§e§lBED WARS", mc.func_71401_C().func_71218_a(0).func_96441_U().func_96539_a(1).func_96678_d());
            ConsoleRun.press("bedwarssim", "simStop");
            assertFalse(BedwarsSim.running());
        } finally {
            if (BedwarsSim.running()) BedwarsSim.stop();
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
