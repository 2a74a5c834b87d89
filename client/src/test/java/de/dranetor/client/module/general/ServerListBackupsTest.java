package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerListBackupsTest {
    @Test
    void backupAndGuardedRestore(@TempDir Path tmp) throws IOException {
        Path game = tmp.resolve("servers.dat"), dir = tmp.resolve("backups");
        Files.createDirectories(dir);
        Files.write(game, new byte[] {1, 2});
        Path first = ServerListBackups.backup(game, dir, 20);
        assertNull(ServerListBackups.backup(game, dir, 20));
        Files.write(game, new byte[] {3});
        assertThrows(IOException.class, () -> ServerListBackups.restore(game, dir, first, "stale"));
        ServerListBackups.restore(game, dir, first, ServerListBackups.currentHash(game));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(game));
        // The replaced list was kept as a backup of its own.
        assertEquals(2, ServerListBackups.snapshots(dir).size());
    }
}
