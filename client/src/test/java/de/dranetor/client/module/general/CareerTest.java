/*
 * Plays one scripted round through ConsoleRun, with a final-kill chat line, and checks three
 * things: the round end shows a career XP line, the XP count rose, and the saved karriere.json
 * holds the new total. Lang.force(false) fixes the language of the expected text, and the finally
 * block hands the choice back with null.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class CareerTest {
    @Test
    void aFinishedRoundEarnsXpThatIsSaved() throws Exception {
        TestGame.get();
        Lang.force(false);
        try {
            int xp = Career.debugCounts().get("xp");
            ConsoleRun.roundStart();
            ConsoleRun.run("receive Alex was killed by Player. FINAL KILL!");
            List<String> shown = ConsoleRun.roundEnd();
            assertTrue(shown.stream().anyMatch(line -> line.matches("§8» §d\\[Karriere] §b\\+\\d+ XP §8· §7Hypixel-Runde")), String.join("\n", shown));
            assertTrue(Career.debugCounts().get("xp") > xp);
            assertTrue(Files.readString(ClientConfig.dataFile("karriere.json").toPath()).contains("\"xp\":" + Career.debugCounts().get("xp")));
        } finally {
            Lang.force(null);
        }
    }
}
