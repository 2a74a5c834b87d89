/*
 * Turns an image file into the cape PNG. importFile bounds the source's size, decodes it with
 * ImageIO and re-encodes it through CosmeticImages.encode. It then replaces the target through a
 * temporary file in the target's own directory.
 */
package de.dranetor.modern.cosmetic;

import de.dranetor.modern.sync.CosmeticImages;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Imports an own cape picture as the PNG the wardrobe wears and the cosmetic sync shares. */
public final class CapeImage {
    private static final int MAX_SOURCE = 16 * 1024 * 1024;

    private CapeImage() {}

    /**
     * Reads any image ImageIO knows, shrinks it to at most 512×512 with the sync's own encoder and
     * writes it atomically, so a failed import leaves the previous cape in place.
     */
    public static void importFile(Path source, Path target) throws IOException {
        if (!Files.isRegularFile(source)) throw new IOException("Bilddatei nicht gefunden");
        BufferedImage image;
        try (InputStream in = Files.newInputStream(source)) {
            // Reading one byte past the 16 MiB limit detects an oversized file without loading all
            // of it.
            byte[] bytes = in.readNBytes(MAX_SOURCE + 1);
            if (bytes.length > MAX_SOURCE) throw new IOException("Bilddatei ist zu groß");
            image = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        }
        // ImageIO.read returns null when no reader knows the format, which is reported here as an
        // error.
        if (image == null) throw new IOException("Keine lesbare PNG-Datei");
        // encode hands back the PNG as Base64 text, so it is decoded back to bytes before writing.
        byte[] png = Base64.getDecoder().decode(CosmeticImages.encode(image).png());
        Files.createDirectories(target.toAbsolutePath().getParent());
        // The temporary file sits next to the target so the move can be atomic on the same file
        // system.
        Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), "cape-", ".tmp");
        try {
            Files.write(temp, png);
            try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }
}
