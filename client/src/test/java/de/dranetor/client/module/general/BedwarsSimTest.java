package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import org.junit.jupiter.api.Test;

/** The Bed Wars simulator's 2-player rush, asked of Jarvis: a round with bots, its countdown and its result. */
class BedwarsSimTest {
    @Test
    void theTwoPlayerRushEndsWithTheBedHeldOrTaken() {
        TestGame.get();
        Lang.force(true);
        Jarvis2.ON.set(true); // Jarvis 2 switched on in its settings
        List<String> shown = ConsoleRun.run("/jarvis 2 player rush", "tick 200");
        assertTrue(BedwarsSim.running());
        assertTrue(shown.contains("§eDefend your bed – two enemies are coming together!"), shown.toString());
        shown = ConsoleRun.run("tick 3000");
        assertFalse(BedwarsSim.running());
        assertTrue(shown.contains("§e1 seconds to go!"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("§8» §6[Trainingslager] §aBed held!") || l.contains("Bed lost after ")), shown.toString());
    }
}
