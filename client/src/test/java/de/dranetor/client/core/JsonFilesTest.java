/*
 * Checks the blacklist store written through JsonFiles. An add creates missing folders, writes
 * through a .tmp file that is gone afterwards and stores names lower-cased. A file that failed to
 * parse is left untouched by later adds.
 */
package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.stats.config.Blacklist;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonFilesTest {
    @Test
    void blacklistIsWrittenAtomicallyAndReadBack(@TempDir Path dir) throws Exception {
        File file = new File(dir.toFile(), "sub/blacklist.json");
        Blacklist.load(file);
        Blacklist.add("Steve", "fliegt");
        // The missing folder is created and no temporary file is left beside the store.
        assertTrue(JsonFiles.read(file).contains("\"steve\": \"fliegt\""));
        assertFalse(new File(file.getPath() + ".tmp").exists());
        Blacklist.load(file);
        // Lookup ignores case: the name is stored as steve and asked for as STEVE.
        assertEquals("fliegt", Blacklist.getReason("STEVE"));
    }

    @Test
    void anUnreadableBlacklistIsNotOverwrittenByTheNextAdd(@TempDir Path dir) throws Exception {
        File file = new File(dir.toFile(), "blacklist.json");
        // Without its closing brace this text is not valid JSON.
        String stored = "{\"steve\": \"fliegt\"";
        java.nio.file.Files.write(file.toPath(), stored.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Blacklist.load(file);
        Blacklist.add("Alex", "baut");
        // The text is still byte-for-byte the same, so Alex was not written over it.
        assertEquals(stored, JsonFiles.read(file));
    }
}
