/*
 * F4 turns HudContext.focus on and then off, each time drawing a notice above the hotbar in either
 * language. The recording key, bound to F6 for the test, turns HudState.manual on and off. Both
 * flags are static, so finally sets them back to false and the binding back to 0.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.core.HudContext;
import de.dranetor.client.core.HudState;

import org.junit.jupiter.api.Test;

class HudProfilesTest {
    @Test
    void f4SwitchesFocusModeAndSaysSoAboveTheHotbar() {
        Console.run("join localhost");
        try {
            List<String> drawn = Console.drawn("key F4", "render");
            assertTrue(HudContext.focus);
            assertTrue(drawn.stream().anyMatch(s -> s.matches(".*: (Fokus-Modus|Focus mode) AN")), drawn.toString());
            drawn = Console.drawn("key F4", "render");
            assertFalse(HudContext.focus);
            assertTrue(drawn.stream().anyMatch(s -> s.matches(".*: (Fokus-Modus aus|Focus mode off)")), drawn.toString());
        } finally {
            HudContext.focus = false;
        }
    }

    @Test
    void theRecordingKeySwitchesTheRecordingLayout() {
        HudProfiles.RECORDING_KEY.func_151462_b(org.lwjgl.input.Keyboard.KEY_F6);
        // The key map is rebuilt after the key change, as in finally, so the F6 presses below
        // reach the recording binding.
        net.minecraft.client.settings.KeyBinding.func_74508_b();
        try {
            Console.run("key F6");
            assertTrue(HudState.manual);
            Console.run("key F6");
            assertFalse(HudState.manual);
        } finally {
            HudProfiles.RECORDING_KEY.func_151462_b(0);
            net.minecraft.client.settings.KeyBinding.func_74508_b();
            HudState.manual = false;
        }
    }
}
