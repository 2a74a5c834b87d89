/*
 * Tests on the shared in-process game that switch on one module, drive ticks and frames through
 * Console, and check the drawn text or the game state the module changes. Each test undoes its
 * changes in finally (module off, focus or flying flag reset, menu closed, listener and entity
 * removed), often with one more tick so the game settles before the next test uses the same game.
 */
package de.dranetor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.Test;

/** Frames of the started game ("render", "focus"), each through the game's loop, and the jobs that draw or act in them. */
class FrameTest {
    private final Minecraft mc = TestGame.get();

    @Test
    void theFpsDisplayCountsTheFramesOfTheLastSecond() {
        Module fps = Console.module("fps");
        fps.setEnabled(true);
        try {
            // The frames are drawn in the game's font so the FPS text is captured; the pattern
            // wants a count of at least 1 without a leading zero, e.g. "5,5: FPS 60".
            List<String> drawn = Console.drawn(() -> Console.inGameFont(() -> Console.run("render 150")));
            assertTrue(Minecraft.func_175610_ah() > 0);
            assertTrue(drawn.stream().anyMatch(line -> line.matches("\\d+,\\d+: FPS [1-9]\\d*")), String.join("\n", drawn));
        } finally {
            fps.setEnabled(false);
        }
    }

    @Test
    void powerSaverLowersTheFrameRateWhileTheWindowHasNoFocus() {
        Module saver = Console.module("powersaver");
        saver.setEnabled(true);
        // The limit before the test is saved so the return of focus is checked against it rather
        // than a fixed number.
        int limit = mc.field_71474_y.field_74350_i;
        try {
            // A single tick after focus is lost is enough for the limit to drop to 15.
            Console.run("focus off", "tick");
            assertEquals(15, mc.field_71474_y.field_74350_i);
            Console.run("focus on", "tick");
            assertEquals(limit, mc.field_71474_y.field_74350_i);
        } finally {
            Console.run("focus on");
            saver.setEnabled(false);
        }
    }

    @Test
    void theScreenFilterRunsOnTheGamesPostProcessingShader() {
        Module filter = Console.module("screenfx");
        filter.setEnabled(true);
        try {
            Console.run("tick", "render");
            assertTrue(mc.field_71460_t.func_147702_a());
            assertNotNull(Console.uniform(mc.field_71460_t.func_147706_e(), "Saturation"));
        } finally {
            filter.setEnabled(false);
            // The tick after switching off gives the client a chance to drop the shader, which the
            // check after finally expects to be gone.
            Console.run("tick");
        }
        assertFalse(mc.field_71460_t.func_147702_a());
    }

    @Test
    void theMenuBlurLoadsTheGamesBlurChainBehindTheMenu() {
        // The classic layout is forced so that RSHIFT opens the menu drawn over the blur chain;
        // reset restores the setting's default afterwards.
        ClientModule.MENU_LAYOUT.set("Klassisch");
        try {
            Console.run("key RSHIFT", "render");
            assertTrue(mc.field_71460_t.func_147702_a());
            assertNotNull(Console.uniform(mc.field_71460_t.func_147706_e(), "Radius"));
        } finally {
            Console.run("key ESCAPE");
            ClientModule.MENU_LAYOUT.reset();
        }
        assertFalse(mc.field_71460_t.func_147702_a());
    }

    @Test
    void staticFovKeepsTheFlyingPlayersView() {
        List<Float> fov = new ArrayList<>();
        // LOWEST priority runs this listener after every other handler, the module's included, so
        // it records the value that is actually used.
        Object camera = new Object() {
            @SubscribeEvent(priority = EventPriority.LOWEST)
            public void used(EntityViewRenderEvent.FOVModifier e) {
                fov.add(e.getFOV());
            }
        };
        MinecraftForge.EVENT_BUS.register(camera);
        Module fixed = Console.module("staticfov");
        try {
            // Flying widens the view: the first frame records 77, and with the module on the
            // second records 70.
            mc.field_71439_g.field_71075_bZ.field_75100_b = true;
            Console.run("tick 20", "render");
            fixed.setEnabled(true);
            Console.run("tick 20", "render");
            // Values are rounded to two decimals first, so 76.99998 counts as 77.0.
            assertEquals(List.of(77.0F, 70.0F), fov.stream().map(f -> Math.round(f * 100) / 100.0F).toList());
        } finally {
            fixed.setEnabled(false);
            mc.field_71439_g.field_71075_bZ.field_75100_b = false;
            MinecraftForge.EVENT_BUS.unregister(camera);
            Console.run("tick 20");
        }
    }

    @Test
    void aSpeechBubbleShowsOverThePlayerDrawnInTheFrame() {
        // The other player stands three blocks along x from the local player, within the frame's
        // world; id 4712 is used both to add and to remove it.
        EntityOtherPlayerMP alex = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.randomUUID(), "Alex"));
        alex.func_70107_b(mc.field_71439_g.field_70165_t + 3, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v);
        mc.field_71441_e.func_73027_a(4712, alex);
        Module bubbles = Console.module("speechbubbles");
        bubbles.setEnabled(true);
        try {
            // Type 0 is an ordinary chat message, and the "[VIP] Alex:" form names the sender the
            // bubble has to attach to.
            MinecraftForge.EVENT_BUS.post(new ClientChatReceivedEvent((byte) 0, new ChatComponentText("[VIP] Alex: rush mid now")));
            List<String> drawn = Console.frame();
            // Only the message after the sender is matched, so a drawn line must end with ": rush
            // mid now".
            assertTrue(drawn.stream().anyMatch(line -> line.endsWith(": rush mid now")), String.join("\n", drawn));
        } finally {
            bubbles.setEnabled(false);
            mc.field_71441_e.func_73028_b(4712);
        }
    }
}
