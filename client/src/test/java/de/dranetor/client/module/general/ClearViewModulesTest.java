/*
 * Checks the overlay modules in two ways. frame() collects the HUD element types whose Post event
 * fired during one render. overlay() posts a block overlay event and reports whether it stayed
 * uncancelled. The shadows and clouds test sets two game options, ticks with the modules on and
 * expects changed values, then ticks after disabling and expects the starting values back. Every
 * test disables its modules in finally, so the modules never stay on for later tests.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderBlockOverlayEvent;
import net.minecraftforge.client.event.RenderBlockOverlayEvent.OverlayType;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent.ElementType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.Test;

/** The clear-view modules: overlays left out, shadows and clouds as chosen, each given back when switched off. */
class ClearViewModulesTest {
    /** The HUD elements drawn in one frame (their Post event came). */
    private static List<ElementType> frame() {
        List<ElementType> drawn = new ArrayList<>();
        // The anonymous listener is registered only around this one render and unregistered in
        // finally, so later events never add to a list nobody reads.
        Object eye = new Object() {
            @SubscribeEvent
            public void drawn(RenderGameOverlayEvent.Post e) {
                drawn.add(e.type);
            }
        };
        MinecraftForge.EVENT_BUS.register(eye);
        try {
            Console.run("render");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(eye);
        }
        return drawn;
    }

    /** Whether the game would still draw the block overlay of this type over the view. */
    private static boolean overlay(OverlayType type) {
        // post returns true when a listener cancelled the event, so the negation means the game
        // would still draw the overlay.
        return !MinecraftForge.EVENT_BUS.post(new RenderBlockOverlayEvent(type));
    }

    @Test
    void pumpkinAndPortalOverlaysAreLeftOut() {
        Module pumpkin = Console.module("nopumpkin"), portal = Console.module("noportal");
        // Baseline: with the modules off, both elements are drawn. Without this the later absence
        // would prove nothing.
        assertTrue(frame().containsAll(List.of(ElementType.HELMET, ElementType.PORTAL)));
        pumpkin.setEnabled(true);
        portal.setEnabled(true);
        try {
            List<ElementType> drawn = frame();
            assertFalse(drawn.contains(ElementType.HELMET) || drawn.contains(ElementType.PORTAL), drawn.toString());
            // The crosshairs still arrive, which shows that the frame was rendered and only the
            // two targeted elements were dropped.
            assertTrue(drawn.contains(ElementType.CROSSHAIRS));
        } finally {
            pumpkin.setEnabled(false);
            portal.setEnabled(false);
        }
    }

    @Test
    void waterBlockAndFireOverlaysEachHaveTheirOwnSwitch() {
        Module water = Console.module("nowateroverlay"), block = Console.module("noblockoverlay"), fire = Console.module("nofire");
        water.setEnabled(true);
        try {
            assertFalse(overlay(OverlayType.WATER));
            // Each module cancels only its own type: with just the water module on, the block and
            // fire overlays still pass.
            assertTrue(overlay(OverlayType.BLOCK) && overlay(OverlayType.FIRE));
            block.setEnabled(true);
            fire.setEnabled(true);
            assertFalse(overlay(OverlayType.BLOCK) || overlay(OverlayType.FIRE));
        } finally {
            water.setEnabled(false);
            block.setEnabled(false);
            fire.setEnabled(false);
        }
        // Checked after the finally: all three types pass again, so disabling removes the
        // cancellation.
        assertTrue(overlay(OverlayType.WATER) && overlay(OverlayType.BLOCK) && overlay(OverlayType.FIRE));
    }

    @Test
    void shadowsAndCloudsFollowTheModulesAndComeBack() {
        Minecraft mc = TestGame.get();
        // Known starting values of true and 2 are set here so the end of the test can check that
        // exactly these come back.
        mc.field_71474_y.field_181151_V = true;
        mc.field_71474_y.field_74345_l = 2;
        Module shadows = Console.module("noshadows"), clouds = Console.module("noclouds");
        shadows.setEnabled(true);
        clouds.setEnabled(true);
        // The "Schnell" quality is what turns the value 2 into the 1 asserted below.
        Console.setting(clouds, "quality").set("Schnell");
        try {
            Console.run("tick");
            assertFalse(mc.field_71474_y.field_181151_V);
            assertEquals(1, mc.field_71474_y.field_74345_l);
        } finally {
            Console.setting(clouds, "quality").reset();
            shadows.setEnabled(false);
            clouds.setEnabled(false);
        }
        // The options return only on a tick after disabling, so this tick is needed before the
        // last two assertions.
        Console.run("tick");
        assertTrue(mc.field_71474_y.field_181151_V);
        assertEquals(2, mc.field_71474_y.field_74345_l);
    }
}
