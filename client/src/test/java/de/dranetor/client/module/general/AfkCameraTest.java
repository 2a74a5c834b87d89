/*
 * Shows that after the set delay without input on the island, one frame is rendered from the
 * camera entity with the HUD hidden, and the view then goes back to the player. A listener on
 * RenderWorldLastEvent records, for each rendered frame, the name of the view entity and whether
 * the HUD is hidden. The delay, the listener and the module state are all restored in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.Test;

/** AFK camera: after the set time without input on the island, a frame is filmed from a camera circling the player, with the HUD hidden. */
class AfkCameraTest {
    @Test
    void anIdlePlayerOnTheIslandIsFilmedFromTheCamera() throws InterruptedException {
        Minecraft mc = TestGame.get();
        Module m = Console.module("afkcamera");
        // The current delay is saved so finally can restore it after the test sets ten seconds.
        double delay = AfkCamera.DELAY.value();
        List<String> seen = new ArrayList<>();
        Object eye = new Object() {
            @SubscribeEvent
            public void world(RenderWorldLastEvent e) {
                seen.add(mc.func_175606_aa().func_70005_c_() + (mc.field_71474_y.field_74319_N ? " without HUD" : ""));
            }
        };
        m.setEnabled(true);
        AfkCamera.DELAY.set(10.0);
        MinecraftForge.EVENT_BUS.register(eye);
        try {
            ConsoleRun.island();
            // The delay is measured in real time, so the test sleeps just past the ten seconds
            // before ticking and rendering once.
            Thread.sleep(10100);
            ConsoleRun.run("tick", "render");
            // Exactly one frame was seen, and it came from the camera with the HUD off.
            assertEquals(List.of("AscendCamera without HUD"), seen);
            assertSame(mc.field_71439_g, mc.func_175606_aa(), "the view is the player's again after the frame");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(eye);
            AfkCamera.DELAY.set(delay);
            m.setEnabled(false);
            ConsoleRun.run("tick", "join localhost");
        }
    }
}
