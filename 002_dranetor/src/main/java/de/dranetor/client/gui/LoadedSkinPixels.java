/*
 * Returns the pixels of a skin texture as a BufferedImage, trying four sources in order. First, a
 * downloaded texture's own image is found by reflection and returned uncached. Then comes a
 * 32-entry cache, then the int data of a DynamicTexture, then decoding the resource through
 * ImageIO. Only images 64 wide and 32 or 64 high are accepted, and clear() empties the cache and
 * bumps a revision counter.
 */
package de.dranetor.client.gui;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ThreadDownloadImageData;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.ITextureObject;
import net.minecraft.util.ResourceLocation;

/** Liest Skin-Pixel aus geladenen Texturen oder Ressourcen und hält bis zu 32 davon im Cache. */
public final class LoadedSkinPixels {
    /**
     * Access order plus removeEldestEntry makes this a least-recently-used cache holding at most
     * 32 images. A get also refreshes an entry's age.
     */
    private static final Map<ResourceLocation, BufferedImage> resources = new LinkedHashMap<ResourceLocation, BufferedImage>(32, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<ResourceLocation, BufferedImage> e) { return size() > 32; }
    };
    /**
     * searched is set before the field scan, so a failed scan is not repeated and pixels stays
     * null.
     */
    private static Field pixels; private static boolean searched; private static int revision;

    public static int revision() { return revision; }

    private LoadedSkinPixels() { }

    public static BufferedImage get(ResourceLocation location) {
        Minecraft mc = Minecraft.func_71410_x();
        ITextureObject texture = mc.func_110434_K().func_110581_b(location);
        if (texture instanceof ThreadDownloadImageData) {
            try {
                // The first declared BufferedImage field is taken; an image that is not 64 wide
                // and 32 or 64 high falls through to the other sources.
                if (!searched) { searched = true; for (Field field : ThreadDownloadImageData.class.getDeclaredFields()) if (field.getType() == BufferedImage.class) { pixels = field; pixels.setAccessible(true); break; } }
                BufferedImage image = pixels == null ? null : (BufferedImage) pixels.get(texture);
                if (valid(image)) return image;
            } catch (ReflectiveOperationException ignored) { }
        }

        BufferedImage cached = resources.get(location);
        if (cached != null) return cached;
        if (texture instanceof DynamicTexture) {
            int[] data = ((DynamicTexture) texture).func_110565_c();
            // 4096 or 2048 ints mean 64×64 or 64×32, and the height comes from length / 64.
            if (data.length == 64 * 64 || data.length == 64 * 32) {
                BufferedImage image = new BufferedImage(64, data.length / 64,
                        BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, 64, image.getHeight(), data, 0, 64);
                resources.put(location, image);
                return image;
            }
        }

        try (InputStream input = mc.func_110442_L().func_110536_a(location).func_110527_b();
                ImageInputStream imageStream = ImageIO.createImageInputStream(input)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageStream);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(imageStream);
                    // Size is read from the header before decoding, so other sizes are never fully
                    // read or cached. Any failure, including a missing resource, ends in null.
                    if (reader.getWidth(0) == 64 && (reader.getHeight(0) == 32
                            || reader.getHeight(0) == 64)) {
                        BufferedImage image = reader.read(0);
                        resources.put(location, image);
                        return image;
                    }
                } finally {
                    reader.dispose();
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    public static boolean valid(BufferedImage image) {
        return image != null && image.getWidth() == 64
                && (image.getHeight() == 64 || image.getHeight() == 32);
    }

    /**
     * Callers can compare revision() with a stored value to notice that cached images were
     * dropped.
     */
    public static void clear() { resources.clear(); revision++; }
}
