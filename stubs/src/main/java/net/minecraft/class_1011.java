// Stand-in for the current Minecraft's net.minecraft.class_1011 (intermediary name): an image in memory (ARGB pixels), read from PNG.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    /**
     * clear is ignored: pixels start zero even when false, unlike Minecraft.
     */
    public class_1011(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) throw new IOException("Not a readable image");
        class_1011 image = new class_1011(read.getWidth(), read.getHeight(), false);
        read.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public static class_1011 method_49277(byte[] png) throws IOException { return method_4309(new ByteArrayInputStream(png)); }

    public int method_4307() { return width; }
    public int method_4323() { return height; }
    public int method_61940(int x, int y) { return pixels[y * width + x]; }
    public void method_4305(int x, int y, int argb) { pixels[y * width + x] = argb; }

    /**
     * Frees nothing; Minecraft's close frees native memory.
     */
    @Override public void close() { }
}
