/*
 * Tests the store that keeps replay practice attempts per key built from a player, a scenario and
 * a number. record and snapshot return futures, which the tests wait on with get(). One test
 * writes three attempts, closes the store and reads them back through a new store, checking the
 * total, the durable flag, the next bot level and the first drill suggestion. The other starts
 * from an unreadable file: results still count for the session but are not durable, and the file
 * keeps its bytes.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayPracticeHistoryTest {
    /**
     * Every attempt uses an unknown baseline and 8f; only its end differs.
     */
    private static ReplayPracticeReview.Result result(ReplayPracticeReview.End end) {
        return new ReplayPracticeReview.Attempt().finish(ReplayPracticeReview.Baseline.unknown(), 8f, end);
    }

    @Test
    void attemptsPersistAndRaiseTheBotLevel(@TempDir Path dir) throws Exception {
        File file = dir.resolve("history.json").toFile();
        String key = ReplayPracticeHistory.key("player", "sparring-v1", 0L);
        ReplayPracticeHistory.Store store = new ReplayPracticeHistory.Store(file);
        // Each get() waits for the write, so all three attempts are recorded before close.
        store.record(key, result(ReplayPracticeReview.End.WIN), 1).get();
        store.record(key, result(ReplayPracticeReview.End.VOID), 1).get();
        store.record(key, result(ReplayPracticeReview.End.SURVIVED), 1).get();
        // Closing before a second store opens the file means the snapshot reads only what was
        // written to disk.
        store.close();
        // A new store reads the same file: two of three won at level 1 moves up to level 2.
        ReplayPracticeHistory.Snapshot h = new ReplayPracticeHistory.Store(file).snapshot(key).get();
        assertEquals(3, h.total);
        assertTrue(h.durable);
        assertEquals(2, h.nextBotLevel());
        // After a win, a void loss and a survived attempt, the first suggested drill is "clutch".
        assertEquals("clutch", h.suggestions().get(0).drill);
    }

    @Test
    void unreadableFileIsKeptAndResultsLastTheSession(@TempDir Path dir) throws Exception {
        File file = dir.resolve("history.json").toFile();
        Files.write(file.toPath(), "{broken".getBytes("UTF-8"));
        ReplayPracticeHistory.Store store = new ReplayPracticeHistory.Store(file);
        // A null bot level is accepted for the attempt.
        ReplayPracticeHistory.Snapshot h = store.record("k", result(ReplayPracticeReview.End.DEATH), null).get();
        assertFalse(h.durable);
        assertEquals(1, h.total);
        // The unreadable file is left exactly as it was, not overwritten by the new attempt.
        assertEquals("{broken", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
