/*
 * Checks that Gamma.apply writes LEVEL into the game option while ON is set and puts the earlier
 * value back once ON is cleared.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class GammaTest {
    @Test
    void holdsLevelAndRestores() {
        Minecraft mc = TestGame.get();
        mc.field_71474_y.field_74333_Y = 0.5f;
        Gamma g = (Gamma) ModuleManager.byId("gamma");
        Gamma.LEVEL.set(40.0);
        Gamma.ON.set(true);
        g.apply(mc);
        // A LEVEL of 40 arrives as 0.4, so the setting is read as a percentage.
        assertEquals(0.4f, mc.field_71474_y.field_74333_Y, 1e-6);
        Gamma.ON.set(false);
        g.apply(mc);
        // The 0.5 set before enabling comes back after the second apply.
        assertEquals(0.5f, mc.field_71474_y.field_74333_Y, 1e-6);
    }
}
