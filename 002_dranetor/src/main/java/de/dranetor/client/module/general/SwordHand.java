package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EnumPlayerModelParts;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * The first-person arm that carries the sword, drawn with the player's own skin as plain cuboids at
 * model pixel scale.
 */
final class SwordHand {

    /** Z offset of the arm in the hand transform. */
    static final float PALM_Z = -0.12F;

    static final class Face {
        final float[][] xyz;
        final float[] uv;
        final float[] normal;

        Face(float[][] xyz, float u, float v, float uu, float vv, float nx, float ny, float nz) {
            this.xyz = xyz;
            // Per-corner UVs on the 64px skin, with the u range mirrored.
            uv = new float[]{uu / 64f, v / 64f, u / 64f, v / 64f, u / 64f, vv / 64f, uu / 64f, vv / 64f};
            normal = new float[]{nx, ny, nz};
        }
    }

    /**
     * Index 0 is the 4-wide arm and index 1 the slim 3-wide arm, matching the narrow ? 1 : 0
     * lookup in render.
     */
    final static Face[][] BASE = {mesh(false, false), mesh(true, false)};
    final static Face[][] SLEEVE = {mesh(false, true), mesh(true, true)};

    private static Face[] mesh(boolean slim, boolean sleeve) {
        List<Face> out = new ArrayList<Face>();
        float width = slim ? 3 : 4;
        // The sleeve is 0.25 larger on every side, so it encloses the base arm instead of
        // overlapping it.
        float pad = sleeve ? 0.25f : 0;
        // Both widths end at x = 1: classic spans -3..1, slim spans -2..1.
        float x = slim ? -2 : -3;
        // Arm faces live in rows 16..31 of a 64px skin, sleeve faces in rows 32..47.
        float ty = sleeve ? 32 : 16;
        // Three stacked segments cover y -26..-2, -2..6 and 6..10. Texture rows ty+4..8, ty+4..12
        // and ty+12..16 are mapped onto them.
        sides(out, x - pad, x + width + pad, -26 - pad, -2, -2 - pad, 2 + pad, width, ty + 4, ty + 8);
        sides(out, x - pad, x + width + pad, -2, 6, -2 - pad, 2 + pad, width, ty + 4, ty + 12);
        sides(out, x - pad, x + width + pad, 6, 10 + pad, -2 - pad, 2 + pad, width, ty + 12, ty + 16);
        // One box over the whole height supplies the two end caps. Their UVs use rows ty..ty+4,
        // beside each other at u 44 and 44+width.
        float[][] c = box(x - pad, x + width + pad, -26 - pad, 10 + pad, -2 - pad, 2 + pad);
        out.add(new Face(new float[][]{c[5], c[4], c[0], c[1]}, 44, ty, 44 + width, ty + 4, 0, -1, 0));
        out.add(new Face(new float[][]{c[2], c[3], c[7], c[6]}, 44 + width, ty + 4, 44 + width * 2, ty, 0, 1, 0));
        return out.toArray(new Face[0]);
    }

    /** Cuboid corners: the four at {@code z}, then the four at {@code zz}. */
    private static float[][] box(float x, float xx, float y, float yy, float z, float zz) {
        return new float[][]{
                {x, y, z}, {xx, y, z}, {xx, yy, z}, {x, yy, z},
                {x, y, zz}, {xx, y, zz}, {xx, yy, zz}, {x, yy, zz}};
    }

    // The four side faces of one arm segment; the two ends are added once for the whole arm in mesh().
    private static void sides(List<Face> out, float x, float xx, float y, float yy, float z, float zz,
            float w, float v, float vv) {
        float[][] c = box(x, xx, y, yy, z, zz);
        // Side UV columns: the +x face at 44+w, the -x face at 40..44, the -z face at 44..44+w,
        // and the +z face after the +x face.
        out.add(new Face(new float[][]{c[5], c[1], c[2], c[6]}, 44 + w, v, 48 + w, vv, 1, 0, 0));
        out.add(new Face(new float[][]{c[0], c[4], c[7], c[3]}, 40, v, 44, vv, -1, 0, 0));
        out.add(new Face(new float[][]{c[1], c[0], c[3], c[2]}, 44, v, 44 + w, vv, 0, 0, -1));
        out.add(new Face(new float[][]{c[4], c[5], c[6], c[7]}, 48 + w, v, 48 + w * 2, vv, 0, 0, 1));
    }

    /** Draws the lit arm for {@code style}. */
    static void render(int style) {
        render(style, true);
    }

    /**
     * Draws the arm for {@code style}, lit or flat, and restores the texture, lighting and
     * rescale-normal state it found.
     */
    static void render(int style, boolean lit) {
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing is drawn without a player, or when func_82150_aj is true.
        if (mc.field_71439_g == null || mc.field_71439_g.func_82150_aj()) return;
        boolean narrow = "slim".equals(mc.field_71439_g.func_175154_l());
        // The state is read before anything changes, so the finally block can restore exactly what
        // was found.
        boolean tex = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        boolean light = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean shade = GL11.glIsEnabled(GL12.GL_RESCALE_NORMAL);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // The push is matched by the pop in finally, so an exception cannot leave the transform
        // changed.
        GlStateManager.func_179094_E();
        try {
            float scale = SwordMotion.armScale(style);
            GlStateManager.func_179109_b(SwordMotion.handX(style, narrow), SwordMotion.handY(style), PALM_Z);
            GlStateManager.func_179152_a(scale, scale, scale);
            GlStateManager.func_179098_w();
            if (lit) GlStateManager.func_179145_e(); else GlStateManager.func_179140_f();
            GlStateManager.func_179091_B();
            // The tint is reset to white so the skin colours are not tinted.
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.func_110434_K().func_110577_a(mc.field_71439_g.func_110306_p());
            faces(BASE[narrow ? 1 : 0]);
            // The sleeve is only drawn when the player shows the right sleeve.
            if (mc.field_71439_g.func_175148_a(EnumPlayerModelParts.RIGHT_SLEEVE)) {
                faces(SLEEVE[narrow ? 1 : 0]);
            }
        } finally {
            // The texture bound before the call is rebound, so later drawing is unaffected by the
            // skin bind.
            GlStateManager.func_179144_i(previous);
            if (!tex) GlStateManager.func_179090_x();
            if (light) GlStateManager.func_179145_e(); else GlStateManager.func_179140_f();
            if (!shade) GlStateManager.func_179101_C();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            GlStateManager.func_179121_F();
        }
    }

    private static void faces(Face[] mesh) {
        // Textured quads with normals, one per face.
        WorldRenderer buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181710_j);
        for (Face face : mesh) {
            for (int i = 0; i < 4; i++) {
                // Each vertex gives position, UV and normal in that order before it ends.
                buffer.func_181662_b(face.xyz[i][0], face.xyz[i][1], face.xyz[i][2])
                        .func_181673_a(face.uv[i * 2], face.uv[i * 2 + 1])
                        .func_181663_c(face.normal[0], face.normal[1], face.normal[2])
                        .func_181675_d();
            }
        }
        // Only this call submits the buffered quads.
        Tessellator.func_178181_a().func_78381_a();
    }
}
