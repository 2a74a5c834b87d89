/*
 * Turns size index 0, 1 or 2 into 16:9 photo dimensions and a 1.5× larger render size. It
 * bicubically scales a render of exactly that size down to the photo and writes it as a PNG. The
 * write goes to a temporary file that is then moved to a timestamped name.
 */
package de.dranetor.client.module.general;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Scales supersampled renders down to exact 16:9 photos at 1080p, 1440p or 2160p and saves them as PNG. */
public final class PhotoImage {
    private PhotoImage() { }
    public static final int[] HEIGHTS = {1080, 1440, 2160};

    /**
     * Out-of-range indexes are clamped: -1 becomes 0 (1080) and 5 becomes 2 (2160).
     */
    public static int height(int size) { return HEIGHTS[Math.max(0, Math.min(2, size))]; }
    public static int width(int size) { return height(size) * 16 / 9; }
    /**
     * Example: size 1 gives a 2560×1440 photo from a 3840×2160 render, and size 2 gives 3840×2160
     * from 5760×3240.
     */
    public static int renderWidth(int size) { return width(size) * 3 / 2; }
    public static int renderHeight(int size) { return height(size) * 3 / 2; }
    /** Whether the supersampled render size fits within the given limit. */
    public static boolean supported(int size, int limit) {
        // With a limit of 4096, sizes 0 and 1 fit, but size 2 fails because its render width is
        // 5760.
        return renderWidth(size) <= limit && renderHeight(size) <= limit;
    }

    public static BufferedImage downsample(BufferedImage source, int size) {
        if (source.getWidth() != renderWidth(size) || source.getHeight() != renderHeight(size))
            throw new IllegalArgumentException("Photo render size");
        // `TYPE_INT_RGB` has no alpha channel, so any transparency in the render is dropped.
        BufferedImage result = new BufferedImage(width(size), height(size), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(source, 0, 0, result.getWidth(), result.getHeight(), null);
        } finally { g.dispose(); }
        return result;
    }

    public static File save(BufferedImage image, File folder) throws Exception {
        return save(image, folder, "Ascend");
    }

    public static File save(BufferedImage image, File folder, String prefix) throws IOException {
        Path dir = folder.toPath(); Files.createDirectories(dir);
        // The temp file sits in the target folder so the move stays on one file system.
        Path tmp = Files.createTempFile(dir, ".ascend-photo-", ".tmp");
        // Eight characters of a random UUID keep two saves in the same second from getting the
        // same name.
        Path result = dir.resolve(prefix + "-" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + "-" + UUID.randomUUID().toString().substring(0, 8) + ".png");
        try {
            if (!ImageIO.write(image, "png", tmp.toFile())) throw new IOException("PNG writer unavailable");
            // Falls back to a plain move when atomic moves are unsupported. Neither move replaces
            // an existing file.
            try { Files.move(tmp, result, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(tmp, result); }
            return result.toFile();
        } finally { Files.deleteIfExists(tmp); }
    }
}
