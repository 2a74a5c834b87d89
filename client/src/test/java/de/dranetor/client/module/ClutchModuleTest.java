/*
 * Sets up a Bed Wars round with 32 wool in the selected first hotbar slot and drops the player at
 * y 60, falling, over an empty column. The stack then loses one block and wool appears at 0 55 0,
 * as if the player had placed it. ClutchTracker must count one attempt and one save with a
 * non-negative best time, post the success line and show its result card. The finally block clears
 * the slot, motion and settings, resets the stats and returns to a lobby sidebar.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.extra.ClutchTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Clutch-Trainer: a fall over the void that a placed block ends is counted as a save with its reaction time. */
class ClutchModuleTest {
    @Test
    void aSavedFallOverTheVoidIsCountedAndReported() {
        Minecraft mc = TestGame.get();
        EntityPlayerSP p = mc.field_71439_g;
        ClutchModule.ENABLED.set(true);
        ClutchModule.CHAT.set(true);
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
        ClutchTracker t = ClutchTracker.get();
        // Stats are cleared so that attempts and saves count only this one fall.
        t.resetStats();
        p.field_71071_by.field_70461_c = 0;
        // Slot 0 is selected and holds the blocks whose count drops further down when the save is
        // acted out.
        p.field_71071_by.field_70462_a[0] = new ItemStack(Item.func_150898_a(Blocks.field_150325_L), 32);
        List<String> chat = new ArrayList<>();
        try {
            // The server's chunk under the player holds nothing: below him is the void.
            Console.run("block 0 0 0 air");
            p.func_70080_a(0.5, 60, 0.5, 0, 90);
            // Downward motion and a fall distance already above zero make this first tick see a
            // fall in progress, which is the single attempt counted below.
            p.field_70181_x = -0.5;
            p.field_70143_R = 2;
            chat.addAll(Console.chat("tick"));
            p.field_71071_by.field_70462_a[0].field_77994_a--; // a block placed under the player
            // Ten ticks after the block appears under the player give the tracker time to see the
            // fall end and report the save.
            chat.addAll(Console.chat("block 0 55 0 wool", "tick 10"));
            assertEquals(1, t.attempts);
            assertEquals(1, t.saves);
            assertTrue(t.best >= 0);
            assertTrue(chat.stream().anyMatch(l -> l.startsWith("[Stats] ✔ Clutch geschafft!")), chat.toString());
            assertTrue(Console.module("clutch").hudElements().get(0).shouldRender(), "the result card shows");
        } finally {
            p.field_71071_by.field_70462_a[0] = null;
            p.field_70143_R = 0;
            p.field_70181_x = 0;
            ClutchModule.CHAT.reset();
            ClutchModule.ENABLED.reset();
            t.resetStats();
            Console.run("block 0 55 0 air", "sidebar Lobby|", "tick");
        }
    }
}
