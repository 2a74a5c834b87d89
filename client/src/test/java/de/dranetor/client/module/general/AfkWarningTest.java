/*
 * Checks that the idle warning fires only in a round. With 30 seconds set, 600 ticks are needed at
 * 20 ticks per second. Outside a round 620 ticks stay silent. Inside a round 599 ticks stay
 * silent, and the 600th tick plays note.pling and renders two German lines.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AfkWarningTest {
    @Test
    void warnsAfterIdleTimeInARoundOnly() {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("afkwarn").setEnabled(true);
        AfkWarning.SECONDS.set(30.0);
        try {
            // Outside a round idling is no danger.
            assertEquals(List.of(), ConsoleRun.sounds(() -> ConsoleRun.run("tick 620")));
            ConsoleRun.sidebar(ConsoleRun.BEDWARS);
            List<String> shown = new ArrayList<>();
            // 599 ticks stay just one tick short of the 30 seconds.
            assertEquals(List.of(), ConsoleRun.sounds(() -> ConsoleRun.run("tick 599")));
            assertEquals(List.of("note.pling"), ConsoleRun.sounds(() -> shown.addAll(ConsoleRun.run("tick", "render"))));
            assertTrue(shown.stream().anyMatch(line -> line.endsWith(": §cBist du noch da?")), String.join("\n", shown));
            assertTrue(shown.stream().anyMatch(line -> line.endsWith(": §7Beweg dich, sonst kickt dich Hypixel")), String.join("\n", shown));
        } finally {
            ConsoleRun.sidebar("");
            // The seconds setting is set back to 90, not to the value it had before the test.
            AfkWarning.SECONDS.set(90.0);
            ModuleManager.byId("afkwarn").setEnabled(false);
            Lang.force(null);
        }
    }
}
