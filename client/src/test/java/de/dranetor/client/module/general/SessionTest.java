/*
 * Checks that Session counts only time between two in-world calls: 0–2000 and 9000–10000 ms, 3000
 * ms in all.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SessionTest {
    @Test
    void countsOnlyTimeInAWorld() {
        Session s = new Session();
        long ms = 1_000_000L;
        s.count(true, 0);
        s.count(true, 2000 * ms);
        s.count(false, 3000 * ms);
        s.count(true, 9000 * ms);
        s.count(true, 10_000 * ms);
        assertEquals(3000, s.playedMs());
    }
}
