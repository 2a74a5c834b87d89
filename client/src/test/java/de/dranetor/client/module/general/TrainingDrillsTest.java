/*
 * Checks two training drills that run on the island. The first starts a drill card through the hub
 * and checks that the drill runs there with its HUD title. It also checks that the player was
 * moved far from the hub and that the stop button ends the drill. The second starts the pearl
 * drill by command and throws one pearl with a right click. It then checks the stacks on client
 * and server, the landing height, and the score once the throw is counted. Each test stops drills
 * and rejoins a normal session in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

/**
 * Training drills: a drill card of the training menu started on a server launches the island, the drill runs there and its stop
 * button ends it; in the pearl drill a right click throws one of the pearls the drill handed out, which lands and counts.
 */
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
            // Stops all drills only if one is still running, since an assertion may fail before
            // the stop button is reached.
            if (TrainingDrills.running()) TrainingDrills.stopAll();
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }

    @Test
    void aRightClickThrowsAPearlOfThePearlDrill() throws InterruptedException {
        Minecraft mc = TestGame.get();
        Lang.force(true);
        try {
            ConsoleRun.run("/client ueben pearl", "tick 100");
            assertTrue(TrainingDrills.running());
            // Sixteen pearls in the first slot show that the server's handout reached the client
            // before the throw.
            assertEquals(16, mc.field_71439_g.field_71071_by.func_70301_a(0).field_77994_a, "the server's pearls reached the client");
            EntityPlayerMP sp = mc.func_71401_C().func_71203_ab().field_72404_b.get(0);
            double y = mc.field_71439_g.field_70163_u;
            // Looking down at the start platform, the user right-clicks.
            mc.field_71439_g.field_70125_A = 90.0F;
            ConsoleRun.run("tick");
            Mouse.addEvent(1, true, 10, 10, 0);
            Mouse.addEvent(1, false, 10, 10, 0);
            ConsoleRun.run("tick 10");
            // One fewer than the sixteen handed out, so the click threw exactly one pearl.
            assertEquals(15, mc.field_71439_g.field_71071_by.func_70301_a(0).field_77994_a);
            // The server's first slot still holds pearls after the throw.
            assertEquals(Items.field_151079_bi, sp.field_71071_by.func_70301_a(0).func_77973_b());
            // The pearl hit the platform below: the player, teleported where it hit, stands on the platform again.
            assertEquals(y, mc.field_71439_g.field_70163_u, 1.0E-6);
            assertTrue(mc.field_71439_g.field_70122_E);
            Thread.sleep(5100); // a throw is scored five seconds after it
            ConsoleRun.run("tick");
            // The HUD line must read zero points at pearl 2 of 10, so the first throw was counted.
            assertTrue(Console.hud(Console.module("trainingdrills")).contains("Punkte: 0 · Perle 2/10"), Console.hud(Console.module("trainingdrills")).toString());
        } finally {
            if (TrainingDrills.running()) TrainingDrills.stopAll();
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
