/*
 * Checks that RecordingDatabase.guessTeams groups players by where their tracks start. The helper
 * gives each track two identical samples at one spot, and the test places one pair near the origin
 * and another about 100 blocks away.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class SimHumansTest {
    private static Replay3D.Track track(Replay3D r, String name, char team, float x, float z) {
        // An empty name reuses the replay's own track instead of making a new one, which is why
        // only named tracks are put into others.
        Replay3D.Track t = name.isEmpty() ? r.self : new Replay3D.Track(name);
        t.team = team;
        t.pts.add(new float[] {1f, x, 64f, z, 0, 0, 0, 20, 0});
        t.pts.add(new float[] {2f, x, 64f, z, 0, 0, 0, 20, 0});
        if (!name.isEmpty()) r.others.put(name, t);
        return t;
    }

    @Test
    void playersStartingOnOneIslandShareATeam() {
        Replay3D r = new Replay3D();
        track(r, "", '?', 0, 0);
        track(r, "Mate", 'R', 3, 2);
        Replay3D.Track a = track(r, "Foe1", '?', 100, 0);
        Replay3D.Track b = track(r, "Foe2", '?', 102, 1);
        RecordingDatabase.guessTeams(r);
        // The own team comes from the teammate's known colour; the other island gets its own.
        assertEquals('R', r.self.team);
        assertEquals(a.team, b.team);
        assertNotEquals('R', a.team);
    }
}
