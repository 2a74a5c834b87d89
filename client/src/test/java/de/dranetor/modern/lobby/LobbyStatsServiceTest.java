/*
 * Fetches lobby stats over HTTP through LobbyStatsHttp after WebServices.ensure, checking a known
 * player's level and a player the stats database lacks.
 */
package de.dranetor.modern.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.stats.api.PlayerStats;

import org.junit.jupiter.api.Test;
import webservices.Players;
import webservices.WebServices;

/** The lobby's stats from the replacement of the keyless cache: a stored player's stats, a player outside the cache. */
class LobbyStatsServiceTest {
    @Test
    void statsOfACachedPlayerAndAPlayerOutsideTheCache() throws Exception {
        WebServices.ensure();
        LobbyStatsHttp http = new LobbyStatsHttp();
        LobbyStatsHttp.Reply alex = http.fetch(Players.id("Alex"), "Alex");
        assertTrue(alex.stats().isOk(), alex.toString());
        assertEquals(203, alex.stats().level);
        // A successful reply asks for no retry wait.
        assertEquals(0, alex.retrySeconds());
        PlayerStats outside = http.fetch(Players.id("OakenShield"), "OakenShield").stats();
        // A player missing from the database yields stats that carry an error text, not a thrown
        // failure.
        assertEquals("Nicht in der kostenlosen Stats-Datenbank", outside.error);
    }
}
