/*
 * Installs a resource pack bundled in the jar into the texture pack folder, and switches it on or
 * off through TexturePacks. apply copies the pack only when turning it on. It then reports whether
 * the active state matches the request. install writes to a temporary file in the target folder
 * first and then moves it to the final name.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.BwLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class DefaultTexturePack {
    public static final String FILE_NAME = "Ascend_Dewier_Mix_v2.zip";
    private static final String RESOURCE = "/assets/bwclient/packs/ascend-dewier-mix.zip";

    private DefaultTexturePack() {
    }

    public static boolean active() {
        return TexturePacks.isActive(FILE_NAME);
    }

    public static boolean apply(boolean on) {
        try {
            if (on) {
                install(TexturePacks.dir());
                if (!active()) TexturePacks.setActive(FILE_NAME, true);
            } else if (active()) {
                TexturePacks.setActive(FILE_NAME, false);
            }
            // Returns true only when the pack ended in the requested state; any exception is
            // logged and reported as false.
            return active() == on;
        } catch (Exception error) {
            BwLog.LOG.warn("Standard-Texturenpaket konnte nicht "
                    + (on ? "aktiviert" : "deaktiviert") + " werden", error);
            return false;
        }
    }

    static void install(File directory) throws IOException {
        File target = new File(directory, FILE_NAME);
        // An existing file under FILE_NAME is kept as it is, so the bundled copy is written at
        // most once into a given folder.
        if (target.isFile()) return;
        Files.createDirectories(directory.toPath());
        // Writing to a temporary file in the same folder keeps a partly copied pack from ever
        // appearing under the final name.
        Path temporary = Files.createTempFile(directory.toPath(), "ascend-dewier-", ".tmp");
        try {
            try (InputStream in = DefaultTexturePack.class.getResourceAsStream(RESOURCE);
                 OutputStream out = Files.newOutputStream(temporary)) {
                if (in == null) {
                    throw new IOException("Mitgeliefertes Standard-Texturenpaket fehlt");
                }
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) >= 0) if (count > 0) out.write(buffer, 0, count);
            }
            try {
                Files.move(temporary, target.toPath());
            } catch (FileAlreadyExistsException exists) {
                // Ziel existiert schon; die temporäre Datei wird unten entfernt.
            }
        } finally {
            // Also runs after a successful move; the temporary path is then gone, so nothing is
            // deleted.
            Files.deleteIfExists(temporary);
        }
        // Reached only on a fresh install, because an existing target returns before this point.
        Minecraft.func_71410_x().func_110438_M().func_110611_a();
    }
}
