/*
 * Checks the season rating that Ranked.compute builds from archived rounds. The first season gets
 * five won rounds and one unrated loss. Then one rated loss is added on the first day of the next
 * season. The same list is computed twice, so the second State covers both seasons, and the next
 * season's start comes from the first season's final rating.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RankedTest {
    /**
     * Only id, won and unrated vary between rounds; kills, finals and score are fixed. Callers
     * pass a millisecond time from Ranked.EPOCH as the id.
     */
    private static RoundArchive.Entry round(long id, boolean won, boolean unrated) {
        RoundArchive.Entry e = new RoundArchive.Entry();
        e.id = id;
        e.won = won;
        e.kills = 3;
        e.finals = 1;
        e.score = 50;
        e.unrated = unrated;
        return e;
    }

    @Test
    void placementSeasonsAndPause() {
        long day = Ranked.DAY_MS, s1 = Ranked.EPOCH;
        List<RoundArchive.Entry> rounds = new ArrayList<>();
        // The wins fall on days 1 to 5. The unrated loss on day 7 shows up only in the unrated
        // count: the rated rounds stay at 5 and the streak stays at 5.
        for (int i = 0; i < 5; i++) rounds.add(round(s1 + (i + 1) * day, true, false));
        rounds.add(round(s1 + 7 * day, false, true));
        // The rating is taken on day 10, after every round.
        Ranked.State s = Ranked.compute(rounds, null, s1 + 10 * day);
        assertTrue(s.placed());
        assertTrue(s.rating > Ranked.START);
        assertEquals(5, s.current().rounds);
        assertEquals(1, s.current().unrated);
        assertEquals(5, s.streak);

        // The next season soft-resets halfway to 1000 and starts placement again.
        long s2 = s1 + Ranked.SEASON_MS;
        // This loss is one day into season two, and the rating is taken one day later.
        rounds.add(round(s2 + day, false, false));
        Ranked.State next = Ranked.compute(rounds, null, s2 + 2 * day);
        assertEquals(2, next.seasons.size());
        assertEquals(Ranked.softReset(s.rating), next.current().start);
        assertFalse(next.placed());
        // The season's only game is a loss, so its delta is negative.
        assertTrue(next.current().games.get(0).delta < 0);
    }
}
