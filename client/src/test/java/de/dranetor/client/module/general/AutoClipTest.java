/*
 * Checks that autoclip reacts to a bed destruction line received during a round by showing the
 * clip message after a few ticks and a render. The language is forced to German so the text
 * matches, and the finally block ends the round, switches the module off and releases the language
 * in reverse order of setup.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class AutoClipTest {
    @Test
    void aDestroyedBedPressesTheClipKeyAndSaysSo() {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("autoclip").setEnabled(true);
        try {
            ConsoleRun.roundStart();
            // The key goes to the recording program through the desktop (none on this machine); the game shows the clip.
            List<String> shown = ConsoleRun.run("receive BED DESTRUCTION > Blue Bed was destroyed by Player!", "tick 5", "render");
            // endsWith is used because the shown line carries a prefix before the colon; the
            // joined lines serve as the failure message.
            assertTrue(shown.stream().anyMatch(line -> line.endsWith(": §d🎬 Clip gespeichert")), String.join("\n", shown));
        } finally {
            ConsoleRun.roundEnd();
            ModuleManager.byId("autoclip").setEnabled(false);
            Lang.force(null);
        }
    }
}
