/*
 * Drives the jarvis module through console commands in German and checks each result in the
 * rendered frame. The commands are a typed question about what it can do, a command that enables
 * the hitsound module, and a bed destruction chat line during a round. Fonts, language, round and
 * module states are set first and all restored in finally, so later tests see defaults.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class JarvisTest {
    @Test
    void answersTypedQuestionsSwitchesModulesAndCallsOutTheBed() throws Exception {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("jarvis").setEnabled(true);
        try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
            // The answer shows in Jarvis' announcement box (the voice needs the system's speech output).
            ConsoleRun.run("/jarvis was kannst du");
            assertTrue(drawn(faded(), "Ich kann: Gegner einschätzen"));
            ConsoleRun.run("/jarvis schalte Treffer-Sound an");
            assertTrue(ModuleManager.byId("hitsound").isEnabled());
            ConsoleRun.roundStart();
            ConsoleRun.run("receive BED DESTRUCTION > Your Bed was destroyed by Alex!");
            // The expected text leaves out its first letter, so it matches with either case of
            // that letter.
            assertTrue(drawn(faded(), "nser Bett wurde zerstört"));
        } finally {
            ConsoleRun.roundEnd();
            ModuleManager.byId("hitsound").setEnabled(false);
            ModuleManager.byId("jarvis").setEnabled(false);
            Lang.force(null);
        }
    }

    /** A frame once the announcement has faded in. */
    private static List<String> faded() throws InterruptedException {
        // The 250 ms wait gives the announcement time to fade in before the frame is rendered; a
        // frame taken earlier may not show the text yet.
        Thread.sleep(250);
        return ConsoleRun.run("render");
    }

    private static boolean drawn(List<String> shown, String text) {
        // Only drawn lines of the form "x,y: text" count, so "12,40: Ich kann: ..." matches while
        // output without coordinates does not.
        return shown.stream().anyMatch(line -> line.matches("\\d+,\\d+: .*") && line.contains(text));
    }
}
