/*
 * Draws every artwork layer of a theme, back to front, onto one RGB canvas and hands the canvas to
 * PhotoImage.save under a name built from the theme. Each layer is stretched to the full canvas,
 * so later layers cover earlier ones. The method returns the path that save reports.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.module.general.PhotoImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Composites a theme's layered artwork into one 2560x1440 image and saves it
 * as a wallpaper file. The back layer is required; the others are optional.
 */
final class ThemeWallpaper {
    private static final int SOURCE_WIDTH = 2560;
    private static final int SOURCE_HEIGHT = 1440;
    /**
     * Array order is draw order. Only the first entry must exist.
     */
    private static final String[] LAYERS = {"hinten.jpg", "mitte.png", "vorne.png"};

    private ThemeWallpaper() {}

    static Path write(String theme, Path directory) throws IOException {
        BufferedImage source = new BufferedImage(SOURCE_WIDTH, SOURCE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D gfx = source.createGraphics();
        try {
            gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            for (String layer : LAYERS) {
                String resource = "/assets/bwclient/textures/backgrounds/exklusiv/" + theme + "/" + layer;
                try (InputStream in = ThemeWallpaper.class.getResourceAsStream(resource)) {
                    // A missing optional layer is skipped. A missing back layer falls through with
                    // a null stream, so image stays null and the exception below is thrown.
                    if (in == null && !"hinten.jpg".equals(layer)) {
                        continue;
                    }
                    BufferedImage image = in == null ? null : ImageIO.read(in);
                    if (image == null) {
                        // Also reached when ImageIO.read returns null because no reader accepts
                        // the stream.
                        throw new IOException("Missing or invalid theme artwork: " + resource);
                    }
                    // Layers of any size are scaled to 2560x1440, using the bicubic hint set
                    // above.
                    gfx.drawImage(image, 0, 0, source.getWidth(), source.getHeight(), null);
                }
            }
        } finally {
            // Runs even when a layer throws. The exception then propagates and nothing is saved.
            gfx.dispose();
        }
        return PhotoImage.save(source, directory.toFile(), "Ascend-" + theme).toPath();
    }
}
