/*
 * Checks that the OBS export module turns a played round into text files for a stream overlay.
 * After a reset, a round with two final kills that ends in a loss must leave session.txt,
 * finals.txt and summary.txt in the "obs" data folder with matching figures. Both roundhistory and
 * obsexport are switched on for the test and switched off again in the finally block.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.ModuleManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ObsExportTest {
    @Test
    void sessionStatsAreWrittenAsTextFilesForTheOverlay() throws Exception {
        TestGame.get();
        ModuleManager.byId("roundhistory").setEnabled(true);
        ModuleManager.byId("obsexport").setEnabled(true);
        try {
            ConsoleRun.press("obsexport", "reset");
            ConsoleRun.roundStart();
            ConsoleRun.run("receive Alex was killed by Player. FINAL KILL!", "receive Steve was killed by Player. FINAL KILL!");
            ConsoleRun.roundEnd();
            // The files are written at most every 2 s.
            Thread.sleep(2100);
            // This tick comes after the pause and gives the module its chance to write again; the
            // files then appear later, not within this call.
            ConsoleRun.run("tick");
            Path dir = ClientConfig.dataFile("obs").toPath();
            // A writer thread writes them.
            for (int i = 0; i < 50 && !summary(dir).contains("Finals 2"); i++) Thread.sleep(100);
            // The loop above waits at most 50 × 100 ms = 5 s for summary.txt to show two finals.
            // If that never happens, these reads fail against whatever the files hold by then.
            assertEquals("0W 1L", Files.readString(dir.resolve("session.txt")).trim());
            assertEquals("2", Files.readString(dir.resolve("finals.txt")).trim());
            assertEquals("0W 1L | WS 0 | Finals 2 | Beds 0", summary(dir));
        } finally {
            ModuleManager.byId("obsexport").setEnabled(false);
            ModuleManager.byId("roundhistory").setEnabled(false);
        }
    }

    private static String summary(Path dir) throws Exception {
        // Returns "" while summary.txt does not exist yet, so the polling loop can call it before
        // the writer thread has created the file.
        return Files.isRegularFile(dir.resolve("summary.txt")) ? Files.readString(dir.resolve("summary.txt")).trim() : "";
    }
}
