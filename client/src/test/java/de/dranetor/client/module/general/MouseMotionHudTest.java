/*
 * Checks the speed the mouse motion HUD derives from its trail of samples, and that old samples
 * leave it.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MouseMotionHudTest {
    @Test
    void speedOverTheTrail() {
        MouseMotionHud hud = new MouseMotionHud();
        for (int i = 0; i < 10; i++) hud.sample(3, 4, 0.01f);
        // A move of 3 by 4 is 5 long, and 5 / 0.01 gives the expected 500.
        assertEquals(500, hud.speed());
        // Older frames drop out once the trail is full.
        for (int i = 0; i < MouseMotionHud.TRAIL; i++) hud.sample(0, 0, 0.01f);
        assertEquals(0, hud.speed());
    }
}
