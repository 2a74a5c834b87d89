/*
 * Tints images by taking each pixel's brightest channel as its intensity and scaling a chosen
 * colour by it, while keeping the original alpha. colorize and copyPixels apply this per-pixel
 * rule to whole images, and flap supplies a sine wing angle.
 */
package de.dranetor.client.module.general;

import java.awt.image.BufferedImage;

/** Tinting helpers for cosmetic textures. */
public final class CosmeticTint {
    private CosmeticTint() { }

    /**
     * Tinting with white turns each pixel into a gray equal to its brightest channel.
     */
    public static BufferedImage grayscale(BufferedImage source) {
        return colorize(source, 0xFFFFFF);
    }

    public static BufferedImage colorize(BufferedImage source, int rgb) {
        BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < source.getHeight(); y++) for (int x = 0; x < source.getWidth(); x++)
            image.setRGB(x, y, pixel(source.getRGB(x, y), rgb));
        return image;
    }

    /**
     * For example, a pixel with channels 128, 64 and 32 tinted with 0xFF0000 gives red 255 * 128 /
     * 255 = 128 and zero green and blue.
     */
    public static int pixel(int argb, int rgb) {
        int value = Math.max((argb >> 16) & 0xFF, Math.max((argb >> 8) & 0xFF, argb & 0xFF));
        int red = ((rgb >> 16) & 0xFF) * value / 255;
        int green = ((rgb >> 8) & 0xFF) * value / 255;
        int blue = (rgb & 0xFF) * value / 255;
        return (argb & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    /**
     * destination must hold at least width times height entries. A negative rgb copies the pixels
     * untouched, so a colour with its top bit set also skips the tint.
     */
    public static void copyPixels(BufferedImage source, int rgb, int[] destination) {
        source.getRGB(0, 0, source.getWidth(), source.getHeight(), destination, 0, source.getWidth());
        if (rgb >= 0) for (int i = 0; i < destination.length; i++) destination[i] = pixel(destination[i], rgb);
    }

    /** Wing flap angle; the amplitude grows with movement. */
    public static float flap(float time, float movement) {
        // Movement is clamped to 0 to 1, so the amplitude runs from 5 to 24; movement 0.5 gives 5
        // + 9.5 = 14.5.
        return (float)Math.sin(time * 5F) *
                (5F + 19F * Math.max(0F, Math.min(1F, movement)));
    }
}
