/*
 * Holds the mutable record of one round: who played, map and mode, timing, outcome, per-round
 * counters, fights and a bounded event log. RoundDetector fills it and StatsInsights reads it
 * afterwards.
 */
package de.dranetor.modern.game;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class RoundData {
    public String id = UUID.randomUUID().toString(), owner = "", name = "", map = "", mode = "", outcome = "RUNNING", reason = "";
    public long started, ended;
    public boolean partial, finalDeath, ownBedLost, recordingTruncated;
    public int kills, finals, deaths, finalDeaths, beds, clicks, misses, attempts, hitsGiven, hitsTaken, unknownDamage;
    public final List<CombatTracker.FightData> fights = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    public void event(long now, String text) {
        // Each entry is prefixed with whole seconds since started, floored at 0. Once 256 entries
        // exist, later events are dropped and recordingTruncated records that loss.
        if (events.size() < 256) events.add(Math.max(0, (now - started) / 1000) + "s · " + text);
        else recordingTruncated = true;
    }
    /**
     * Clamped to 0..86,400, so an unset or earlier end gives 0 and a round never counts as more
     * than a day; for example, 90,500 ms gives 90.
     */
    public int seconds() { return (int)Math.max(0, Math.min(86_400, (ended - started) / 1000)); }
    public boolean decided() { return outcome.equals("WIN") || outcome.equals("LOSS"); }
}
