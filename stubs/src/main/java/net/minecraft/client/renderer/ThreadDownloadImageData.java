// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.ThreadDownloadImageData: a downloaded texture holding its image.
package net.minecraft.client.renderer;

import java.awt.image.BufferedImage;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.IResourceManager;

public class ThreadDownloadImageData extends AbstractTexture {
    private BufferedImage image;

    public ThreadDownloadImageData(BufferedImage image) { this.image = image; }

    @Override
    public void loadTexture(IResourceManager manager) {}
}
