package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import org.junit.jupiter.api.Test;

/** Knockback trainer's drill: on the island a partner hits the player at random; after 20 hits the drill ends with its result. */
class KbTrainerDrillTest {
    @Test
    void twentyHitsTakenEndTheDrillWithItsResult() {
        TestGame.get();
        Module m = de.dranetor.client.Console.module("kbtrainer");
        m.setEnabled(true);
        try {
            ConsoleRun.island();
            List<String> shown = ConsoleRun.press("kbtrainer", "drill");
            shown.addAll(ConsoleRun.run("tick 40"));
            assertTrue(KbTrainer.drillRunning(), shown.toString());
            shown = ConsoleRun.run("tick 1400");
            assertFalse(KbTrainer.drillRunning());
            assertTrue(shown.stream().anyMatch(l -> l.equals("§a[KB-Trainer] §fFertig: §e0 % §fperfekte Resets")), shown.toString());
        } finally {
            if (KbTrainer.drillRunning()) KbTrainer.stopDrill();
            m.setEnabled(false);
            ConsoleRun.run("tick", "join localhost");
        }
    }
}
