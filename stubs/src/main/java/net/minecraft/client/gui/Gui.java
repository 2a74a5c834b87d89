// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.Gui: the drawing helpers of every GUI; no renderer, so shapes draw nothing and text goes to the font renderer.
package net.minecraft.client.gui;

import net.minecraft.util.ResourceLocation;

public class Gui {
    public static final ResourceLocation field_110324_m = new ResourceLocation("textures/gui/icons.png");
    protected float field_73735_i;

    /**
     * The body is empty here, so no rectangle, gradient or textured quad is drawn, unlike
     * Minecraft, where these helpers render shapes.
     */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) { }

    public static void func_146110_a(int x, int y, float u, float v, int width, int height, float textureWidth, float textureHeight) { }

    public static void func_152125_a(int x, int y, float u, float v, int uWidth, int vHeight, int width, int height, float tileWidth, float tileHeight) { }

    protected void func_73733_a(int left, int top, int right, int bottom, int startColor, int endColor) { }

    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x - font.func_78256_a(text) / 2, y, color);
    }

    public void func_73729_b(int x, int y, int textureX, int textureY, int width, int height) { }
}
