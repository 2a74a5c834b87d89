/*
 * Shows a recap as six portrait cards that the user pages through, and saves them as images. The
 * constructor starts a daemon thread that runs build(), which computes the data (or sample data),
 * renders each card at full size and scales a 540x960 copy of each. Drawing and input wait on
 * ready() until the copies exist. Each copy becomes a texture the first time its page is shown,
 * and close() releases the textures before returning to the parent screen. Page 3 can hold a
 * replay button, and page 5 holds a share button and a long-press gesture.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.module.general.Geheim;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.module.general.Wrapped;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

import org.lwjgl.opengl.GL11;

/** Das Wrapped-Erlebnis: sechs Karten, die man seitenweise durchblättert
 *  und einzeln oder alle zusammen speichern kann. */
public final class WrappedScreen extends GuiScreen {

    private final GuiScreen parent;

    /** Zeitraum des Rückblicks; null = Beispieldaten. */
    private final Wrapped.Range range;

    /**
     * True exactly when range is null; build() then uses Wrapped.sample() instead of
     * Wrapped.compute(range).
     */
    private final boolean sample;

    /**
     * Written by the build thread and read by the render thread, hence volatile; build() assigns
     * small last, so seeing small non-null also guarantees data and full are visible.
     */
    private volatile Wrapped.Data data;
    private volatile BufferedImage[] full;
    private volatile BufferedImage[] small;
    /**
     * Set only when build() fails; once set, drawing shows this text instead of the card.
     */
    private volatile String error;
    /**
     * One texture per card, created lazily in drawing from small[page] and freed in close().
     */
    private final DynamicTexture[] tex = new DynamicTexture[6];

    /**
     * Current card index, kept within 0..5 by go().
     */
    private int page;
    /**
     * Time of the last page change, used for the fade-in; 0 means show the card fully with no
     * fade.
     */
    private long pageAt;
    /**
     * Card rectangle on screen, computed in func_73866_w_ and reused for hit tests and drawing.
     */
    private float cx;
    private float cy;
    private float cw;
    private float ch;
    private String status = "";
    private long statusAt;
    /**
     * Press time of a click on the last card; 0 means no press is pending for func_146286_b.
     */
    private long holdStart;

    /**
     * @param range Zeitraum des Rückblicks, oder null für Beispieldaten.
     */
    public WrappedScreen(GuiScreen parent, Wrapped.Range range) {
        this.parent = parent;
        this.range = range;
        this.sample = range == null;
        // The build starts at once, so ready() may turn true while the screen is already open; as
        // a daemon the thread does not keep the JVM alive.
        Thread t = new Thread(this::build, "Ascend-Wrapped");
        t.setDaemon(true);
        t.start();
    }

    /** Öffnet den Rückblick, wenn einer verfügbar ist — sonst nur ein Hinweis. */
    public static void openOrHint(GuiScreen parent) {
        Wrapped.Range r = Wrapped.available();
        // No range means nothing is unlocked yet, so only a toast is shown and no screen opens.
        if (r == null) {
            ToastHud.notice(Lang.tr("Wrapped gibt es ab 50 Runden oder am Saisonende",
                    "Wrapped unlocks at 50 games or at season end"), -4692256);
            return;
        }
        Minecraft.func_71410_x().func_147108_a(new WrappedScreen(parent, r));
    }

    private static String tr(String de, String en) { return Lang.tr(de, en); }

    /** Baut alle 6 Karten im Hintergrund, dazu eine halb so große Fassung
     *  für die Anzeige. */
    private void build() {
        try {
            Wrapped.Data d = sample ? Wrapped.sample() : Wrapped.compute(range);
            BufferedImage[] f = new BufferedImage[6];
            BufferedImage[] s = new BufferedImage[6];
            // Each small copy is a fixed 540x960 (half of a 1080-wide card), drawn with bicubic
            // scaling and quality hints.
            for (int i = 0; i < 6; i++) {
                f[i] = Wrapped.card(d, i);
                s[i] = new BufferedImage(540, 960,
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = s[i].createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(f[i], 0, 0, 540, 960, null);
                g.dispose();
            }
            data = d;
            full = f;
            small = s;
        } catch (Throwable t) {
            // Any failure, including Errors, ends up in error so the screen shows a message
            // instead of spinning forever.
            BwLog.LOG.warn("Wrapped fehlgeschlagen", t);
            error = tr("Rückblick konnte nicht erstellt werden.",
                    "Couldn't create your recap.");
        }
    }

    public boolean ready() { return small != null; }

    @Override
    public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // Karte im Hochformat 9:16, mittig über fast die ganze Höhe.
        ch = field_146295_m - 24;
        // Example: height 480 gives ch 456, cw 256.5; width 854 gives cx 298.75.
        cw = ch * 9f / 16f;
        cx = (field_146294_l - cw) / 2f;
        cy = 12f;
        field_146292_n.clear();
        // With the numbers above, side is 567.25 and 286.75 pixels remain, so the three side
        // buttons fit; below 100 pixels only a small back button is placed top right.
        float side = cx + cw + 12f;
        if (field_146294_l - side >= 100f) {
            field_146292_n.add(new RoundButton(1, (int) side, (int) cy, 96, 20, tr("Bild speichern", "Save image")));
            field_146292_n.add(new RoundButton(2, (int) side, (int) cy + 24, 96, 20, tr("Alle speichern", "Save all")));
            field_146292_n.add(new RoundButton(0, (int) side, (int) cy + 48, 96, 20, tr("Schließen", "Close")));
        } else {
            field_146292_n.add(new RoundButton(0, field_146294_l - 58, 4, 54, 16, tr("Zurück", "Back")));
        }
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) {
            close();
        } else if (b.field_146127_k == 1 || b.field_146127_k == 2) {
            // Button 1 saves the current card, button 2 passes -1 to save all cards.
            save(b.field_146127_k == 1 ? page : -1);
        }
    }

    private void close() {
        for (int i = 0; i < tex.length; i++) {
            if (tex[i] != null) {
                tex[i].func_147631_c();
                tex[i] = null;
            }
        }
        field_146297_k.func_147108_a(parent);
    }

    // ---- Bedienung ----

    @Override
    protected void func_73869_a(char typedChar, int key) throws IOException {
        // ESC schließt; Rechts/Leertaste/D vor, Links/A zurück.
        if (key == 1) {
            close();
        } else if (key != 205 && key != 57 && key != 32) {
            if (key == 203 || key == 30) {
                go(-1);
            }
        } else {
            go(1);
        }
    }

    private void go(int dir) {
        // Clamped to 0..5; example: page 5 plus 1 stays 5, so nothing changes and no sound plays.
        int p = Math.max(0, Math.min(5, page + dir));
        if (p != page) {
            page = p;
            pageAt = System.currentTimeMillis();
            UiSound.play("ui_klick");
        }
    }

    /** Speichert eine Karte (only = Index) oder alle (only &lt; 0). */
    private void save(int only) {
        // Before build() finishes there is nothing to export, so the request is silently dropped.
        if (!ready()) return;
        try {
            File dir = Wrapped.export(data, full, only);
            status = only < 0 ? tr("Alle 6 Karten gespeichert", "All 6 cards saved")
                    : tr("Karte gespeichert", "Card saved");
            statusAt = System.currentTimeMillis();
            UiSound.play("ui_klick");
            // The chat line is only sent when field_71439_g is non-null; its second part carries
            // an OPEN_FILE click event with the export folder's absolute path.
            if (field_146297_k.field_71439_g != null) {
                ChatComponentText msg = SignalText.component("§8» §d[Wrapped] §7" + status + " ");
                ChatComponentText open = SignalText.component("§b[" + tr("Ordner öffnen", "Open folder") + "]");
                open.func_150255_a(new ChatStyle()
                        .func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_FILE, dir.getAbsolutePath())));
                field_146297_k.field_71439_g.func_145747_a(msg.func_150257_a(open));
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Wrapped nicht gespeichert", e);
            status = tr("Speichern hat nicht geklappt", "Saving failed");
            statusAt = System.currentTimeMillis();
        }
    }

    /** Rechteck in Kartenpixeln (1080 breit) auf Bildschirmkoordinaten. */
    private float[] onScreen(int[] b) {
        // Scale from 1080-wide card pixels; example: cw 540 gives 0.5, so rect {100, 200, 300, 80}
        // becomes {cx+50, cy+100, 150, 40}.
        float s = cw / 1080f;
        return new float[] { cx + b[0] * s, cy + b[1] * s, b[2] * s, b[3] * s };
    }

    private static boolean in(float[] r, int mx, int my) {
        // Half-open bounds: the right and bottom edges are outside.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    private boolean replayAvailable() {
        // Clickable only for real data that has a moment round; sample data shows the button but
        // it does nothing.
        return data != null && !data.sample
                && data.momentRound >= 0;
    }

    private boolean replayShown() {
        // Unlike replayAvailable(), sample data also counts, so the button is drawn on the sample
        // card.
        return data != null && (data.sample || data.momentRound >= 0);
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // Acts only on left clicks inside the card rectangle [cx, cx+cw) x [cy, cy+ch), once the
        // cards exist.
        if (button == 0 && ready() && !(mx < cx) && !(mx >= cx + cw) && !(my < cy) && !(my >= cy + ch)) {
            if (page == 3 && replayAvailable() && in(onScreen(Wrapped.replayButton(data)), mx, my)) {
                // If the archive cannot load the round, the click is still consumed and the page
                // stays.
                RoundArchive.Loaded loaded = RoundArchive.load(data.momentRound);
                if (loaded != null) {
                    ReplayOpen.open(this, loaded.round, data.momentFrom, 1, null);
                }
                return;
            }
            if (page == 5 && in(onScreen(Wrapped.shareButton()), mx, my)) {
                save(-1);
                return;
            }
            // Auf der letzten Karte zählt erst das Loslassen (langes Halten).
            if (page == 5) {
                // Paging on the last card is deferred to the release handler, which decides by
                // hold time.
                holdStart = System.currentTimeMillis();
                return;
            }
            // Linkes Drittel blättert zurück, der Rest vor.
            go(mx < cx + cw / 3f ? -1 : 1);
        }
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        super.func_146286_b(mx, my, state);
        // Only a press recorded on the last card sets holdStart, so other releases end here.
        if (holdStart <= 0) return;
        long held = System.currentTimeMillis() - holdStart;
        // Reset before acting so each press is handled once.
        holdStart = 0;
        // A hold of at least 3 seconds triggers Geheim.findPage(9) instead of paging; shorter
        // clicks page, and since page 5 is the last, only the left third has an effect.
        if (held >= 3000) {
            Geheim.findPage(9);
        } else {
            go(mx < cx + cw / 3f ? -1 : 1);
        }
    }

    // ---- Zeichnen ----

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, -267974128);
        if (error != null) {
            Render.centered("§h" + error, field_146294_l / 2f, field_146295_m / 2f, -1);
            super.func_73863_a(mx, my, pt);
            return;
        }
        if (!ready()) {
            // Cycles 0 to 3 dots every 400 ms; example: at 1000 ms, 1000/400 = 2, 2 % 4 = 2,
            // giving "..".
            String dots = "...".substring(0, (int) (System.currentTimeMillis() / 400 % 4));
            Render.centered(tr("Dein Rückblick wird erstellt", "Building your recap") + dots,
                    field_146294_l / 2f, field_146295_m / 2f, -5984064);
            super.func_73863_a(mx, my, pt);
            return;
        }
        // Textures are made here on the drawing path rather than in build(), one per page on first
        // view.
        if (tex[page] == null) {
            tex[page] = new DynamicTexture(small[page]);
        }
        if (ThemeKit.on()) {
            ThemeKit.dialog(cx - 6f, cy - 6f, cw + 12f, ch + 12f);
        }
        Render.shadow(cx, cy, cw, ch, 10f, 12, 120);
        // Einblenden nach dem Blättern, außer bei abgeschalteter Bewegung.
        float in = pageAt != 0 && !(Design.motion() <= 0.01f)
                ? Math.min(1f, (System.currentTimeMillis() - pageAt) / 180f) : 1f;
        // in rises from 0 to 1 over 180 ms after a page change; motion at or below 0.01 or pageAt
        // 0 forces 1.
        drawCard(tex[page], cx, cy, cw, ch, in);
        float s = cw / 1080f;
        if (page == 3 && replayShown()) {
            float[] b = onScreen(Wrapped.replayButton(data));
            boolean rh = replayAvailable() && in(b, mx, my);
            String lab = tr("Im Replay ansehen", "Watch in replay");
            if (ThemeKit.on()) {
                ThemeKit.action(b[0], b[1], b[2], b[3], lab, rh);
            } else {
                Render.rounded(b[0], b[1], b[2], b[3], 18 * s,
                        rh ? -532004496 : -1070585270);
                float tw = Render.width(lab);
                // Centres the triangle plus a 10-pixel gap plus the label as one unit inside the
                // button.
                float tx = b[0] + b[2] / 2 - (tw + 10) / 2;
                float ty = b[1] + b[3] / 2;
                Render.triangle(tx, ty - 4, tx, ty + 4, tx + 6, ty, -1);
                Render.text(lab, tx + 10, ty - 4, -1, false);
            }
        }
        if (page == 5) {
            float[] ar = onScreen(Wrapped.shareButton());
            boolean sh = in(ar, mx, my);
            if (ThemeKit.on()) {
                ThemeKit.action(ar[0], ar[1], ar[2], ar[3],
                        tr("Alle Karten speichern", "Save all cards"), sh);
            } else {
                Render.rounded(ar[0], ar[1], ar[2], ar[3], 18 * s,
                        sh ? -1 : -252775690);
                Render.centered(tr("Alle Karten speichern", "Save all cards"),
                        ar[0] + ar[2] / 2, ar[1] + ar[3] / 2 - 4, -16051685);
            }
        }
        // Arrow hints appear only where go() can still move in that direction.
        if (page > 0) {
            Render.centered("§7<", cx - 12, cy + ch / 2 - 4, -1);
        }
        if (page < 5) {
            Render.centered("§7>", cx + cw + 6, cy + ch / 2 - 4, -1);
        }
        // A save message stays visible for 2.5 seconds after statusAt.
        if (!status.isEmpty() && System.currentTimeMillis() - statusAt < 2500) {
            Render.centered("§g" + status, field_146294_l / 2f, cy + ch - 26, -1);
        }
        super.func_73863_a(mx, my, pt);
    }

    private static void drawCard(DynamicTexture t, float cx, float cy,
                                 float w, float h, float alpha) {
        // Binds the card texture with linear filtering so the half-size image scales smoothly to
        // the screen rectangle.
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179144_i(t.func_110552_b());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR);
        // Beim Einblenden leicht durchsichtig und etwas nach rechts versetzt.
        float s = 0.35f + 0.65f * alpha;
        // Example: at alpha 0.5 (90 ms after paging) opacity is 0.675 and the offset is 3 pixels;
        // at alpha 1 it is fully opaque with no offset.
        float om = (1f - alpha) * 6;
        GlStateManager.func_179131_c(1f, 1f, 1f, s);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0, 0); GL11.glVertex2f(cx + om, cy);
        GL11.glTexCoord2f(0, 1); GL11.glVertex2f(cx + om, cy + h);
        GL11.glTexCoord2f(1, 1); GL11.glVertex2f(cx + om + w, cy + h);
        GL11.glTexCoord2f(1, 0); GL11.glVertex2f(cx + om + w, cy);
        GL11.glEnd();
        // Resets the colour to opaque white so later drawing is not tinted by the fade.
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /** Screenshot-Modus: Seite direkt und ohne Einblenden zeigen. */
    public void debugPage(int p) {
        page = p;
        // pageAt 0 makes the fade factor 1 at once; p is not range-checked, so callers must pass
        // 0..5.
        pageAt = 0;
    }
}
