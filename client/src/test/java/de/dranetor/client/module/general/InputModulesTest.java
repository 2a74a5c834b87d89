/*
 * Exercises three key-driven modules by feeding LWJGL keyboard events and running ticks through
 * the console. press holds a key for exactly one tick and releases it on the next; bind gives a
 * KeyBinding a key and refreshes the binding table so the event reaches it. Each test binds or
 * enables what it needs and undoes it in finally, leaving the shared game as found.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** Modules on the player's keys: sensitivity switch, Snaplock view key, drop guard. */
class InputModulesTest {
    /**
     * JUnit makes a new instance for each test, so this is fetched once per test.
     */
    private final Minecraft mc = TestGame.get();

    /** A key held for a tick, as a player presses it. */
    private static void press(int key) {
        Keyboard.addEvent(key, (char) 0, true);
        // The tick between down and up lets the game see the key held for one tick.
        Console.run("tick");
        Keyboard.addEvent(key, (char) 0, false);
        Console.run("tick");
    }

    private static void bind(KeyBinding binding, int key) {
        binding.func_151462_b(key);
        // Called after every key change so the binding is found under its new key.
        KeyBinding.func_74508_b();
    }

    @Test
    void sensSwitchTogglesASecondSensitivityAndRestoresTheFirst() {
        Console.module("sensswitch").setEnabled(true);
        bind(SensSwitch.KEY, Keyboard.KEY_NUMPAD5);
        // Read before the switch so the test can check the first value comes back.
        float normal = mc.field_71474_y.field_74341_c;
        try {
            press(Keyboard.KEY_NUMPAD5);
            // The second sensitivity arrives as 50 divided by 200, 0.25.
            assertEquals(50 / 200f, mc.field_71474_y.field_74341_c, 1e-6);
            press(Keyboard.KEY_NUMPAD5);
            assertEquals(normal, mc.field_71474_y.field_74341_c, 1e-6);
        } finally {
            bind(SensSwitch.KEY, 0);
            Console.module("sensswitch").setEnabled(false);
        }
    }

    @Test
    void snaplockKeySwitchesToTheRearViewAndF5SkipsTheFrontView() {
        Console.module("snaplock").setEnabled(true);
        bind(Snaplock.KEY, Keyboard.KEY_NUMPAD5);
        try {
            // Starting from 0 means the key press alone must move the view to 1.
            mc.field_71474_y.field_74320_O = 0;
            press(Keyboard.KEY_NUMPAD5);
            assertEquals(1, mc.field_71474_y.field_74320_O, "third person from behind");
            mc.field_71474_y.field_74320_O = 2; // F5 from behind goes to the front view
            // On the next tick the module turns view 2 into 0.
            Console.run("tick");
            assertEquals(0, mc.field_71474_y.field_74320_O, "the front view is skipped");
        } finally {
            bind(Snaplock.KEY, 0);
            mc.field_71474_y.field_74320_O = 0;
            Console.module("snaplock").setEnabled(false);
        }
    }

    @Test
    void dropGuardDropsASwordOnlyOnTheSecondPress() throws ReflectiveOperationException {
        Console.module("dropguard").setEnabled(true);
        // Slot 0 is selected so the sword placed there is the held item.
        mc.field_71439_g.field_71071_by.field_70461_c = 0;
        mc.field_71439_g.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151040_l);
        // The action bar text is read by reflection from a private GuiIngame field.
        Field actionBar = GuiIngame.class.getDeclaredField("field_73838_g");
        actionBar.setAccessible(true);
        try {
            press(Keyboard.KEY_Q);
            // The first press never reaches the drop binding, and the action bar hints at Q for
            // the second.
            assertFalse(mc.field_71474_y.field_74316_C.func_151468_f(), "the first press is held back");
            assertTrue(((String) actionBar.get(mc.field_71456_v)).contains("Q"));
            // The second press carries the typed character and is held for a tick before release.
            Keyboard.addEvent(Keyboard.KEY_Q, 'q', true);
            Console.run("tick");
            assertNull(mc.field_71439_g.field_71071_by.field_70462_a[0], "the second press reaches the game, which drops the item");
            Keyboard.addEvent(Keyboard.KEY_Q, 'q', false);
            Console.run("tick");
        } finally {
            // Clearing the slot also covers a run where the sword was never dropped.
            mc.field_71439_g.field_71071_by.field_70462_a[0] = null;
            Console.module("dropguard").setEnabled(false);
        }
    }
}
