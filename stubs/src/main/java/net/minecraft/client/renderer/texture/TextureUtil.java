// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.texture.TextureUtil: texture ids and uploads, no GL behind them.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public class TextureUtil {
    private static int textures;

    /**
     * Ids count up from 1 here, while the game asks GL for a new texture name.
     */
    public static synchronized int func_110996_a() { return ++textures; }

    public static void func_147942_a(int texture) {}

    public static int func_110989_a(int texture, BufferedImage image, boolean blur, boolean clamp) { return texture; }

    public static void func_110991_a(int texture, int width, int height) {}

    public static void func_180600_a(int texture, int levels, int width, int height) {}

    public static void func_147955_a(int[][] mipmaps, int width, int height, int x, int y, boolean blur, boolean clamp) {}
}
