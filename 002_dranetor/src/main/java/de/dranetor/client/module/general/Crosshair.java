/*
 * Replaces the game's crosshair overlay with one drawn from the settings below. onOverlay cancels
 * the built-in crosshair element while the module is on and calls draw. draw turns the settings
 * into whole-pixel sizes and builds every shape into one tessellator batch: shape picks the
 * geometry by style index, and rect, diagonal and ring each end in quad. Static fields carry state
 * between frames: lastFrame supplies the frame time, and spread and targetBlend ease toward their
 * targets so the gap and the color change smoothly.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.MovingObjectPosition;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class Crosshair extends Module {

    /**
     * Hidden from the settings list; init binds it as the module's enabled state, so toggling the
     * module reads and writes this value.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting STYLE = new ModeSetting("style", "Form", new String[]{
            "Kreuz", "Kreuz + Punkt", "Punkt", "T-Form", "Plus", "Kreis", "Kreis + Punkt", "X"}, "Kreuz");
    static final ModeSetting COLOR = new ModeSetting("color", "Farbe", UtilityModules.COLORS, "Weiß");
    static final SliderSetting SIZE = new SliderSetting("size", "Länge", 1, 10, 0.5, 4);
    static final SliderSetting GAP = new SliderSetting("gap", "Lücke", 0, 6, 0.5, 2);
    static final SliderSetting THICK = new SliderSetting("thickness", "Dicke", 0.5, 3, 0.5, 1);
    static final SliderSetting OPACITY = new SliderSetting("opacity", "Deckkraft", 20, 100, 5, 100);
    static final BoolSetting OUTLINE = new BoolSetting("outline", "Schwarzer Rand", true);

    static final BoolSetting DYNAMIC = new BoolSetting("dynamic", "Dynamische Lücke", false);
    static final SliderSetting SPREAD = new SliderSetting("spread", "Aufspreizen", 0.5, 6, 0.5, 2);

    /** Wechselt die Farbe, sobald anvisierte Welt-Entitäten im Fadenkreuz liegen. */
    static final BoolSetting TARGET = new BoolSetting("targetColor", "Ziel einfärben", false);
    static final ModeSetting TARGET_COLOR = new ModeSetting("targetColorValue", "Zielfarbe", UtilityModules.COLORS, "Rot");

    /**
     * These indices follow the order of the STYLE option array and are compared against
     * STYLE.index().
     */
    private static final int S_CROSS = 0, S_CROSS_DOT = 1, S_DOT = 2, S_T = 3, S_PLUS = 4, S_RING = 5, S_RING_DOT = 6, S_X = 7;

    public Crosshair() {
        super("crosshair", "Fadenkreuz", "Eigenes Fadenkreuz: Form, Farbe, Größe", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(STYLE);
        add(COLOR);
        // Size is hidden for the dot and gap is hidden for dot and plus, because shape ignores
        // those values for these styles.
        add(SIZE.suffix(" px").visibleIf(() -> STYLE.index() != S_DOT));
        add(GAP.suffix(" px").desc("Abstand zur Mitte").visibleIf(() -> STYLE.index() != S_DOT && STYLE.index() != S_PLUS));
        add(THICK.suffix(" px"));
        add(OPACITY.suffix("%"));
        add(OUTLINE.desc("Bleibt auf hellem Hintergrund gut sichtbar"));
        add(DYNAMIC.desc("Lücke wird beim Laufen, Sprinten und Springen größer"));
        add(SPREAD.suffix(" px").desc("Wie weit sich das Fadenkreuz höchstens öffnet").visibleIf(DYNAMIC::on));
        add(TARGET.desc("Andere Farbe, wenn ein Spieler oder Mob anvisiert ist"));
        add(TARGET_COLOR.visibleIf(TARGET::on));
        // onOverlay receives events only after this registration.
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Pre e) {
        // Every other overlay element passes through untouched.
        if (e.type != RenderGameOverlayEvent.ElementType.CROSSHAIRS || !ON.on()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The event is cancelled before the check below, so the built-in crosshair stays hidden
        // even on frames where nothing is drawn here.
        e.setCanceled(true);
        if (mc.field_71474_y.field_74320_O != 0 || mc.field_71474_y.field_74330_P) return;
        // A failure while drawing is logged and does not propagate out of the event handler.
        try {
            draw(mc, e.resolution);
        } catch (Throwable t) {
            BwLog.LOG.error("Fehler beim Fadenkreuz", t);
        }
    }

    /** Zeichnet im Pixelraum: GL-Skalierung wird invertiert, damit 1 Maßeinheit = 1 Pixel. */
    private static void draw(Minecraft mc, ScaledResolution res) {
        // This is taken first on every call. On the reward path or with zero alpha, draw returns
        // before updateSpread, so spread holds its value while lastFrame still advances.
        float dt = frameSeconds();
        // Opacity runs from 20 to 100 percent and maps to alpha: 100 gives 255 and 20 gives 51.
        int col = Render.withAlpha(currentColor(mc, dt), (int) (OPACITY.value() * 2.55));
        String reward = Rewards.active("fadenkreuz");
        // A non-empty reward name replaces all of the shape drawing below. The size passed is SIZE
        // times 4, but never under 12; SIZE 4 gives 16.
        if (!reward.isEmpty()) {
            ProfileRewards.crosshair(reward, res.func_78326_a() / 2f, res.func_78328_b() / 2f,
                    Math.max(12f, (float) SIZE.value() * 4), col, OUTLINE.on());
            return;
        }
        // The outline alpha is 1.6 per percent, so at 100 percent the outline uses 160 while the
        // fill uses 255.
        int out = Render.withAlpha(0xFF000000, (int) (OPACITY.value() * 1.6));
        col = Render.fade(col, 1f);
        out = Render.fade(out, 1f);
        // A fully transparent fill draws nothing, and the outline is skipped with it.
        if ((col >>> 24) == 0) return;
        updateSpread(mc, dt);
        // Setting values count in scaled units and are multiplied by f to get real pixels. With
        // f=2, thickness 1 gives t=2, size 4 gives s=8, gap 2 plus spread 0.5 gives g=5, and the
        // outline gives o=1.
        int f = Math.max(1, res.func_78325_e());
        int t = Math.max(1, Math.round((float) THICK.value() * f));
        int s = Math.max(1, Math.round((float) SIZE.value() * f));
        int g = Math.max(0, Math.round((float) (GAP.value() + spread) * f));
        int o = OUTLINE.on() ? Math.max(1, Math.round(0.5f * f)) : 0;
        // cx and cy are the top-left corner of a t-wide center square. Half of t is subtracted so
        // a bar starting there is centered, for example 1920/2 - 2/2 = 959.
        int cx = mc.field_71443_c / 2 - t / 2;
        int cy = mc.field_71440_d / 2 - t / 2;

        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(1f / f, 1f / f, 1f);
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179118_c();
        GlStateManager.func_179129_p();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        // Every quad goes into this single batch. The outline pass comes first, so the fill is
        // drawn over it.
        wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        int style = STYLE.index();
        // The outline pass draws the same shape grown by o on every side, and the fill then covers
        // its middle, leaving an o-wide border.
        if (o > 0) shape(wr, style, cx, cy, t, s, g, o, out);
        shape(wr, style, cx, cy, t, s, g, 0, col);
        tess.func_78381_a();

        GlStateManager.func_179089_o();
        GlStateManager.func_179141_d();
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
    }

    private static void shape(WorldRenderer wr, int style, int cx, int cy, int t, int s, int g, int o, int c) {
        switch (style) {
            case S_DOT: {
                // The dot is at least 2 pixels wide and is centered on the same point as the bars.
                // With t=1 and d=2, it starts at cx-1.
                int d = Math.max(t, 2);
                int dx = cx + t / 2 - d / 2, dy = cy + t / 2 - d / 2;
                rect(wr, dx - o, dy - o, d + 2 * o, d + 2 * o, c);
                return;
            }
            case S_PLUS:
                // The horizontal bar spans 2s+t through the center. In the fill pass the vertical
                // bar is split into pieces above and below, so the center square is covered only
                // once.
                rect(wr, cx - s - o, cy - o, s * 2 + t + 2 * o, t + 2 * o, c);
                if (o > 0) rect(wr, cx - o, cy - s - o, t + 2 * o, s * 2 + t + 2 * o, c);
                else {
                    rect(wr, cx, cy - s, t, s, c);
                    rect(wr, cx, cy + t, t, s, c);
                }
                return;
            case S_RING:
            case S_RING_DOT: {
                // r is the middle of the ring band: gap plus half the size plus half the
                // thickness. With g=5, s=8 and t=2, r=10, the fill band runs from 9 to 11 and the
                // outline band from 8 to 12.
                float mx = cx + t / 2f, my = cy + t / 2f, r = g + s / 2f + t / 2f;
                ring(wr, mx, my, Math.max(0, r - t / 2f - o), r + t / 2f + o, c);
                if (style == S_RING_DOT) rect(wr, cx - o, cy - o, t + 2 * o, t + 2 * o, c);
                return;
            }
            case S_X: {
                // vier Diagonaläste bilden ein X; jeder Ast reicht von gap bis gap+size
                float mx = cx + t / 2f, my = cy + t / 2f, a = g + t / 2f;
                for (int i = 0; i < 4; i++) {
                    float ux = i == 0 || i == 3 ? 0.70710678f : -0.70710678f;
                    float uy = i < 2 ? 0.70710678f : -0.70710678f;
                    diagonal(wr, mx, my, ux, uy, a - o, a + s + o, t / 2f + o, c);
                }
                return;
            }
            default: // Kreuz, Kreuz + Punkt, T-Form: Arme mit Lücke
                // The left arm ends g pixels before cx, the right arm starts g after cx+t, and the
                // bottom arm starts g below cy+t. The top arm is left out for the T style.
                rect(wr, cx - g - s - o, cy - o, s + 2 * o, t + 2 * o, c);
                rect(wr, cx + t + g - o, cy - o, s + 2 * o, t + 2 * o, c);
                rect(wr, cx - o, cy + t + g - o, t + 2 * o, s + 2 * o, c);
                if (style != S_T) rect(wr, cx - o, cy - g - s - o, t + 2 * o, s + 2 * o, c);
                if (style == S_CROSS_DOT) rect(wr, cx - o, cy - o, t + 2 * o, t + 2 * o, c);
        }
    }

    private static void rect(WorldRenderer wr, float x, float y, float w, float h, int c) {
        // A rectangle of zero or negative width or height adds no vertices.
        if (w <= 0 || h <= 0) return;
        // Vertices are given in the order bottom-left, bottom-right, top-right, top-left.
        quad(wr, x, y + h, x + w, y + h, x + w, y, x, y, c);
    }

    /** Diagonaler Balken vom Abstand a0 bis a1 (jeweils entlang des Winkels u) mit Halbbreite hw. */
    private static void diagonal(WorldRenderer wr, float mx, float my, float ux, float uy, float a0, float a1, float hw, int c) {
        // (px, py) is the direction perpendicular to (ux, uy), scaled to the half width. a0 is
        // clamped to 0 so an outline start never crosses the center.
        float px = -uy * hw, py = ux * hw;
        a0 = Math.max(0, a0);
        quad(wr, mx + ux * a0 + px, my + uy * a0 + py, mx + ux * a1 + px, my + uy * a1 + py,
                mx + ux * a1 - px, my + uy * a1 - py, mx + ux * a0 - px, my + uy * a0 - py, c);
    }

    private static void ring(WorldRenderer wr, float mx, float my, float in, float outR, int c) {
        // The ring uses 1.5 segments per pixel of outer radius, clamped to 24..72. A radius of 12
        // gives 18, which is raised to 24.
        int seg = Math.max(24, Math.min(72, Math.round(outR * 1.5f)));
        float prevCos = 1, prevSin = 0;
        // Each step adds one quad between the previous and the current angle. The loop starts at
        // angle 0 and ends at a full turn, which closes the ring.
        for (int i = 1; i <= seg; i++) {
            double ang = Math.PI * 2 * i / seg;
            float cos = (float) Math.cos(ang), sin = (float) Math.sin(ang);
            quad(wr, mx + prevCos * in, my + prevSin * in, mx + prevCos * outR, my + prevSin * outR,
                    mx + cos * outR, my + sin * outR, mx + cos * in, my + sin * in, c);
            prevCos = cos;
            prevSin = sin;
        }
    }

    private static void quad(WorldRenderer wr, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int c) {
        // The color is unpacked as ARGB. An unsigned shift reads alpha without sign extension.
        int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF, a = c >>> 24 & 0xFF;
        wr.func_181662_b(x1, y1, 0).func_181669_b(r, g, b, a).func_181675_d();
        wr.func_181662_b(x2, y2, 0).func_181669_b(r, g, b, a).func_181675_d();
        wr.func_181662_b(x3, y3, 0).func_181669_b(r, g, b, a).func_181675_d();
        wr.func_181662_b(x4, y4, 0).func_181669_b(r, g, b, a).func_181675_d();
    }

    /**
     * A value of 0 means no frame has been measured yet.
     */
    private static long lastFrame;
    private static float spread, targetBlend;

    private static float frameSeconds() {
        long now = System.nanoTime();
        // The first call returns 0, and any later gap is capped at 0.25 seconds.
        float dt = lastFrame == 0 ? 0 : Math.min(0.25f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        return dt;
    }

    /** Jagt den Aufspreiz-Anteil dem Ziel hinterher (asymmetrisch: schnell auf, langsam zu). */
    private static void updateSpread(Minecraft mc, float dt) {
        float want = 0;
        EntityPlayerSP p = mc.field_71439_g;
        if (DYNAMIC.on() && p != null) {
            double speed = Math.sqrt(p.field_70159_w * p.field_70159_w + p.field_70179_y * p.field_70179_y);
            // Anteil der horizontalen Geschwindigkeit an 0.28, auf 1 begrenzt
            float move = (float) Math.min(1, speed / 0.28);
            float air = !p.field_70122_E && !p.field_71075_bZ.field_75100_b ? 1 : 0;
            // The weights are 0.6 for horizontal movement, 0.4 for the air term and 0.15 when
            // p.func_70051_ag() is true, summed and capped at 1. At full speed on the ground with
            // the 0.15 term, that gives 0.75, so SPREAD 2 opens by 1.5.
            want = (float) SPREAD.value() * Math.min(1f, move * 0.6f + air * 0.4f + (p.func_70051_ag() ? 0.15f : 0f));
        }
        // The easing does not depend on frame rate: each frame covers 1-e^(-rate·dt) of the
        // remaining distance. At 60 fps that is about 26% while opening and 12.5% while closing.
        float rate = want > spread ? 18 : 8;
        spread += (want - spread) * (1 - (float) Math.exp(-rate * dt));
        // Once within 0.01 of the target, spread snaps to it.
        if (Math.abs(want - spread) < 0.01f) spread = want;
    }

    /** Faerbt die Farbe weich um, sobald eine lebende, sichtbare Entitaet anvisiert ist. */
    private static int currentColor(Minecraft mc, float dt) {
        int base = UtilityModules.color(COLOR);
        boolean aim = false;
        if (TARGET.on()) {
            MovingObjectPosition mo = mc.field_71476_x;
            Entity e = mo == null ? null : mo.field_72308_g;
            aim = e instanceof EntityLivingBase && e.func_70089_S() && !e.func_82150_aj();
        }
        // The same easing at rate 20 covers about 28% of the remaining distance per frame at 60
        // fps.
        targetBlend += ((aim ? 1f : 0f) - targetBlend) * (1 - (float) Math.exp(-20 * dt));
        // A blend below 0.01 snaps to 0 and returns the base color unmixed.
        if (targetBlend < 0.01f) {
            targetBlend = 0;
            return base;
        }
        return Render.mix(base, UtilityModules.color(TARGET_COLOR), Math.min(1, targetBlend));
    }
}
