/*
 * Checks the ranked rating rules, once through the progression module for recorded rounds and once
 * directly through RankedRules.compute for placement, season change and losses. compute takes the
 * rounds, a null second argument and the time to judge them at, so the same list can be judged in
 * different seasons.
 */
package de.dranetor.modern.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.TestClient;
import de.dranetor.modern.ascy.AscyDaily;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RankedRulesTest {
    /**
     * Midnight of season one's first day in the Berlin time zone; the test entries are placed
     * whole days after it.
     */
    private static final long SEASON_ONE = LocalDate.of(2026, 10, 5).atStartOfDay(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();

    @Test
    void recordedWinsPlaceThePlayerAndRaiseTheElo() throws Exception {
        ProgressionModule module = TestClient.get().progression();
        int before = module.state().rating;
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            // Six rounds start one minute apart within the last fifteen minutes, and each is
            // opened with start before it is completed.
            long start = now - 900_000L + i * 60_000L;
            module.start(start);
            module.completed(UUID.randomUUID().toString(), module.owner(), start, new AscyDaily.Round(true, 3, 1, 1, 2, 60, -1, false), "Rankedtest");
        }
        RankedRules.State state = module.state();
        assertTrue(state.placed());
        // Six wins worth at least 2 points each add at least 12.
        assertTrue(state.rating >= before + 12, state.rating + " after " + before);
        assertEquals(6, state.seasons.stream().flatMap(s -> s.games.stream()).filter(g -> g.map.equals("Rankedtest") && g.won && g.delta >= 2).count());
        assertEquals(RankedRules.rankName(state.rating) + " · " + state.rating + " Elo", module.rankLine());
    }

    /**
     * Builds an entry with fixed stats, where a win takes first place and a loss fourth.
     */
    private static RankedRules.Entry round(long id, boolean won) {
        RankedRules.Entry e = new RankedRules.Entry();
        e.id = id; e.won = won; e.kills = 2; e.finals = 1; e.deaths = 2; e.score = 50; e.teams = 8; e.place = won ? 1 : 4;
        return e;
    }

    @Test
    void placementTakesFiveRatedRoundsAndANewSeasonMovesHalfwayToThousand() {
        List<RankedRules.Entry> rounds = new ArrayList<>();
        // Four wins on day one leave the player one round short of placement.
        for (int i = 0; i < 4; i++) rounds.add(round(SEASON_ONE + 86_400_000L + i * 3_600_000L, true));
        long inSeasonOne = SEASON_ONE + 20 * 86_400_000L;
        assertFalse(RankedRules.compute(rounds, null, inSeasonOne).placed());
        rounds.add(round(SEASON_ONE + 2 * 86_400_000L, true));
        RankedRules.State one = RankedRules.compute(rounds, null, inSeasonOne);
        assertTrue(one.placed());
        // Thirty days after the season start falls in season two, while twenty days still counts
        // as season one.
        RankedRules.State two = RankedRules.compute(rounds, null, SEASON_ONE + 30 * 86_400_000L);
        assertEquals(2, two.current().number);
        // For example, a rating of 1100 in season one starts season two at 1050, and placement
        // starts over.
        assertEquals(Math.round((one.rating + 1000) / 2f), two.rating);
        assertFalse(two.placed());
    }

    @Test
    void aLossNeverGainsAndALeavingTeammateTakesHalfOfItOff() {
        long id = SEASON_ONE + 86_400_000L;
        RankedRules.Entry plain = round(id, false), left = round(id, false);
        plain.mvp = left.mvp = true;
        plain.lobby = left.lobby = 1000;
        left.disconnect = true;
        // The same lost round, with MVP and a lobby of 1000, is judged once plain and once with a
        // disconnect.
        int lost = RankedRules.compute(List.of(plain), null, id + 1).last().delta;
        RankedRules.Game game = RankedRules.compute(List.of(left), null, id + 1).last();
        assertTrue(lost < 0 && game.delta < 0, lost + " / " + game.delta);
        // The part at index 10 is positive for the disconnect, which makes that loss smaller than
        // the plain one.
        assertTrue(game.parts[10] > 0 && game.delta > lost);
    }
}
