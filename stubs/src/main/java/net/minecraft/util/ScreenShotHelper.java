// Stand-in for Minecraft 1.8.9's net.minecraft.util.ScreenShotHelper: taking a screenshot; there is no renderer and so no picture, so every shot fails.
package net.minecraft.util;

import java.io.File;

import net.minecraft.client.shader.Framebuffer;

public class ScreenShotHelper {
    public static IChatComponent func_148259_a(File gameDirectory, String name, int width, int height, Framebuffer buffer) {
        return new ChatComponentTranslation("screenshot.failure", "no renderer");
    }
}
