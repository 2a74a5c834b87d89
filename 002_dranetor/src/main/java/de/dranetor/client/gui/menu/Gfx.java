package de.dranetor.client.gui.menu;

import de.dranetor.client.gui.BrandMark;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;

import org.lwjgl.opengl.GL11;

/**
 * GL immediate-mode primitives, all in GUI pixels (scaled by {@link #px} to
 * framebuffer pixels). Rounded shapes are convex fans over a quarter-circle
 * outline table; segment count scales with DPI and radius so corners stay
 * smooth at any factor. All draws respect a global {@link #alpha} multiplier.
 */
final class Gfx {

    /** Framebuffer pixels per GUI pixel. */
    static float px = 1f;
    /** Global fade, 0..1. */
    static float alpha = 1f;

    private static final int SLOTS = 16;

    private Gfx() {}

    /** Draws the brand mark. Geometry lives in {@link de.dranetor.client.gui.BrandMark}. */
    static void brand(float cx, float cy, float size, int color) {
        BrandMark.draw(cx, cy, size, color, alpha);
    }

    /**
     * Radius 0 and pill or circle radii are kept as given, so circles stay round whatever roundNow
     * is. Other radii scale by roundNow, capped at half the short side: r=6, roundNow=0.5 on a
     * 40x40 box gives 3.
     */
    private static float rr(float r, float w, float h) {
        float n = Design.roundNow;
        return (n == 1f || r <= 0 || r >= Math.min(w, h) / 2f - 0.5f) ? r : Math.min(r * n, Math.min(w, h) / 2f);
    }

    /**
     * Segments per quarter arc, clamped to 2..32; 32 is the largest index of COS and SIN. Example:
     * r=8 at px=2 gives round(16/2.2)=7.
     */
    private static int segments(float r) {
        return Math.max(2, Math.min(32, Math.round(r * px / 2.2f)));
    }
    /* Per-segment-count tables, built on first use. */
    private static final float[][] COS = new float[33][];
    private static final float[][] SIN = new float[33][];

    private static void table(int n) {
        if (COS[n] != null) return;
        float[] c = new float[n + 1], s = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            double a = Math.PI / 2 * i / n;
            c[i] = (float) Math.cos(a);
            s[i] = (float) Math.sin(a);
        }
        COS[n] = c;
        SIN[n] = s;
    }

    // ---- states ----------------------------------------------------------

    static void begin() {
        GlStateManager.func_179090_x(); // disableTexture2D
        GlStateManager.func_179147_l(); // enableBlend
        GlStateManager.func_179118_c();
        GlStateManager.func_179129_p();
        // Standard alpha blending: SRC_ALPHA, ONE_MINUS_SRC_ALPHA for color, ONE,
        // ONE_MINUS_SRC_ALPHA for alpha.
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        /* Smooth shading so vertex colors interpolate. */
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
    }

    static void end() {
        // Back to flat shading (GL_FLAT) after begin() switched to smooth.
        GlStateManager.func_179103_j(GL11.GL_FLAT);
        GlStateManager.func_179098_w(); // enableTexture2D
        GlStateManager.func_179141_d();
        // Resets the current color to white so later draws are not tinted.
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    private static int fa(int c) { return alpha >= 1f ? c : MenuTheme.fade(c, alpha); }

    private static void vtx(WorldRenderer wr, float x, float y, int c) {
        // Colors are packed ARGB; >>> keeps an alpha of 0xFF from reading as negative.
        wr.func_181662_b(x, y, 0).func_181669_b((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24)
                .func_181675_d();
    }

    /** Gradient color at a point, by direction, clamped to the box. */
    private static int at(float px2, float py, float x, float y, float w, float h, int c1, int c2, int dir) {
        float t;
        switch (dir) {
            case VERTICAL:
                t = (py - y) / h;
                break;
            case HORIZONTAL:
                t = (px2 - x) / w;
                break;
            case DIAGONAL:
                t = ((px2 - x) / w + (py - y) / h) / 2f;
                break;
            default:
                return c1;
        }
        // t is clamped, so points outside the box take the end colors.
        return MenuTheme.mix(c1, c2, Math.max(0f, Math.min(1f, t)));
    }

    /** Direction constants for {@link #rect(float, float, float, float, float, int, int, int)}. */
    static final int NONE = 0, VERTICAL = 1, HORIZONTAL = 2, DIAGONAL = 3;

    /** Corner arc points for a rounded box, quadrant by quadrant, starting top-right going clockwise. */
    private static int outline(float x, float y, float w, float h, float r, int n, float[] out) {
        // A radius over half the short side would make opposite arcs cross.
        r = Math.max(0f, Math.min(r, Math.min(w, h) / 2f));
        table(n);
        float[] co = COS[n], so = SIN[n];
        int k = 0;
        float[][] q = {
                {x + w - r, y + r}, {x + w - r, y + h - r},
                {x + r, y + h - r}, {x + r, y + r}};
        for (int c = 0; c < 4; c++) {
            float cx = q[c][0], cy = q[c][1];
            for (int i = 0; i <= n; i++) {
                float dx, dy;
                switch (c) { // the unit-circle points on each arc, clockwise
                    case 0:
                        dx = so[i];
                        dy = -co[i];
                        break; // top-right: (0,-1) -> (1,0)
                    case 1:
                        dx = co[i];
                        dy = so[i];
                        break; // bottom-right: (1,0) -> (0,1)
                    case 2:
                        dx = -so[i];
                        dy = co[i];
                        break; // bottom-left: (0,1) -> (-1,0)
                    default:
                        dx = -co[i];
                        dy = -so[i];
                        break; // top-left: (-1,0) -> (0,-1)
                }
                out[k++] = cx + dx * r;
                out[k++] = cy + dy * r;
            }
        }
        // Returns points, not floats: 4 x (n+1).
        return k / 2;
    }

    /**
     * 264 floats = 4 arcs x (32+1) points x 2 coordinates, the most outline() can write.
     */
    private static final float[] PTS = new float[264];
    private static final float[] PTS2 = new float[264];

    // ---- filled rectangles -----------------------------------------------

    static void rect(float x, float y, float w, float h, float r, int c1, int c2, int dir) {
        // Zero width or height would divide by zero in at().
        if (w <= 0 || h <= 0) return;
        c1 = fa(c1);
        c2 = fa(c2);
        // Draws whose faded alpha rounds below 2 of 255 at both ends are skipped.
        if ((c1 >>> 24) < 2 && (c2 >>> 24) < 2) return;
        r = rr(r, w, h);
        int n = segments(r);
        int count = outline(x, y, w, h, r, n, PTS);
        begin();
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        // The rounded box is convex, so a fan from its center covers it.
        wr.func_181668_a(6, DefaultVertexFormats.field_181706_f); // GL_TRIANGLE_FAN
        float cxm = x + w / 2f, cym = y + h / 2f;
        vtx(wr, cxm, cym, at(cxm, cym, x, y, w, h, c1, c2, dir));
        for (int i = 0; i < count; i++) {
            float px2 = PTS[i * 2], py = PTS[i * 2 + 1];
            vtx(wr, px2, py, at(px2, py, x, y, w, h, c1, c2, dir));
        }
        // Repeats the first outline point to close the fan.
        vtx(wr, PTS[0], PTS[1], at(PTS[0], PTS[1], x, y, w, h, c1, c2, dir));
        t.func_78381_a();
        end();
    }

    static void rect(float x, float y, float w, float h, float r, int c) {
        rect(x, y, w, h, r, c, c, NONE);
    }

    // ---- borders (rounded ring) ------------------------------------------

    static void border(float x, float y, float w, float h, float r, float th, int c) {
        c = fa(c);
        if ((c >>> 24) < 2 || w <= 0 || h <= 0) return;
        r = rr(r, w, h);
        int n = segments(r);
        int count = outline(x, y, w, h, r, n, PTS);
        // The inner outline must use the same segment count n as the outer one, so both hold the
        // same number of points; ring() pairs PTS[j] with PTS2[j] and reads count points from
        // each.
        outline(x + th, y + th, w - 2 * th, h - 2 * th, Math.max(0f, r - th), n, PTS2);
        ring(count, c, c);
    }

    /** Triangle strip between an outer and inner outline. */
    private static void ring(int count, int co, int ci) {
        begin();
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(5, DefaultVertexFormats.field_181706_f); // GL_TRIANGLE_STRIP
        for (int i = 0; i <= count; i++) {
            // i runs up to count so j wraps to 0 and the strip closes on its first pair.
            int j = i % count;
            vtx(wr, PTS[j * 2], PTS[j * 2 + 1], co);
            vtx(wr, PTS2[j * 2], PTS2[j * 2 + 1], ci);
        }
        t.func_78381_a();
        end();
    }

    // ---- shadow + glow ----------------------------------------------------

    /** Drop shadow: an inner ring from full to half color, then an outer ring fading to transparent. */
    static void shadow(float x, float y, float w, float h, float r, float blur, float dy, int c) {
        c = fa(c);
        if ((c >>> 24) < 2) return;
        r = rr(r, w, h);
        // One n for all four outlines, taken from the widest radius, so every outline has the
        // count returned by the first call.
        int n = segments(r + blur);
        float sx = x, sy = y + dy;
        float half = blur * 0.45f;
        // The inset is capped just under half the short side so the inner outline never turns
        // inside out on small boxes.
        float in = Math.min(half, Math.min(w, h) / 2f - 0.5f);
        int mid = MenuTheme.fade(c, 0.5f);
        int count = outline(sx - half, sy - half, w + 2 * half, h + 2 * half, r + half, n, PTS);
        outline(sx + in, sy + in, w - 2 * in, h - 2 * in, Math.max(0f, r - in), n, PTS2);
        ring(count, mid, c);
        // Both arrays are rewritten only after the first ring() has been emitted; reordering these
        // calls would draw the inner ring from the outer outlines.
        outline(sx - blur, sy - blur, w + 2 * blur, h + 2 * blur, r + blur, n, PTS);
        outline(sx - half, sy - half, w + 2 * half, h + 2 * half, r + half, n, PTS2);
        ring(count, MenuTheme.alpha(c, 0), mid);
    }

    /** Filled circle, by way of a rounded rect of equal extent so segment density matches the panels. */
    static void circle(float cx, float cy, float r, int c) {
        // The radius is half the side, so rr() returns it unchanged and the circle stays round.
        rect(cx - r, cy - r, 2 * r, 2 * r, r, c);
    }

    /** Radial fan: center opaque color fading to transparent at the rim. */
    static void radial(float cx, float cy, float r, int c) {
        c = fa(c);
        if ((c >>> 24) < 1) return;
        final int n = 48;
        begin();
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(6, DefaultVertexFormats.field_181706_f);
        vtx(wr, cx, cy, c);
        int edge = MenuTheme.alpha(c, 0);
        // n+1 rim points, since i=n lands back on angle 0 and closes the circle.
        for (int i = 0; i <= n; i++) {
            double a = Math.PI * 2 * i / n;
            vtx(wr, cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, edge);
        }
        t.func_78381_a();
        end();
    }

    /** Arbitrary gradient quad; corners in order. */
    static void quad(float ax, float ay, int ca, float bx, float by, int cb,
                     float cx2, float cy2, int cc, float dx, float dy, int cd) {
        begin();
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181706_f); // GL_QUADS
        vtx(wr, ax, ay, fa(ca));
        vtx(wr, bx, by, fa(cb));
        vtx(wr, cx2, cy2, fa(cc));
        vtx(wr, dx, dy, fa(cd));
        t.func_78381_a();
        end();
    }

    /** A single line of given width. */
    static void line(float x1, float y1, float x2, float y2, float wdt, int c) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Near-zero length would divide by zero in the normal.
        if (len < 0.001f) return;
        // Perpendicular offset of half the width: (0,0)-(10,0) with width 2 gives corners at y=+1
        // and y=-1.
        float nx = -dy / len * wdt / 2f, ny = dx / len * wdt / 2f;
        quad(x1 + nx, y1 + ny, c, x2 + nx, y2 + ny, c, x2 - nx, y2 - ny, c, x1 - nx, y1 - ny, c);
    }

    // ---- textured fills ----------------------------------------------------

    /* UV mapping for the active texture, set before each fan is emitted. */
    private static int uvMode;
    private static float uvA, uvB, uvC, uvD;

    private static float uvU(float x, float y) {
        // Mode 0 maps by absolute screen position, as a fraction of the display size scaled to the
        // framebuffer's UV extent. Mode 1 tiles: (x - offset) / tile, so with tile 16 and offset
        // 0, x=40 gives u=2.5.
        return uvMode == 0 ? x * px / uvA * uvC : (x - uvA) / uvC;
    }

    private static float uvV(float x, float y) {
        // GL textures sit top-flipped in GL coordinates, hence (1 - y).
        return uvMode == 0 ? (1f - y * px / uvB) * uvD : (y - uvB) / uvC;
    }

    /**
     * Does not call begin() or end(); the caller sets the blend function first.
     */
    private static void texFan(float x, float y, float w, float h, float r, int tex, int color) {
        color = fa(color);
        if ((color >>> 24) < 2 || w <= 0 || h <= 0 || tex < 0) return;
        r = rr(r, w, h);
        int n = segments(r);
        int count = outline(x, y, w, h, r, n, PTS);
        // begin() is not used here, so texturing and blending are enabled directly.
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179118_c();
        GlStateManager.func_179144_i(tex);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(6, DefaultVertexFormats.field_181709_i); // POSITION_TEX_COLOR
        int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        int ca = color >>> 24;
        float cxm = x + w / 2f, cym = y + h / 2f;
        wr.func_181662_b(cxm, cym, 0).func_181673_a(uvU(cxm, cym), uvV(cxm, cym)).func_181669_b(cr, cg, cb, ca)
                .func_181675_d();
        // Loops to count inclusive so the fan closes on the first outline point.
        for (int i = 0; i <= count; i++) {
            int j = i % count;
            float px2 = PTS[j * 2], py = PTS[j * 2 + 1];
            wr.func_181662_b(px2, py, 0).func_181673_a(uvU(px2, py), uvV(px2, py)).func_181669_b(cr, cg, cb, ca)
                    .func_181675_d();
        }
        t.func_78381_a();
        GlStateManager.func_179141_d();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /** Frosted-glass backdrop: blurred scene, mapped by absolute position so panels share one continuous surface. */
    static void glass(float x, float y, float w, float h, float r, Framebuffer fb) {
        if (fb == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // texFan reads these fields, so they are set before it runs.
        uvMode = 0;
        uvA = mc.field_71443_c; // display size in framebuffer px
        uvB = mc.field_71440_d;
        uvC = BlurPipeline.su(fb);
        uvD = BlurPipeline.sv(fb);
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // White vertex color, so the blurred scene shows untinted.
        texFan(x, y, w, h, r, fb.field_147617_g, 0xFFFFFFFF);
    }

    /** Tiled texture; tile size and offset in GUI px. */
    static void tiled(float x, float y, float w, float h, float r, int tex, float tile, float ox, float oy, int color) {
        uvMode = 1;
        uvA = ox;
        uvB = oy;
        uvC = tile;
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        texFan(x, y, w, h, r, tex, color);
    }

    /** Grain pass: a tiled texture blended by modulating the colors beneath it. */
    static void grain(float x, float y, float w, float h, float r, int tex, float periodPx) {
        uvMode = 1;
        uvA = 0;
        uvB = 0;
        uvC = periodPx;
        // With GL_DST_COLOR and GL_SRC_COLOR the result is 2 x texel x destination, so a mid-grey
        // texel leaves the scene unchanged and darker or lighter texels darken or lighten it.
        // Alpha factors 0 and 1 keep the destination alpha.
        GlStateManager.func_179120_a(774, 768, 0, 1); // dst-color, src-color
        texFan(x, y, w, h, r, tex, 0xFFFFFFFF);
        // Restores the usual blend for later draws, since texFan does not set one.
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Textured quad; ({@code u1}, {@code v1}) are the texture coordinates of the
     * far corner, with v running from the bottom edge up.
     */
    static void texQuad(float x, float y, float w, float h, int tex, float u1, float v1, int color) {
        color = fa(color);
        if ((color >>> 24) < 2) return;
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179118_c();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179144_i(tex);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        int ca = color >>> 24;
        wr.func_181668_a(7, DefaultVertexFormats.field_181709_i); // GL_QUADS
        // The bottom-left vertex gets (0,0) and the top edge gets v1, matching v running upward.
        wr.func_181662_b(x, y + h, 0).func_181673_a(0, 0).func_181669_b(cr, cg, cb, ca).func_181675_d();
        wr.func_181662_b(x + w, y + h, 0).func_181673_a(u1, 0).func_181669_b(cr, cg, cb, ca).func_181675_d();
        wr.func_181662_b(x + w, y, 0).func_181673_a(u1, v1).func_181669_b(cr, cg, cb, ca).func_181675_d();
        wr.func_181662_b(x, y, 0).func_181673_a(0, v1).func_181669_b(cr, cg, cb, ca).func_181675_d();
        t.func_78381_a();
        GlStateManager.func_179141_d();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    // ---- aurora border ------------------------------------------------------

    private static final float[] AO = new float[1200], AI = new float[1200];

    /** Corner arc plus even edge subdivisions, so the per-point angle fade has enough vertices to track. */
    private static int outlineFine(float x, float y, float w, float h, float r, int n, int segW, int segH, float[] out) {
        r = Math.max(0f, Math.min(r, Math.min(w, h) / 2f));
        table(n);
        float[] co = COS[n], so = SIN[n];
        int k = 0;
        float[][] q = {
                {x + w - r, y + r}, {x + w - r, y + h - r},
                {x + r, y + h - r}, {x + r, y + r}};
        for (int c = 0; c < 4; c++) {
            float cx = q[c][0], cy = q[c][1];
            for (int i = 0; i <= n; i++) {
                float dx, dy;
                switch (c) {
                    case 0: dx = so[i]; dy = -co[i]; break;
                    case 1: dx = co[i]; dy = so[i]; break;
                    case 2: dx = -so[i]; dy = co[i]; break;
                    default: dx = -co[i]; dy = -so[i]; break;
                }
                out[k++] = cx + dx * r;
                out[k++] = cy + dy * r;
            }
            /* Edge from this corner to the next, interior points only. */
            float[] nxt = q[(c + 1) % 4];
            float ax, ay, bx, by;
            switch (c) {
                case 0: ax = x + w; ay = cy; bx = x + w; by = nxt[1]; break;
                case 1: ax = cx; ay = y + h; bx = nxt[0]; by = y + h; break;
                case 2: ax = x; ay = cy; bx = x; by = nxt[1]; break;
                default: ax = cx; ay = y; bx = nxt[0]; by = y; break;
            }
            int seg = (c % 2 == 0) ? segH : segW; // vertical edges use segH, horizontal ones segW
            for (int i = 1; i < seg; i++) {
                float f = i / (float) seg;
                out[k++] = ax + (bx - ax) * f;
                out[k++] = ay + (by - ay) * f;
            }
        }
        return k / 2;
    }

    /**
     * The accent-mix gradient rotating around a rounded border: accent on the
     * right, blending into accent2 on the bottom. Colors are computed per
     * point from the angle around {@code rot}, so the rotation is exact at any
     * subdivision count.
     */
    static void aurora(float x, float y, float w, float h, float r, float th, float rot,
                       int acc, int acc2, float alpha) {
        if (alpha < 0.01f) return;
        r = rr(r, w, h);
        int n = segments(r);
        // About one edge point every 8 GUI px, clamped to 1..60: a 200 px wide box gets 25
        // segments.
        int segW = Math.max(1, Math.min(60, Math.round(w / 8f)));
        int segH = Math.max(1, Math.min(60, Math.round(h / 8f)));
        int count = outlineFine(x, y, w, h, r, n, segW, segH, AO);
        // Same n, segW and segH as the outer outline so the strip pairs matching points.
        outlineFine(x + th, y + th, w - 2 * th, h - 2 * th, Math.max(0f, r - th), n, segW, segH, AI);
        float cx = x + w / 2f, cy = y + h / 2f;
        begin();
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(5, DefaultVertexFormats.field_181706_f); // GL_TRIANGLE_STRIP
        for (int i = 0; i <= count; i++) {
            int j = i % count;
            /* Color by the outer point's angle around the center, shifted by rot. */
            float ang = (float) Math.atan2(AO[j * 2 + 1] - cy, AO[j * 2] - cx) + rot;
            int c = arcColor(ang, acc, acc2, alpha);
            vtx(wr, AO[j * 2], AO[j * 2 + 1], c);
            vtx(wr, AI[j * 2], AI[j * 2 + 1], c);
        }
        t.func_78381_a();
        end();
    }

    private static int arcColor(float ang, int acc, int acc2, float alpha) {
        // Java's % keeps the sign of the dividend, so negative angles are wrapped back into 0..360
        // on the next line.
        float deg = (float) Math.toDegrees(ang) % 360f;
        if (deg < 0) deg += 360f;
        int c;
        float k; // opacity factor
        // Angle 0 points right and, with y growing downward, 90 points down. 90..126 fades accent2
        // out over 36 degrees, 126..216 is invisible, and 216..360 fades accent in over 144
        // degrees: 270 degrees gives opacity 0.375.
        if (deg <= 90f) { c = MenuTheme.mix(acc, acc2, deg / 90f); k = 1f; }
        else if (deg <= 126f) { c = acc2; k = 1f - (deg - 90f) / 36f; } // accent2 fades out
        else if (deg <= 216f) { c = acc2; k = 0f; }
        else { c = acc; k = (deg - 216f) / 144f; } // accent fades back in
        // The parameter alpha and the global fade both apply.
        return fa(MenuTheme.fade(c, k * alpha));
    }

    // ---- scissor clipping -----------------------------------------------------

    private static final float[][] CLIP = new float[SLOTS][];
    private static int clipDepth;
    /** Offset added to clip rects before they are turned into a scissor box. */
    static float clipOffX, clipOffY;

    /** Intersect with the current clip rect and apply. */
    static void pushClip(float x, float y, float w, float h) {
        float x1 = x, y1 = y, x2 = x + w, y2 = y + h;
        if (clipDepth > 0) {
            float[] p = CLIP[clipDepth - 1];
            x1 = Math.max(x1, p[0]);
            y1 = Math.max(y1, p[1]);
            x2 = Math.min(x2, p[2]);
            y2 = Math.min(y2, p[3]);
        }
        // Corners are stored as x1,y1,x2,y2; a clip that misses its parent collapses to zero size
        // instead of going negative.
        CLIP[clipDepth++] = new float[]{x1, y1, Math.max(x1, x2), Math.max(y1, y2)};
        apply();
    }

    /** Pops the top rect and reapplies the previous one, or disables scissoring. */
    static void popClip() {
        // Extra pops past an empty stack are ignored.
        if (clipDepth > 0) clipDepth--;
        if (clipDepth == 0) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        else apply();
    }

    /** Re-applies the top rect, e.g. after the clip offset changed. */
    static void reapplyClip() {
        if (clipDepth > 0) apply();
        else GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /** Drops all clip rects and disables scissoring. */
    static void resetClip() {
        clipDepth = 0;
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    private static void apply() {
        float[] c = CLIP[clipDepth - 1];
        Minecraft mc = Minecraft.func_71410_x();
        int dh = mc.field_71440_d;
        // Origin rounds down and size rounds up. Example: display height 1080, px=2, bottom edge
        // 100 and no offset gives sy=880.
        int sx = (int) Math.floor((c[0] + clipOffX) * px);
        int sy = (int) Math.floor(dh - (c[3] + clipOffY) * px); // GL origin is bottom-left
        int sw = (int) Math.ceil((c[2] - c[0]) * px);
        int sh = (int) Math.ceil((c[3] - c[1]) * px);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // A negative y origin is clamped to 0 and the height shortened by the same amount, and
        // negative sizes become 0.
        GL11.glScissor(sx, Math.max(0, sy), Math.max(0, sw), Math.max(0, sh + Math.min(0, sy)));
    }
}
