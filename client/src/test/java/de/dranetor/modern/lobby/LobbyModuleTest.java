/*
 * Drives the lobby module with stats held in its cache instead of fetched ones, and checks the
 * rating it hands to progression. The first test queues a request for every player but the local
 * one and answers each queued request directly with accept. It then builds the lobby with fixture
 * and reads its result, summary line and ranked lobby value. The second test shows how a reply
 * that carries a retry wait keeps a request pending in LobbyStatsCache.
 */
package de.dranetor.modern.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.ascy.AscyDaily;
import de.dranetor.modern.progression.RankedRules;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class LobbyModuleTest {
    @Test
    void cachedLobbyStatsGiveTheRankedLobbyOfARound() throws Exception {
        AscendClient client = TestClient.get();
        LobbyModule lobby = client.lobby();
        // The local player's id marks the one lobby member whose stats are never requested; the
        // teammate shares this player's team.
        UUID self = class_310.method_1551().method_1548().method_44717();
        List<LobbySnapshot.Player> players = List.of(new LobbySnapshot.Player(self, "Tester", 'R', null),
            new LobbySnapshot.Player(UUID.randomUUID(), "One", 'B', 40), new LobbySnapshot.Player(UUID.randomUUID(), "Two", 'G', 200),
            new LobbySnapshot.Player(UUID.randomUUID(), "Three", 'Y', null), new LobbySnapshot.Player(UUID.randomUUID(), "Buddy", 'R', 300));
        for (var p : players) if (!p.id().equals(self)) lobby.cache.request(p.id(), p.name());
        // Draining next() until it returns null answers every queued request once. The finals
        // given here become the values the threats list shows, so the one name not matched gets
        // 99.
        for (LobbyStatsCache.Request r; (r = lobby.cache.next()) != null; ) {
            int finals = switch (r.name()) { case "One" -> 2; case "Two" -> 4; case "Three" -> 8; default -> 99; };
            lobby.cache.accept(r, new LobbyStatsHttp.Reply(PlayerStats.ok(r.name(), 250, finals, 1, 30, 10, null), 0));
        }
        lobby.fixture(players, self);
        // Four players have stats loaded: every player but the local one.
        assertEquals(4, lobby.result().loaded());
        // The threats are the three highest values in descending order, and the teammate is
        // included; the lowest value, 2.00, drops out.
        assertEquals(List.of("Buddy (99.00)", "Three (8.00)", "Two (4.00)"), lobby.result().threats());
        assertTrue(lobby.line().startsWith("Lobby Extrem"), lobby.line());

        // The teammate is left out of the round's sample: (2 + 4 + 8) / 3 * 100.
        long start = System.currentTimeMillis() - 30_000;
        client.progression().start(start);
        // The sample gives 466.67, which rounds to 467.
        assertEquals(467, lobby.rankedLobby());
        client.progression().completed(UUID.randomUUID().toString(), client.progression().owner(), start,
            new AscyDaily.Round(true, 3, 1, 1, 2, 60, -1, false), "Lobbytest");
        // Completing the round stores the lobby part of its rating in parts[2] of the last game.
        assertEquals(RankedRules.lobbyElo(467), client.progression().state().last().parts[2]);
    }

    @Test
    void aRateLimitKeepsTheRequestQueuedUntilItsWaitIsOver() {
        // A reply without stats and with a retry wait of 5 seconds stores nothing and does not
        // drop the request. During the wait next() hands out nothing, yet pending still counts the
        // request.
        LobbyStatsCache cache = new LobbyStatsCache();
        UUID id = UUID.randomUUID();
        cache.request(id, "Limited");
        LobbyStatsCache.Request request = cache.next();
        cache.accept(request, new LobbyStatsHttp.Reply(null, 5));
        assertNull(cache.next());
        assertNull(cache.get(id));
        assertEquals(1, cache.pending());
        // A later successful reply for the same request stores the stats and clears the pending
        // count.
        cache.accept(request, new LobbyStatsHttp.Reply(PlayerStats.ok("Limited", 10, 1, 1, 1, 1, null), 0));
        assertNotNull(cache.get(id));
        assertEquals(0, cache.pending());
    }
}
