/*
 * Builds two small textures in memory, a feather and a shaded pixel block, and registers each with
 * the texture manager the first time it is requested. Both generators use fixed Random seeds, so
 * the images come out the same on every run. The feather carries an opaque white corner so that
 * callers can draw solid colour from the same texture through SOLID_U and SOLID_V.
 */
package de.dranetor.client.module.general;

import java.awt.image.BufferedImage;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

/** Small procedural sprites. */
final class CosmeticTextures {
    private static ResourceLocation feather;
    private static ResourceLocation pixel;
    /** Texture coordinates inside the solid white corner of the feather texture. */
    static final float SOLID_U = 32F / 4096F, SOLID_V = 8F / 4096F;

    private CosmeticTextures() { }

    /**
     * The image is built and registered only on the first call; later calls return the cached
     * location. This is not synchronized, so it relies on being called from one thread.
     */
    static ResourceLocation feather() {
        if (feather == null) feather = Minecraft.func_71410_x().func_110434_K().func_110578_a(
                "bwfeather", new DynamicTexture(makeFeather()));
        return feather;
    }

    static ResourceLocation pixel() {
        if (pixel == null) pixel = Minecraft.func_71410_x().func_110434_K().func_110578_a(
                "bwpixel", new DynamicTexture(makePixel()));
        return pixel;
    }

    /**
     * Each pixel gets its alpha from its distance to the feather outline and its gray level from
     * noisy diagonal stripes, a central shaft and darkening toward the rim.
     */
    private static BufferedImage makeFeather() {
        int width = 64, height = 256;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The fixed seed makes the stripe noise the same every time.
        Random random = new Random(7L);
        for (int y = 0; y < height; y++) {
            double vertical = (double)y / height;
            // The half width follows a sine over the height, so the feather is narrow at both
            // ends, and it shrinks slightly toward the bottom rows.
            double halfWidth = 0.5 * Math.sin(Math.PI * Math.min(1D, vertical * 1.15 + 0.08)) *
                    (0.75 + 0.25 * (1D - vertical));
            for (int x = 0; x < width; x++) {
                double lateral = (double)x / (width - 1) - 0.5;
                double edge = Math.abs(lateral) / Math.max(0.001, halfWidth);
                // Alpha fades over the outer sixth of the half width: with edge 0.9, (1 - 0.9) * 6
                // = 0.6 gives alpha 153, and any edge of 5/6 or less is fully opaque.
                int alpha = edge > 1D ? 0 : (int)(255D * Math.min(1D, (1D - edge) * 6D));
                double stripes = Math.sin(vertical * 90D - Math.abs(lateral) * 30D + random.nextDouble() * 0.6);
                int gray = 200 + (int)(35D * stripes);
                // A thin opaque white column down the middle, reaching slightly past the outline
                // and stopping before the last 7% of rows.
                boolean shaft = Math.abs(lateral) < 0.025 && edge < 1.2 && vertical < 0.93;
                if (shaft) {
                    gray = 255;
                    alpha = 255;
                }
                double rim = Math.min(1D, edge);
                // Darkens by up to 22% toward the rim and brightens by up to 18 toward the bottom;
                // the clamp that follows keeps the value within one byte.
                gray = (int)(gray * (1D - 0.22 * rim * rim) + vertical * 18D);
                gray = Math.max(0, Math.min(255, gray));
                image.setRGB(x, y, (alpha << 24) | (gray << 16) | (gray << 8) | gray);
            }
        }
        // Opaque white corner, sampled through SOLID_U/SOLID_V.
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) image.setRGB(x, y, 0xFFFFFFFF);
        return image;
    }

    /**
     * A 16 by 16 opaque block with gray noise from 205 to 254.
     */
    private static BufferedImage makePixel() {
        int size = 16;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(3L);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int gray = 205 + random.nextInt(50);
            // Border pixels are 45 darker, giving a framed look.
            if (x == 0 || y == 0 || x == size - 1 || y == size - 1) gray -= 45;
            image.setRGB(x, y, 0xFF000000 | (gray << 16) | (gray << 8) | gray);
        }
        // Pixel (0,0) is forced to pure white, overriding its darker border value.
        image.setRGB(0, 0, 0xFFFFFFFF);
        return image;
    }
}
