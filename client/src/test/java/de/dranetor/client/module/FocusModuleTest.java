/*
 * Three deaths in a Bed Wars round (killed, fallen into the void, final kill) must lower focus
 * from 100 by 8, 14 and 20 and bring a hint about three deaths in three minutes.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.extra.FocusTracker;

import org.junit.jupiter.api.Test;

/** Fokus-Wächter: deaths in short order lower the focus and bring a hint with a tip. */
class FocusModuleTest {
    @Test
    void quickDeathsLowerTheFocusAndBringAHint() {
        Console.module("focus").setEnabled(true);
        Console.run("join localhost Bob");
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
        // Resetting the session puts focus back at 100, so the three costs below are subtracted
        // from there.
        FocusTracker.get().resetSession();
        try {
            List<String> chat = Console.chat("receive Player was killed by Bob.", "receive Player fell into the void.",
                    "receive Player was killed by Bob. FINAL KILL!");
            // 100 − 8 − 14 − 20 = 58 after the three messages, in the order sent.
            assertEquals(100 - 8 - 14 - 20, FocusTracker.get().focus());
            assertTrue(chat.stream().anyMatch(l -> l.startsWith("[Fokus] Du bist 3x in 3 min gestorben.")), chat.toString());
        } finally {
            FocusTracker.get().resetSession();
            Console.module("focus").setEnabled(false);
            Console.run("join localhost", "tick");
        }
    }
}
