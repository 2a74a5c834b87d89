/*
 * Checks that the session stats HUD counts rounds RoundHistory records while both modules are on.
 * It reads wins, losses, finals and win streak back out of the two HUD lines.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.dranetor.client.Console;
import de.dranetor.client.core.Module;

import org.junit.jupiter.api.Test;

class SessionStatsTest {
    /**
     * Both HUD lines, joined by |, must match this pattern as a whole.
     */
    private static final Pattern LINES = Pattern.compile("Session (\\d+)W (\\d+)L\\|Finals (\\d+) · WS (\\d+)");

    /** Wins, losses, finals and win streak shown; all 0 before the first round of the session. */
    private static int[] shown(Module m) {
        List<String> l = Console.hud(m);
        // An empty HUD reads as four zeros.
        if (l.isEmpty()) return new int[4];
        Matcher x = LINES.matcher(String.join("|", l));
        if (!x.matches()) throw new AssertionError(l);
        return new int[] {Integer.parseInt(x.group(1)), Integer.parseInt(x.group(2)), Integer.parseInt(x.group(3)), Integer.parseInt(x.group(4))};
    }

    private static void round(boolean won, int finals) {
        RoundHistory.won = won;
        // Each round finished ten minutes ago; only the result and the finals change between
        // calls.
        RoundHistory.record(3, finals, 1, won ? 0 : 1, System.currentTimeMillis() - 600_000);
    }

    @Test
    void countsTheRoundsFinishedSinceTheStart() {
        Module m = Console.module("sessionstats"), history = Console.module("roundhistory");
        m.setEnabled(true);
        history.setEnabled(true);
        try {
            // Compares against the values already shown, since earlier rounds in the game may
            // still count.
            int[] before = shown(m);
            round(true, 2);
            round(true, 1);
            // Two wins with 2 and 1 finals add 2 wins, 3 finals and make the streak two longer.
            assertArrayEquals(new int[] {before[0] + 2, before[1], before[2] + 3, before[3] + 2}, shown(m));
            round(false, 0);
            // A loss adds one loss and resets the streak to 0.
            assertArrayEquals(new int[] {before[0] + 2, before[1] + 1, before[2] + 3, 0}, shown(m));
        } finally {
            history.setEnabled(false);
            m.setEnabled(false);
        }
    }
}
