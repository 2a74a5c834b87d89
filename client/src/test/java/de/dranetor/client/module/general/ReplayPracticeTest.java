/*
 * One end-to-end run of replay practice. It records a server round with a clip and waits for the
 * recording, then opens it as a real replay. From the menu it starts a practice of a mistake's
 * scene and ticks until the practice has finished. It then checks the review line and the progress
 * page's attempt count. The finally block leaves the viewer, rejoins localhost, switches both
 * modules off and frees the language, even if an assertion fails.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Replay practice: a recorded server session's moment is played again in the training world against its opponent. */
class ReplayPracticeTest {
    @Test
    void aReplayedMomentIsPractisedAndReviewed() throws Exception {
        TestGame.get();
        Lang.force(true);
        ModuleManager.byId("echtreplay").setEnabled(true);
        ModuleManager.byId("clips").setEnabled(true);
        // The font change is undone when this block ends, even on failure.
        try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
            int before = EchtReplay.list().size();
            // A round on a server: you on a few blocks, Steve near you; the clip key keeps the recording.
            ConsoleRun.roundStart();
            ConsoleRun.run("move me 0 65 0", "block 0 64 0 stone", "block 1 64 0 stone", "spawn 50 Steve 3 65 3", "tick 20", "key F9");
            ConsoleRun.roundEnd();
            ConsoleRun.run("join localhost");
            // Polls up to 50 times at 100 ms, about 5 s, for the recording to be listed after the
            // round.
            for (int i = 0; i < 50 && EchtReplay.list().size() == before; i++) Thread.sleep(100);
            assertEquals(before + 1, EchtReplay.list().size());
            // Watching a real replay leaves the server; after 40 ticks the menu (M) offers the
            // practice. The 700 ticks give the practice scene time to run to its end.
            ConsoleRun.run("/client replays", "tick", "click ▶ Play", "click ● Watch real replay (leave server)", "tick 40",
                    "key M", "click Practice mistake", "click Practice scene", "tick 700");
            assertTrue(ReplayPractice.finished());
            List<String> review = ConsoleRun.run("render");
            // The review's line counts one mistake practised.
            assertTrue(review.stream().anyMatch(line -> line.endsWith("Before → After · 1")), String.join("\n", review));
            List<String> history = ConsoleRun.run("click Progress (1)", "render");
            // The progress page shows the one attempt, with no completion.
            assertTrue(history.stream().anyMatch(line -> line.endsWith("This scene · 1 attempts · last 0 completions")), String.join("\n", history));
        } finally {
            ConsoleRun.run("key ESCAPE", "join localhost");
            ModuleManager.byId("clips").setEnabled(false);
            ModuleManager.byId("echtreplay").setEnabled(false);
            Lang.force(null);
        }
    }
}
