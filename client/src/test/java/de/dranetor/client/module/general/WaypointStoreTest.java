/*
 * Parses coordinates from a coloured chat line into a waypoint, saves it to a temporary file and
 * loads it back, checking that the id and height survive. Text without coordinates must give null.
 * A second test writes a point that carries only an id and expects load to throw IOException
 * rather than return an empty list.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaypointStoreTest {
    @Test
    void chatCoordinatesBecomeASavedWaypoint(@TempDir Path dir) throws Exception {
        // Block coordinates become block centres: x 120 turns into 120.5 and z -45 into -44.5,
        // while y stays 70.0.
        WaypointStore.Point p = WaypointStore.fromChat("§7Treffpunkt: x: 120, y: 70, z: -45");
        assertEquals(120.5, p.x);
        assertEquals(-44.5, p.z);
        File file = dir.resolve("w.json").toFile();
        WaypointStore.save(file, Collections.singletonList(p));
        List<WaypointStore.Point> back = WaypointStore.load(file);
        // The loaded point keeps the id the parsed point got.
        assertEquals(p.id, back.get(0).id);
        assertEquals(70.0, back.get(0).y);
        assertNull(WaypointStore.fromChat("gg wp"));
    }

    @Test
    void damagedFileIsReportedNotEmptied(@TempDir Path dir) throws Exception {
        File file = dir.resolve("w.json").toFile();
        Files.write(file.toPath(), "{\"points\":[{\"id\":\"a\"}]}".getBytes("UTF-8"));
        // A point with only an id counts as damaged, so load reports the file instead of handing
        // back nothing.
        assertThrows(IOException.class, () -> WaypointStore.load(file));
    }
}
