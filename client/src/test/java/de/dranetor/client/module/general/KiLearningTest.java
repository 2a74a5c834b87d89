/*
 * Checks that the kilearning module counts each finished round. It reads the number of learned
 * rounds from one round's chance line, ends that round, and expects the next round's line to
 * report exactly one more. roundhistory is enabled alongside; both modules are disabled and the
 * language reset in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class KiLearningTest {
    @Test
    void eachFinishedRoundIsLearnedAndTheNextChanceCountsIt() {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("roundhistory").setEnabled(true);
        ModuleManager.byId("kilearning").setEnabled(true);
        try {
            int learned = learned(roundChance());
            // Ending the round is what gets it learned; the next roundChance call then starts a
            // fresh round to read the new count.
            ConsoleRun.roundEnd();
            assertEquals(learned + 1, learned(roundChance()));
        } finally {
            ConsoleRun.roundEnd();
            ModuleManager.byId("kilearning").setEnabled(false);
            ModuleManager.byId("roundhistory").setEnabled(false);
            Lang.force(null);
        }
    }

    /** The chance line 15 s into a new round. */
    private static String roundChance() {
        ConsoleRun.roundStart();
        List<String> lines = ConsoleRun.run("tick 300").stream().filter(line -> line.startsWith("§8» §bLernende KI: ")).toList();
        // Exactly one matching line is required, so a missing or repeated chance message fails
        // here before any parsing.
        assertEquals(1, lines.size());
        return lines.get(0);
    }

    private static int learned(String line) {
        assertTrue(line.endsWith(" Runden gelernt)"), line);
        // For a line ending "(7 Runden gelernt)", the text between the last '(' and " Runden" is
        // parsed, which gives 7.
        return Integer.parseInt(line.substring(line.lastIndexOf('(') + 1, line.indexOf(" Runden")));
    }
}
