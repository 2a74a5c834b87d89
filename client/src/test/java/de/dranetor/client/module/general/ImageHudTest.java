/*
 * Checks that ImageHud stores a picked image under a generated name in FILE, shows it in its HUD
 * element once the next tick loads it, and hides it after the reset button.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;

import de.dranetor.client.Console;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.setting.ButtonSetting;

import org.junit.jupiter.api.Test;

/** Eigenes Bild im HUD: a chosen PNG is kept under a generated name, shown at its aspect ratio, and hidden again. */
class ImageHudTest {
    @Test
    void aChosenPictureIsShownAtItsAspectRatio() throws IOException {
        ImageHud m = Console.module("imagehud");
        m.setEnabled(true);
        HudElement hud = m.hudElements().get(0);
        try {
            Console.run("join localhost", "tick");
            m.save(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB)); // the picked file, as the chooser hands it on
            // The name is 36 hex digits and dashes plus .png, the shape of a UUID string.
            assertTrue(ImageHud.FILE.get().matches("[a-f0-9-]{36}\\.png"), ImageHud.FILE.get());
            // The HUD only picks up the new file on a tick.
            Console.run("tick");
            assertTrue(hud.shouldRender());
            // The 64 by 32 image is drawn at 128 by 64, twice its size, keeping the 2:1 ratio.
            assertEquals(128, hud.width(false));
            assertEquals(64, hud.height(false));
            ((ButtonSetting) (Object) Console.setting(m, "reset")).press();
            Console.run("tick");
            assertFalse(hud.shouldRender());
        } finally {
            // FILE is emptied directly as well, in case the reset was never reached.
            ImageHud.FILE.set("");
            m.setEnabled(false);
        }
    }
}
