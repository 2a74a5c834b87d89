/*
 * Checks that accessibility settings change what themed drawing returns. Rot-Grün replaces
 * SignalColors' good and bad colours, high contrast changes the quiet surface colour, and reduce
 * motion turns ANIMATIONS off. Each test compares against values read before the change and after
 * resetting it.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.Theme;

import org.junit.jupiter.api.Test;

class AccessibilityTest {
    @Test
    void colourVisionModeSwapsTheClientsSignalColours() {
        TestGame.get();
        int good = SignalColors.good(), bad = SignalColors.bad();
        Accessibility.COLOR_VISION.set("Rot-Grün");
        try {
            assertEquals(0xff0072b2, SignalColors.good());
            assertEquals(0xffe69f00, SignalColors.bad());
        } finally {
            Accessibility.COLOR_VISION.reset();
        }
        assertEquals(good, SignalColors.good());
        assertEquals(bad, SignalColors.bad());
    }

    @Test
    void highContrastGivesQuietSurfacesFullTextAndReducedMotionStopsAnimations() {
        TestGame.get();
        int quiet = Theme.quietSurface(0, 0, 40, 12, 0f, false);
        Accessibility.HIGH_CONTRAST.set(true);
        Accessibility.REDUCE_MOTION.set(true);
        try {
            assertNotEquals(quiet, Theme.quietSurface(0, 0, 40, 12, 0f, false));
            assertFalse(ClientModule.ANIMATIONS.on());
        } finally {
            Accessibility.HIGH_CONTRAST.reset();
            // REDUCE_MOTION is set back to false rather than reset, and the check after finally
            // only covers the surface colour.
            Accessibility.REDUCE_MOTION.set(false);
        }
        assertEquals(quiet, Theme.quietSurface(0, 0, 40, 12, 0f, false));
    }
}
