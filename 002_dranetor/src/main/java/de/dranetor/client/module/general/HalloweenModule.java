/*
 * Adds the Halloween event module. Its settings panel shows the event status, a button to the
 * event screen and three options. Two Forge handlers replace the background of the terrain-loading
 * and connecting screens with a 640x360 picture drawn in Java2D. loadingChoice combines the
 * LOADING mode with the unlocked stage, so a chosen picture that is not yet unlocked falls back to
 * none. backdrop builds each picture only once, keeps it as a texture in the static tex array and
 * scales it to cover the screen. The handlers are registered in init.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.HalloweenScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Gruselwoche: Event-Status, Deko-Einstellungen und eigene Hintergründe für
 * den Ladebildschirm.
 */
public final class HalloweenModule extends Module {

    /**
     * Static so that loadingChoice and the static drawing code can read the settings without a
     * module instance; init adds these same objects to the settings list.
     */
    public static final BoolSetting DECO = new BoolSetting("deco",
            "Deko im Menü", true);
    public static final ModeSetting LOADING = new ModeSetting("loading",
            "Ladebildschirm", new String[]{"Aus", "Kürbisfeld", "Vollmond"}, "Aus");
    public static final BoolSetting BATS = new BoolSetting("bats",
            "Fledermäuse bei Kills", true);

    public HalloweenModule() {
        super("halloween", "Gruselwoche", "Ascys Halloween-Event: Kürbisse, Tages-Herausforderung und 10 Belohnungen",
                Category.FORTSCHRITT);
    }

    @Override
    public String icon() {
        return "ghost";
    }

    /**
     * Returns the English text when Lang reports English, otherwise the German one.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public void init() {
        // Status-Zeile + Button zur Event-Übersicht
        add(new InfoSetting("status", "Stand",
                () -> java.util.Arrays.asList(
                        Halloween.active()
                                ? "\u00a76" + Halloween.banner()
                                : (Halloween.over()
                                ? "\u00a77" + tr("Event vorbei – Belohnungen bleiben", "Event over – rewards stay")
                                : "\u00a77" + tr("Läuft vom 26.10. bis 02.11.2026, 18 Uhr",
                                                 "Runs 26 Oct – 2 Nov 2026, 6 pm")),
                        "\u00a7f" + Halloween.hubLine())));
        // The lambda runs on click, so the value handed to HalloweenScreen is read at that moment,
        // not when init runs.
        add(new ButtonSetting("open", "Event-Seite öffnen",
                () -> Minecraft.func_71410_x().func_147108_a(
                        new HalloweenScreen(Minecraft.func_71410_x().field_71462_r))));

        add(DECO.desc("Kürbis neben dem Logo und fallende Blätter im Menü (nur während des Events)",
                "„Bewegung reduzieren" + "“ hält die Blätter an"));
        add(LOADING.desc("Hintergrund beim Laden der Welt und beim Verbinden",
                "Kürbisfeld ab Stufe 1, Vollmond ab Stufe 7"));
        // The visibility check is passed as a supplier rather than a fixed value, so it is not
        // frozen at the stage reached when init runs.
        add(BATS.desc("Ein Schwarm Fledermäuse bei Kill und Final Kill – nur für dich sichtbar",
                        "Ab Stufe 6 (Kill-Effekte müssen an sein)")
                .visibleIf(() -> Halloween.unlocked(6)));

        // Registers this module so its two @SubscribeEvent handlers below can receive events.
        SafeEvents.register(this);
    }

    /** Effektive Wahl (0=aus, 1=Kürbis, 2=Mond) – nur ab der passenden Stufe. */
    static int loadingChoice() {
        // Example: mode "Vollmond" (index 2) without stage 7 returns 0, so no picture is drawn;
        // index 0 and every other combination also return 0.
        int i = LOADING.index();
        if (i == 1 && Halloween.unlocked(1)) return 1;
        if (i == 2 && Halloween.unlocked(7)) return 2;
        return 0;
    }

    /** Ladebildschirm beim Laden des Welt-Terrains wird ersetzt. */
    @SubscribeEvent
    public void onDraw(net.minecraftforge.client.event.GuiScreenEvent.DrawScreenEvent.Pre e) {
        // Only the terrain-download screen is replaced; every other screen keeps its normal
        // drawing.
        if (!(e.gui instanceof net.minecraft.client.gui.GuiDownloadTerrain)) return;
        int c = loadingChoice();
        // With choice 0 the event is left alone and the stock screen draws.
        if (c == 0) return;
        Minecraft mc = Minecraft.func_71410_x();
        backdrop(mc, c, e.gui.field_146294_l, e.gui.field_146295_m);
        // The event is canceled below, so the screen's own text is not drawn; the localized
        // message is drawn here instead, centred by subtracting its width from the screen width
        // and placed 50 pixels above the middle.
        String t = net.minecraft.client.resources.I18n.func_135052_a("multiplayer.downloadingTerrain");
        mc.field_71466_p.func_175063_a(t, (e.gui.field_146294_l - mc.field_71466_p.func_78256_a(t)) / 2f,
                e.gui.field_146295_m / 2f - 50, 0xFFFFFF);
        // Canceling skips the screen's own drawing, so nothing paints over the backdrop and text.
        e.setCanceled(true);
    }

    @SubscribeEvent
    public void onBackground(net.minecraftforge.client.event.GuiScreenEvent.BackgroundDrawnEvent e) {
        // On the connecting screen only the background is swapped; the picture is drawn when the
        // background event fires and the screen keeps its own drawing.
        if (!(e.gui instanceof net.minecraft.client.multiplayer.GuiConnecting)) return;
        int c = loadingChoice();
        if (c != 0) backdrop(Minecraft.func_71410_x(), c, e.gui.field_146294_l, e.gui.field_146295_m);
    }

    /**
     * Texture cache indexed by the value from loadingChoice; slot 0 stays empty because backdrop
     * is only called with 1 or 2.
     */
    private static net.minecraft.client.renderer.texture.DynamicTexture[] tex
            = new net.minecraft.client.renderer.texture.DynamicTexture[3];

    private static void backdrop(Minecraft mc, int c, int w, int h) {
        // The image is rendered and uploaded on first use only; 1 selects the pumpkin field, any
        // other value the full moon.
        if (tex[c] == null) tex[c] = new net.minecraft.client.renderer.texture.DynamicTexture(
                c == 1 ? pumpkinField() : fullMoon());
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1, 1, 1, 1);
        net.minecraft.client.renderer.GlStateManager.func_179140_f();
        net.minecraft.client.renderer.GlStateManager.func_179106_n();
        net.minecraft.client.renderer.GlStateManager.func_179144_i(tex[c].func_110552_b());
        // Taking the larger ratio makes the image cover the whole screen without distortion and
        // crops the overflow evenly. Example: 1000x500 gives s 1.5625, so 1000x563 is drawn at y
        // -31.
        float s = Math.max(w / 640f, h / 360f);   // „Cover“ ohne Verzerrung
        // Rounding up keeps a rounding error from leaving an uncovered strip at the edge.
        int dw = (int) Math.ceil(640 * s), dh = (int) Math.ceil(360 * s);
        net.minecraft.client.gui.Gui.func_146110_a(
                (w - dw) / 2, (h - dh) / 2, 0, 0, dw, dh, dw, dh);
    }

    /**
     * Both pictures are drawn with antialiasing on; each caller disposes the returned Graphics2D
     * when it is done.
     */
    private static java.awt.Graphics2D g(BufferedImage img) {
        java.awt.Graphics2D g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    /** Kürbisfeld: Nachthimmel, Mond, Hügel, Zaun, ein paar Kürbisse. */
    static BufferedImage pumpkinField() {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = g(img);
        // The gradient ends at y 260; below that the plain gradient keeps its end colour.
        g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(0x1A0B2E),
                0, 260, new java.awt.Color(0xC2410C)));   // Nacht → Orange am Horizont
        g.fillRect(0, 0, 640, 360);
        // Sterne
        java.util.Random r = new java.util.Random(26);
        g.setColor(new java.awt.Color(255, 255, 255, 150));
        // The fixed seed puts the stars in the same place every time; they stay within the top 150
        // rows.
        for (int i = 0; i < 70; i++) g.fillRect(r.nextInt(640), r.nextInt(150), 1, 1);
        // Mond
        g.setColor(new java.awt.Color(0xFDE68A));
        g.fill(new java.awt.geom.Ellipse2D.Float(470, 40, 54, 54));
        g.setColor(new java.awt.Color(0x1A0B2E));
        // A sky-coloured disc shifted 16 right and 6 up over the moon leaves a crescent.
        g.fill(new java.awt.geom.Ellipse2D.Float(486, 34, 54, 54));
        // Hügel
        hill(g, 210, new java.awt.Color(0x2E1065), 0.9);
        hill(g, 250, new java.awt.Color(0x1E0B3A), 1.4);
        // Zaun
        g.setColor(new java.awt.Color(0x120720));
        // Posts stand every 22 px, 6 wide and 34 tall, with two rails across them.
        for (int x = 0; x < 640; x += 22) g.fillRect(x, 238, 6, 34);
        g.fillRect(0, 246, 640, 4); g.fillRect(0, 262, 640, 4);
        // Boden
        g.setPaint(new java.awt.GradientPaint(0, 270, new java.awt.Color(0x170A26),
                0, 360, new java.awt.Color(0x07030D)));
        // The ground starts at 268, covering the lowest 4 px of the posts.
        g.fillRect(0, 268, 640, 92);
        // Kürbisse im Vordergrund
        int[][] p = {{70, 300, 46}, {180, 322, 34}, {300, 296, 54}, {430, 318, 38},
                {560, 302, 48}, {250, 340, 26}, {500, 344, 24}, {30, 340, 22}};
        // Each triple is centre x, centre y and size; later pumpkins overlap earlier ones.
        for (int[] q : p) pumpkin(g, q[0], q[1], q[2]);
        g.dispose();
        return img;
    }

    /**
     * Fills from the bottom edge up to a wavy line: the baseline y plus a sine of amplitude 18,
     * whose frequency grows with f, plus a faster sine of amplitude 6, sampled every 8 px from x 0
     * to 640 inclusive.
     */
    private static void hill(java.awt.Graphics2D g, int y, java.awt.Color c, double f) {
        java.awt.geom.Path2D p = new java.awt.geom.Path2D.Float();
        p.moveTo(0, 360);
        for (int x = 0; x <= 640; x += 8)
            p.lineTo(x, y + Math.sin(x / 90.0 * f) * 18 + Math.sin(x / 37.0) * 6);
        p.lineTo(640, 360);
        p.closePath();
        g.setColor(c);
        g.fill(p);
    }

    /**
     * Draws a pumpkin of width s and height 0.78 s centred on (cx, cy): a glow of radius 1.3 s,
     * five ribs, a stem and a lit face.
     */
    private static void pumpkin(java.awt.Graphics2D g, float cx, float cy, float s) {
        // Glow
        g.setPaint(new java.awt.RadialGradientPaint(cx, cy, s * 1.3f,
                new float[]{0, 1}, new java.awt.Color[]{
                new java.awt.Color(255, 160, 40, 90), new java.awt.Color(255, 120, 20, 0)}));
        g.fill(new java.awt.geom.Ellipse2D.Float(cx - s * 1.3f, cy - s * 1.3f, s * 2.6f, s * 2.6f));
        float w = s, h = s * 0.78f;
        // Example with s 50: the centre rib is 50 wide, ribs at k ±1 are 41 wide and shifted 9,
        // ribs at k ±2 are 32 wide and shifted 18.
        for (int k = -2; k <= 2; k++) {
            g.setColor(k == 0 ? new java.awt.Color(0xF97316)
                    : (Math.abs(k) == 1 ? new java.awt.Color(0xEA580C) : new java.awt.Color(0xC2410C)));
            float kw = w * (1f - Math.abs(k) * 0.18f);
            g.fill(new java.awt.geom.Ellipse2D.Float(cx - kw / 2 + k * w * 0.18f, cy - h / 2, kw, h));
        }
        g.setColor(new java.awt.Color(0x3F6212));
        // The 4 px stem starts 0.16 s above the body top and is 0.18 s tall, so it overlaps the
        // body by 0.02 s.
        g.fillRect((int) (cx - 2), (int) (cy - h / 2 - s * 0.16f), 4, (int) (s * 0.18f));
        g.setColor(new java.awt.Color(0xFDE047));   // leuchtendes Gesicht
        tri(g, cx - w * 0.2f, cy - h * 0.08f, s * 0.12f);
        tri(g, cx + w * 0.2f, cy - h * 0.08f, s * 0.12f);
        // The mouth is a zigzag upper edge over a flat bottom 0.28 h below the centre.
        java.awt.geom.Path2D m = new java.awt.geom.Path2D.Float();
        m.moveTo(cx - w * 0.28f, cy + h * 0.12f); m.lineTo(cx - w * 0.14f, cy + h * 0.2f);
        m.lineTo(cx - w * 0.05f, cy + h * 0.13f); m.lineTo(cx + w * 0.05f, cy + h * 0.2f);
        m.lineTo(cx + w * 0.14f, cy + h * 0.13f); m.lineTo(cx + w * 0.28f, cy + h * 0.12f);
        m.lineTo(cx + w * 0.16f, cy + h * 0.28f); m.lineTo(cx - w * 0.16f, cy + h * 0.28f);
        m.closePath();
        g.fill(m);
    }

    /**
     * Upward triangle: apex s above the centre, base 0.7 s below it and 2 s wide.
     */
    private static void tri(java.awt.Graphics2D g, float cx, float cy, float s) {
        java.awt.geom.Path2D t = new java.awt.geom.Path2D.Float();
        t.moveTo(cx, cy - s); t.lineTo(cx + s, cy + s * 0.7f); t.lineTo(cx - s, cy + s * 0.7f);
        t.closePath();
        g.fill(t);
    }

    /** Vollmond: Himmelsgradient, Mond, Sterne, Spukschloss-Silhouette, Fledermäuse. */
    static BufferedImage fullMoon() {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = g(img);
        g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(0x0B1026),
                0, 360, new java.awt.Color(0x3B1D63)));
        g.fillRect(0, 0, 640, 360);
        // A different seed and the top 220 rows give a denser field than the pumpkin picture.
        java.util.Random r = new java.util.Random(31);
        g.setColor(new java.awt.Color(255, 255, 255, 140));
        for (int i = 0; i < 90; i++) g.fillRect(r.nextInt(640), r.nextInt(220), 1, 1);
        // großer Mond mit Hof
        g.setPaint(new java.awt.RadialGradientPaint(400, 150, 170,
                new float[]{0, 1}, new java.awt.Color[]{
                new java.awt.Color(253, 230, 138, 110), new java.awt.Color(253, 230, 138, 0)}));
        // The halo gradient shares its centre (400, 150) with the 140 px moon below and fades to
        // transparent at radius 170; the fill only spans the area the glow can reach.
        g.fillRect(200, 0, 440, 330);
        g.setColor(new java.awt.Color(0xFEF3C7));
        g.fill(new java.awt.geom.Ellipse2D.Float(330, 80, 140, 140));
        g.setColor(new java.awt.Color(0xFDE68A));
        // Three slightly darker ellipses mark craters inside the moon disc.
        g.fill(new java.awt.geom.Ellipse2D.Float(365, 110, 26, 22));
        g.fill(new java.awt.geom.Ellipse2D.Float(420, 160, 18, 16));
        g.fill(new java.awt.geom.Ellipse2D.Float(395, 180, 12, 10));

        // Spukschloss-Silhouette unten links
        java.awt.Color sil = new java.awt.Color(0x0A0614);
        g.setColor(sil);
        // The castle body plus three towers, all reaching the bottom edge.
        g.fillRect(120, 200, 150, 160);
        g.fillRect(100, 160, 34, 200);
        g.fillRect(250, 150, 30, 210);
        g.fillRect(170, 120, 40, 240);
        // Each triple is tower x, top y and width; its roof spike is 46 tall and juts 4 px past
        // each side.
        for (int[] t : new int[][]{{100, 160, 34}, {250, 150, 30}, {170, 120, 40}}) {
            java.awt.geom.Path2D roof = new java.awt.geom.Path2D.Float();
            roof.moveTo(t[0] - 4, t[1]); roof.lineTo(t[0] + t[2] / 2f, t[1] - 46);
            roof.lineTo(t[0] + t[2] + 4, t[1]); roof.closePath();
            g.fill(roof);
        }
        g.setColor(new java.awt.Color(0xFBBF24));   // erleuchtete Fenster
        for (int[] wdw : new int[][]{{182, 150}, {196, 150}, {112, 200}, {258, 190}, {150, 240}, {220, 250}})
            g.fillRect(wdw[0], wdw[1], 6, 10);
        g.setColor(sil);
        // A hill in the silhouette colour hides the castle base and links it to the ground.
        hill(g, 300, sil, 1.1);

        // kahler Baum rechts (dicker Stamm, kurze Äste)
        g.setStroke(new java.awt.BasicStroke(7f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        // The trunk is drawn 7 px wide, branches 4 px and twigs 2 px.
        g.drawLine(560, 360, 548, 230);
        g.setStroke(new java.awt.BasicStroke(4f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        g.drawLine(550, 260, 600, 215); g.drawLine(549, 245, 510, 205); g.drawLine(600, 215, 625, 222);
        g.drawLine(510, 205, 498, 180);
        g.setStroke(new java.awt.BasicStroke(2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        g.drawLine(548, 232, 560, 190); g.drawLine(575, 238, 590, 200);

        // Fledermäuse am Mond vorbei
        for (int[] b : new int[][]{{470, 150, 12}, {440, 100, 10}, {300, 70, 9}, {500, 60, 8}, {420, 190, 7}})
            bat(g, b[0], b[1], b[2]);
        g.dispose();
        return img;
    }

    /**
     * Closed silhouette of quadratic curves that starts and ends at (cx, cy); the right half
     * mirrors the left, the wings reach 1.4 s to each side and the body dips 0.45 s below.
     */
    static void bat(java.awt.Graphics2D g, float cx, float cy, float s) {
        java.awt.geom.Path2D p = new java.awt.geom.Path2D.Float();
        p.moveTo(cx, cy);
        p.quadTo(cx - s * 0.5f, cy - s * 0.6f, cx - s * 1.4f, cy - s * 0.4f);
        p.quadTo(cx - s * 1.1f, cy - s * 0.1f, cx - s * 1.2f, cy + s * 0.25f);
        p.quadTo(cx - s * 0.7f, cy, cx - s * 0.4f, cy + s * 0.35f);
        p.quadTo(cx - s * 0.2f, cy + s * 0.1f, cx, cy + s * 0.45f);
        p.quadTo(cx + s * 0.2f, cy + s * 0.1f, cx + s * 0.4f, cy + s * 0.35f);
        p.quadTo(cx + s * 0.7f, cy, cx + s * 1.2f, cy + s * 0.25f);
        p.quadTo(cx + s * 1.1f, cy - s * 0.1f, cx + s * 1.4f, cy - s * 0.4f);
        p.quadTo(cx + s * 0.5f, cy - s * 0.6f, cx, cy);
        p.closePath();
        g.setColor(new java.awt.Color(0x0A0614));
        g.fill(p);
    }

    /** Vorschau eines Ladehintergrunds (0 = Kürbisfeld, sonst Vollmond). */
    public static BufferedImage debugBackdrop(int which) {
        // The numbering differs from loadingChoice, where 1 is the pumpkin field; this builds a
        // new image on every call instead of using the texture cache.
        return which == 0 ? pumpkinField() : fullMoon();
    }
}
