/*
 * Runs the Bed Wars simulator through chat commands to Jarvis, with the language forced to
 * English. The 2-player rush is started and checked to be running with its warning after 200
 * ticks, then checked to be finished with a result after 3000 more. A full round at Vierfach speed
 * runs to its end and leaves the SimReport screen open. Jarvis2.ON is set before each command, and
 * the previous simulator speed is restored in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import org.junit.jupiter.api.Test;

/** The Bed Wars simulator asked of Jarvis: the 2-player rush (bots, its countdown and its result) and a full round to its end. */
class BedwarsSimTest {
    @Test
    void theTwoPlayerRushEndsWithTheBedHeldOrTaken() {
        TestGame.get();
        Lang.force(true);
        Jarvis2.ON.set(true); // Jarvis 2 switched on in its settings
        List<String> shown = ConsoleRun.run("/jarvis 2 player rush", "tick 200");
        assertTrue(BedwarsSim.running());
        assertTrue(shown.contains("§eDefend your bed – two enemies are coming together!"), shown.toString());
        // The countdown's last line and the result both appear within these 3000 ticks, after
        // which the simulator no longer runs.
        shown = ConsoleRun.run("tick 3000");
        assertFalse(BedwarsSim.running());
        assertTrue(shown.contains("§e1 seconds to go!"), shown.toString());
        // Accepts either ending: the held message with its prefix, or a line containing Bed lost
        // after.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("§8» §6[Trainingslager] §aBed held!") || l.contains("Bed lost after ")), shown.toString());
    }

    @Test
    void aFullRoundRunsThroughItsEventsToTheGamesEndAndShowsTheAnalysis() {
        TestGame.get();
        Lang.force(true);
        Jarvis2.ON.set(true);
        String speed = BedwarsSim.SPEED.get();
        BedwarsSim.SPEED.set("Vierfach"); // "Zeitablauf" in its settings: the round's 50 minutes pass in 15,000 ticks
        try {
            ConsoleRun.island();
            // 15,100 ticks leave 100 ticks beyond the 15,000 a round takes at Vierfach, so both
            // end messages have been shown.
            List<String> shown = ConsoleRun.run("/jarvis start the simulator", "tick 15100");
            assertFalse(BedwarsSim.running());
            assertTrue(shown.contains("§c§lAll beds have been destroyed!"), shown.toString());
            assertTrue(shown.contains("§6[Simulator] §fThe round is over."), shown.toString());
            assertInstanceOf(SimReport.Screen.class, TestGame.get().field_71462_r); // the round's analysis
            // ESCAPE is sent while the analysis screen is open, before the speed is restored.
            ConsoleRun.run("key ESCAPE");
        } finally {
            BedwarsSim.SPEED.set(speed);
        }
    }
}
