/*
 * Each frame after the ALL overlay pass, reads the 16 direction levels from DangerTracker and
 * eases a per-direction opacity toward a level-dependent target using wall-clock frame time. It
 * then draws ring segments, edge gradients, or both, depending on ModConfig.style. render fills
 * the shown and color arrays and the fallShow value, and ring and edges then read them. render
 * also stores the warning string in the static currentText for VoidTextHud, setting it to null
 * when there is no player, the func_74319_N setting is on, text is disabled, or no red or yellow
 * warning applies.
 */
package de.dranetor.client.voidwarn.feature;

import de.dranetor.client.voidwarn.VoidWarnungMod;
import de.dranetor.client.voidwarn.config.ModConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

/**
 * Zeichnet die Void-Warnung für die 16 Richtungen.
 *
 * <p>Jede Richtung wird je nach Gefahrenstufe als farbiges Segment eines
 * Rings um die Bildschirmmitte und/oder als Farbverlauf an der passenden
 * Bildschirmkante dargestellt. Ein- und Ausblenden laufen zeitbasiert über
 * die Wall-Zeit. Beim Fallen leuchten Ring und Kanten rot.</p>
 *
 * <p>Zusätzlich wird der Warntext für {@link VoidTextHud} bereitgestellt.</p>
 */
public final class WarningOverlay {

    // Farben der Gefahrenstufen
    private static final int RED = 0xFF3B3B;
    private static final int YELLOW = 0xFFC83D;
    private static final int EDGE = 0xE6ECF5;

    /**
     * Inner ring radius in scaled screen units.
     */
    private static final float RADIUS = 19.0f;
    /**
     * Gap between neighbouring segments in degrees.
     */
    private static final float GAP = 2.5f;

    /**
     * The default case leaves color[d] unchanged, so a segment fading out keeps its last color.
     * shown[d] is snapped to 0 below 0.01.
     */
    private final float[] shown = new float[16];
    private final int[] color = new int[16];
    private float fallShow;
    /**
     * 0 until the first frame, which then uses a fixed dt of 0.05 s.
     */
    private long lastFrameMs;

    /**
     * Written by render on the render thread and read through currentText().
     */
    private static volatile String currentText;

    public static String currentText() {
        return currentText;
    }


    private boolean errorLogged;

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Filtering on ALL makes the drawing run once per frame.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) return;
        // Zeichenfehler nur einmal loggen.
        try {
            render(event.resolution);
        } catch (Throwable t) {
            // Only the first throwable is logged, and later ones are swallowed while drawing is
            // retried every frame.
            if (!errorLogged) {
                errorLogged = true;
                VoidWarnungMod.LOG.error("Fehler beim Zeichnen der Void-Warnung", t);
            }
        }
    }

    private void render(ScaledResolution res) {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP me = mc.field_71439_g;
        long now = System.currentTimeMillis();
        // A 16 ms frame gives dt = 0.016, and long pauses are capped at 0.2 s.
        float dt = lastFrameMs == 0L ? 0.05f
                : Math.min(0.2f, (now - lastFrameMs) / 1000.0f);
        lastFrameMs = now;

        // lastFrameMs is updated before this return, so the first frame after a pause does not see
        // a huge dt.
        if (me == null || mc.field_71474_y.field_74319_N) {
            currentText = null;
            return;
        }

        DangerTracker t = DangerTracker.get();

        DangerTracker.Level[] lv = t.getDirLevels();
        boolean any = false;
        for (int d = 0; d < 16; d++) {
            float target;
            switch (lv[d]) {
                case RED:
                    target = 1.0f;
                    color[d] = RED;
                    break;
                case YELLOW:
                    target = 0.85f;
                    color[d] = YELLOW;
                    break;
                case EDGE:
                    target = 0.35f;
                    color[d] = EDGE;
                    break;
                default:
                    target = 0.0f;
                    break;
            }
            // The value rises at 16/s and falls at 6/s. At dt = 0.016 it closes 25.6 % of the gap
            // when rising and 9.6 % when falling.
            shown[d] += (target - shown[d])
                    * Math.min(1.0f, dt * (target > shown[d] ? 16.0f : 6.0f));
            if (shown[d] < 0.01f) shown[d] = 0.0f;
            any |= shown[d] > 0.0f;
        }
        // The falling glow eases in at 18/s and out at 5/s.
        fallShow += ((t.isFalling() ? 1.0f : 0.0f) - fallShow)
                * Math.min(1.0f, dt * (t.isFalling() ? 18.0f : 5.0f));

        // The text is set before the early return, so it stays current even when nothing is drawn.
        currentText = ModConfig.showText ? text(me, t) : null;

        if (!any && fallShow < 0.01f) return;

        // pulse swings between 0.5 and 1.0 twice per second.
        float pulse = 0.75f + 0.25f * (float) Math.sin(
                now / 1000.0 * Math.PI * 4.0);
        // The state changes below are undone in the finally block, so they are restored even if
        // drawing throws.
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        GlStateManager.func_179118_c();
        GlStateManager.func_179129_p();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);

        try {
            // Style 0 draws only the ring, style 1 only the edges, and any other value draws both.
            if (ModConfig.style != 1) {
                ring(res.func_78326_a() / 2.0f, res.func_78328_b() / 2.0f,
                        me.field_70177_z, pulse);
            }
            if (ModConfig.style != 0) {
                edges(res, me.field_70177_z, pulse, dt);
            }

        } finally {
            GlStateManager.func_179103_j(GL11.GL_FLAT);
            GlStateManager.func_179089_o();
            GlStateManager.func_179141_d();
            GlStateManager.func_179084_k();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
            GlStateManager.func_179121_F();
        }
    }


    /**
     * Screen-Winkel einer Welt-Richtung relativ zur Blickrichtung, in Grad –
     * derselbe Winkel, den {@link #ring} für die Segmentmitte nutzt. -90° ist
     * oben (geradeaus), 90° unten (hinten), 0° rechts, ±180° links. Von Text
     * und Kantenberechnung geteilt.
     */
    private static float screenAngle(int d, float yaw) {
        // sx is the projection onto the right vector (-cos yaw, -sin yaw), and sy is the negated
        // projection onto the forward vector (-sin yaw, cos yaw). A direction equal to forward
        // gives sx = 0 and sy = -1, so -90°.
        double y = Math.toRadians(yaw);
        double fx = -Math.sin(y), fz = Math.cos(y);
        // Rechts-Vektor des Spielers
        double rx = -Math.cos(y), rz = -Math.sin(y);
        double sx = DangerTracker.DIR_X[d] * rx + DangerTracker.DIR_Z[d] * rz;
        double sy = -(DangerTracker.DIR_X[d] * fx + DangerTracker.DIR_Z[d] * fz);
        return (float) Math.toDegrees(Math.atan2(sy, sx));
    }


    /**
     * Ring aus farbigen Segmenten um die Bildschirmmitte, rote Richtungen mit
     * Warnspitze; beim Fallen zusätzlich ein voller roter Ring.
     */

    private void ring(float cx, float cy, float yaw, float pulse) {
        // 22.5° per segment, so each segment spans 20° after the 2.5° gap.
        float seg = 360.0f / 16.0f;

        if (fallShow > 0.01f) {
            // The red full ring's alpha pulses between 0.775 and 1.0 times fallShow.
            float a = fallShow * (0.55f + 0.45f * pulse);
            arc(cx, cy, RADIUS - 1.0f, RADIUS + 3.0f, 0.0f, 360.0f, RED, a);
        }
        for (int d = 0; d < 16; d++) {
            if (shown[d] <= 0.0f) continue;
            boolean red = color[d] == RED;
            // A red segment's alpha pulses between 0.8 and 1.0 of shown, then is scaled by 0.9.
            float a = shown[d] * (red ? 0.6f + 0.4f * pulse : 1.0f) * 0.9f;
            float thick = color[d] == EDGE ? 2.5f : red ? 4.0f : 3.5f;
            float mid = screenAngle(d, yaw);
            float from = mid - seg / 2.0f + GAP / 2.0f;
            float to = mid + seg / 2.0f - GAP / 2.0f;
            // dunkle, etwas größere Hinterlegung für Lesbarkeit auf grellem Terrain
            arc(cx, cy, RADIUS - 0.75f, RADIUS + thick + 0.75f,
                    from - 0.8f, to + 0.8f, 0, a * 0.45f);
            // The colored arc is drawn after the dark backing so it lies on top.
            arc(cx, cy, RADIUS, RADIUS + thick, from, to, color[d], a);
            if (red) {
                // Warnspitze außerhalb des Rings
                double r = Math.toRadians(mid);
                float ux = (float) Math.cos(r), uy = (float) Math.sin(r);
                float tipR = RADIUS + 12.0f, baseR = RADIUS + 6.5f;
                // (ux, uy) points at the segment middle, and (px, py) is its perpendicular of
                // length 3. The tip sits at radius 31 and the 6-wide base at 25.5.
                float px = -uy * 3.0f, py = ux * 3.0f;
                tri(cx + ux * tipR, cy + uy * tipR,
                        cx + ux * baseR + px, cy + uy * baseR + py,
                        cx + ux * baseR - px, cy + uy * baseR - py,
                        RED, a);
            }
        }
    }

    /** Gefüllter Kreisring zwischen den Winkeln {@code from}..{@code to} (Grad). */
    private static void arc(float cx, float cy, float r0, float r1,
                            float from, float to, int rgb, float a) {
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float b = (rgb & 0xFF) / 255.0f;
        // One step per 6° or less, with at least 2. A 20° segment gives ceil(3.33) = 4 steps,
        // which is 10 vertices, and a full ring gives 60 steps.
        int steps = Math.max(2, (int) Math.ceil((to - from) / 6.0f));
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        wr.func_181668_a(GL11.GL_TRIANGLE_STRIP, DefaultVertexFormats.field_181706_f);
        // The strip alternates outer and inner vertices at each angle.
        for (int i = 0; i <= steps; i++) {
            double ang = Math.toRadians(from + (to - from) * i / steps);
            float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
            wr.func_181662_b(cx + c * r1, cy + s * r1, 0).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(cx + c * r0, cy + s * r0, 0).func_181666_a(r, g, b, a).func_181675_d();
        }
        tess.func_78381_a();
    }

    private static void tri(float x1, float y1, float x2, float y2, float x3, float y3,
                            int rgb, float a) {
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float b = (rgb & 0xFF) / 255.0f;
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        wr.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        wr.func_181662_b(x1, y1, 0).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(x2, y2, 0).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(x3, y3, 0).func_181666_a(r, g, b, a).func_181675_d();
        tess.func_78381_a();
    }


    /* ========================= Kanten-Streifen ========================= */

    private final float[] edges = new float[4];

    /**
     * Each edge takes the strongest shown * share of the non-EDGE directions, where share is the
     * direction's component toward that edge and must be at least 0.3. A direction straight ahead
     * (-90°) lights only the top, while one at -45° lights top and right at 0.707 each.
     */
    private void edges(ScaledResolution res, float yaw, float pulse, float dt) {
        float[] target = new float[4];
        // Yellow is only a default for edges that no direction targets.
        int[] col = {YELLOW, YELLOW, YELLOW, YELLOW};
        for (int d = 0; d < 16; d++) {
            if (shown[d] <= 0.0f || color[d] == EDGE) continue;
            double ang = Math.toRadians(screenAngle(d, yaw));
            double sx = Math.cos(ang), sy = Math.sin(ang); // + = rechts/unten
            double[] share = {-sy, sy, -sx, sx}; // oben, unten, links, rechts
            for (int e = 0; e < 4; e++) {
                if (share[e] >= 0.3 && shown[d] * share[e] > target[e]) {
                    target[e] = (float) (shown[d] * share[e]);
                    col[e] = color[d];
                }
            }
        }
        // While falling, every edge turns red with at least fallShow * 0.8, overriding the
        // direction colors.
        if (fallShow > 0.01f) {
            for (int e = 0; e < 4; e++) {
                target[e] = Math.max(target[e], fallShow * 0.8f);
                col[e] = RED;
            }
        }
        int w = res.func_78326_a(), h = res.func_78328_b();
        // The bands are 14 % of the screen width or height deep.
        float ew = w * 0.14f, eh = h * 0.14f;
        for (int e = 0; e < 4; e++) {
            // edges[] persists across frames and eases at 10/s both ways toward the target
            // recomputed each frame.
            edges[e] += (target[e] - edges[e]) * Math.min(1.0f, dt * 10.0f);
            // Red edges pulse between 0.275 and 0.55, while others use 0.32. Nearly invisible
            // bands are skipped.
            float a = edges[e] * (col[e] == RED ? 0.55f * pulse : 0.32f);
            if (a <= 0.004f) continue;
            // Verlauf von der Bildschirmkante (voll) nach innen (transparent)
            switch (e) {
                // The corners on the screen border get alpha a and the inner corners get 0, giving
                // the gradient.
                case 0: quad(0, 0, w, eh, col[e], a, a, 0, 0); break; // oben
                case 1: quad(0, h - eh, w, h, col[e], 0, 0, a, a); break; // unten
                case 2: quad(0, 0, ew, h, col[e], a, 0, 0, a); break; // links
                default: quad(w - ew, 0, w, h, col[e], 0, a, a, 0); break; // rechts
            }
        }
    }

    /** Rechteck mit Ecken-Alphas aTL (oben links) bis aBL (unten links). */
    private static void quad(float x1, float y1, float x2, float y2, int rgb,
                             float aTL, float aTR, float aBR, float aBL) {
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float b = (rgb & 0xFF) / 255.0f;
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        wr.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        // Vertices go bottom-left, bottom-right, top-right, top-left.
        wr.func_181662_b(x1, y2, 0).func_181666_a(r, g, b, aBL).func_181675_d();
        wr.func_181662_b(x2, y2, 0).func_181666_a(r, g, b, aBR).func_181675_d();
        wr.func_181662_b(x2, y1, 0).func_181666_a(r, g, b, aTR).func_181675_d();
        wr.func_181662_b(x1, y1, 0).func_181666_a(r, g, b, aTL).func_181675_d();
        tess.func_78381_a();
    }

    /**
     * Falling text takes priority. Otherwise there is text only for an overall RED or YELLOW
     * level, located by averaging the unit vectors of all directions at that level. Directions at
     * -90° and 0° average to atan2(-1, 1) = -45°, which is "vorne rechts".
     */
    private static String text(EntityPlayerSP me, DangerTracker t) {
        if (t.isFalling()) return "\u00a7c\u00a7l\u26a0 GEGENSTEUERN!";
        DangerTracker.Level level = t.getLevel();
        if (level != DangerTracker.Level.RED && level != DangerTracker.Level.YELLOW) return null;

        DangerTracker.Level[] lv = t.getDirLevels();
        // Bildschirmwinkel aller Richtungen der aktuellen Warnstufe mitteln
        double sx = 0, sy = 0;
        for (int d = 0; d < 16; d++) {
            if (lv[d] != level) continue;
            double ang = Math.toRadians(screenAngle(d, me.field_70177_z));
            sx += Math.cos(ang);
            sy += Math.sin(ang);
        }
        double ang = Math.toDegrees(Math.atan2(sy, sx));
        String where;
        // 45° sectors centered on the eight screen directions, with -90° ahead and 90° behind.
        if (ang < -157.5 || ang >= 157.5) where = "links";
        else if (ang < -112.5) where = "vorne links";
        else if (ang < -67.5) where = "vor dir";
        else if (ang < -22.5) where = "vorne rechts";
        else if (ang < 22.5) where = "rechts";
        else if (ang < 67.5) where = "hinten rechts";
        else if (ang < 112.5) where = "hinter dir";
        else where = "hinten links";

        // The red wording is upper-cased with Locale.GERMAN, while the yellow wording keeps lower
        // case.
        return level == DangerTracker.Level.RED ? "\u00a7c\u00a7l⚠ VOID " + where.toUpperCase(Locale.GERMAN)
                : "\u00a7e⚠ Void " + where;
    }
}
