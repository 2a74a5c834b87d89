/*
 * Drives the bedcompass module through one round. A bed block is placed next to the player, the
 * sidebar marks a running Bed Wars round with YOU on Red, and OwnBed then reports that bed. The
 * HUD element stays hidden while the player stands next to the bed and shows the distance once he
 * moves away. When Red's sidebar entry shows a number instead of a check, the label changes from
 * Bett to Insel.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.HudElement;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import org.junit.jupiter.api.Test;

/** Bett-Kompass: the own bed found at the round's start, its distance, hidden near it, "Insel" once the bed is gone. */
class BedCompassTest {
    @Test
    void pointsToTheOwnBedWithItsDistance() {
        Minecraft mc = TestGame.get();
        Console.module("bedcompass").setEnabled(true);
        Console.run("join localhost", "tick");
        BlockPos bed = new BlockPos(0, 64, 3);
        mc.field_71441_e.func_175656_a(bed, Blocks.field_150324_C.func_176223_P());
        mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
        try {
            // The sidebar and 20 ticks let the module find the bed at the round's start; at this
            // point the player stands half a block from it.
            Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓", "tick 20");
            assertEquals(bed, OwnBed.get());
            HudElement hud = Console.module("bedcompass").hudElements().get(0);
            assertFalse(hud.shouldRender(), "hidden near the bed");
            // At z -16.5 the player is 20 blocks from the bed's centre at z 3.5, so the HUD shows
            // 20m.
            mc.field_71439_g.func_70080_a(0.5, 64, -16.5, 0, 0);
            assertTrue(hud.shouldRender());
            List<String> drawn = Console.drawnHud(hud);
            assertTrue(drawn.get(0).endsWith(": Bett 20m"), drawn.toString());
            // Red's entry changes from the check to 2, which marks the bed as gone; the distance
            // stays 20m because the player did not move.
            Console.run("sidebar BED WARS|Red: 2 YOU|Blue: ✓");
            drawn = Console.drawnHud(hud);
            assertTrue(drawn.get(0).endsWith(": Insel 20m"), drawn.toString());
        } finally {
            mc.field_71441_e.func_175698_g(bed);
            Console.module("bedcompass").setEnabled(false);
            Console.run("join localhost", "tick");
        }
    }
}
