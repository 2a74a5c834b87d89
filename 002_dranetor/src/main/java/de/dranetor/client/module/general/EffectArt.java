/*
 * Loads the bundled effect atlas and catalog and draws single atlas cells as textured quads,
 * either on screen or into a world buffer. A static initialiser reads the catalog JSON into a map
 * from effect key to cell index, and index and glyph look it up. bind loads the atlas image once
 * as a dynamic texture and binds it on every call. u and v turn a cell index into texture
 * coordinates, and DU and DV give the extent of one cell. draw binds the texture itself, but quad
 * only writes vertices, so its caller must bind first.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Bundled effect collection atlas.
 */
public final class EffectArt {

    public static final ResourceLocation ATLAS = new ResourceLocation("bwclient",
            "textures/effects/collection.png");

    /**
     * Filled once by the static initialiser. A later catalog entry with the same key replaces an
     * earlier one.
     */
    private static final Map<String, Integer> INDEX = new HashMap<String, Integer>();
    /**
     * Null until the first successful bind, so a failed load is tried again on the next call.
     */
    private static ResourceLocation texture;

    /** Width and height of one atlas cell in texture coordinates. */
    public static final double DU = 0.1171875;
    /**
     * These equal 120/1024 and 120/2048, which is 120 pixels of a 128-pixel cell in a 1024 by 2048
     * atlas. Together with the 4-pixel offset in u and v, this leaves a 4-pixel margin on each
     * side of a cell.
     */
    public static final double DV = 0.05859375;

    static {
        try {
            // A missing catalog or malformed JSON fails class initialisation, so no method of this
            // class can be used afterwards.
            try (Reader reader = new InputStreamReader(
                    EffectArt.class.getResourceAsStream("/assets/bwclient/textures/effects/catalog.json"),
                    "UTF-8")) {
                JsonArray array = new JsonParser().parse(reader).getAsJsonArray();
                Iterator<JsonElement> iterator = array.iterator();
                while (iterator.hasNext()) {
                    JsonObject o = iterator.next().getAsJsonObject();
                    INDEX.put(o.get("key").getAsString(), o.get("index").getAsInt());
                }
            }
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** Atlas index for an exact effect key; -1 when absent. */
    public static int index(String key) {
        Integer i = INDEX.get(key);
        return i == null ? -1 : i.intValue();
    }

    /** Atlas index of the glyph effect with the given name; -1 when absent. */
    public static int glyph(String prefixed) {
        return index("glyph-" + prefixed);
    }

    public static void bind() {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (texture == null) {
            try {
                try (InputStream resource = EffectArt.class.getResourceAsStream(
                        "/assets/bwclient/textures/effects/collection.png")) {
                    BufferedImage image = ImageIO.read(resource);
                    // ImageIO.read returns null when no reader can decode the stream, so that case
                    // is turned into an IOException here.
                    if (image == null) {
                        throw new IOException("Invalid effect atlas");
                    }
                    texture = minecraft.func_110434_K().func_110578_a("ascend_effects",
                            new DynamicTexture(image));
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Native effect atlas unavailable", ex);
            }
        }
        // Binds on every call, including the first, right after the texture is created.
        minecraft.func_110434_K().func_110577_a(texture);
    }

    public static double u(int index) {
        // Cells sit in rows of eight. For example, index 10 is column 2, so u = (256 + 4) / 1024 =
        // 0.25390625.
        return ((index % 8) * 128 + 4) / 1024.0;
    }

    public static double v(int index) {
        // The row is index / 8. For example, index 10 is row 1, so v = (128 + 4) / 2048 =
        // 0.064453125.
        return ((index / 8) * 128 + 4) / 2048.0;
    }

    public static void draw(int index, float centerX, float centerY, float width, float height,
            float alpha, int rgb) {
        // Negative indices, the -1 that index() returns for unknown keys, and fully transparent
        // draws are skipped before any GL state changes.
        if (index < 0 || alpha <= 0.0F) {
            return;
        }
        // Saves the colour, enable, depth and current-colour state that the next lines change, and
        // restores it in the finally block.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT
                | GL11.GL_CURRENT_BIT);
        try {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Turns off depth writes so the quad does not hide what is drawn behind it later.
            GL11.glDepthMask(false);
            bind();
            // rgb is packed as 0xRRGGBB, so 0xFF8000 gives 1.0, about 0.502 and 0.0. Alpha is
            // clamped to 0..1.
            GL11.glColor4f(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F, (rgb & 255) / 255.0F,
                    Math.max(0.0F, Math.min(1.0F, alpha)));
            double left = u(index), top = v(index);
            // Corners go top-left, bottom-left, bottom-right, top-right, and the cell's top edge
            // lands at centerY minus half the height.
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2d(left, top);
            GL11.glVertex2f(centerX - width / 2.0F, centerY - height / 2.0F);
            GL11.glTexCoord2d(left, top + DV);
            GL11.glVertex2f(centerX - width / 2.0F, centerY + height / 2.0F);
            GL11.glTexCoord2d(left + DU, top + DV);
            GL11.glVertex2f(centerX + width / 2.0F, centerY + height / 2.0F);
            GL11.glTexCoord2d(left + DU, top);
            GL11.glVertex2f(centerX + width / 2.0F, centerY - height / 2.0F);
            GL11.glEnd();
        } finally {
            GL11.glPopAttrib();
        }
    }

    public static void quad(WorldRenderer w, int index,
            double centerX, double centerY, double centerZ, double rightX, double rightY,
            double rightZ, double upX, double upY, double upZ, int rgb, float alpha) {
        // The right and up vectors are half extents, so the corners are center ± right ± up. The
        // cell's top row maps to the +up edge.
        double left = u(index), top = v(index);
        float red = ((rgb >> 16) & 255) / 255.0F;
        float green = ((rgb >> 8) & 255) / 255.0F;
        float blue = (rgb & 255) / 255.0F;
        // Each vertex gives position, texture coordinate and colour in that order, so the buffer
        // the caller began must expect that layout.
        w.func_181662_b(centerX - rightX - upX, centerY - rightY - upY, centerZ - rightZ - upZ)
                .func_181673_a(left, top + DV).func_181666_a(red, green, blue, alpha)
                .func_181675_d();
        w.func_181662_b(centerX + rightX - upX, centerY + rightY - upY, centerZ + rightZ - upZ)
                .func_181673_a(left + DU, top + DV)
                .func_181666_a(red, green, blue, alpha).func_181675_d();
        w.func_181662_b(centerX + rightX + upX, centerY + rightY + upY, centerZ + rightZ + upZ)
                .func_181673_a(left + DU, top).func_181666_a(red, green, blue, alpha)
                .func_181675_d();
        w.func_181662_b(centerX - rightX + upX, centerY - rightY + upY, centerZ - rightZ + upZ)
                .func_181673_a(left, top).func_181666_a(red, green, blue, alpha).func_181675_d();
    }

    private EffectArt() {
    }
}
