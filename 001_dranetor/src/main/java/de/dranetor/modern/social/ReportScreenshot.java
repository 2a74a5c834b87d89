/*
 * Picks the newest PNG in the game directory's screenshots folder and keeps its raw bytes. The
 * file is rejected unless it is small enough, starts with the PNG signature and an IHDR chunk, and
 * has acceptable dimensions. Instances come only from newest, and decode and writeTo both reuse
 * that one byte array.
 */
package de.dranetor.modern.social;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_1011;

public final class ReportScreenshot {
    private static final int MAX_BYTES = 12 * 1024 * 1024;
    private static final byte[] PNG_HEADER = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n',
            0, 0, 0, 13, 'I', 'H', 'D', 'R'};
    private final byte[] png;

    private ReportScreenshot(byte[] png) {
        this.png = png;
    }

    public static ReportScreenshot newest(Path gameDirectory) throws IOException {
        Path directory = gameDirectory.resolve("screenshots");
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Screenshotordner fehlt");
        Path latest;
        try (Stream<Path> files = Files.list(directory)) {
            // The newest modification time wins, and ties go to the later file name. A file whose
            // timestamp cannot be read counts as Long.MIN_VALUE, the oldest.
            latest = files
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .max(Comparator.comparingLong(ReportScreenshot::modified)
                            .thenComparing(Path::getFileName))
                    .orElseThrow(() -> new IOException("Kein Screenshot gefunden"));
        }
        try (InputStream in = Files.newInputStream(latest, LinkOption.NOFOLLOW_LINKS)) {
            // Reading one byte past MAX_BYTES (12,582,912) reveals an oversized file without
            // loading all of it. The 33-byte minimum is the signature plus a full IHDR chunk (8 +
            // 4 + 4 + 13 + 4).
            byte[] data = in.readNBytes(MAX_BYTES + 1);
            if (data.length < 33 || data.length > MAX_BYTES
                    || !Arrays.equals(data, 0, PNG_HEADER.length, PNG_HEADER, 0, PNG_HEADER.length))
                throw new IOException("Ungültiges oder zu großes PNG");
            // Width and height follow directly after the IHDR chunk type
            ByteBuffer header = ByteBuffer.wrap(data);
            // ByteBuffer reads big-endian, as PNG stores these values. Each side passes at 8192,
            // but 8192×8192 gives 67,108,864 pixels and is rejected, while 3840×2160 gives
            // 8,294,400 and is accepted.
            int width = header.getInt(16);
            int height = header.getInt(20);
            if (width <= 0 || height <= 0 || width > 8192 || height > 8192
                    || (long) width * height > 16_000_000L)
                throw new IOException("Screenshot-Auflösung ist zu groß");
            return new ReportScreenshot(data);
        }
    }

    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException failure) {
            return Long.MIN_VALUE;
        }
    }

    public class_1011 decode() throws IOException {
        return class_1011.method_49277(png);
    }

    /**
     * Writes into the current zip entry, which the caller must already have opened.
     */
    void writeTo(ZipOutputStream out) throws IOException {
        out.write(png);
    }
}
