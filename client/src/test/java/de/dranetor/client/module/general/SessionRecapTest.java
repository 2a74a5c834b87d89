/*
 * Feeds SessionRecap.compute with archived rounds and trend records built by the helpers below. It
 * checks the current session, the session before it, and the mistake picked from the recorded
 * causes.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Lang;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SessionRecapTest {
    /**
     * Only id, result and score vary between rounds; every round lasts 600 s.
     */
    private static RoundArchive.Entry round(long id, boolean won, int score) {
        RoundArchive.Entry e = new RoundArchive.Entry();
        e.id = id;
        e.won = won;
        e.score = score;
        e.durationSec = 600;
        return e;
    }

    /**
     * Builds a trend record holding a time in ms and a list of causes.
     */
    private static JsonObject trend(long time, String... causes) {
        JsonObject o = new JsonObject();
        o.addProperty("time", time);
        JsonArray a = new JsonArray();
        for (String c : causes) a.add(new JsonPrimitive(c));
        o.add("causes", a);
        return o;
    }

    @Test
    void currentSessionAgainstTheLastOne() {
        Lang.force(false);
        // Times are in ms: h is one hour, and the session starts at hour 100.
        long h = 3_600_000L, start = 100 * h;
        // The rounds one and two hours after the start form the current session: 2 rounds, an
        // average of (80 + 40) / 2 = 60, and a best of 80.
        SessionRecap.Data d = SessionRecap.compute(Arrays.asList(
                round(start - 30 * h, false, 40), round(start - 5 * h, true, 60), round(start - 4 * h, false, 50),
                round(start + h, true, 80), round(start + 2 * h, false, 40)),
                Arrays.asList(trend(start + h + 600_000, "Void"), trend(start + 2 * h + 600_000, "Void", "Bogen")), start);
        assertTrue(d.current);
        assertEquals(2, d.rounds);
        assertEquals(60, d.avgScore);
        assertEquals(80, d.best.score);
        // The round 30 hours back is a session of its own.
        assertEquals(2, d.prevRounds);
        // The previous session holds the rounds 5 and 4 hours back and starts at the earlier of
        // them.
        assertEquals(start - 5 * h, d.prevStart);
        // Void appears in both trend records, so it is the mistake that gets named.
        assertTrue(d.mistake.contains("Void"), d.mistake);
        assertFalse(d.tip.isEmpty());

        // With no rounds at all there is no current session.
        SessionRecap.Data none = SessionRecap.compute(Collections.emptyList(), Collections.emptyList(), start);
        assertFalse(none.current);
        assertEquals(0, none.rounds);
        Lang.force(null);
    }
}
