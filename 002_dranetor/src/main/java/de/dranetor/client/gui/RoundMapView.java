/*
 * Draws a recorded round as a top-down map inside a given screen box, and converts between world
 * and screen coordinates for the last drawn frame. draw() first refreshes the cached terrain
 * texture through updateTexture(), then fits the route, bed and terrain into the box and stores
 * that fit in lastView. It then paints, in order, the terrain (or a grid), the route, the bed, the
 * event markers, the other players with their trails, the own position and a legend, and returns
 * the hover text. The texture fields stay shared across calls until release() clears them or the
 * round or terrain version changes.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.general.AiCoach;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

/** Build+death map view: terrain texture (cached per round) with a top-down grid
 *  as the fallback, the route, kill/death/bed markers, players and footprints. */
public final class RoundMapView {
    private RoundMapView() {}

    /**
     * Texture state is static: one texture is cached for the round and terrain version kept in
     * texRound and texVersion.
     */
    private static DynamicTexture texture;
    private static AiCoach.RoundLog texRound;
    private static int texVersion = -1;
    /**
     * Set only when a texture was built; the width and height are already capped at 1024.
     */
    private static int[] texArea; // x0,z0,w,h
    /** {cx,cz,ox,oz,scale} from the last draw, used by toScreen/toWorld. */
    private static float[] lastView;

    /**
     * Maps a world point to screen pixels with the last draw's fit, or returns null before any
     * draw; e.g. with {cx=100, cz=50, ox=200, oz=150, scale=2}, world (110, 50) gives screen (220,
     * 150).
     */
    public static float[] toScreen(float wx, float wz) {
        float[] v = lastView;
        return v == null ? null : new float[]{ v[2] + (wx - v[0]) * v[4], v[3] + (wz - v[1]) * v[4] };
    }

    /**
     * Exact inverse of toScreen: screen (220, 150) with the same view gives world (110, 50).
     * Returns null before any draw.
     */
    public static float[] toWorld(float sx, float sy) {
        float[] v = lastView;
        return v == null ? null : new float[]{ v[0] + (sx - v[2]) / v[4], v[1] + (sy - v[3]) / v[4] };
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /**
     * With colour-vision mode on, kinds 1, 2, 3 and 5 take the accessible signal colours, while
     * kind 4 and unknown kinds fall through to the fixed palette below.
     */
    static int eventColor(AiCoach.Event e) {
        if (Accessibility.colorVisionOn()) {
            if (e.kind == 1) return SignalColors.good();
            if (e.kind == 2) return SignalColors.bad();
            if (e.kind == 5 || e.kind == 3) return SignalColors.warn();
        }
        return e.kind == 5 ? 0xFFF43F5E : e.kind == 1 ? 0xFF4ADE80
                : e.kind == 3 ? 0xFFFACC15
                : e.kind == 2 ? 0xFFEF4444 : e.kind == 4 ? 0xFFCBD5E1 : 0xFF94A3B8;
    }

    /**
     * Any other character outside a–z gets the neutral grey-blue fallback.
     */
    public static int teamColor(char c) {
        switch (c) {
            case 'R': return 0xFFFF5555;
            case 'B': return 0xFF5577FF;
            case 'G': return 0xFF55FF55;
            case 'Y': return 0xFFFFFF55;
            case 'A': return 0xFF55FFFF;
            case 'W': return 0xFFFFFFFF;
            case 'P': return 0xFFFF77FF;
            case 'S': return 0xFFAAAAAA;
            default:
                // lowercase a–z: stable per-letter colour
                if (c >= 'a' && c <= 'z') return teamColor("RBGYAWPS".charAt((c - 'a') % 8));
                return 0xFFCBD5E1;
        }
    }

    /** Releases the GL texture and the cached texture state. */
    public static void release() {
        if (texture != null) {
            texture.func_147631_c();
            texture = null;
        }
        texRound = null;
        texVersion = -1;
        texArea = null;
    }

    /**
     * Rebuilds only when the round object or its terrain version differs from the cached pair;
     * otherwise it returns at once.
     */
    private static void updateTexture(AiCoach.RoundLog r) {
        if (texRound == r && texVersion == r.terrain.version) return;
        // release() resets texRound and texVersion, so the new pair must be stored after this call
        // and not before it.
        release();
        texRound = r;
        texVersion = r.terrain.version;
        int[] b = r.terrain.bounds();
        // The round and version are already recorded, so a round without terrain bounds is not
        // retried until its terrain version changes; texture and texArea stay null, and draw()
        // uses the grid.
        if (b == null) return;
        // The bounds are inclusive, hence the +1. A span of 0..1999 is capped to 1024 pixels, and
        // only the first 1024 columns from b[0] are copied.
        int w = Math.min(1024, b[2] - b[0] + 1);
        int h = Math.min(1024, b[3] - b[1] + 1);
        texture = new DynamicTexture(w, h);
        int[] px = r.terrain.pixels(b[0], b[1], w, h);
        System.arraycopy(px, 0, texture.func_110565_c(), 0, px.length);
        texture.func_110564_a();
        texArea = new int[]{b[0], b[1], w, h};
    }

    /** Draw the map for the build up to {@code time} (s).
     *  @return hovered tooltip text or null */
    public static String draw(AiCoach.RoundLog r, float bx, float by, float bw, float bh, float time, int mxv, int myv) {
        Render.rounded(bx, by, bw, bh, 4, Style.on() ? Style.bg0() : 0xFF0A1220);
        // A route needs at least two points to form a segment.
        if (r == null || r.path.size() < 2) {
            Render.textCentered("\u00A77" + tr("Noch keine Runde aufgezeichnet.",
                    "No round recorded yet."), bx + bw / 2f, by + bh / 2f - 4, 0xFFFFFFFF);
            return null;
        }
        updateTexture(r);
        // world extent: terrain + route + bed, fit the box
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
        for (float[] p : r.path) {
            x0 = Math.min(x0, p[1]); x1 = Math.max(x1, p[1]); z0 = Math.min(z0, p[2]); z1 = Math.max(z1, p[2]);
        }
        if (r.bed != null) {
            x0 = Math.min(x0, r.bed[0]); x1 = Math.max(x1, r.bed[0]);
            z0 = Math.min(z0, r.bed[1]); z1 = Math.max(z1, r.bed[1]);
        }
        if (texArea != null) {
            x0 = Math.min(x0, texArea[0]); x1 = Math.max(x1, texArea[0] + texArea[2]);
            z0 = Math.min(z0, texArea[1]); z1 = Math.max(z1, texArea[1] + texArea[3]);
        }
        // Each span is at least 20 blocks, so a near-stationary route does not zoom in without
        // limit.
        float wx = Math.max(20, x1 - x0), wz = Math.max(20, z1 - z0);
        // The smaller of the two ratios keeps the aspect ratio and leaves a 6 px margin on each
        // side; e.g. a 300×200 box with a 100×40 extent gives min(288/100, 188/40) = 2.88.
        float scale = Math.min((bw - 12) / wx, (bh - 12) / wz);
        float cx = (x0 + x1) / 2, cz = (z0 + z1) / 2, ox = bx + bw / 2, oz = by + bh / 2;
        // Stored before painting so that toScreen and toWorld match exactly what this frame draws.
        lastView = new float[]{cx, cz, ox, oz, scale};
        // The try/finally pops the scissor on the normal return and if a draw call throws.
        Render.pushScissor(bx, by, bw, bh);
        try {
            if (texture != null) {
                float tx = ox + (texArea[0] - cx) * scale, tz = oz + (texArea[1] - cz) * scale;
                quad(tx, tz, texArea[2] * scale, texArea[3] * scale);
            } else {
                // fallback grid (screen-space aligned to world lines)
                float reach = Math.max(wx, wz);
                // Grid lines sit on world multiples of 16, start below cx − reach, and are drawn
                // only where they fall strictly inside the box.
                for (float x = (float) Math.floor((cx - reach) / 16) * 16; x < cx + reach; x += 16) {
                    float sx = ox + (x - cx) * scale;
                    if (sx > bx && sx < bx + bw) Render.rect(sx, by, 1, bh, 0x14FFFFFF);
                }
                for (float z = (float) Math.floor((cz - reach) / 16) * 16; z < cz + reach; z += 16) {
                    float sz = oz + (z - cz) * scale;
                    if (sz > by && sz < by + bh) Render.rect(bx, sz, bw, 1, 0x14FFFFFF);
                }
            }
            // route up to the cursor time
            float[] prev = null, head = null;
            // Line width follows the zoom but is clamped to 1.5–3 px.
            float w = Math.max(1.5f, Math.min(3f, scale * 1.2f));
            for (float[] p : r.path) {
                // Stops at the first point after the cursor time, so the route relies on path
                // entries being in time order.
                if (p[0] > time) break;
                if (prev != null) {
                    // Older segments are fainter: at time 100, a point at 50 s gives 0.4 + 0.6 ×
                    // 0.5 = 0.7, which is alpha 178. Math.max guards division by zero at time 0.
                    float fade = 0.4f + 0.6f * (p[0] / Math.max(1f, time));
                    float sx1 = ox + (prev[1] - cx) * scale, sz1 = oz + (prev[2] - cz) * scale;
                    float sx2 = ox + (p[1] - cx) * scale, sz2 = oz + (p[2] - cz) * scale;
                    // The dark underlay is drawn only over the terrain texture, where it keeps the
                    // route readable.
                    if (texture != null) Render.line(sx1, sz1, sx2, sz2, w + 2, Render.withAlpha(0xFF000000, (int) (120 * fade)));
                    Render.line(sx1, sz1, sx2, sz2, w, Render.withAlpha(Theme.accent(), (int) (255 * fade)));
                }
                // After the loop, head is the last route point at or before the cursor, which is
                // used for the current-position marker.
                prev = p; head = p;
            }
            // bed
            if (r.bed != null) {
                float sx = ox + (r.bed[0] - cx) * scale, sz = oz + (r.bed[1] - cz) * scale;
                Render.rounded(sx - 5, sz - 4, 10, 8, 1.5f, 0xFF000000);
                Render.rounded(sx - 4, sz - 3, 8, 6, 1f, 0xFFE53935);
                Render.text("\u00A7f" + tr("Bett", "Bed"), sx + 7, sz - 4, 0xFFFFFFFF, true);
            }
            String hover = null;
            // events with dark outline
            for (AiCoach.Event e : r.events) {
                if (e.sec > time) continue;
                // Events at exactly (0, 0) are treated as having no position and are not drawn.
                if (e.x == 0 && e.z == 0) continue;
                float sx = ox + (e.x - cx) * scale, sz = oz + (e.z - cz) * scale;
                // Kind 4 gets a small cross and kind 2 a larger, thicker one (kind 2 is also the
                // death tally below); every other kind is a dot. Each marker has a black outline
                // drawn first.
                if (e.kind == 4) {
                    // small X
                    Render.line(sx - 3, sz - 3, sx + 3, sz + 3, 2.5f, 0xFF000000);
                    Render.line(sx - 3, sz + 3, sx + 3, sz - 3, 2.5f, 0xFF000000);
                    Render.line(sx - 2.5f, sz - 2.5f, sx + 2.5f, sz + 2.5f, 1.2f, eventColor(e));
                    Render.line(sx - 2.5f, sz + 2.5f, sx + 2.5f, sz - 2.5f, 1.2f, eventColor(e));
                } else if (e.kind == 2) {
                    Render.line(sx - 4.5f, sz - 4.5f, sx + 4.5f, sz + 4.5f, 4f, 0xFF000000);
                    Render.line(sx - 4.5f, sz + 4.5f, sx + 4.5f, sz - 4.5f, 4f, 0xFF000000);
                    Render.line(sx - 3.5f, sz - 3.5f, sx + 3.5f, sz + 3.5f, 2f, eventColor(e));
                    Render.line(sx - 3.5f, sz + 3.5f, sx + 3.5f, sz - 3.5f, 2f, eventColor(e));
                } else {
                    Render.circle(sx, sz, 4.5f, 0xFF000000);
                    Render.circle(sx, sz, 3.5f, eventColor(e));
                }
                // A cursor within 6 px matches; later events overwrite earlier matches, and a
                // hovered player below overrides any event. The time is shown as m:ss, e.g. sec
                // 125 gives "2:05 ".
                if (Math.abs(mxv - sx) < 6 && Math.abs(myv - sz) < 6) {
                    hover = String.format(Locale.ROOT, "%d:%02d ", e.sec / 60, e.sec % 60) + e.text;
                }
            }
            // players at this time
            for (AiCoach.PlayerTrack pt : r.players.values()) {
                float[] cur = null;
                List<float[]> pts = pt.pts;
                int idx = -1;
                // Scans backwards for the last sample at or before the cursor time.
                for (int i = pts.size() - 1; i >= 0; i--) if (pts.get(i)[0] <= time) { idx = i; break; }
                // Players without a sample in the last 2.5 s are hidden rather than frozen in
                // place.
                if (idx < 0 || time - pts.get(idx)[0] > 2.5f) continue;
                cur = pts.get(idx);
                // Interpolates toward the next sample only when it is less than 2 s away. E.g.
                // samples at 10 s and 11 s with time 10.4 give f = 0.4, and the 0.01 floor avoids
                // dividing by a zero gap.
                if (idx + 1 < pts.size() && pts.get(idx + 1)[0] - cur[0] < 2) {
                    float[] nxt = pts.get(idx + 1);
                    float f = (time - cur[0]) / Math.max(0.01f, nxt[0] - cur[0]);
                    cur = new float[]{time, cur[1] + (nxt[1] - cur[1]) * f, cur[2] + (nxt[2] - cur[2]) * f};
                }
                int col = teamColor(pt.team);
                // footprint trail (last 6 s) with fading team colour
                float[] prevP = null;
                // Walks back over up to 6 s of samples and joins only neighbours less than 2 s
                // apart, so gaps in tracking leave breaks. Alpha falls linearly from 150; a sample
                // 3 s old gets 75.
                for (int i = idx; i >= 0; i--) {
                    float[] tp = pts.get(i);
                    if (time - tp[0] > 6) break;
                    if (prevP != null && prevP[0] - tp[0] < 2) {
                        int al = (int) (150 * (1 - (time - tp[0]) / 6f));
                        Render.line(ox + (tp[1] - cx) * scale, oz + (tp[2] - cz) * scale,
                                ox + (prevP[1] - cx) * scale, oz + (prevP[2] - cz) * scale,
                                1.5f, Render.withAlpha(col, Math.max(0, al)));
                    }
                    prevP = tp;
                }
                float sx = ox + (cur[1] - cx) * scale, sz = oz + (cur[2] - cz) * scale;
                Render.circle(sx, sz, 3.6f, 0xFF000000);
                Render.circle(sx, sz, 2.7f, col);
                // The hover tooltip replaces the name label, and names are drawn only when there
                // are at most 12 players.
                if (Math.abs(mxv - sx) < 5 && Math.abs(myv - sz) < 5) {
                    hover = Bedwars.teamColor(pt.team) + pt.name;
                } else if (r.players.size() <= 12) {
                    Render.textScaled("\u00A77" + pt.name, sx + 4, sz - 3, 0.55f, 0xFFFFFFFF, true);
                }
            }
            // player now
            if (head != null) {
                float sx = ox + (head[1] - cx) * scale, sz = oz + (head[2] - cz) * scale;
                Render.circle(sx, sz, 5f, 0xFFFFFFFF);
                Render.circle(sx, sz, 3.5f, Theme.accent());
            }
            // legend + map name
            if (r.map != null && !r.map.isEmpty())
                Render.text("\u00A77" + r.map, bx + 6, by + 5, 0xFFFFFFFF, true);
            // Counts kind-2 events up to the cursor time for the legend's death count.
            int deathsSoFar = 0;
            for (AiCoach.Event e : r.events) {
                if (e.sec > time) continue;
                if (e.kind == 2) deathsSoFar++;
            }
            String legend = "\u00A7g\u25CF Kill  \u00A7h\u2716 " + tr("Tod", "Death") + (deathsSoFar > 0 ? " (" + deathsSoFar + ")" : "")
                    + "  \u00A7i\u25CF " + tr("Bett", "Bed");
            Render.text(legend, bx + 6, by + bh - 12, 0xFFFFFFFF, true);
            return hover;
        } finally {
            Render.popScissor();
        }
    }

    /** Textured quad in screen space, dimmed to 0.9. */
    private static void quad(float x, float y, float w, float h) {
        // Enables texturing and blending, with the well-known GL constants 770/771 (source alpha,
        // one minus source alpha) for colour and 1/0 for alpha. It binds the cached texture and
        // tints it to 0.9 with the current Render.alpha.
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179144_i(texture.func_110552_b());
        GlStateManager.func_179131_c(0.9f, 0.9f, 0.9f, Render.alpha);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        // Mode 7 is GL_QUADS. The corners run bottom-left, bottom-right, top-right, top-left, with
        // texture v = 1 at the bottom edge, so the top texture row lands at screen y.
        wr.func_181668_a(7, DefaultVertexFormats.field_181707_g);
        wr.func_181662_b(x, y + h, 0).func_181673_a(0, 1).func_181675_d();
        wr.func_181662_b(x + w, y + h, 0).func_181673_a(1, 1).func_181675_d();
        wr.func_181662_b(x + w, y, 0).func_181673_a(1, 0).func_181675_d();
        wr.func_181662_b(x, y, 0).func_181673_a(0, 0).func_181675_d();
        t.func_78381_a();
        // Resets the colour to white so the 0.9 tint does not carry over into later draws.
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }
}
