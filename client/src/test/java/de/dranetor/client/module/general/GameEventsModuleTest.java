package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.core.Lang;

import java.util.List;

import org.junit.jupiter.api.Test;

class GameEventsModuleTest {
    @Test
    void statusWithoutARunningOrComingEvent() {
        Lang.force(false);
        // Far in the future every event is over and none is coming.
        GameEvents.debugNow = 4_102_444_800_000L;
        List<String> status = GameEventsModule.status();
        assertEquals(1, status.size());
        assertEquals("§7Gerade kein Event geplant", status.get(0));
        GameEvents.debugNow = 0L;
        Lang.force(null);
    }
}
