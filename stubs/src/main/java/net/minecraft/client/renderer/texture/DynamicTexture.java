// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.texture.DynamicTexture: a texture whose ARGB pixels the code writes;
// the pixel array is kept, uploading does nothing.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

import net.minecraft.client.resources.IResourceManager;

public class DynamicTexture extends AbstractTexture {
    private final int[] pixels;
    private final int width;
    private final int height;

    public DynamicTexture(BufferedImage image) {
        this(image.getWidth(), image.getHeight());
        image.getRGB(0, 0, width, height, pixels, 0, width);
    }

    public DynamicTexture(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    @Override
    public void loadTexture(IResourceManager manager) {}

    /**
     * Empty here, while the game uploads the pixel array to its GL texture.
     */
    public void func_110564_a() {}

    public int[] func_110565_c() { return pixels; }
}
