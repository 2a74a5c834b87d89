package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Flügel auf dem Rücken in zehn Stilen: Feder-, Membran- und Schmetterlingsflügel, die mit der
 * Laufbewegung schlagen und sich in der Bewegung weiter spreizen als im Stand.
 */
public final class Wings extends Module {

    static final BoolSetting   ON    =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting   STYLE = new ModeSetting("style", "Flügel", new String[] {
            "Engel", "Drache", "Feuer", "Eis", "Schatten", "Gold", "Schmetterling", "Smaragd",
            "Fledermaus", "Phönix"}, "Engel");
    static final SliderSetting SIZE  =
            new SliderSetting("size", "Größe", 50.0, 150.0, 10.0, 100.0);

    /** Vier ARGB-Farbstufen je Stil. */
    private static final int[][] COLORS = {
            {-1840912, -1, -3549462, -525828}, // Engel
            {-15069653, -297063816, -299625923, -8497214}, // Drache
            {-28928, -10929, -1754827, -19712}, // Feuer
            {-4987396, -420349185, -867187721, -287181314}, // Eis
            {-16119286, -299160781, -301331952, -10603087}, // Schatten
            {-415707, -2659, -688361, -8062}, // Gold
            {-14020555, -252134448, -260155454, -1}, // Schmetterling
            {-14983648, -5908825, -14983648, -10044566}, // Smaragd
            {-14936558, -264622554, -267252213, -10665929}, // Fledermaus
            {-37120, -3722, -2818048, -24576}  // Phönix
    };

    /** Flügelform je Stil ({@code 0} Federn, {@code 1} Membran, {@code 2} Schmetterling). */
    private static final int[] KIND = {0, 1, 0, 0, 1, 0, 2, 0, 1, 0};

    /** Stützpunkte des Flügelknochens ({@code x} auswärts, {@code y} nach oben). */
    private static final double[][] BONE = {{0, 0}, {0.32, 0.2}, {0.68, 0.26}, {1, 0.16}};

    /** Federn der äußersten Reihe je Flügel. */
    private static final int FEATHERS = 15;

    public Wings() {
        super("wings", "Flügel",
                "Schlagende Flügel auf dem Rücken (mit Ascend-Spielern teilbar)",
                Category.KOSMETIK);
    }

    @Override
    public String icon() {
        return "star";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(STYLE);
        add(SIZE.suffix("%"));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onRender(RenderPlayerEvent.Post ev) {
        if (CosmeticView.flag(ON, ON.on()) && CosmeticModules.self(ev)) {
            // The matching call in finally runs even when placement or drawing throws, so what is
            // set here is always undone.
            GlStateManager.func_179094_E();
            try {
                // Vom Benutzer gewählte Platzierung anwenden.
                CosmeticPlacement.apply(ev, CosmeticPlacement.baseKey("wings"), "wings");
                drawPlaced(ev);
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }

    private void drawPlaced(RenderPlayerEvent.Post ev) {
        if (!CosmeticView.flag(ON, ON.on()) || !CosmeticModules.self(ev)) return;
        // Ein eigenes Atelier-Modell ersetzt die gezeichneten Flügel.
        if (CustomCosmetics.drawSelection(ev,
                "Atelier-Fluegel-" + CustomCosmetics.slug(CosmeticView.text(STYLE, STYLE.get())),
                (float) CosmeticView.number(SIZE, SIZE.value()) / 100f)) return;
        // Reached only when no custom model was drawn; the placement transform is already applied
        // at this point.
        AbstractClientPlayer p = (AbstractClientPlayer) ev.entityPlayer;
        // Ticks plus the partial tick, divided by 20. For example, 100 ticks at partial 0.5 give t
        // = 5.025.
        float t = (p.field_70173_aa + ev.partialRenderTick) / 20f;
        boolean moving = Math.abs(p.field_70159_w) + Math.abs(p.field_70179_y) > 0.05 || !p.field_70122_E;
        // Clamped so an out-of-range index still selects a row of COLORS and KIND, which both have
        // ten entries.
        int style = Math.max(0, Math.min(COLORS.length - 1, CosmeticView.index(STYLE)));
        int kind = KIND[style];
        // Schlagstärke folgt der Laufbewegung; bei reduzierter Bewegung stehen die Flügel still.
        float flap = Accessibility.REDUCE_MOTION.on()
                ? 0
                : CosmeticTint.flap(t,
                        Math.min(1, CosmeticModules.lerp(p.field_70722_aY, p.field_70721_aZ,
                                ev.partialRenderTick) * 2));
        // The standing spread of 0.55 narrows the feather fan and folds the membrane fingers.
        float spread = moving ? 1f : 0.55f;
        int[] c = colors(style, t);

        // SIZE runs from 50 to 150 percent, giving a scale of 0.5 to 1.5.
        float s = (float) CosmeticView.number(SIZE, SIZE.value()) / 100f;
        CosmeticModules.beginShapes();
        GlStateManager.func_179126_j();
        GlStateManager.func_179098_w();
        Minecraft.func_71410_x().func_110434_K()
                .func_110577_a(CosmeticTextures.feather());
        // In den Körperraum wechseln und an den Rücken setzen.
        CosmeticModules.toBody(ev);
        // When func_70093_af() is true, the anchor sits 0.2 lower and tilts 28° about x. Translate
        // comes before rotate and scale, so both act around the anchor.
        GlStateManager.func_179109_b(0, p.func_70093_af() ? 1.12f : 1.32f, -0.17f);
        if (p.func_70093_af()) GlStateManager.func_179114_b(28, 1, 0, 0);
        GlStateManager.func_179152_a(s, s, s);
        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer w = tes.func_178180_c();
        // Leuchtende Stile bekommen einen zweiten, vergrößerten Durchgang mit Leuchteffekt.
        boolean glow = style == 2 || style == 3 || style == 9;
        // The glowing styles (indices 2, 3 and 9) draw twice. The second pass reuses the same
        // geometry with alpha-70 colours and a 6% larger outline.
        for (int pass = 0; pass < (glow ? 2 : 1); pass++) {
            if (pass == 1) {
                CosmeticModules.glowOn();
                // faded returns a new array, so neither the first pass's colours nor the palette
                // change.
                c = faded(c, 70);
            }
        for (int side = -1; side <= 1; side += 2) {
            // Saving and restoring per side keeps one wing's rotation and mirroring from carrying
            // over into the other.
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(side * 0.09f, 0, 0);
            GlStateManager.func_179114_b(side * -(32f + flap), 0, 1, 0);
            GlStateManager.func_179114_b(side * (10f + flap * 0.35f), 0, 0, 1);
            // Mirrors x for the left wing (side -1), so the shape functions only ever draw the
            // right-hand wing. The rotation signs above also use side, so both wings turn
            // symmetrically.
            GlStateManager.func_179152_a(side, 1, 1);
            // Die Leuchtschicht ragt etwas über den Flügel hinaus.
            if (pass == 1) GlStateManager.func_179152_a(1.06f, 1.06f, 1);

            // A fresh batch per side and pass, flushed before the matrix is restored, so each wing
            // is drawn with its own transform.
            w.func_181668_a(7, DefaultVertexFormats.field_181709_i);
            if (kind == 1) membrane(w, c, spread, t, style == 8);
            else if (kind == 2) butterfly(w, c, t);
            else wing(w, c, spread, t, style == 9);
            tes.func_78381_a();
            GlStateManager.func_179121_F();
        }
            if (pass == 1) CosmeticModules.glowOff();
        }
        CosmeticModules.endShapes();
    }

    /** Wie {@code c}, nur mit dieser Deckkraft in allen Stufen. */
    private static int[] faded(int[] c, int alpha) {
        int[] o = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            o[i] = CosmeticModules.alpha(c[i], alpha);
        }
        return o;
    }

    /**
     * Farben der Flügel: eine eigene Farbe aus der Garderobe ersetzt die Stil-Palette und wird
     * in vier Helligkeitsstufen aufgeteilt.
     */
    static int[] colors(int style, float t) {
        int own = Wardrobe.customColor("wings");
        if (own >= 0) {
            // Forces full opacity, so a stored colour without an alpha byte still shows.
            int base = 0xFF000000 | own;
            return new int[] {0xFF000000 | CosmeticModules.shade(base, 0.6f),
                    0xFF000000 | CosmeticModules.shade(base, 1.15f),
                    0xFF000000 | CosmeticModules.shade(base, 0.7f),
                    CosmeticModules.mix(base, 0xFFFFFFFF, 0.35f)};
        }
        // Works on a copy, so the Phönix animation below never overwrites the shared palette.
        int[] c = COLORS[style].clone();
        if (style == 9) {
            // Phönix: die mittleren Farbstufen wechseln langsam ihren Ton.
            float k = 0.5f + 0.5f * (float) Math.sin(t * 2.5);
            c[1] = CosmeticModules.mix(0xFFFFF176, 0xFFFFB300, k);
            c[2] = CosmeticModules.mix(0xFFD50000, 0xFFFF6D00, 1 - k);
        }
        return c;
    }

    /** Farbsatz des gewählten Stils ohne Animation. */
    static int[] colors() {
        // t = 0 gives the Phönix tones their midpoint, k = 0.5.
        return colors(Math.max(0, Math.min(COLORS.length - 1, CosmeticView.index(STYLE))), 0);
    }

    //  Federflügel
    /**
     * Ein gefiederter Flügel aus drei Federreihen entlang des Knochens: lange äußere Federn,
     * eine mittlere und eine kurze innere Reihe, darüber der Knochen selbst. Mit {@code spread}
     * fächern die Federn weiter auf; {@code flicker} lässt die äußeren Federn flackern.
     */
    private static void wing(WorldRenderer w, int[] c, float spread, float t, boolean flicker) {
        float fan = 18 + 62 * spread;

        // Äußere Reihe, von der Spitze nach innen.
        for (int k = FEATHERS - 1; k >= 0; k--) {
            // f runs from 0 at the root to 1 at the tip. While moving (fan 80) the angles run from
            // -100° to -20°; standing (fan 52.1) they only reach about -48°.
            double f = k / (double) (FEATHERS - 1);
            double[] base = along(f);
            double ang = Math.toRadians(-100 + fan * f);
            double len = 0.42 + 0.44 * f + 0.04 * Math.sin(t * 3 + k)
                    + (flicker ? 0.05 * Math.sin(t * 9 + k * 1.7) : 0);
            // Innen etwas breiter als zur Spitze hin.
            double width = 0.12 + 0.05 * (1 - f);
            // Depth steps from 0 at the root to -0.028 at the tip keep overlapping feathers off a
            // single plane.
            feather(w, base[0], base[1], ang, len, width, -0.002 * k,
                    c[1], c[2]);
        }
        // Mittlere Reihe.
        for (int k = 0; k < FEATHERS - 1; k++) {
            // Half-step offsets place the 14 middle feathers between the outer ones.
            double f = (k + 0.5) / (FEATHERS - 1);
            double[] base = along(f);
            double ang = Math.toRadians(-98 + (60f * spread + 17f) * f);
            feather(w, base[0], base[1] - 0.01, ang, 0.33 + 0.30 * f, 0.13, -0.022,
                    CosmeticModules.mix(c[1], c[3], 0.4f), c[2]);
        }
        // Innere, kurze Reihe.
        for (int k = 0; k < FEATHERS - 2; k++) {
            // 13 feathers reaching only f = 12/14, so the inner row stops short of the tip.
            double f = k / (double) (FEATHERS - 1);
            double[] base = along(f);
            double ang = Math.toRadians(-95 + (55f * spread + 15f) * f);
            feather(w, base[0], base[1] + 0.01, ang, 0.22 + 0.14 * f, 0.15, -0.04,
                    c[3], c[1]);
        }

        // Knochen entlang der Oberkante, zur Spitze hin dünner.
        for (int i = 0; i < BONE.length - 1; i++) {
            // Half-height shrinks from 0.055 at the root to about 0.026 at the tip. Each segment
            // ends 0.012 thicker than the next one begins, so the joins overlap.
            double th0 = 0.055 * (1 - i / (double) BONE.length);
            double th1 = 0.055 * (1 - (i + 1) / (double) BONE.length) + 0.012;
            solid(w, BONE[i][0], BONE[i][1] + th0,
                    BONE[i + 1][0], BONE[i + 1][1] + th1,
                    BONE[i + 1][0], BONE[i + 1][1] - th1,
                    BONE[i][0], BONE[i][1] - th0, -0.05, c[0]);
        }
    }

    /** Punkt auf der Knochenkurve bei {@code f} von der Wurzel (0) bis zur Spitze (1). */
    private static double[] along(double f) {
        double pos = f * (BONE.length - 1);
        // Clamped so that f = 1 uses the last segment with r = 1 and lands on the tip instead of
        // reading past the array. For example, f = 0.5 gives pos 1.5, segment 1, r 0.5 and the
        // point (0.5, 0.23).
        int i = Math.min(BONE.length - 2, (int) pos);
        double r = pos - i;
        return new double[] {
                BONE[i][0] + (BONE[i + 1][0] - BONE[i][0]) * r,
                BONE[i][1] + (BONE[i + 1][1] - BONE[i][1]) * r
        };
    }

    /**
     * Eine einzelne Feder: ein Viereck von der Wurzel bis 70 % der Länge und eine verjüngte
     * Spitze, farblich von {@code c0} nach {@code c1} verlaufend.
     *
     * @param ang   Richtung der Feder im Bogenmaß
     * @param len   Federlänge
     * @param width Federbreite
     */
    private static void feather(WorldRenderer w, double x, double y, double ang, double len,
                                double width, double z, int c0, int c1) {
        double dx = Math.cos(ang);
        double dy = Math.sin(ang);
        // senkrecht zum Kiel, halbe Breite
        double nx = -dy * width / 2;
        double ny = dx * width / 2;
        double tx = x + dx * len;
        double ty = y + dy * len;
        // Übergang zur Spitze bei 70 % der Länge
        double mx = x + dx * len * 0.7;
        double my = y + dy * len * 0.7;
        int m = CosmeticModules.mix(c0, c1, 0.7f);
        vertex(w, x + nx, y + ny, z, 0, 0, c0);
        vertex(w, x - nx, y - ny, z, 1, 0, c0);
        vertex(w, mx - nx, my - ny, z, 1, 0.7, m);
        vertex(w, mx + nx, my + ny, z, 0, 0.7, m);
        vertex(w, mx + nx, my + ny, z, 0, 0.7, m);
        vertex(w, mx - nx, my - ny, z, 1, 0.7, m);
        vertex(w, tx - nx * 0.25, ty - ny * 0.25, z, 0.62, 1, c1);
        vertex(w, tx + nx * 0.25, ty + ny * 0.25, z, 0.38, 1, c1);
    }

    //  Flughaut und Fledermausflügel

    /**
     * Flughaut zwischen den Fingern: vom Handgelenk nach außen gespannt, zwischen jedem
     * Fingerpaar zum Handgelenk hin durchhängend, darüber Arm- und Fingerknochen.
     */
    private static void membrane(WorldRenderer w, int[] c, float spread, float t, boolean bat) {
        double[] wrist = bat ? new double[] {0.5, 0.26} : BONE[2];
        // Richtung (Grad) und Länge jedes Fingers
        double[][] fing = bat ? new double[][] {
                {18, 0.42}, {-30, 0.55}, {-62, 0.60}, {-92, 0.58}, {-118, 0.50}
        } : new double[][] {{-8, 0.36}, {-48, 0.58}, {-80, 0.72}, {-108, 0.68}};

        // Im Stand etwas eingefaltet, in der Bewegung gestreckt.
        double fold = 0.7 + 0.3 * spread;
        // One slot more than there are fingers. The last slot holds the lower body anchor, so the
        // skin loop also spans from the last finger down to the body.
        double[][] tips = new double[fing.length + 1][];
        for (int i = 0; i < fing.length; i++) {
            // With spread 1, fold is 1 and the angles stay as listed. Standing, fold 0.865 scales
            // each angle toward 0 and turns it down a further 1.35°.
            double a = Math.toRadians(fing[i][0] * fold - 10 * (1 - fold));
            double l = fing[i][1] * (0.85 + 0.15 * spread);
            tips[i] = new double[] {wrist[0] + Math.cos(a) * l,
                    wrist[1] + Math.sin(a) * l + 0.01 * Math.sin(t * 2 + i)};
        }
        // Unterer Ansatzpunkt der Haut am Körper.
        tips[fing.length] = new double[] {0.04, bat ? -0.42 : -0.55};

        // Haut zwischen benachbarten Spitzen, in der Mitte zum Handgelenk hin eingezogen.
        for (int i = 0; i < tips.length - 1; i++) {
            double[] a = tips[i], b = tips[i + 1];
            int steps = 6;
            double[] prev = a;
            for (int s = 1; s <= steps; s++) {
                double f = s / (double) steps;
                double sag = Math.sin(Math.PI * f) * 0.16;
                double ex = a[0] + (b[0] - a[0]) * f;
                double ey = a[1] + (b[1] - a[1]) * f;
                // sag is 0 at both ends and 0.16 midway. Each edge therefore starts at a, ends at
                // b and bows 16% of the way toward the wrist in the middle.
                double[] cur = {ex + (wrist[0] - ex) * sag, ey + (wrist[1] - ey) * sag};
                skin(w, wrist, prev, cur, c);
                prev = cur;
            }
        }
        // Haut am Arm, dann Arm- und Fingerknochen darüber.
        double[] elbow = bat ? new double[] {0.26, 0.17} : BONE[1];
        // These two triangles fill the skin between body, arm and the lower anchor.
        skin(w, new double[] {0, 0}, elbow, wrist, c);
        skin(w, new double[] {0, 0}, wrist, tips[tips.length - 1], c);
        bone(w, new double[] {0, 0}, elbow, 0.045, 0.035, c[0]);
        bone(w, elbow, wrist, 0.035, 0.026, c[0]);
        for (int i = 0; i < fing.length; i++) {
            bone(w, wrist, tips[i], 0.022, 0.006, c[0]);
        }
        // Daumenkralle am Handgelenk.
        solid(w, wrist[0] - 0.02, wrist[1] + 0.02, wrist[0] + 0.02, wrist[1] + 0.02,
                wrist[0] + 0.035, wrist[1] + 0.11, wrist[0] + 0.03, wrist[1] + 0.11, -0.012,
                CosmeticModules.mix(c[0], 0xFFE0E0E0, 0.6f));
    }

    /** Ein Hautdreieck von {@code o} zu {@code a} und {@code b}, innen {@code c[1]}, außen {@code c[2]}. */
    private static void skin(WorldRenderer w, double[] o, double[] a, double[] b, int[] c) {
        // Alle Ecken nutzen dieselbe Texturstelle.
        float u = 8.0F / 1024.0F, v = 2.0F / 1024.0F;
        // Repeating o as the fourth vertex collapses the four-vertex group into a triangle. Every
        // helper emits exactly four vertices per shape, and the batch opened in drawPlaced relies
        // on that grouping.
        vertex(w, o[0], o[1], 0, u, v, c[1]);
        vertex(w, a[0], a[1], 0, u, v, c[2]);
        vertex(w, b[0], b[1], 0, u, v, c[2]);
        vertex(w, o[0], o[1], 0, u, v, c[1]);
    }

    /** Knochen von {@code a} nach {@code b}, Breite von {@code w0} auf {@code w1}, vorn und hinten. */
    private static void bone(WorldRenderer w, double[] a, double[] b, double w0, double w1, int c) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        // The floor avoids dividing by zero when a equals b. In that case the normal is zero and
        // the quad has no area.
        double l = Math.max(1e-6, Math.sqrt(dx * dx + dy * dy));
        double nx = -dy / l;
        double ny = dx / l;
        // One copy sits 0.008 in front of the wing plane and one 0.008 behind it.
        for (double z : new double[] {-0.008, 0.008}) {
            solid(w, a[0] + nx * w0 / 2, a[1] + ny * w0 / 2,
                    b[0] + nx * w1 / 2, b[1] + ny * w1 / 2,
                    b[0] - nx * w1 / 2, b[1] - ny * w1 / 2,
                    a[0] - nx * w0 / 2, a[1] - ny * w0 / 2, z, c);
        }
    }

    //  Schmetterling
    private static final double[][] FORE = {{0.02, 0.03}, {0.2, 0.36}, {0.48, 0.6},
            {0.78, 0.66}, {0.95, 0.5}, {0.88, 0.22}, {0.55, 0.04}, {0.2, -0.02}};
    private static final double[][] HIND = {{0.03, -0.03}, {0.36, -0.08}, {0.62, -0.3},
            {0.58, -0.58}, {0.34, -0.66}, {0.14, -0.48}, {0.03, -0.2}};

    /** Vorder- und Hinterflügel mit Rand, Augenflecken und Adern. */
    private static void butterfly(WorldRenderer w, int[] c, float t) {
        // Geglättete Umrisse aus den Stützpunkten.
        lobe(w, CosmeticModules.smooth(FORE, 6, true), new double[] {0.12, 0.08}, c);
        lobe(w, CosmeticModules.smooth(HIND, 6, true), new double[] {0.1, -0.12}, c);
        // Augenflecken, leicht pulsierend, mit dunklem Kern.
        double[][] spots = {{0.72, 0.5, 0.05}, {0.58, 0.42, 0.035}, {0.82, 0.36, 0.03},
                {0.38, -0.42, 0.045}, {0.48, -0.28, 0.03}};
        for (double[] sp : spots) {
            // Spots pulse by ±8% of their radius. The phase depends on x, so the spots do not
            // pulse in step.
            disc(w, sp[0], sp[1], sp[2] * (1 + 0.08 * Math.sin(t * 3 + sp[0] * 10)), -0.006, c[3]);
            disc(w, sp[0], sp[1], sp[2] * 0.45, -0.007, c[0]);
        }
        // Halbtransparente Adern vom Ansatz zu beiden Flügeln.
        bone(w, new double[] {0, 0}, new double[] {0.85, 0.55}, 0.02, 0.006,
                CosmeticModules.alpha(c[0], 160));
        bone(w, new double[] {0, 0}, new double[] {0.45, -0.55}, 0.02, 0.006,
                CosmeticModules.alpha(c[0], 160));
    }

    /** Flügellappen als Fächer vom Mittelpunkt zum Umriss, mit dunklem Rand. */
    private static void lobe(WorldRenderer w, double[][] ring, double[] center, int[] c) {
        int n = ring.length;
        for (int i = 0; i < n; i++) {
            // The modulo closes the outline by joining the last point back to the first.
            double[] a = ring[i], b = ring[(i + 1) % n];
            skin(w, center, a, b, c);
            // Points 88% of the way from the centre out to the outline give a rim band covering
            // the outer 12% of the lobe.
            double[] ai = {center[0] + (a[0] - center[0]) * 0.88, center[1] + (a[1] - center[1]) * 0.88};
            double[] bi = {center[0] + (b[0] - center[0]) * 0.88, center[1] + (b[1] - center[1]) * 0.88};
            solid(w, ai[0], ai[1], a[0], a[1], b[0], b[1], bi[0], bi[1], -0.003, c[0]);
        }
    }

    /** Scheibe als Fächer von {@code (x, y)} – für die Augenflecke der Flügel. */
    private static void disc(WorldRenderer w, double x, double y, double r, double z, int c) {
        int seg = 12;
        for (int i = 0; i < seg; i++) {
            double a1 = 2 * Math.PI * i / seg;
            double a2 = 2 * Math.PI * (i + 1) / seg;
            // The fourth vertex repeats the centre, so each of the 12 segments is a triangle.
            solid(w, x, y, x + Math.cos(a1) * r, y + Math.sin(a1) * r,
                    x + Math.cos(a2) * r, y + Math.sin(a2) * r, x, y, z, c);
        }
    }

    /** Ein einfarbiges Viereck. */
    private static void solid(WorldRenderer w, double x1, double y1, double x2, double y2,
                              double x3, double y3, double x4, double y4, double z, int c) {
        // One fixed texture spot for all corners, so the colour alone decides the look.
        float u = 8.0F / 1024.0F, v = 2.0F / 1024.0F;
        vertex(w, x1, y1, z, u, v, c);
        vertex(w, x2, y2, z, u, v, c);
        vertex(w, x3, y3, z, u, v, c);
        vertex(w, x4, y4, z, u, v, c);
    }

    /** Ein Vertex mit Texturkoordinate {@code u/v}, gefärbt über {@code argb}. */
    private static void vertex(WorldRenderer w, double x, double y, double z,
                               double u, double v, int argb) {
        // The call order of position, texture and colour must match the vertex format the batch
        // was opened with.
        w.func_181662_b(
                x, y, z).func_181673_a(u, v).func_181666_a((argb >> 16 & 0xFF) / 255f,
                (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24 & 0xFF) / 255f)
                .func_181675_d();
    }
}
