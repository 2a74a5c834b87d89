/*
 * Keeps running totals of the local player's kills, final kills and deaths across messages until
 * reset. Each message is passed to KillParser with a case-insensitive lookup over knownPlayers.
 */
package de.dranetor.modern.game;

import de.dranetor.client.rivalen.feature.KillParser;

import java.util.Map;
import java.util.UUID;

/** Tracks only local-player kills, finals and deaths from observed in-game messages. */
public final class SessionTracker {
    private int kills, deaths, finals;
    public KillParser.Kill message(String message, String self, Map<String, UUID> knownPlayers) {
        // The resolver scans the keys and returns the stored spelling of the first
        // case-insensitive match, or null.
        KillParser.Kill kill = KillParser.parse(message, name -> knownPlayers.keySet().stream().filter(candidate -> candidate.equalsIgnoreCase(name)).findFirst().orElse(null));
        if (kill == null) return null;
        if (kill.killer.equalsIgnoreCase(self)) { kills++; if (kill.finalKill) finals++; }
        if (kill.victim.equalsIgnoreCase(self)) deaths++;
        return kill;
    }
    public int kills() { return kills; } public int deaths() { return deaths; } public int finals() { return finals; }
    public void reset() { kills = deaths = finals = 0; }
}
