/*
 * Checks the streamer-privacy module in two ways. In the first test, a chat line received while
 * the mode is set to always hide is kept but not rendered, and it is rendered again once the mode
 * is paused. In the second, the static text filter replaces a host while keeping the colour code
 * in front of it. Both tests switch global state on and restore it in finally blocks, so later
 * tests see the automatic mode and an inactive filter.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.PrivacyText;

import java.util.List;

import org.junit.jupiter.api.Test;

class StreamerPrivacyTest {
    @Test
    void alwaysModeHidesTheChatPausedShowsIt() {
        TestGame.get();
        ModuleManager.byId("streamerprivacy").setEnabled(true);
        try {
            // The mode values are the setting's own option labels as written; the finally block
            // returns the setting to the automatic one.
            StreamerPrivacy.MODE.set("Immer");
            List<String> shown = ConsoleRun.run("tick", "receive Alex: my secret base", "render");
            assertTrue(StreamerPrivacy.hideCoordinates());
            // The line arrives but is not drawn.
            assertFalse(shown.stream().anyMatch(line -> line.matches("\\d+,\\d+: .*my secret base.*")), String.join("\n", shown));
            StreamerPrivacy.MODE.set("Pausiert");
            shown = ConsoleRun.run("tick", "render");
            assertFalse(StreamerPrivacy.active());
            // The same line shows up without being received a second time, so the hidden line was
            // kept rather than dropped.
            assertTrue(shown.stream().anyMatch(line -> line.matches("\\d+,\\d+: .*my secret base.*")), String.join("\n", shown));
        } finally {
            StreamerPrivacy.MODE.set("Automatisch");
            ModuleManager.byId("streamerprivacy").setEnabled(false);
        }
    }

    @Test
    void aHostAfterAColourCodeKeepsTheCode() {
        // Sets the filter's static flag directly, without the module, so the filter can be tested
        // on a plain string.
        PrivacyText.active = true;
        try {
            assertEquals("\u00a77Server: \u00a7e[Hidden]", PrivacyText.filter("\u00a77Server: \u00a7emc.example.net"));
        } finally {
            PrivacyText.active = false;
        }
    }
}
