/*
 * Runs the first-start wizard with preset 1 straight to its finish. It checks that colorblind,
 * turned on beforehand, stays on and that fps is on afterwards.
 */
package de.dranetor.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class WelcomeScreenTest {
    @Test
    void theMinimalPresetLeavesColourBlindModeOn() {
        Minecraft mc = TestGame.get();
        Module colorblind = Console.module("colorblind");
        // Turned on first, so the test shows whether finishing the preset would turn it off.
        colorblind.setEnabled(true);
        WelcomeScreen wizard = new WelcomeScreen(null).debugFresh().debugPreset(1);
        mc.func_147108_a(wizard);
        wizard.debugFinish();
        assertTrue(colorblind.isEnabled());
        assertTrue(Console.module("fps").isEnabled());
    }
}
