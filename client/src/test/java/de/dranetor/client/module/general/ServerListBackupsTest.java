/*
 * The first test drives the backup functions on a temporary servers.dat. A backup of unchanged
 * content is skipped. A restore is refused unless its hash matches the file's current content, and
 * a restore keeps the replaced content as a further backup. The second test lets the enabled
 * module back up a changed list from the game's directory during ticks. It then restores that
 * backup through the screen by clicking its time label, and expects the multiplayer screen
 * afterwards. The finally block puts back the font and language, closes the screen and deletes the
 * list.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.ButtonSetting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMultiplayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerListBackupsTest {
    @Test
    void backupAndGuardedRestore(@TempDir Path tmp) throws IOException {
        Path game = tmp.resolve("servers.dat"), dir = tmp.resolve("backups");
        Files.createDirectories(dir);
        Files.write(game, new byte[] {1, 2});
        Path first = ServerListBackups.backup(game, dir, 20);
        // The content is the same as the first backup, so no new backup is made and null comes
        // back.
        assertNull(ServerListBackups.backup(game, dir, 20));
        Files.write(game, new byte[] {3});
        // "stale" is not the current file's hash, so the guarded restore throws IOException.
        assertThrows(IOException.class, () -> ServerListBackups.restore(game, dir, first, "stale"));
        // The hash of the file as it is now passes the guard.
        ServerListBackups.restore(game, dir, first, ServerListBackups.currentHash(game));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(game));
        // The replaced list was kept as a backup of its own.
        assertEquals(2, ServerListBackups.snapshots(dir).size());
    }

    @Test
    void changedListIsBackedUpAndRestoredFromTheScreen() throws IOException {
        Minecraft mc = TestGame.get();
        Module m = Console.module("serverbackups");
        m.setEnabled(true);
        Lang.force(false);
        // The menu font is switched for the test and put back in the finally block.
        String font = ClientModule.FONT_MENU.get();
        ClientModule.FONT_MENU.set("Minecraft");
        Path game = ServerListBackups.game();
        try {
            Files.write(game, new byte[] {7});
            // Within these 100 ticks the module backs up the new list on its own.
            Console.run("tick 100");
            Path first = ServerListBackups.snapshots(ServerListBackups.directory()).get(0);
            assertArrayEquals(new byte[] {7}, Files.readAllBytes(first));
            Files.write(game, new byte[] {8});
            ((ButtonSetting) (Object) Console.setting(m, "open")).press();
            // The backup name starts with a 13-digit millisecond time. Formatted this way, it is
            // the label to click in the list.
            String label = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(Long.parseLong(first.getFileName().toString().substring(0, 13))));
            // The German button labels follow from Lang.force(false).
            Console.run("click " + label, "click Auswahl wiederherstellen", "click Wiederherstellung best\u00e4tigen");
            assertArrayEquals(new byte[] {7}, Files.readAllBytes(game));
            // After the confirmed restore the multiplayer list is shown again.
            assertTrue(mc.field_71462_r instanceof GuiMultiplayer, String.valueOf(mc.field_71462_r));
        } finally {
            ClientModule.FONT_MENU.set(font);
            Lang.force(null);
            m.setEnabled(false);
            mc.func_147108_a(null);
            // Deletes the list written into the game's directory for this test.
            Files.deleteIfExists(game);
        }
    }
}
