/*
 * Static helpers for reading a whole file as UTF-8 text and for replacing a file's content through
 * a sibling .tmp file followed by a move. Both methods pass I/O errors up to the caller.
 */
package de.dranetor.client.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Liest und schreibt die JSON-Dateien des Clients als UTF-8-Text. Reines Java, denn beide Teile
 * (Forge und Fabric) nutzen es.
 */
public final class JsonFiles {
    private JsonFiles() {
    }

    /** Ganzer Dateiinhalt als UTF-8-Text. */
    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Schreibt über eine temporäre Datei neben dem Ziel und verschiebt sie dann darauf, sodass
     * Leser nur die alte oder die neue Datei sehen. Fehlende Ordner werden angelegt; bei einem
     * Fehler bleibt das Ziel unverändert und die temporäre Datei wird entfernt.
     */
    public static void writeAtomic(File file, String text) throws IOException {
        // The absolute path is used so that a bare file name still has a parent directory for the
        // temporary file.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        // The temporary file sits in the same directory, so the move stays on one file system; an
        // existing file of that name is overwritten by the write.
        Path tmp = new File(dir, file.getName() + ".tmp").toPath();
        try {
            Files.write(tmp, text.getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Without atomic moves on this file system the target is replaced in one step.
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is already gone and this does nothing;
            // after a failure it removes the partial write.
            Files.deleteIfExists(tmp);
        }
    }
}
