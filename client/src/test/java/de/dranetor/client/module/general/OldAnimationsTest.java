/*
 * Checks the old-animations module with a sword in hotbar slot 0 that is in use.
 * OldAnimations.renderItemInFirstPerson must report false while the module is off and true once it
 * is on. A left click pressed and released during that use must set field_82175_bq. The finally
 * block stops the use, clears that flag and empties the slot again.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

class OldAnimationsTest {
    @Test
    void blockingTakesOverTheHandAndAClickSwingsTheSword() {
        Minecraft mc = TestGame.get();
        EntityPlayerSP p = mc.field_71439_g;
        p.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151040_l));
        p.field_71071_by.field_70461_c = 0;
        Module m = Console.module("oldanim");
        try {
            // Starts using the held sword with the large duration 72000, so it stays in use for
            // the whole test.
            p.func_71008_a(p.func_70694_bm(), 72000);
            assertFalse(OldAnimations.renderItemInFirstPerson(mc.func_175597_ag(), 1f));
            m.setEnabled(true);
            assertTrue(OldAnimations.renderItemInFirstPerson(mc.func_175597_ag(), 1f));
            // Cleared first, so the assertion below can only pass if the click sets it.
            p.field_82175_bq = false;
            // Button 0 goes down and then up at (10, 10); the tick that follows is expected to
            // handle both.
            Mouse.addEvent(0, true, 10, 10, 0);
            Mouse.addEvent(0, false, 10, 10, 0);
            Console.run("tick");
            assertTrue(p.field_82175_bq);
        } finally {
            m.setEnabled(false);
            p.func_71034_by();
            p.field_82175_bq = false;
            p.field_71071_by.func_70299_a(0, null);
        }
    }
}
