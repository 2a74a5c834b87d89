package de.dranetor.client.module.general;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.lwjgl.opengl.GL11;

/**
 * Shared geometry and render helpers for cosmetics.
 */
public final class CosmeticModules {
    /** Prevents instantiation of this static service type. */
    private CosmeticModules() { }

    /** Returns true when cosmetics should be drawn for the event's player. */
    static boolean self(RenderPlayerEvent event) { return self(event.entityPlayer); }

    /** Preview avatars always; otherwise the local player or visible shared peers, unless invisible to the local player. */
    static boolean self(EntityPlayer player) {
        // Preview avatars return before the local player is looked up, so they draw even when no
        // local player exists.
        if (EquippedCosmeticPreview.isAvatar(player)) return true;
        Minecraft mc = Minecraft.func_71410_x();
        // Without a local player nothing but preview avatars is drawn. The invisibility check runs
        // before the local-or-shared test, so it applies to the local player as well.
        return mc.field_71439_g != null && !player.func_98034_c(mc.field_71439_g)
                && (player == mc.field_71439_g || SharedCosmetics.visible(player));
    }
    /** Linearly interpolates between a and b. */
    static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /** Moves to the player's position, body yaw and sneak offset. */

    static void toBody(RenderPlayerEvent event) {
        AbstractClientPlayer p = (AbstractClientPlayer) event.entityPlayer;
        // Interpolating by the partial tick keeps the rotation smooth between ticks instead of
        // stepping once per tick.
        float body = lerp(p.field_70760_ar, p.field_70761_aq, event.partialRenderTick);
        GlStateManager.func_179137_b(event.x, event.y, event.z);
        GlStateManager.func_179114_b(-body, 0F, 1F, 0F);
        if (p.func_70093_af()) GlStateManager.func_179109_b(0F, -0.2F, 0F);
    }

    /** Moves further to the head, applying head yaw and pitch. */
    static void toHead(RenderPlayerEvent event) {
        AbstractClientPlayer p = (AbstractClientPlayer) event.entityPlayer;
        // Body yaw is needed here because toBody has already applied it. The head yaw below is
        // applied relative to it: head 30 and body 10 give a further turn of -20.
        float body = lerp(p.field_70760_ar, p.field_70761_aq, event.partialRenderTick);
        float head = lerp(p.field_70758_at, p.field_70759_as, event.partialRenderTick);
        float pitch = lerp(p.field_70127_C, p.field_70125_A, event.partialRenderTick);
        toBody(event);
        // Yaw and pitch are applied after the 1.4 lift and before the 0.47 one, so they pivot at
        // 1.4. The final 0.47 moves along the rotated up axis.
        GlStateManager.func_179109_b(0F, 1.4F, 0F);
        GlStateManager.func_179114_b(-(head - body), 0F, 1F, 0F);
        GlStateManager.func_179114_b(pitch, 1F, 0F, 0F);
        GlStateManager.func_179109_b(0F, 0.47F, 0F);
    }
    /** Shade model to restore after the shape pass. */

    private static int prevShade = GL11.GL_SMOOTH;
    /** Shared light direction used by lit(). */
    private static final double LX = 0.30D, LY = 0.86D, LZ = 0.41D;
    /** Starts an untextured, unlit, blended position/colour pass. */

    static void beginShapes() {
        // This is a single static slot. beginShapes and endShapes must pair one to one and must
        // not nest, or the outer shade model is lost.
        prevShade = GL11.glGetInteger(GL11.GL_SHADE_MODEL);
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
    }
    /** Ends the position/colour pass and restores the previous world render state. */

    static void endShapes() {
        GlStateManager.func_179089_o();
        GlStateManager.func_179098_w();
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
        GlStateManager.func_179121_F();
        // This restores the shade model that beginShapes read. It ends the pairing started there.
        GlStateManager.func_179103_j(prevShade);
    }
    /** Emits a six-face box with deterministic directional shading. */

    static void box(net.minecraft.client.renderer.WorldRenderer r, double x0, double y0,
                     double z0, double x1, double y1, double z1, int argb) {
        // Only the top face keeps the colour unchanged. shade drops alpha, so the other faces add
        // it back. Example: grey 0x80 times .82 gives 0x69.
        int a = argb & 0xFF000000, top = argb, side = shade(argb, .82F) | a,
                front = shade(argb, .70F) | a, bot = shade(argb, .55F) | a;
        // Each face is four vertices in one winding order, 24 in all. The buffer must be in a
        // four-vertex-per-face mode.
        vertex(r, x0, y1, z0, top); vertex(r, x0, y1, z1, top); vertex(r, x1, y1, z1, top); vertex(r, x1, y1, z0, top);
        vertex(r, x0, y0, z0, bot); vertex(r, x1, y0, z0, bot); vertex(r, x1, y0, z1, bot); vertex(r, x0, y0, z1, bot);
        vertex(r, x0, y0, z1, front); vertex(r, x1, y0, z1, front); vertex(r, x1, y1, z1, front); vertex(r, x0, y1, z1, front);
        vertex(r, x0, y0, z0, front); vertex(r, x0, y1, z0, front); vertex(r, x1, y1, z0, front); vertex(r, x1, y0, z0, front);
        vertex(r, x0, y0, z0, side); vertex(r, x0, y0, z1, side); vertex(r, x0, y1, z1, side); vertex(r, x0, y1, z0, side);
        vertex(r, x1, y0, z0, side); vertex(r, x1, y1, z0, side); vertex(r, x1, y1, z1, side); vertex(r, x1, y0, z1, side);
    }
    /** Scales the RGB channels; the result carries no alpha. */

    static int shade(int argb, float f) {
        // Factors above 1 clamp to 255. lit can pass up to 1.12, so 255 stays 255 and 200 becomes
        // 224.
        int r = Math.min(255, Math.round(((argb >> 16) & 255) * f)), g = Math.min(255, Math.round(((argb >> 8) & 255) * f)),
                b = Math.min(255, Math.round((argb & 255) * f));
        return (r << 16) | (g << 8) | b;
    }
    /** Emits one flat-coloured quad. */

    static void quad(net.minecraft.client.renderer.WorldRenderer r, double[] a, double[] b, double[] c,
                      double[] d, int color) {
        vertex(r, a[0], a[1], a[2], color); vertex(r, b[0], b[1], b[2], color);
        vertex(r, c[0], c[1], c[2], color); vertex(r, d[0], d[1], d[2], color);
    }
    /** Diffuse light plus a small specular term, keeping the original alpha. */

    static int lit(int argb, double nx, double ny, double nz) {
        // The light vector is close to unit length, so d stays in about -1..1.
        double d = nx * LX + ny * LY + nz * LZ;
        // Faces turned away get 0.55, the same as the bottom face of box. A normal pointing
        // straight up gets about .55 + .387 + .036 = .97.
        float f = (float)(.55D + .45D * Math.max(0, d) + .12D * Math.pow(Math.max(0, d), 8));
        return (argb & 0xFF000000) | shade(argb, f);
    }
    /** Emits one ARGB-packed colour vertex. */

    static void vertex(net.minecraft.client.renderer.WorldRenderer r, double x, double y, double z, int argb) {
        // Alpha is read with an unsigned shift because a packed colour with alpha above 127 is
        // negative.
        r.func_181662_b(x, y, z).func_181666_a((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f,
                (argb & 255) / 255f, (argb >>> 24 & 255) / 255f).func_181675_d();
    }
    /** Lofts a Frenet-like tube through arbitrary centreline points with per-point colour. */

    static void tube(net.minecraft.client.renderer.WorldRenderer r, double[][] pts, double[] rad,
                      int[] colors, int sides, boolean closed) {
        int n = pts.length;
        double[][][] ring = new double[n][sides][]; double[][][] nor = new double[n][sides][];
        double[] prev = null;
        for (int i = 0; i < n; i++) {
            // Open tubes clamp the neighbour indices at the ends, giving one-sided tangents.
            // Closed tubes wrap around.
            int a = closed ? (i - 1 + n) % n : Math.max(0, i - 1), b = closed ? (i + 1) % n : Math.min(n - 1, i + 1);
            double[] t = norm(pts[b][0] - pts[a][0], pts[b][1] - pts[a][1], pts[b][2] - pts[a][2]), u;
            if (prev == null) {
                // The first frame crosses the tangent with X when the tangent is nearly vertical,
                // so the cross product never nears zero.
                u = cross(t, Math.abs(t[1]) > .9D ? new double[]{1, 0, 0} : new double[]{0, 1, 0});
            } else { // project previous up vector into the new plane to avoid twisting or flipping
                double d = prev[0]*t[0]+prev[1]*t[1]+prev[2]*t[2];
                // If the tangent becomes parallel to prev, this is zero, and norm then returns +Z.
                u = new double[]{prev[0]-t[0]*d, prev[1]-t[1]*d, prev[2]-t[2]*d};
            }
            u = norm(u[0], u[1], u[2]); double[] v = cross(t, u); prev = u;
            for (int k = 0; k < sides; k++) {
                double ang = Math.PI * 2 * k / sides, c = Math.cos(ang), s = Math.sin(ang);
                double[] dir = {u[0]*c+v[0]*s, u[1]*c+v[1]*s, u[2]*c+v[2]*s}; nor[i][k] = dir;
                ring[i][k] = new double[]{pts[i][0]+dir[0]*rad[i], pts[i][1]+dir[1]*rad[i], pts[i][2]+dir[2]*rad[i]};
            }
        }
        // A closed tube adds a segment from the last ring back to the first. Points, rad and
        // colors must each have at least n entries.
        int segs = closed ? n : n - 1;
        for (int i = 0; i < segs; i++) { int j = (i + 1) % n; for (int k = 0; k < sides; k++) {
            // Each segment face is four vertices. Both the colour and the normal interpolate
            // between the two rings.
            int l = (k + 1) % sides; tv(r, ring[i][k], nor[i][k], colors[i]); tv(r, ring[i][l], nor[i][l], colors[i]);
            tv(r, ring[j][l], nor[j][l], colors[j]); tv(r, ring[j][k], nor[j][k], colors[j]);
        }}
        // Ends whose radius is below 0.002 are treated as tapered to a point and get no cap.
        if (!closed) for (int end = 0; end < 2; end++) { int i = end == 0 ? 0 : n - 1; if (rad[i] < .002D) continue;
            // The cap normal points from the neighbouring point out through the end.
            int o = end == 0 ? 1 : n - 2; double[] t = norm(pts[i][0]-pts[o][0], pts[i][1]-pts[o][1], pts[i][2]-pts[o][2]);
            for (int k = 0; k < sides; k++) { int l = (k + 1) % sides; int c = lit(colors[i], t[0], t[1], t[2]);
                vertex(r, pts[i][0], pts[i][1], pts[i][2], c); vertex(r, ring[i][k][0], ring[i][k][1], ring[i][k][2], c);
                vertex(r, ring[i][l][0], ring[i][l][1], ring[i][l][2], c);
                // The centre is emitted twice, so each four-vertex group draws as one triangle of
                // the cap fan.
                vertex(r, pts[i][0], pts[i][1], pts[i][2], c); }}
    }
    /** Emits a lit tube vertex with the precomputed surface normal. */

    private static void tv(net.minecraft.client.renderer.WorldRenderer r, double[] p, double[] n, int c) {
        vertex(r, p[0], p[1], p[2], lit(c, n[0], n[1], n[2]));
    }
    /** Returns a normalized three-vector or a forward fallback for degenerate geometry. */

    static double[] norm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1.0E-9D ? new double[]{0, 0, 1} : new double[]{x / l, y / l, z / l};
    }
    /** Calculates the right-handed vector cross product. */

    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1]*b[2]-a[2]*b[1], a[2]*b[0]-a[0]*b[2], a[0]*b[1]-a[1]*b[0]};
    }
    /** Catmull-Rom interpolation through the control points. */

    static double[][] smooth(double[][] pts, int steps, boolean closed) {
        // Open curves get one extra slot for the final control point. Example: 4 points with 8
        // steps give 25 points open and 32 closed.
        int n = pts.length, segs = closed ? n : n - 1; double[][] out = new double[segs*steps+(closed?0:1)][];
        int dim = pts[0].length, o = 0; for (int i = 0; i < segs; i++) {
            double[] p0 = pts[closed ? (i - 1 + n) % n : Math.max(0, i - 1)], p1 = pts[i], p2 = pts[(i + 1) % n],
                    p3 = pts[closed ? (i + 2) % n : Math.min(n - 1, i + 2)];
            for (int s = 0; s < steps; s++) { double t = s / (double) steps, t2 = t*t, t3 = t2*t; double[] v = new double[dim];
                // At t = 0 this equals p1, so the curve passes through every control point. Every
                // point needs at least as many coordinates as pts[0].
                for (int d = 0; d < dim; d++) v[d] = .5D * (2*p1[d] + (-p0[d]+p2[d])*t + (2*p0[d]-5*p1[d]+4*p2[d]-p3[d])*t2 + (-p0[d]+3*p1[d]-3*p2[d]+p3[d])*t3);
                out[o++] = v;
            }
        }
        // The end point is cloned, so changes to the output never reach the input array.
        if (!closed) out[o] = pts[n - 1].clone(); return out;
    }
    /** Enables additive blending for a separate emissive pass. */

    static void glowOn() { GlStateManager.func_179112_b(770, 1); GlStateManager.func_179132_a(false); }
    /** Restores normal alpha blending and depth writing. */

    static void glowOff() { GlStateManager.func_179120_a(770, 771, 1, 0); GlStateManager.func_179132_a(true); }
    /** Mischt zwischen zwei ARGB-Farben. */

    static int mix(int a, int b, float t) {
        // Alpha is blended like any other channel. Example: channels 0x00 and 0xFF at t = .5 give
        // 0x80.
        int r = 0; for (int sh = 0; sh <= 24; sh += 8) { int ca = a >>> sh & 255, cb = b >>> sh & 255; r |= Math.round(ca + (cb - ca) * t) << sh; } return r;
    }
    /** Ersetzt den Alpha-Kanal, auf 0..255 begrenzt. */

    static int alpha(int c, int a) { return (Math.max(0, Math.min(255, a)) << 24) | (c & 0xFFFFFF); }
}
