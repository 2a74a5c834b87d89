/*
 * Each test switches on one module that changes the local view and drives the game through Console
 * commands such as tick and render. It then asserts the changed state and switches the module off
 * in finally. Assertions are made only after such a command has run, since the modules act on
 * ticks or render passes. fov() lets the Zoom test see the field of view that the Forge event
 * handlers make from a start value of 70.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.potion.Potion;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Modules that change how the own screen shows the world: Fullbright, NoWeather, TimeChanger, Hitboxes, StaticFov, Zoom, Freelook. */
class OwnViewModulesTest {
    private final Minecraft mc = TestGame.get();

    @Test
    void fullbrightRaisesBrightnessWithNightVisionAndGivesBothBack() {
        // Starts from 0.5, so the test can see both the raise to 10 and the return to this exact
        // value.
        mc.field_71474_y.field_74333_Y = 0.5f;
        Module m = Console.module("fullbright");
        m.setEnabled(true);
        try {
            Console.run("tick");
            assertEquals(10f, mc.field_71474_y.field_74333_Y, 1e-6);
            assertTrue(mc.field_71439_g.func_70644_a(Potion.field_76439_r));
        } finally {
            m.setEnabled(false);
        }
        // After disabling, one more tick has to run before the old value and the missing potion
        // effect are checked.
        Console.run("tick");
        assertEquals(0.5f, mc.field_71474_y.field_74333_Y, 1e-6);
        assertFalse(mc.field_71439_g.func_70644_a(Potion.field_76439_r));
    }

    @Test
    void noWeatherStopsRainAndThunderEveryFrame() {
        // Thunder makes both func_72867_j(1f) and field_73017_q read 1, the baseline that the
        // module must bring down to 0.
        Console.run("weather thunder");
        assertEquals(1f, mc.field_71441_e.func_72867_j(1f));
        assertEquals(1f, mc.field_71441_e.field_73017_q);
        Module m = Console.module("noweather");
        m.setEnabled(true);
        try {
            // One render pass is enough for the module to bring both values to 0.
            Console.run("render");
            assertEquals(0f, mc.field_71441_e.func_72867_j(1f));
            assertEquals(0f, mc.field_71441_e.field_73017_q);
        } finally {
            m.setEnabled(false);
            Console.run("weather clear");
        }
    }

    @Test
    void timeChangerKeepsTheDayAndSetsTheTimeOfDay() {
        // Day 3 plus 5000: the module must keep the 3 × 24000 part and replace only the 5000.
        mc.field_71441_e.func_72877_b(3 * 24000 + 5000);
        Module m = Console.module("timechanger");
        m.setEnabled(true);
        // "Nacht" must yield 3 × 24000 + 18000 after one render. Below, "Eigene" with hour 7.5
        // must yield 3 × 24000 + 1500.
        Console.setting(m, "time").set("Nacht");
        try {
            Console.run("render");
            assertEquals(3 * 24000 + 18000, mc.field_71441_e.func_72820_D());
            Console.setting(m, "time").set("Eigene");
            Console.setting(m, "hour").set(7.5);
            Console.run("render");
            assertEquals(3 * 24000 + 1500, mc.field_71441_e.func_72820_D());
        } finally {
            Console.setting(m, "time").reset();
            Console.setting(m, "hour").reset();
            m.setEnabled(false);
        }
    }

    @Test
    void hitboxesSwitchTheGamesBoxOutlines() {
        Module m = Console.module("hitboxes");
        m.setEnabled(true);
        try {
            Console.run("tick");
            // The flag read through func_178634_b is set while the module is on and must be false
            // again once it is off.
            assertTrue(mc.func_175598_ae().func_178634_b());
        } finally {
            m.setEnabled(false);
        }
        assertFalse(mc.func_175598_ae().func_178634_b());
    }

    @Test
    void staticFovUndoesSprintAndSpeedWidening() {
        // Remembered so that both expectations are relative to the player's own setting. It must
        // be about 1.15 times that while sprinting, and the setting itself with the module on,
        // each within 0.05.
        float setting = mc.field_71474_y.field_74334_X;
        Module m = Console.module("staticfov");
        try {
            // Holding LCONTROL+W for 20 ticks makes the player sprint, and the render pass updates
            // field_78535_ad.
            Console.run("hold LCONTROL+W down", "tick 20", "render");
            assertEquals(setting * 1.15f, mc.field_71460_t.field_78535_ad, 0.05f);
            m.setEnabled(true);
            Console.run("tick 20", "render");
            assertEquals(setting, mc.field_71460_t.field_78535_ad, 0.05f);
        } finally {
            m.setEnabled(false);
            // Releases the keys and lets 20 ticks pass, so the held keys do not carry into later
            // tests.
            Console.run("hold LCONTROL+W up", "tick 20");
        }
    }

    /**
     * Posts a FOVModifier event that starts at 70 and returns the value left after every
     * registered handler has run.
     */
    private float fov() {
        EntityViewRenderEvent.FOVModifier e = new EntityViewRenderEvent.FOVModifier(mc.field_71439_g, null, 70f);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getFOV();
    }

    @Test
    void zoomWhileTheKeyIsHeldWithSlowerMouse() throws InterruptedException {
        Module m = Console.module("zoom");
        m.setEnabled(true);
        // With SMOOTH off, the full zoom is expected after a single tick.
        Zoom.SMOOTH.set(false);
        // A known sensitivity of 0.5 is set. While zooming it must halve to 0.25 and come back to
        // 0.5 afterwards, and the field of view must drop from 70 to 17.5, a quarter.
        mc.field_71474_y.field_74341_c = 0.5f;
        try {
            Console.run("hold C down", "tick");
            assertEquals(17.5f, fov(), 1e-4);
            assertEquals(0.25f, mc.field_71474_y.field_74341_c, 1e-6);
            Console.run("hold C up");
            // The release is followed by a 150 ms wait before the tick that must bring back 70 and
            // 0.5.
            Thread.sleep(150);
            Console.run("tick");
            assertEquals(70f, fov(), 1e-4);
            assertEquals(0.5f, mc.field_71474_y.field_74341_c, 1e-6);
        } finally {
            Zoom.SMOOTH.reset();
            m.setEnabled(false);
        }
    }

    @Test
    void freelookTurnsOnlyTheCameraWhileTheKeyIsHeld() {
        Module m = Console.module("freelook");
        m.setEnabled(true);
        int perspective = mc.field_71474_y.field_74320_O;
        float yaw = mc.field_71439_g.field_70177_z;
        try {
            // Called once before the key goes down. It is called again after the mouse move below,
            // where the player's yaw must stay the same while the view entity's yaw changes.
            mc.field_71417_B.func_74374_c();
            // While KEY_LMENU is held, the view entity from func_175606_aa must be some object
            // other than the player, and field_74320_O must be 1.
            Keyboard.addEvent(Keyboard.KEY_LMENU, (char) 0, true);
            Console.run("tick", "render");
            assertNotSame(mc.field_71439_g, mc.func_175606_aa());
            assertEquals(1, mc.field_71474_y.field_74320_O);
            // the mouse moves 40 pixels to the right; the game reads the movement each frame
            Mouse.addEvent(-1, false, Mouse.getX() + 40, Mouse.getY(), 0);
            mc.field_71417_B.func_74374_c();
            assertEquals(yaw, mc.field_71439_g.field_70177_z);
            assertTrue(mc.func_175606_aa().field_70177_z != yaw);
            // Releasing the key must hand the view back to the player object itself and restore
            // the perspective saved above.
            Keyboard.addEvent(Keyboard.KEY_LMENU, (char) 0, false);
            Console.run("tick");
            assertSame(mc.field_71439_g, mc.func_175606_aa());
            assertEquals(perspective, mc.field_71474_y.field_74320_O);
        } finally {
            m.setEnabled(false);
        }
    }
}
