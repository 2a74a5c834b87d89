/*
 * Checks that GameTimer.text at 450 seconds renders the play time and the countdown to the next
 * event in German.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.core.Lang;

import java.util.List;

import org.junit.jupiter.api.Test;

class GameTimerTest {
    @Test
    void showsTimeAndNextEvent() {
        Lang.force(false);
        // 450 s is 7 min 30 s, hence 7:30 on the first line.
        List<String> lines = new GameTimer().text(450);
        assertEquals(2, lines.size());
        assertEquals("§7Spielzeit §r7:30", lines.get(0));
        assertEquals("§7Smaragd II §f4:30", lines.get(1));
        Lang.force(null);
    }
}
