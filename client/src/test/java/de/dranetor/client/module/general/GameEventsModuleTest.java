/*
 * Pins the shared clock GameEvents.debugNow to fixed instants and reads GameEventsModule.status()
 * after each, comparing the German status lines it returns.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.core.Lang;

import java.util.List;

import org.junit.jupiter.api.Test;

class GameEventsModuleTest {
    @Test
    void statusWithoutARunningOrComingEvent() {
        // Forcing false makes the expected strings come out in their German wording.
        Lang.force(false);
        // Far in the future every event is over and none is coming.
        GameEvents.debugNow = 4_102_444_800_000L;
        List<String> status = GameEventsModule.status();
        assertEquals(1, status.size());
        assertEquals("§7Gerade kein Event geplant", status.get(0));
        // On 10 December 2026 the advent calendar of the shared event index runs.
        GameEvents.debugNow = 1_796_904_000_000L;
        assertTrue(GameEventsModule.status().get(0).startsWith("§fAdventskalender 2026 · noch "));
        // The clock and the language are put back so later tests do not run at the pinned instant
        // or in forced German.
        GameEvents.debugNow = 0L;
        Lang.force(null);
    }
}
