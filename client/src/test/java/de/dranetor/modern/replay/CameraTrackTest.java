/*
 * Checks that a replay's camera keys are written to their own JSON file on every change and read
 * back by a new CameraTrack. It also checks that a file that cannot be read is left untouched and
 * blocks edits.
 */
package de.dranetor.modern.replay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CameraTrackTest {
    @Test
    void cameraKeysAreSavedBesideTheReplayAndComeBackOnReload() throws Exception {
        Path file = Files.createTempDirectory("replay").resolve("abc.camera.json");
        // The second argument is the replay length of 60000 ms.
        CameraTrack track = new CameraTrack(file, 60_000);
        track.add(0, 1, 64, 2, 90, 10, 0, 70);
        track.add(60_000, 5, 65, 4, 180, 0, 10, 85);
        // Removing the key at 0 and adding one at 30000 leaves two keys, so the reload must
        // reflect every change, not only the first.
        track.remove(0);
        track.add(30_000, 3, 64, 3, 120, 5, 5, 80);
        CameraTrack restored = new CameraTrack(file, 60_000);
        assertTrue(restored.writable());
        assertEquals(2, restored.path.size());
        assertTrue(restored.path.playable());
        assertArrayEquals(track.path.sample(45_000), restored.path.sample(45_000));
        // A key at 61000 lies past the 60000 ms length and is refused.
        assertThrows(IOException.class, () -> restored.add(61_000, 0, 0, 0, 0, 0, 0, 70));
    }

    @Test
    void anUnreadableCameraFileIsKeptAndNotOverwritten() throws Exception {
        Path file = Files.createTempDirectory("replay").resolve("abc.camera.json");
        Files.writeString(file, "{\"keys\": [[1, 2]]}");
        CameraTrack track = new CameraTrack(file, 60_000);
        // A key of only two numbers cannot be read, so the track loads nothing and stays
        // read-only.
        assertFalse(track.writable());
        assertThrows(IOException.class, () -> track.add(0, 1, 2, 3, 0, 0, 0, 70));
        assertEquals(0, track.path.size());
        assertEquals("{\"keys\": [[1, 2]]}", Files.readString(file));
    }
}
