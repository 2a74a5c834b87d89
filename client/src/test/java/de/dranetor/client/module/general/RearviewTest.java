/*
 * Enables the rearview module on the island and listens to camera setup events. While Rearview is
 * capturing, the listener records the camera entity's name, its turn against the player's yaw, and
 * whether a framebuffer other than the game's is bound. The first frame triggers the capture at
 * its end. The checks then require the game's framebuffer and the player to be back in place, and
 * the rear picture to appear in the next frame's HUD. The finally block unregisters the listener,
 * disables the module and rejoins localhost, so later tests start from a server.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.client.shader.Framebuffer;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.Test;

/** Rear view: on the island, after a frame, the world is drawn once more into its own framebuffer from a camera turned backward; from then on its HUD shows that picture. */
class RearviewTest {
    @Test
    void theWorldBehindThePlayerIsFilmedIntoTheHud() {
        Minecraft mc = TestGame.get();
        // The expected HUD label ": Rear view" depends on the forced language.
        Lang.force(true);
        Module m = Console.module("rearview");
        List<String> seen = new ArrayList<>();
        m.setEnabled(true);
        ConsoleRun.island();
        // This is kept before the listener exists, so the listener can tell when a different
        // buffer is bound during capture.
        Framebuffer main = mc.func_147110_a();
        Object eye = new Object() {
            @SubscribeEvent
            public void camera(EntityViewRenderEvent.CameraSetup e) {
                // Taking 180 and the player's yaw off the event's yaw leaves the rear camera's
                // turn relative to the player. A backward camera gives "turned 180", as the
                // assertion expects.
                if (Rearview.capturing()) seen.add(e.entity.func_70005_c_() + " turned " + Math.round(e.yaw - 180 - mc.field_71439_g.field_70177_z)
                        + (mc.func_147110_a() != main ? " into its framebuffer" : ""));
            }
        };
        MinecraftForge.EVENT_BUS.register(eye);
        try {
            // The capture runs only at the end of this first frame, so its own HUD lines cannot
            // show the picture yet.
            assertFalse(Console.frame().stream().anyMatch(l -> l.endsWith(": Rear view")), "no picture before the first capture");
            // The listener has filled seen during that same first frame.
            assertFalse(seen.isEmpty(), "the frame's end captured the rear view");
            assertEquals("AscendRearView turned 180 into its framebuffer", seen.get(0));
            // If the capture left its buffer or camera entity in place, the next frame would draw
            // into the rear buffer or from the wrong entity.
            assertSame(main, mc.func_147110_a(), "the game's framebuffer is bound again");
            assertSame(mc.field_71439_g, mc.func_175606_aa());
            // This second frame is the first that can draw the stored picture.
            List<String> drawn = Console.frame();
            assertTrue(drawn.stream().anyMatch(l -> l.endsWith(": Rear view")), drawn.toString());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(eye);
            m.setEnabled(false);
            // Rejoining localhost undoes the island state for the tests that follow.
            ConsoleRun.run("tick", "join localhost");
        }
    }
}
