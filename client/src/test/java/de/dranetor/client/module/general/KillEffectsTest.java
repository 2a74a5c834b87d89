/*
 * Feeds the killfx module chat lines for two kills by the player and one destroyed bed, and checks
 * the rendered frame after each. The first kill must show KILL, the second DOPPEL-KILL, and the
 * bed line the team colour in German. Bob and Alice are on the blue team against the player on
 * red, the setup the kill lines and the sidebar rely on.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.core.Module;

import org.junit.jupiter.api.Test;

class KillEffectsTest {
    @Test
    void killsAndBedsShowAPopupAndMultiKillsAreNamed() {
        Module m = Console.module("killfx");
        m.setEnabled(true);
        try {
            Console.run("join localhost Bob Alice");
            Console.team("§cR ", "Player");
            Console.team("§9B ", "Bob", "Alice");
            Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓", "tick", "receive Bob was killed by Player.");
            List<String> frame = Console.frame();
            assertTrue(frame.stream().anyMatch(t -> t.endsWith(": KILL")), frame.toString());
            // The second kill arrives with no ticks in between, so it counts as a double kill.
            Console.run("receive Alice was killed by Player.");
            frame = Console.frame();
            assertTrue(frame.stream().anyMatch(t -> t.endsWith(": DOPPEL-KILL")), frame.toString());
            Console.run("receive BED DESTRUCTION > Blue Bed was destroyed by Alice!");
            frame = Console.frame();
            assertTrue(frame.stream().anyMatch(t -> t.endsWith(": BETT BLAU WEG")), frame.toString());
        } finally {
            m.setEnabled(false);
            Console.run("join localhost", "tick");
        }
    }
}
