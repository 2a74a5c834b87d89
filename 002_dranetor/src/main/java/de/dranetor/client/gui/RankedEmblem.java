/*
 * Builds one static triangle mesh at class load and redraws it each frame as a shaded 3D badge.
 * The mesh has a beveled octagonal shield, three raised chevrons and two mirrored pairs of wings
 * that show only from certain tiers. Every instance shares the static VERTICES and FACES lists,
 * and its own per-vertex and per-face arrays are sized from them, which works because class
 * initialization finishes before any instance exists. draw first calls project, which eases yaw
 * and pitch toward a pointer-driven target, projects each vertex with a simple perspective and
 * sorts faces back to front. draw then emits flat-shaded, depth-ordered triangles through the
 * Tessellator.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.Ranked;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/**
 * Small client-owned model rendered as beveled 3D geometry. It has deterministic depth sorting and fixed
 * directional lighting; no item entity or world transform is required.
 */
final class RankedEmblem {

    /**
     * A triangle made of three VERTICES indices. material picks the color role in draw (0 side, 1
     * rim, 2 inset, anything else symbol), and tier is the lowest requested tier at which the face
     * is drawn. The unit normal is computed once from the model-space vertices.
     */
    private static final class Face {

        final int a;

        final int b;

        final int c;

        final int material;

        final int tier;

        final float nx;

        final float ny;

        final float nz;

        Face(final int a, final int b, final int c, final int material, final int tier) {

            this.a = a;

            this.b = b;

            this.c = c;

            this.material = material;

            this.tier = tier;

            // The vertices must already be in VERTICES, which is why each face is added only after
            // its vertices.
            final float[] p = VERTICES.get(a);
            final float[] q = VERTICES.get(b);
            final float[] r = VERTICES.get(c);

            final float ux = q[0] - p[0];
            final float uy = q[1] - p[1];
            final float uz = q[2] - p[2];
            final float vx = r[0] - p[0];
            final float vy = r[1] - p[1];
            final float vz = r[2] - p[2];

            // This is the cross product (q - p) x (r - p), so the normal's direction follows the
            // a, b, c winding.
            float x = uy * vz - uz * vy;
            float y = uz * vx - ux * vz;
            float z = ux * vy - uy * vx;

            final float len = (float) Math.sqrt(x * x + y * y + z * z);

            this.nx = x / len;

            this.ny = y / len;

            this.nz = z / len;

        }

    }

    private static final List<float[]> VERTICES = new ArrayList<>();

    private static final List<Face> FACES = new ArrayList<>();

    /**
     * Indices of the eight front inset-ring vertices (scale 0.74, z 0.22), exposed to the package.
     */
    static final int[] INSET;

    /**
     * Eight outline points spanning about ±0.82 in x and -1 to 1.02 in y; ring scales them and
     * places them at a single depth.
     */
    private static final float[][] OUTLINE = {

            { 0.00F, -1.00F }, { 0.69F, -0.72F }, { 0.82F, -0.10F }, { 0.64F, 0.57F }, { 0.00F, 1.02F }, { -0.64F, 0.57F }, { -0.82F, -0.10F }, { -0.69F, -0.72F }

    };

    /**
     * Projected screen x, screen y and rotated depth per vertex, indexed like VERTICES and
     * rewritten by every project call.
     */
    final float[] x = new float[VERTICES.size()];

    final float[] y = new float[VERTICES.size()];

    final float[] z = new float[VERTICES.size()];

    /**
     * order holds face indices sorted by ascending average depth in depths, so the farthest faces
     * are drawn first.
     */
    private final int[] order = new int[FACES.size()];

    private final float[] depths = new float[FACES.size()];

    /**
     * Yaw and pitch in radians start at the rest pose, so a still model never eases.
     */
    float yaw = -0.12F;

    float pitch = -0.08F;

    /**
     * Time of the last project call; zero means never projected, which makes the first call snap
     * to its target.
     */
    private long previousAt;

    /**
     * VERTICES only grows, so the returned index stays valid for the faces that refer to it.
     */
    private static int vertex(final float x, final float y, final float z) {

        VERTICES.add(new float[] { x, y, z });

        return VERTICES.size() - 1;

    }

    private static void face(final int a, final int b, final int c, final int material, final int tier) {

        FACES.add(new Face(a, b, c, material, tier));

    }

    private static int[] ring(final float scale, final float z) {

        final int[] result = new int[OUTLINE.length];

        for (int i = 0; i < result.length; i++) {

            result[i] = vertex(OUTLINE[i][0] * scale, OUTLINE[i][1] * scale, z);

        }

        return result;

    }

    /**
     * Stitches two equal-length rings into a closed band: each segment becomes two triangles, and
     * j wraps the last segment back to the first, so eight points give 16 triangles.
     */
    private static void join(final int[] a, final int[] b, final int material, final int tier) {

        for (int i = 0; i < a.length; i++) {

            final int j = (i + 1) % a.length;

            face(a[i], a[j], b[j], material, tier);

            face(a[i], b[j], b[i], material, tier);

        }

    }

    /**
     * Makes a prism from a four-point shape: back and front copies at the two depths, a side band
     * of material 0 and a front cap of the given material. There is no back cap, and the caps use
     * only the first four points.
     */
    private static void extrude(final float[][] shape, final float back, final float front, final int material, final int tier) {

        final int[] a = new int[shape.length];

        final int[] b = new int[shape.length];

        for (int i = 0; i < a.length; i++) {

            float x = shape[i][0];

            float y = shape[i][1];

            // Chevron shapes (material 3) are scaled to 74% and moved by -0.06 in y before the
            // vertices are made.
            if (material == 3) {

                x *= 0.74F;

                y = y * 0.74F - 0.06F;

            }

            a[i] = vertex(x, y, back);

            b[i] = vertex(x, y, front);

        }

        // The side walls always use material 0, whatever the cap material.
        join(a, b, 0, tier);

        // Preserve the source winding for the two triangulated front caps.

        final float winding = (shape[1][0] - shape[0][0]) * (shape[2][1] - shape[0][1]) - (shape[1][1] - shape[0][1]) * (shape[2][0] - shape[0][0]);

        // For the right wing, (0.43)(0.47) - (-0.31)(0.31) = 0.298 > 0 takes this branch; the
        // mirrored left wing has negated x, gives -0.298 and takes the other branch, so both caps
        // still face the same way.
        if (winding > 0.0F) {

            face(b[0], b[1], b[2], material, tier);

            face(b[0], b[2], b[3], material, tier);

        } else {

            face(b[0], b[2], b[1], material, tier);

            face(b[0], b[3], b[2], material, tier);

        }

    }

    static {

        // The full-size back ring at z -0.22, the full-size rim at z 0.04 and the inset ring
        // shrunk to 0.74 at z 0.22 form the bevel.
        final int[] back = ring(1.00F, -0.22F);

        final int[] rim = ring(1.00F, 0.04F);

        final int[] front = ring(0.74F, 0.22F);

        INSET = front;

        // Tier -1 faces are drawn for any requested tier of -1 or higher; the outer band uses the
        // side tone and the bevel uses the rim tone.
        join(back, rim, 0, -1);

        join(rim, front, 1, -1);

        // The back fan lists its ring points in the reverse order of the front fan, so the two
        // caps face opposite ways.
        int c = vertex(0.0F, 0.0F, -0.22F);

        for (int i = 0; i < 8; i++) face(c, back[(i + 1) % 8], back[i], 0, -1);

        c = vertex(0.0F, 0.0F, 0.22F);

        for (int i = 0; i < 8; i++) face(c, front[i], front[(i + 1) % 8], 2, -1);

        // Three stacked chevrons built from geometry, without font glyphs or item rendering.

        for (int row = 0; row < 3; row++) {

            // Rows sit at y -0.42, -0.11 and 0.20 before extrude's scaling; their z range of 0.23
            // to 0.35 lies in front of the inset at 0.22.
            final float y = -0.42F + row * 0.31F;

            extrude(new float[][] {

                    { -0.43F, y + 0.26F }, { 0.00F, y }, { 0.00F, y + 0.17F }, { -0.43F, y + 0.43F }

            }, 0.23F, 0.35F, 3, -1);

            extrude(new float[][] {

                    { 0.00F, y }, { 0.43F, y + 0.26F }, { 0.43F, y + 0.43F }, { 0.00F, y + 0.17F }
            }, 0.23F, 0.35F, 3, -1);

        }

        // Separated wings: the inner pair from tier 3, the outer pair from tier 5.
        for (final int side : new int[] {

                -1, 1
        }) {

            // side is -1 or 1 and mirrors each wing in x; both wing pairs sit near the rim's
            // depth, at z -0.13 to 0.02.
            extrude(new float[][] {

                    { side * 0.77F, -0.25F }, { side * 1.20F, -0.56F }, { side * 1.08F, 0.22F }, { side * 0.57F, 0.65F }

            }, -0.13F, -0.02F, 1, 3);

            extrude(new float[][] {

                    { side * 0.70F, -0.65F }, { side * 0.91F, -1.02F }, { side * 0.95F, -0.35F }, { side * 0.79F, -0.08F }
            }, -0.10F, 0.02F, 1, 5);

        }

    }

    private static float clamp(final float value, final float min, final float max) {

        return Math.max(min, Math.min(max, value));

    }

    /**
     * The target starts at the rest pose. With motion on, the pointer offset from the center adds
     * yaw clamped to ±0.08 and pitch clamped to ±0.035, plus a slow sine sway. With radius 20 and
     * the pointer 100 px to the right, 100 / 200 = 0.5 is clamped to 0.08.
     */
    void project(final float cx, final float cy, final float radius, final float mx, final float my, final long now, final boolean motion) {

        float targetYaw = -0.12F;

        float targetPitch = -0.08F;

        float bob = 0.0F;

        if (motion) {

            targetYaw += clamp((mx - cx) / (radius * 10.0F), -0.08F, 0.08F) + (float) Math.sin(now / 2400.0D) * 0.015F;

            targetPitch += clamp((my - cy) / (radius * 18.0F), -0.035F, 0.035F);

            // A vertical bob of up to ±0.45 px with a period of about 2π × 1.8 s ≈ 11.3 s.
            bob = (float) Math.sin(now / 1800.0D) * 0.45F;

        }

        // The share of the remaining gap closed in this frame is the elapsed milliseconds over
        // 110, capped at 1; a 16 ms frame closes about 14.5%.
        final float follow = this.previousAt == 0L ? 1.0F : clamp((now - this.previousAt) / 110.0F, 0.0F, 1.0F);

        // Without motion the angles snap to the rest pose instead of easing.
        this.yaw = motion ? this.yaw + (targetYaw - this.yaw) * follow : targetYaw;

        this.pitch = motion ? this.pitch + (targetPitch - this.pitch) * follow : targetPitch;

        this.previousAt = now;

        final float sy = (float) Math.sin(this.yaw);

        final float co = (float) Math.cos(this.yaw);

        final float sp = (float) Math.sin(this.pitch);

        final float cp = (float) Math.cos(this.pitch);

        for (int i = 0; i < this.x.length; i++) {

            final float[] v = VERTICES.get(i);

            // Each vertex is rotated about the vertical axis by yaw, then about the horizontal
            // axis by pitch; the rotated z becomes the depth.
            final float rx = v[0] * co + v[2] * sy;

            final float rz0 = v[2] * co - v[0] * sy;

            final float ry = v[1] * cp - rz0 * sp;

            final float depth = v[1] * sp + rz0 * cp;

            // The viewer sits at z = 8, so depth 0.22 scales by 8 / 7.78 ≈ 1.028, and nearer
            // points spread out more.
            final float perspective = 8.0F / (8.0F - depth);

            this.x[i] = cx + rx * radius * perspective;

            this.y[i] = cy + ry * radius * perspective + bob;

            this.z[i] = depth;

        }

        // An insertion sort grows the sorted prefix one face at a time; the strict > leaves equal
        // depths in face-index order, which makes the ordering deterministic.
        for (int i = 0; i < this.order.length; i++) {

            final Face f = FACES.get(i);

            this.depths[i] = (this.z[f.a] + this.z[f.b] + this.z[f.c]) / 3.0F;

            this.order[i] = i;

            int j = i;

            while (j > 0 && this.depths[this.order[j - 1]] > this.depths[i]) {

                this.order[j] = this.order[j - 1];

                j--;

            }

            this.order[j] = i;

        }

    }

    /**
     * tier picks the color from Ranked.COLOR and decides which tier-gated faces appear; a negative
     * tier uses a neutral color.
     */
    void draw(final float cx, final float cy, final float radius, final int tier, final float mx, final float my, final long now, final boolean motion) {

        project(cx, cy, radius, mx, my, now, motion);

        final int rank = tier < 0 ? 0xFFB3BFD1 : Ranked.COLOR[tier];

        // This is the same trigonometry project used, taken from the angles it has just stored,
        // and here it rotates the normals.
        final float sy = (float) Math.sin(this.yaw);
        final float co = (float) Math.cos(this.yaw);

        final float sp = (float) Math.sin(this.pitch);
        final float cp = (float) Math.cos(this.pitch);

        // Four tones per material role, all mixed from the rank color, the theme background and a
        // near-white.
        final int inset = Render.mix(Theme.bg(), rank, 0.04F);

        final int side = Render.mix(rank, Theme.bg(), 0.72F);

        final int rim = Render.mix(rank, 0xFFF4F6FB, 0.18F);

        final int symbol = Render.mix(0xFFF4F6FB, rank, 0.06F);

        // Keep this model-specific GL edit isolated from the shared menu batches. Transparency remains enabled only for
        // triangles; depth writes stay off because painter ordering determines local transparent overlap.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_CURRENT_BIT);

        // The client attribute push covers the vertex-array state that the Tessellator draw
        // changes.
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);

        try {

            GL11.glDisable(GL11.GL_DEPTH_TEST);

            GL11.glDepthMask(false);

            GL11.glDisable(GL11.GL_TEXTURE_2D);

            GL11.glDisable(GL11.GL_CULL_FACE);

            GL11.glDisable(GL11.GL_ALPHA_TEST);

            GL11.glEnable(GL11.GL_BLEND);

            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            final Tessellator tessellator = Tessellator.func_178181_a();

            final WorldRenderer vertices = tessellator.func_178180_c();

            vertices.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);

            for (final int index : this.order) {

                final Face f = FACES.get(index);

                // Wing faces (tier 3 or 5) are skipped below their tier.
                if (tier < f.tier) continue;

                final float nx = f.nx * co + f.nz * sy;

                final float nz0 = f.nz * co - f.nx * sy;

                final float ny = f.ny * cp - nz0 * sp;

                final float nzp = f.ny * sp + nz0 * cp;

                // A fixed light weights -x, -y and +z, and the result is clamped to 0.32..1; a
                // face pointing straight at the viewer gets 0.65 + 0.65 × 0.40 = 0.91.
                final float light = clamp(0.65F + (-nx * 0.35F - ny * 0.45F + nzp * 0.65F) * 0.40F, 0.32F, 1.0F);

                int base = f.material == 0 ? side : f.material == 1 ? rim : f.material == 2 ? inset : symbol;

                // Rim faces also get a cubed highlight of up to 22% toward near-white; the same
                // forward face gets 0.65³ × 0.22 ≈ 0.06.
                if (f.material == 1) {

                    final float highlight = clamp(-nx * 0.25F - ny * 0.40F + nzp * 0.65F, 0.0F, 1.0F);

                    base = Render.mix(base, 0xFFF4F6FB, highlight * highlight * highlight * 0.22F);

                }

                // Mixing from black by light darkens the base tone to give flat shading.
                final int color = Render.fade(Render.mix(0xFF000000, base, light), 1.0F);

                emit(vertices, f.a, color);

                emit(vertices, f.b, color);

                emit(vertices, f.c, color);

            }

            tessellator.func_78381_a();

        } finally {

            GL11.glPopClientAttrib();

            GL11.glPopAttrib();

        }

    }

    private void emit(final WorldRenderer vertices, final int i, final int color) {

        // z is 0 because painter ordering has already resolved overlap; the ARGB int is split into
        // red, green, blue and alpha bytes.
        vertices.func_181662_b(this.x[i], this.y[i], 0.0D).func_181669_b(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24 & 0xFF).func_181675_d();

    }

}
