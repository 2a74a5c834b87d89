package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.HalloweenScreen;
import de.dranetor.client.module.general.Halloween;
import de.dranetor.client.module.general.HalloweenModule;

import java.util.Random;

import net.minecraft.client.Minecraft;

/** Saisonale Hauptmenü-Deko des Halloween-Events: Kürbisse, sinkende Herbstblätter,
 * das Kürbis-Eckabzeichen und die Event-Zeile. Aktiv nur bei laufendem Event und eingeschaltetem Deko-Schalter. */
final class HalloweenDeco {

    private HalloweenDeco() {}

    static boolean on() {
        return Halloween.active() && HalloweenModule.DECO.on();
    }

    private static void open() {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_147108_a(new HalloweenScreen(mc.field_71462_r));
    }

    /** Ein Kürbis: zwei Seitenlappen, heller Bauch, Stiel und Gesicht. */
    static void pumpkin(float cx, float cy, float r) {
        final int K = 0xFFEA580C, G = 0xFF3B1503;
        StartLayouts.ellipseFill(cx - r * 0.42f, cy, r * 0.62f, r * 0.82f, 0, K);
        StartLayouts.ellipseFill(cx + r * 0.42f, cy, r * 0.62f, r * 0.82f, 0, K);
        StartLayouts.ellipseFill(cx, cy, r * 0.70f, r * 0.86f, 0, 0xFFF97316);   // heller Bauch
        Gfx.rect(cx - r * 0.12f, cy - r * 1.12f, r * 0.24f, r * 0.40f, r * 0.08f, 0xFF4D7C0F); // Stiel
        Gfx.circle(cx - r * 0.34f, cy - r * 0.12f, r * 0.15f, G);                // Auge links
        Gfx.circle(cx + r * 0.34f, cy - r * 0.12f, r * 0.15f, G);                // Auge rechts
        Gfx.rect(cx - r * 0.38f, cy + r * 0.24f, r * 0.76f, r * 0.18f, r * 0.09f, G); // Grinsen
    }

    /** Ausgabe eines Tooltips im Menü. */
    interface ModMenuTip { void tip(String s); }

    /** Kürbis-Abzeichen an der unteren rechten Ecke des Logos; Klick öffnet das Event, Hover zeigt den Banner-Text. */
    static void logo(float lx, float ly, float s, ModMenuTip tip) {
        if (!on()) return;
        final float r = s * 0.24f;
        // The badge center is pulled 0.3 r inside the corner. For s = 100, r = 24 and the center
        // sits 7.2 in from each edge.
        final float cx = lx + s - r * 0.30f, cy = ly + s - r * 0.30f;      // ins Eck gehockt
        // The 1.25 r disc covers the lobes (1.04 r sideways) and the stem top (1.04 r above
        // center).
        Gfx.circle(cx, cy, r * 1.25f, MenuTheme.bg0);                       // Sockel in Hintergrundfarbe
        pumpkin(cx, cy + r * 0.08f, r);
        Ui.Hit h = Ui.hit(cx - r * 1.2f, cy - r * 1.2f, r * 2.4f, r * 2.4f, HalloweenDeco::open);
        h.tooltip = Halloween.banner();
        if (Ui.over(cx - r * 1.2f, cy - r * 1.2f, r * 2.4f, r * 2.4f)) tip.tip(h.tooltip);
    }

    private static final int[] LEAF_COLORS = {0xFFF97316, 0xFFEA580C, 0xFFB45309, 0xFF8B5CF6, 0xFFDC2626};
    /** Feste Blatt-Tabelle – einmal beim Laden erzeugt, Frames bleiben allokationsfrei. */
    private static final float[][] LEAF = new float[18][];
    static {
        // A fixed seed gives the same leaf layout on every launch.
        Random rng = new Random(2610L);
        for (int i = 0; i < LEAF.length; i++)
            LEAF[i] = new float[] { rng.nextFloat(), rng.nextFloat(), 9 + rng.nextFloat() * 8,
                8 + rng.nextFloat() * 6, 10 + rng.nextFloat() * 22, rng.nextInt(LEAF_COLORS.length) };
    }

    /** Herbstblätter sinken (sacht wippend) – animiert = Menüansicht, statisch = Vorschaukarte. */
    static void leaves(float x, float y, float w, float h, boolean anim) {
        if (!on()) return;
        // Laufzeit zyklisch in [0, 3600) s geklappt
        float t = anim ? (System.currentTimeMillis() % 3_600_000L) / 1000f : 4f;
        for (float[] L : LEAF) {
            // Fall progress lies in [0, 1). For t = 4, period 10 and phase 0.5, p = 0.9.
            float p = (t / L[2] + L[1]) % 1f;                               // sinken, unterschiedlich schnell
            float lx = x + L[0] * w + (float)Math.sin(t * 0.9f + L[1] * 9) * L[4]; // seitlich wippen
            // The leaf travels from 20 above to 20 below the field, so it enters and leaves out of
            // view.
            float ly = y - 20 + p * (h + 40);                               // ober- bis unterhalb des Feldes
            float rot = (float)Math.sin(t * 1.3f + L[1] * 7) * 0.9f;        // Drehen
            int col = MenuTheme.alpha(LEAF_COLORS[(int) L[5]], 160);
            StartLayouts.ellipseFill(lx, ly, L[3], L[3] * 0.45f, rot, col); // Blattfigur = flache Ellipse, gedreht
        }
    }

    /** Volle Event-Zeile über der Startseite: Banner + Stufenfortschritt + heutige Quest.
     * Gibt die verbrauchte Höhe zurück. */
    static float banner(float x, float y, float w, ModMenuTip tip) {
        // Returns 0 so the caller reserves no height when the event is off.
        if (!on()) return 0;
        final float h = 46;
        boolean hov = Ui.over(x, y, w, h);
        // Event-Kachel mit Rand, beim Hover heller gemischt
        Gfx.rect(x, y, w, h, 14 * Design.round(), MenuTheme.mix(0xFF2E1065, 0xFF9A3412, hov ? .55f : .4f),
                MenuTheme.mix(0xFF2E1065, 0xFF000000, .3f), 2);
        pumpkin(x + 26, y + h / 2 + 1, 13);
        UiFont.draw(Halloween.banner(), x + 50, y + 7, 16, true, 0xFFFFFFFF);
        String sub = Halloween.pk(Halloween.pumpkins()) + " · " + Lang.tr("Stufe ", "Level ") + Halloween.level()
            + "/" + 10 + " · " + Lang.tr("Heute: ", "Today: ") + Halloween.dailyName()
            + (Halloween.dailyDone() ? " ✔" : "");
        // Width minus 170 leaves room for the pumpkin on the left and the "Open event" label on
        // the right.
        UiFont.draw(UiFont.ellipsize(sub, 13, false, w - 170), x + 50, y + 26, 13, false, 0xFFFDE7C8);
        String go = Lang.tr("Zum Event", "Open event") + " ›";
        UiFont.draw(go, x + w - 16 - UiFont.width(go, 14, true), y + 15, 14, true, hov ? 0xFFFFFFFF : 0xFFFDBA74);
        Ui.Hit h0 = Ui.hit(x, y, w, h, HalloweenDeco::open);
        h0.tooltip = Halloween.line();
        if (hov) tip.tip(Halloween.line());
        // The 46 row plus a 16 gap, 62 in all.
        return h + 16;
    }
}
