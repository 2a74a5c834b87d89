/*
 * Runs the training-partner module through the console harness while connected to a server.
 * Pressing start and ticking 80 times must leave both the training world and the partner running,
 * with a HUD line starting "Sparring · ". Pressing stop must end the partner and print a summary
 * in which the idle user's score, hits and best combo are all zero. The finally block stops any
 * leftover partner and rejoins localhost so later tests start on the server again.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import org.junit.jupiter.api.Test;

/** Training partner: sparring started on a server launches the island and runs there against a partner; its stop button ends it with the score. */
class TrainingPartnerTest {
    @Test
    void sparringRunsOnTheIslandUntilStopped() {
        TestGame.get();
        // Forces one language so the literal texts below match; force(null) in the finally block
        // releases it.
        Lang.force(true);
        try {
            List<String> shown = ConsoleRun.press("trainingspartner", "start");
            // The 80 ticks give the island time to launch. Collecting every output in shown makes
            // a failing assertion print the whole run.
            shown.addAll(ConsoleRun.run("tick 80"));
            assertTrue(TrainingWorld.active() && TrainingPartner.running(), shown.toString());
            assertTrue(Console.hud(Console.module("trainingspartner")).get(0).startsWith("Sparring · "));
            shown = ConsoleRun.press("trainingspartner", "stop");
            assertFalse(TrainingPartner.running());
            // The partner may have won a round meanwhile; the idle user landed no hit.
            assertTrue(shown.get(0).matches("§8» §6\\[Sparring\\] §7Sparring over: §a0 §8: §c\\d+ §8· §7hits §f0 §8· §7best combo §f0"), shown.get(0));
        } finally {
            if (TrainingPartner.running()) TrainingPartner.stop();
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
