package de.dranetor.client.gui;

import de.dranetor.client.core.PrivacyText;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.gui.menu.WindowText;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.PerformanceModules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;

/** Thin drawing facade shared by the menu and the HUD. Styling choices (vanilla vs styled, accent, glow) are decided here so callers stay simple. */
public final class Render {

    /** Global fade multiplier applied to every drawn colour's alpha. */
    public static float alpha = 1f;

    /** Multipliers for all rounded corners and for the GUI-to-pixel scale. */
    public static float radiusScale = 1f, scissorScale = 1f;

    /** True while drawing the game overlay (reads the hud-side settings). */
    public static boolean hud = false;

    private static final Deque<int[]> SCISSORS = new ArrayDeque<>();

    /**
     * Shared scratch buffers for one shape at a time. A rounded rect needs at most 4 * (18 + 1) =
     * 76 points and a circle at most 64, so both fit. Callers must run on one thread and never
     * nest shape builds.
     */
    private static final float[] SHAPE_X = new float[76], SHAPE_Y = new float[76], NORMAL_X = new float[76], NORMAL_Y = new float[76];

    /** Menu/HUD frames share long triangle streams. Keep them open across panels instead of flushing after each panel. */
    private static int shapeBatchDepth;
    /**
     * True once the shared buffer has been started for the open batch. The depth counter only
     * tracks nesting; this flag records whether anything was written.
     */
    private static boolean shapeBatchWriting;

    /**
     * Counts buffer flushes from the shape paths. A batch of many shapes adds one; an unbatched
     * rounded shape adds two.
     */
    public static long shapeDrawCalls;

    /**
     * Every beginShapeBatch must be paired with endShapeBatch in a finally block, or the buffer is
     * never flushed.
     */
    private static void beginShapeBatch() {
        shapeBatchDepth++;
    }

    private static void endShapeBatch() {
        // Only the outermost end flushes, and only if some shape actually started the buffer; an
        // empty batch draws nothing.
        if (--shapeBatchDepth != 0 || !shapeBatchWriting) return;
        shapeBatchWriting = false;
        try {
            Tessellator.func_178181_a().func_78381_a();
            shapeDrawCalls++;
        } finally {
            // The state set when the buffer was started is undone after the flush, even if the
            // flush throws.
            end();
        }
    }

    private Render() {}

    /**
     * Vanilla and minimal styles only apply while drawing the HUD; menu drawing is never vanilla.
     */
    public static boolean vanilla() { return hud && ClientModule.HUD_STYLE.index() == 0; }

    public static boolean minimal() { return hud && ClientModule.HUD_STYLE.index() == 2; }

    /** Small rounded accent bar; hidden in the vanilla and minimal HUD styles. */
    public static void accentBar(float x, float y, float w, float h, float r, int top, int bottom) {
        if (vanilla() || minimal()) return; // vanilla/minimal keep the slot plain
        // The corner radius is raised to at least 4 so the strip sits clear of small corners.
        insetAccent(x, y, w, h, Math.max(4, r), 2f, top, bottom);
    }

    /** Accent strip just inside the left border, kept clear of the rounded corners. */
    public static void insetAccent(float x, float y, float w, float h, float r, float thickness, int top, int bottom) {
        float side = 1.25f;
        // There must be room for both side gaps plus the strip. For example, with thickness 2 the
        // width must exceed 4.5, and the height must exceed 4.
        if (w <= side * 2f + thickness || h <= 4f) return;
        float corner = radius(r, w, h);
        float dx = Math.max(0f, corner - side);
        // This is how far the corner arc lies below the top edge at the strip's x. With corner 6:
        // dx = 4.75, sqrt(36 - 22.56) ≈ 3.67, so drop ≈ 2.33 and inset ≈ 3.33.
        float drop = corner - (float) Math.sqrt(Math.max(0f, corner * corner - dx * dx));
        float inset = Math.max(2f, drop + 1f);
        rounded(x + side, y + inset, thickness, h - inset * 2f, thickness / 2f, top, bottom);
    }

    /** Global fade multiplier for a color's alpha. */
    public static int fade(int argb, float f) {
        int a = (argb >>> 24) & 0xFF;
        // The factor is clamped to 0..1, so fade can lower alpha but never raise it. With alpha
        // field 0.5 and colour alpha 200, the result is 100.
        a = Math.round(a * Math.max(0f, Math.min(1f, f * alpha)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Straight linear mix between two ARGB colors. */
    public static int mix(int c1, int c2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Alpha is read with >>> so a set top bit does not sign-extend. Channels are truncated, so
        // mixing 0 and 255 at t = .5 gives 127.
        int a = (int) (((c1 >>> 24) & 255) + (((c2 >>> 24) & 255) - ((c1 >>> 24) & 255)) * t);
        int r = (int) (((c1 >> 16) & 255) + (((c2 >> 16) & 255) - ((c1 >> 16) & 255)) * t);
        int g = (int) (((c1 >> 8) & 255) + (((c2 >> 8) & 255) - ((c1 >> 8) & 255)) * t);
        int b = (int) ((c1 & 255) + ((c2 & 255) - (c1 & 255)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Replaces only alpha, clamped to 0-255. */
    public static int withAlpha(int argb, int alpha) { return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF); }

    /**
     * begin and end are always used as a pair around each immediate draw, and end also restores
     * the colour to 1, 1, 1, 1.
     */
    private static void begin() {
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179118_c();
        GlStateManager.func_179129_p();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
    }

    private static void end() {
        GlStateManager.func_179089_o();
        GlStateManager.func_179103_j(GL11.GL_FLAT);
        GlStateManager.func_179141_d();
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    private static void vertex(WorldRenderer wr, double x, double y, int c) {
        // The colour arrives as ARGB and is passed on as separate red, green, blue and alpha
        // bytes.
        wr.func_181662_b(x, y, 0).func_181669_b((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >>> 24) & 255).func_181675_d();
    }

    public static void rect(float x, float y, float w, float h, int color) {
        gradientH(x, y, w, h, color, color);
    }

    /** Horizontal gradient. */
    public static void gradientH(float x, float y, float w, float h, int left, int right) {
        // Zero or negative sizes draw nothing; the same holds in gradientV and rounded.
        if (w <= 0 || h <= 0) return;
        left = fade(left, 1);
        right = fade(right, 1);
        begin();
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        // The left colour goes on the x edge and the right colour on the x + w edge, so the
        // gradient runs horizontally.
        vertex(wr, x, y + h, left);
        vertex(wr, x + w, y + h, right);
        vertex(wr, x + w, y, right);
        vertex(wr, x, y, left);
        t.func_78381_a();
        end();
    }

    /** Vertical gradient. */
    public static void gradientV(float x, float y, float w, float h, int top, int bottom) {
        if (w <= 0 || h <= 0) return;
        top = fade(top, 1);
        bottom = fade(bottom, 1);
        begin();
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        vertex(wr, x, y + h, bottom);
        vertex(wr, x + w, y + h, bottom);
        vertex(wr, x + w, y, top);
        vertex(wr, x, y, top);
        t.func_78381_a();
        end();
    }

    public static void rounded(float x, float y, float w, float h, float r, int color) {
        rounded(x, y, w, h, r, color, color);
    }

    public static float radius(float r, float w, float h) {
        float half = Math.min(w, h) / 2f;
        float f = radiusScale;
        // The style multiplier only applies to radii clearly below the maximum, so full pills stay
        // pills. For w 20, h 10: r 4.4 is scaled, r 5 is not.
        if (Style.on() && r < half - .5f) f *= Design.round();
        // The result is never negative and never exceeds half the shorter side.
        return Math.max(0f, Math.min(r * f, half));
    }

    /** Rounded rect: a center fill plus a soft outer band, with the left-to-right gradient applied across the
     * whole shape. Corner segment count follows the on-screen radius. Vanilla mode draws it in one flat colour. */
    public static void rounded(float x, float y, float w, float h, float r, int left, int right) {
        if (w <= 0 || h <= 0) return;
        r = radius(r, w, h);
        // Vanilla mode collapses the gradient to the left colour.
        if (vanilla()) right = left;
        left = fade(left, 1); right = fade(right, 1);
        // If both ends are fully transparent, nothing is drawn.
        if (((left >>> 24) & 255) < 1 && ((right >>> 24) & 255) < 1) return;

        float px = pixel();
        // Segments per corner follow the radius in screen pixels. With r 6 at px .5: 6 / .5 * .55
        // = 6.6, rounded to 7, plus 2 gives 9. Near-zero radii get 1 segment, which gives square
        // corners.
        int seg = r <= .01f ? 1 : Math.max(3, Math.min(18, Math.round(r / px * .55f) + 2));
        // At most 4 * 19 = 76 points, which matches the size of the shared buffers.
        int n = 4 * (seg + 1);
        float[] ox = SHAPE_X, oy = SHAPE_Y, nx = NORMAL_X, ny = NORMAL_Y;
        int k = 0;
        float[] qc = QUARTER_COS[seg], qs = QUARTER_SIN[seg];
        for (int corner = 0; corner < 4; corner++) {
            // The corners run top-right, bottom-right, bottom-left, top-left, starting at angles
            // 270, 0, 90 and 180 degrees. The point ring is therefore continuous and edges join
            // the last point of one corner to the first of the next.
            int b = corner == 0 ? 270 : (corner - 1) * 90;
            float centerX = corner < 2 ? x + w - r : x + r;
            float centerY = corner == 0 || corner == 3 ? y + r : y + h - r;
            for (int i = 0; i <= seg; i++) {
                float cs = qc[i], sn = qs[i];
                // This rotates the precomputed quarter vector by the corner's base angle. The
                // result is a unit outward normal that fillSmooth uses for the inner and outer
                // rings.
                nx[k] = b == 0 ? cs : b == 90 ? -sn : b == 180 ? -cs : sn;
                ny[k] = b == 0 ? sn : b == 90 ? cs : b == 180 ? -sn : -cs;
                ox[k] = centerX + nx[k] * r;
                oy[k] = centerY + ny[k] * r;
                k++;
            }
        }
        fillSmooth(ox, oy, nx, ny, n, x, w, left, right, x + w / 2f, y + h / 2f, px);
    }

    /**
     * These tables are indexed by segment count 1 to 18; index 0 stays unused.
     */
    private static final float[][] QUARTER_COS = new float[19][], QUARTER_SIN = new float[19][];
    static {
        // Precompute quarter-circle vectors once instead of calling sine/cosine per corner on every draw.
        for (int seg = 1; seg <= 18; seg++) {
            QUARTER_COS[seg] = new float[seg + 1];
            QUARTER_SIN[seg] = new float[seg + 1];
            for (int i = 0; i <= seg; i++) {
                double a = Math.toRadians(90.0 * i / seg);
                QUARTER_COS[seg][i] = (float) Math.cos(a);
                QUARTER_SIN[seg][i] = (float) Math.sin(a);
            }
        }
    }

    /**
     * A width of -1 forces the scale factor to be computed on the first call.
     */
    private static int cacheW = -1, cacheH, cacheGui, cacheFactor = 1;

    /** Size and spacing of window text outside the HUD; a size of 0 turns window text off. */
    static float windowTextSize;
    static float windowTextScale = 1f;

    static float pixel() {
        Minecraft mc = Minecraft.func_71410_x();
        // Reuse the scale factor until the display size or GUI scale changes instead of allocating
        // ScaledResolution on every call.
        if (mc.field_71443_c != cacheW || mc.field_71440_d != cacheH || mc.field_71474_y.field_74335_Z != cacheGui) {
            cacheW = mc.field_71443_c; cacheH = mc.field_71440_d; cacheGui = mc.field_71474_y.field_74335_Z;
            cacheFactor = new ScaledResolution(mc).func_78325_e();
        }
        // This is the size of one screen pixel in GUI units. Factor 2 with scissorScale 1 gives
        // .5, and the .5 floor on the product caps the result at 2.
        return 1f / Math.max(.5f, cacheFactor * scissorScale);
    }

    private static void fillSmooth(float[] ox, float[] oy, float[] nx, float[] ny, int n, float x0, float w, int left, int right, float cx, float cy, float px) {
        // The fill stops half a pixel inside the outline and the band ends half a pixel outside,
        // giving a one-pixel feathered edge.
        float in = px * .5f, out = px * .5f;
        if (PerformanceModules.shapeBatching()) {
            // With no batch open, this shape opens and flushes its own. Inside shadow or glow it
            // only appends to the open buffer.
            boolean ownBatch = shapeBatchDepth == 0;
            if (ownBatch) beginShapeBatch();
            try {
                // Triangles accumulate in one open buffer until the outermost batch ends.
                WorldRenderer wr = Tessellator.func_178181_a().func_178180_c();
                // The buffer is started once per batch, so every shape in a batch must emit plain
                // triangles, three vertices each.
                if (!shapeBatchWriting) {
                    begin();
                    wr.func_181668_a(4, DefaultVertexFormats.field_181706_f);
                    shapeBatchWriting = true;
                }
                // Gradient position comes from x across the shape's width. w is positive here,
                // because rounded rejects w <= 0 and circle rejects r <= 0.
                int center = mix(left, right, (cx - x0) / w);
                for (int i = 0; i < n; i++) {
                    // The index wraps so the last edge closes back to the first point.
                    int j = (i + 1) % n;
                    float ix = ox[i] - nx[i] * in, iy = oy[i] - ny[i] * in;
                    float jx = ox[j] - nx[j] * in, jy = oy[j] - ny[j] * in;
                    int ci = mix(left, right, (ix - x0) / w), cj = mix(left, right, (jx - x0) / w);
                    vertex(wr, cx, cy, center); vertex(wr, ix, iy, ci); vertex(wr, jx, jy, cj);
                }
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    float ix = ox[i] - nx[i] * in, iy = oy[i] - ny[i] * in;
                    float jx = ox[j] - nx[j] * in, jy = oy[j] - ny[j] * in;
                    float ex = ox[i] + nx[i] * out, ey = oy[i] + ny[i] * out;
                    float fx = ox[j] + nx[j] * out, fy = oy[j] + ny[j] * out;
                    int ci = mix(left, right, (ix - x0) / w), cj = mix(left, right, (jx - x0) / w);
                    // Two triangles per edge form a quad from the inner ring to the outer ring.
                    // Outer vertices keep their RGB but have alpha 0.
                    vertex(wr, ix, iy, ci); vertex(wr, ex, ey, ci & 0x00FFFFFF); vertex(wr, jx, jy, cj);
                    vertex(wr, jx, jy, cj); vertex(wr, ex, ey, ci & 0x00FFFFFF); vertex(wr, fx, fy, cj & 0x00FFFFFF);
                }
            } finally {
                if (ownBatch) endShapeBatch();
            }
            return;
        }
        // The unbatched path flushes twice per shape: once for the fill and once for the edge
        // band.
        begin();
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(6, DefaultVertexFormats.field_181706_f);
        // Fan anchored at the shape center.
        vertex(wr, cx, cy, mix(left, right, (cx - x0) / w));
        // Running to n inclusive repeats the first point so the ring closes.
        for (int i = 0; i <= n; i++) { // close the ring so fan + band connect
            int j = i % n;
            float vx = ox[j] - nx[j] * in, vy = oy[j] - ny[j] * in;
            vertex(wr, vx, vy, mix(left, right, (vx - x0) / w));
        }
        t.func_78381_a();
        shapeDrawCalls++;
        // Soft outer band as a triangle strip fading to transparent.
        wr.func_181668_a(5, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i <= n; i++) {
            int j = i % n;
            float ix = ox[j] - nx[j] * in, iy = oy[j] - ny[j] * in;
            int c = mix(left, right, (ix - x0) / w);
            vertex(wr, ix, iy, c);
            vertex(wr, ox[j] + nx[j] * out, oy[j] + ny[j] * out, c & 0x00FFFFFF);
        }
        t.func_78381_a();
        shapeDrawCalls++;
        end();
    }

    /** Glass panel: body plus optional shine and highlight border. */
    public static void glass(float x, float y, float w, float h, float r, int fill) {
        rounded(x, y, w, h, r, fill);
        // The body is always drawn. Shine and border are only added with glass on and a size of at
        // least 4 by 4.
        if (!ClientModule.GLASS.on() || w < 4 || h < 4) return;
        float rr = radius(r, w, h);
        if (ClientModule.GLASS_SHINE.on()) {
            float sh = Math.min(h * .45f, 14f);
            // The shine is kept 0.6 radius away from each side so it stays inside the curved
            // corners.
            gradientV(x + rr * .6f, y + 1, w - rr * 1.2f, sh, withAlpha(0xFFFFFFFF, 26), withAlpha(0xFFFFFFFF, 0));
        }
        if (ClientModule.GLASS_BORDER.on()) {
            int top = withAlpha(0xFFFFFFFF, 70), side = withAlpha(0xFFFFFFFF, 34), bottom = withAlpha(0xFFFFFFFF, 18);
            rect(x + rr, y, w - rr * 2, 1, top);
            rect(x + rr, y + h - 1, w - rr * 2, 1, bottom);
            gradientV(x, y + rr, 1, h - rr * 2, side, bottom);
            gradientV(x + w - 1, y + rr, 1, h - rr * 2, side, bottom);
        }
    }

    /** Soft drop shadow: stacked rounded layers with falling alpha. `size` px of blur, `strength` peak 0-255. */
    public static void shadow(float x, float y, float w, float h, float r, int size, int strength) {
        if (vanilla()) return; // vanilla draws no shadows
        boolean batch = PerformanceModules.shapeBatching();
        if (batch) beginShapeBatch();
        try {
            for (int i = size; i >= 1; i--) {
                // Alpha grows toward the inner layers. For size 3 and strength 90, i = 3, 2, 1
                // gives 10, 20, 30. Layers overlap, so the visible peak adds up. A size of 0 or
                // less draws nothing.
                int a = strength * (size - i + 1) / (size * size);
                // Shadows sit one unit lower than the glow layers below.
                rounded(x - i, y - i + 1, w + i * 2, h + i * 2, r + i, withAlpha(0, a));
            }
        } finally {
            if (batch) endShapeBatch();
        }
    }

    /** Colored outer glow: like a shadow, but in the given color. */
    public static void glow(float x, float y, float w, float h, float r, int size, int color, int strength) {
        if (vanilla()) return; // no glows in vanilla
        boolean batch = PerformanceModules.shapeBatching();
        if (batch) beginShapeBatch();
        try {
            for (int i = size; i >= 1; i--) {
                int a = strength * (size - i + 1) / (size * size);
                rounded(x - i, y - i, w + i * 2, h + i * 2, r + i, withAlpha(color, a));
            }
        } finally {
            if (batch) endShapeBatch();
        }
    }

    /** Outline ring drawn just OUTSIDE a rounded rect. */
    public static void outline(float x, float y, float w, float h, float r, int color) {
        // This fills the whole enlarged shape, so only a ring remains visible when the body is
        // drawn over it afterwards.
        rounded(x - 1, y - 1, w + 2, h + 2, r + 1, color);
    }

    /** Anti-aliased line, `width` px wide. */
    public static void line(float x1, float y1, float x2, float y2, float width, int color) {
        color = fade(color, 1);
        // Near-invisible lines, with alpha below 2 after fading, are skipped.
        if (((color >>> 24) & 255) < 2) return;
        begin();
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        GL11.glHint(GL11.GL_LINE_SMOOTH_HINT, GL11.GL_NICEST);
        GL11.glLineWidth(width);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(1, DefaultVertexFormats.field_181706_f);
        vertex(wr, x1, y1, color);
        vertex(wr, x2, y2, color);
        t.func_78381_a();
        // Width and smoothing are reset so later line draws do not inherit them.
        GL11.glLineWidth(1);
        GL11.glDisable(GL11.GL_LINE_SMOOTH);
        end();
    }

    /** Solid triangle. */
    public static void triangle(float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        color = fade(color, 1f);
        begin();
        GlStateManager.func_179129_p(); // draw regardless of winding
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(4, DefaultVertexFormats.field_181706_f);
        vertex(wr, x1, y1, color); vertex(wr, x2, y2, color); vertex(wr, x3, y3, color);
        t.func_78381_a();
        GlStateManager.func_179089_o();
        end();
    }

    /** Filled anti-aliased circle. */
    public static void circle(float cx, float cy, float r, int color) {
        color = fade(color, 1f);
        if (r <= 0f || ((color >>> 24) & 255) < 1) return;
        float px = pixel();
        // Circle segments follow the on-screen radius. With r 4 at px .5: 4 / .5 * 1.6 = 12.8,
        // which rounds to 13. The count is clamped to 12..64.
        int seg = Math.max(12, Math.min(64, Math.round(r / px * 1.6f)));
        float[] ox = SHAPE_X, oy = SHAPE_Y, nx = NORMAL_X, ny = NORMAL_Y;
        for (int i = 0; i < seg; i++) {
            double a = Math.PI * 2 * i / seg;
            nx[i] = (float) Math.cos(a); ny[i] = (float) Math.sin(a);
            ox[i] = cx + nx[i] * r; oy[i] = cy + ny[i] * r;
        }
        // The gradient range is the circle's diameter, from cx - r to cx + r.
        fillSmooth(ox, oy, nx, ny, seg, cx - r, r * 2f, color, color, cx, cy, px);
    }

    /** Pushes a clip rect given in GUI coordinates, intersected with the enclosing one. Nestable. */
    public static void pushScissor(float x, float y, float w, float h) {
        Minecraft mc = Minecraft.func_71410_x();
        ScaledResolution res = new ScaledResolution(mc);
        float sf = res.func_78325_e() * scissorScale;
        // Floor and ceil widen the box outward, so partly covered pixels stay visible. With x 10.3
        // and factor 2, x1 is 20.
        int x1 = (int) Math.floor(x * sf), y1 = (int) Math.floor(y * sf);
        int x2 = (int) Math.ceil((x + w) * sf), y2 = (int) Math.ceil((y + h) * sf);
        if (!SCISSORS.isEmpty()) { // intersect with the enclosing clip
            int[] p = SCISSORS.peek();
            x1 = Math.max(x1, p[0]); y1 = Math.max(y1, p[1]);
            x2 = Math.min(x2, p[2]); y2 = Math.min(y2, p[3]);
        }
        // An empty intersection becomes a zero-size box, which clips everything rather than
        // inverting.
        int[] box = {x1, y1, Math.max(x1, x2), Math.max(y1, y2)}; // stored as corners, never inverted
        SCISSORS.push(box);
        apply(box, mc);
    }

    public static void popScissor() {
        Minecraft mc = Minecraft.func_71410_x();
        // Popping an empty stack is ignored and leaves scissoring disabled.
        if (!SCISSORS.isEmpty()) SCISSORS.pop();
        if (SCISSORS.isEmpty()) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        else apply(SCISSORS.peek(), mc);
    }

    private static void apply(int[] b, Minecraft mc) {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // The scissor origin is bottom-left, so y is flipped using the display height. With height
        // 480 and y from 20 to 60, this gives y 420 and height 40.
        GL11.glScissor(b[0], mc.field_71440_d - b[3], b[2] - b[0], b[3] - b[1]);
    }

    /** Drops all clip rects and disables scissoring. */
    public static void resetScissor() { SCISSORS.clear(); GL11.glDisable(GL11.GL_SCISSOR_TEST); }

    /** Item icon on a GUI coordinate. */
    public static void item(ItemStack stack, int x, int y) {
        item(stack, x, y, "");
    }

    public static void item(ItemStack stack, int x, int y, String text) {
        // A null stack draws nothing.
        if (stack == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The depth test state is saved so it is only switched off again if it was off before.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        GlStateManager.func_179094_E();
        GlStateManager.func_179126_j();
        GlStateManager.func_179091_B();
        RenderHelper.func_74520_c();
        mc.func_175599_af().func_180450_b(stack, x, y);
        mc.func_175599_af().func_180453_a(mc.field_71466_p, stack, x, y, text);
        RenderHelper.func_74518_a();
        GlStateManager.func_179101_C();
        GlStateManager.func_179140_f();
        if (!depth) GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        GlStateManager.func_179141_d();
        GlStateManager.func_179121_F();
        // Item rendering can leave the colour tinted; reset it for everything drawn afterwards.
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    public static FontRenderer font() { return Minecraft.func_71410_x().field_71466_p; }

    public static boolean smooth() {
        // The condition reads hud ? HUD font : (menu font or theme font). Either way the smooth
        // font must be loaded.
        return (hud ? ClientModule.FONT_HUD.index() == 0 : ClientModule.FONT_MENU.index() == 0 || themeFont()) && SmoothFont.get() != null;
    }

    /** While a theme is active and the font face follows the theme, the theme's font is used if its file exists. */
    private static boolean themeFont() {
        return ThemeKit.on() && "Vom Theme".equals(ClientModule.FONT_FACE.get()) && SmoothFont.fileFor(Design.font()) != null;
    }

    private static Boolean lunar;
    /** True under Lunar Client - detected once from the game directory or the class path, then cached. */
    public static boolean lunar() {
        // The result is computed once and cached; null means not yet checked. String.valueOf turns
        // a missing path into "null" rather than throwing.
        if (lunar != null) return lunar;
        String dir = String.valueOf(Minecraft.func_71410_x().field_71412_D).replace('\\', '/').toLowerCase(Locale.ROOT);
        String cp = String.valueOf(System.getProperty("java.class.path")).toLowerCase(Locale.ROOT);
        return lunar = dir.contains(".lunarclient") || cp.contains("lunarclient") || cp.contains("moonsworth");
    }

    /** True when some non-ASCII character may not draw properly with the vanilla font. Formatting codes are skipped. */
    static boolean missingGlyphs(String s) {
        if (s == null) return false;
        boolean lun = lunar();
        FontRenderer f = font();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A section sign skips the following formatting character as well.
            if (c == '§') { i++; continue; }
            if (c <= 127) continue;
            // Under Lunar every non-ASCII character goes to the smooth path; elsewhere only one the font lacks.
            if (lun || (c < 256 && f.func_78263_a(c) <= 1)) return true;
        }
        return false;
    }

    /** Whether text goes through the smooth font: window text outside the HUD, the smooth font setting, or
     * characters the vanilla font cannot draw. */
    private static boolean smoothFor(String s) {
        // Window text outside the HUD always takes this path. Missing glyphs only count when a
        // smooth font is loaded.
        return windowTextSize > 0f && !hud || smooth() || SmoothFont.get() != null && missingGlyphs(s);
    }

    /** Replacements applied to every measured and drawn string. */
    public static Map<String, String> photoAlias;

    private static String alias(String s) {
        // The privacy filter runs before the aliases. Aliases apply in map order, so one
        // replacement can feed the next.
        s = PrivacyText.filter(s);
        Map<String, String> a = photoAlias;
        if (a != null && s != null) {
            for (Map.Entry<String, String> e : a.entrySet()) {
                if (s.contains(e.getKey())) s = s.replace(e.getKey(), e.getValue());
            }
        }
        return s;
    }

    public static int width(String s) {
        s = alias(s);
        // Width picks its renderer in the same order as text, so measured and drawn widths match.
        if (windowTextSize > 0f && !hud) return Math.round(WindowText.width(s, windowTextSize, false, windowTextScale));
        return smoothFor(s) ? Math.round(SmoothFont.get().width(s)) : font().func_78256_a(SignalText.nativeText(s));
    }

    public static void text(String s, float x, float y, int color) {
        text(s, x, y, color, defaultShadow || vanilla());
    }

    public static void text(String s, float x, float y, int color, boolean shadow) {
        s = alias(s);
        // Dark grey (`§8`) is lifted to grey outside the HUD, and in the HUD when readable text is on.
        boolean readableHud = hud && ClientModule.HUD_READABLE.on();
        // Dark grey is lifted to grey outside the HUD, and in the HUD when readable text is on.
        if ((!hud || readableHud) && s != null && s.contains("§8")) s = s.replace("§8", "§7");
        if (readableHud) shadow = true; // readable HUD text always gets a shadow
        int c = fade(color, 1);
        // Colours with alpha below 8 after fading are not drawn.
        if (((c >>> 24) & 255) < 8) return;
        GlStateManager.func_179147_l();
        if (windowTextSize > 0f && !hud) WindowText.draw(s, x, y, windowTextSize, false, c, windowTextScale, 1f);
        else if (smoothFor(s)) SmoothFont.get().draw(s, x, y, c, shadow);
        else SignalText.draw(font(), s, x, y, c, shadow);
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /** Draws text with the HUD settings, even while the menu is open. */
    public static void textGame(String s, float x, float y, int color, boolean shadow) {
        boolean old = hud;
        hud = true;
        // The hud flag is restored even if drawing throws.
        try { text(s, x, y, color, shadow); } finally { hud = old; }
    }


    /** Draws HUD-styled text in the world at full alpha without writing depth; the previous depth mask is restored. */
    public static void textWorld(String s, float x, float y, int color, boolean shadow) {
        // The depth write mask is saved before writing is switched off, then restored in finally.
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        float oldAlpha = alpha;
        alpha = 1f; // the menu fade does not apply to world labels
        GlStateManager.func_179132_a(false);
        try { textGame(s, x, y, color, shadow); }
        finally { alpha = oldAlpha; GlStateManager.func_179132_a(depthWrite); }
    }

    public static int widthGame(String s) {
        boolean old = hud;
        hud = true;
        try { return width(s); } finally { hud = old; }
    }
    /** Default shadow for text drawn without an explicit shadow flag. */
    public static boolean defaultShadow;

    /** Colours whose alpha is below 4 are treated as plain RGB and made fully opaque. */
    public static int opaque(int c) { return (c & 0xFC000000) == 0 ? (c | 0xFF000000) : c; }
    public static void centered(String s, float cx, float y, int color) {
        // Centered text is always opaque and shadowed. For example, 0x00FF0000 becomes 0xFFFF0000.
        text(s, cx - width(s) / 2f, y, opaque(color), true);
    }
    public static void textCentered(String s, float cx, float y, int color) {
        text(s, cx - width(s) / 2f, y, color);
    }
    public static List<String> wrap(String s, int max) {
        List<String> out = new ArrayList<>();
        // A leading two-character formatting code is repeated at the start of each wrapped line.
        String color = s.startsWith("§") && s.length() > 1 ? s.substring(0, 2) : "";
        StringBuilder line = new StringBuilder();
        // The text is split on single spaces. A word wider than max stays whole on its own line.
        for (String word : s.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            // A line is only broken when it already holds a word, so every line holds at least one
            // word.
            if (width(test) > max && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(color).append(word);
            } else line = new StringBuilder(test);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
    public static String trim(String s, int max) {
        if (width(s) <= max) return s;
        String dots = "...";
        // Trimming drops one character at a time and remeasures, so the cost grows with string
        // length squared.
        if (smoothFor(s) || SignalText.contains(s)) { // vanilla trimming would measure differently - trim by width() instead
            int end = s.length();
            while (end > 0 && width(s.substring(0, end)) > Math.max(0, max - width(dots))) end--;
            return s.substring(0, end) + dots;
        }
        // Room for the dots is reserved first; a max below their width trims to nothing.
        return font().func_78269_a(s, Math.max(0, max - width(dots))) + dots;
    }

    /** Scaled text that always draws with a shadow. See also {@link #textScaled}. */
    public static void textScaledShadow(String s, float x, float y, float scale, int color) {
        // Translating first and then scaling keeps the text anchored at x, y while it grows.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        GlStateManager.func_179152_a(scale, scale, 1);
        text(s, 0, 0, color, true);
        GlStateManager.func_179121_F();
    }

    public static void textScaled(String s, float x, float y, float scale, int color) {
        textScaled(s, x, y, scale, color, defaultShadow || vanilla());
    }

    public static void textScaled(String s, float x, float y, float scale, int color, boolean shadow) {
        // Window text is scaled through its size, not the matrix. The old size is restored even on
        // failure.
        if (windowTextSize > 0f && !hud) {
            // Window text scales through its size instead of the matrix.
            float old = windowTextSize;
            windowTextSize *= scale;
            try { text(s, x, y, color, shadow); } finally { windowTextSize = old; }
            return;
        }
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        GlStateManager.func_179152_a(scale, scale, 1);
        text(s, 0, 0, color, shadow);
        GlStateManager.func_179121_F();
    }
}
