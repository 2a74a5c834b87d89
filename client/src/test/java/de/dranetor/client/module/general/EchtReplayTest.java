/*
 * Records a short server session with the replay and clip modules on, waits for the recording to
 * appear in the replay list, then plays it back in steps until the recorded chat line comes out
 * again. Game fonts are switched on for the run through the try-with-resources restore. In
 * finally, a fresh join, both modules switched off and the language released leave the client as
 * it was.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class EchtReplayTest {
    @Test
    void aRecordedServerSessionPlaysBack() throws Exception {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        ModuleManager.byId("echtreplay").setEnabled(true);
        ModuleManager.byId("clips").setEnabled(true);
        try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
            // Only growth of the list is checked, so recordings left in the data folder by earlier
            // runs don't matter.
            int before = EchtReplay.list().size();
            // A game on a server; the clip key keeps even a short recording.
            ConsoleRun.roundStart();
            ConsoleRun.run("receive Steve was killed by Player.", "key F9");
            ConsoleRun.roundEnd();
            // After the new join, the loop waits up to 300 × 100 ms = 30 s for the list to grow by
            // one.
            ConsoleRun.run("join localhost");
            for (int i = 0; i < 300 && EchtReplay.list().size() == before; i++) Thread.sleep(100);
            assertEquals(before + 1, EchtReplay.list().size());
            // Entry 0 is taken to be the new recording.
            EchtReplayPlayer.start(EchtReplay.list().get(0));
            // The records keep the wall-clock times of the session, which a loaded machine stretches: play on in 3 s steps.
            List<String> replayed = new ArrayList<>();
            // At most 20 steps of 60 ticks; after every step the player must still be playing, so
            // playback that stops before the line comes fails here.
            for (int i = 0; i < 20 && !replayed.contains("Steve was killed by Player."); i++) {
                replayed.addAll(ConsoleRun.run("tick 60"));
                assertTrue(EchtReplayPlayer.playing());
            }
            assertTrue(replayed.contains("Steve was killed by Player."), String.join("\n", replayed));
            // Leaving the replay's world ends the playback.
            mc.func_71403_a(null);
            ConsoleRun.run("tick");
            assertFalse(EchtReplayPlayer.playing());
        } finally {
            ConsoleRun.run("join localhost");
            ModuleManager.byId("clips").setEnabled(false);
            ModuleManager.byId("echtreplay").setEnabled(false);
            Lang.force(null);
        }
    }
}
