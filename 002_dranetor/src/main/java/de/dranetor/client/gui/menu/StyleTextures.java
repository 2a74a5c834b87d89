/*
 * Builds two small repeating textures in memory and uploads each to OpenGL the first time it is
 * requested, caching the texture id in a static field. The grain texture mixes fixed-seed fine
 * noise with bilinearly smoothed coarse noise, squeezed close to mid grey. The dot texture is
 * white with one soft dot in the centre. Both are set to repeat so they can tile a surface.
 */
package de.dranetor.client.gui.menu;

import java.awt.image.BufferedImage;
import java.util.Random;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.TextureUtil;

import org.lwjgl.opengl.GL11;

/**
 * Kleine gekachelte Texturen fuer die Hinterlegung, prozedural erzeugt und beim ersten Zugriff hochgeladen.
 */
final class StyleTextures
{
    /**
     * -1 means not uploaded yet; after the first call the id is reused and never regenerated.
     */
    private static int noise = -1, dots = -1;

    private StyleTextures()
    {
    }

    /** Nahtlos kachelbares Koernungsrauschen in Mittelgrau. */
    static int noise()
    {
        if (noise < 0) {
            // The upload makes GL calls, so the first call needs a current OpenGL context.
            noise = upload(makeNoise(160));
        }
        return noise;
    }

    /** Halbtonpunkt-Kachel: ein weicher Punkt in der Mitte, generiert statt geladen. */
    static int dots()
    {
        if (dots < 0) {
            dots = upload(makeDots(22));
        }
        return dots;
    }

    private static int upload(BufferedImage img)
    {
        // The texture parameters below apply to whatever texture is bound to GL_TEXTURE_2D, so
        // they depend on this id being bound first.
        int id = GL11.glGenTextures();
        TextureUtil.func_110989_a(id, img, true, false);
        GlStateManager.func_179144_i(id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        return id;
    }

    /**
     * Weiches Rauschen: Feinkorn, mit bilinear interpoliertem Grobrauschen gemischt und eng um Mittelgrau gestaucht.
     */
    private static BufferedImage makeNoise(int size)
    {
        // A fixed seed gives the same grain pattern on every run.
        Random r = new Random(0x55);
        float[] fine = new float[size * size];
        for (int i = 0; i < fine.length; i++) {
            fine[i] = r.nextFloat();
        }
        // One coarse cell per 4 pixels, so a size of 160 gives a 40 by 40 grid.
        int coarseN = size / 4;
        float[] coarse = new float[coarseN * coarseN];
        for (int i = 0; i < coarse.length; i++) {
            coarse[i] = r.nextFloat();
        }
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Bilinear ueber das grobe Gitter: feste Verlaeufe statt blockiger Stufen.
                float fx = x / 4F, fy = y / 4F;
                // Wrapping x1 and y1 with modulo makes the last column and row blend back into the
                // first, which keeps the tile seamless.
                int x0 = (int)fx, y0 = (int)fy, x1 = (x0 + 1) % coarseN, y1 = (y0 + 1) % coarseN;
                float tx = fx - x0, ty = fy - y0;
                float c = lerp(lerp(coarse[y0 * coarseN + x0], coarse[y0 * coarseN + x1], tx),
                               lerp(coarse[y1 * coarseN + x0], coarse[y1 * coarseN + x1], tx), ty);
                float v = fine[y * size + x] * 0.65F + c * 0.35F;
                // Contrast is cut to 9 percent around 0.5: v = 0 gives 116 and v = 1 gives 139.
                int g = Math.round((0.5F + (v - 0.5F) * 0.09F) * 255F);
                img.setRGB(x, y, 0xFF000000 | (g << 16) | (g << 8) | g);
            }
        }
        return img;
    }

    private static float lerp(float a, float b, float t)
    {
        return a + (b - a) * t;
    }

    private static BufferedImage makeDots(int size)
    {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // With size 22 the centre is at 11; pixel centres sit half a pixel off, so the nearest
        // four pixels are about 0.71 away.
        float c = size / 2F;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float d = (float)Math.hypot(x + 0.5F - c, y + 0.5F - c);
                // Alpha is full within 0.5 and falls linearly to zero at 1.6, so a pixel at 0.71
                // gets about 0.81 before scaling.
                float a = d <= 0.5F ? 1F : d >= 1.6F ? 0F : 1F - (d - 0.5F) / 1.1F;
                // The peak alpha byte is round(0.07 * 255) = 18, so the dot stays a faint white
                // overlay.
                img.setRGB(x, y, (Math.round(a * 0.07F * 255F) << 24) | 0x00FFFFFF);
            }
        }
        return img;
    }
}
