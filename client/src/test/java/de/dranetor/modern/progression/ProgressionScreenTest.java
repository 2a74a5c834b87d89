/*
 * Opens the progression screen on the running client and presses its buttons by label. It checks
 * that the ranked pause toggles and that a season goal can be chosen, and it always closes the
 * screen again in finally.
 */
package de.dranetor.modern.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.gui.ProgressionScreen;

import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;

class ProgressionScreenTest {
    @Test
    void rankedPauseAndSeasonGoalAreSetFromTheScreen() {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        ProgressionModule progression = client.progression();
        boolean paused = progression.paused();
        mc.method_1507(new ProgressionScreen(client, null));
        try {
            // Pressing twice restores the pause state the test found, so later tests see it
            // unchanged.
            press(mc, "Ranked-Pause");
            assertEquals(!paused, progression.paused());
            press(mc, "Ranked-Pause");
            assertEquals(paused, progression.paused());
            press(mc, "Saisonziel wählen");
            // Choosing a goal stores one for the owner at the current time, read back here as a
            // value of at least zero.
            assertTrue(progression.ledger.goal(progression.owner(), System.currentTimeMillis()) >= 0);
        } finally {
            mc.method_1507(null);
        }
    }

    /**
     * Finds the first button on the current screen whose text starts with label and presses it
     * with a key input; orElseThrow fails the test if no button matches.
     */
    private static void press(class_310 mc, String label) {
        mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                .filter(b -> b.method_25369().getString().startsWith(label)).findFirst().orElseThrow()
                .method_25306(new class_11908(257, 0, 0));
    }
}
