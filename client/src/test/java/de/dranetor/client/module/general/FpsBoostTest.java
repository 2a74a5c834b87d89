/*
 * Two checks of the FPS module: entity culling through the Forge pre-render event, and the
 * performance toggle that lowers three game options and the particle setting and gives them back
 * on a second press. The culling test posts events straight to the event bus with a distance
 * offset instead of drawing anything. The toggle test sets known option values first so that the
 * restore can be compared against them.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ButtonSetting;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class FpsBoostTest {
    /** Whether the game still draws the entity at this offset from the camera. */
    private static boolean drawn(EntityLivingBase e, double dx) {
        // Posting returns true when a listener cancelled the event, so drawn is its negation; no
        // renderer is passed, only the entity and its x offset.
        return !MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(e, null, dx, 0, 0));
    }

    @Test
    void farStandsAndMobsAreLeftOutButPlayersNever() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("fpsboost");
        EntityArmorStand stand = new EntityArmorStand(mc.field_71441_e);
        EntityOtherPlayerMP player = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.randomUUID(), "Far"));
        // Before enabling, even an offset of 70 is drawn, so any skip afterwards comes from the
        // module.
        assertTrue(drawn(stand, 70));
        m.setEnabled(true);
        try {
            // For the armour stand the cut lies between offsets 60 and 70; the player stays drawn
            // even at 200.
            assertTrue(drawn(stand, 60));
            assertFalse(drawn(stand, 70));
            assertTrue(drawn(player, 200));
        } finally {
            m.setEnabled(false);
        }
    }

    @Test
    void performanceModeLowersGraphicsAndViewDistanceAndGivesThemBack() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("fpsboost");
        ButtonSetting toggle = (ButtonSetting) (Object) Console.setting(m, "perfToggle");
        mc.field_71474_y.field_151451_c = 12;
        mc.field_71474_y.field_74347_j = true;
        mc.field_71474_y.field_74345_l = 2;
        // The first press lowers the options: 12 becomes 8, true becomes false, 2 becomes 0, and
        // particles drop to 500.
        toggle.press();
        try {
            assertEquals(8, mc.field_71474_y.field_151451_c);
            assertFalse(mc.field_71474_y.field_74347_j);
            assertEquals(0, mc.field_71474_y.field_74345_l);
            assertEquals(500.0, Console.setting(m, "particles").get());
        } finally {
            // The second press sits in finally so the options come back even after a failed
            // assert; the checks below expect 12, true, 2 and particles at 1500.
            toggle.press();
        }
        assertEquals(12, mc.field_71474_y.field_151451_c);
        assertTrue(mc.field_71474_y.field_74347_j);
        assertEquals(2, mc.field_71474_y.field_74345_l);
        assertEquals(1500.0, Console.setting(m, "particles").get());
    }
}
