/*
 * Shows achievements as a genre list on the left and a scrollable grid of tiles on the right, with
 * a tooltip for the hovered tile. A click on a list row stores the genre index in a static field
 * and resets scrolling. The mouse wheel moves a scroll target, and each frame eases the drawn
 * offset toward it. Each frame also re-clamps the target against the content height computed in
 * that same frame. The panel bounds set on init are used both for click hit-testing and for
 * drawing, so the two row geometries must stay identical.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.module.general.Erfolge;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Erfolge mit Genre-Filter links und Kachelraster rechts.
 * Beschreibungen geheimer Erfolge bleiben bis zum Freischalten verborgen.
 */
public final class ErfolgeScreen extends GuiScreen {

    private final GuiScreen parent;
    private int px, py, pw, ph;
    /**
     * Index into Erfolge.genres(), with -1 for the all-genres row. Because it is static, the
     * selection survives closing and reopening the screen and can also be set through debugGenre.
     */
    private static int genre = -1;          // -1 = alle
    /**
     * scroll is the drawn offset and target the wanted one. contentH and viewH are only written
     * during rendering and read by the wheel handler, so a wheel turn before the first frame
     * clamps target to 0.
     */
    private float scroll, target, contentH, viewH;

    public ErfolgeScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // The panel is capped at 640x380 and keeps at least 8 px of margin sideways and 6 px
        // vertically. For example, on an 854x480 screen this gives pw 640, ph 380, px 107 and py
        // 50.
        pw = Math.min(field_146294_l - 16, 640);
        ph = Math.min(field_146295_m - 12, 380);
        px = (field_146294_l - pw) / 2; py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        // Button ids 0 and 1 are what the action handler switches on.
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
        field_146292_n.add(new RoundButton(1, px + pw - 183, py + 8, 100, 20, tr("Sternbild", "Constellation")));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // The constellation screen gets this screen as its parent, so leaving it returns here with
        // the genre filter unchanged.
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 1) field_146297_k.func_147108_a(new ConstellationScreen(this));
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Only Escape is handled, and it goes straight back to the parent screen; the superclass
        // key handling is not called.
        if (keyCode == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int d = Mouse.getEventDWheel();
        // A positive wheel delta lowers the target, scaled by a quarter, so a delta of 120 scrolls
        // 30 px up. The result stays within 0 and the overflow contentH - viewH.
        if (d != 0) target = Math.max(0, Math.min(Math.max(0, contentH - viewH), target - d * 0.25f));
    }

    /** Genre-Name für den Filter (null = alle). */
    private String genreName() { return genre < 0 ? null : Erfolge.genres().get(genre); }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // The superclass is called first so that button clicks are still dispatched.
        super.func_73864_a(mx, my, button);
        List<String> genres = Erfolge.genres();
        float sx = px + 10, sy = py + 40;
        // The loop starts at -1 for the all row, and row i occupies y = sy + (i + 1) * 15, 128
        // wide and 14 high, exactly as drawn. Choosing a row resets both target and scroll so the
        // new list starts at the top, and the sound plays even if the row was already selected.
        for (int i = -1; i < genres.size(); i++) {
            float y = sy + (i + 1) * 15;
            if (mx >= sx && mx < sx + 128 && my >= y && my < y + 14) {
                genre = i; target = 0; scroll = 0; UiSound.play("tab_wechsel");
            }
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // Each frame closes 35% of the remaining gap, so with target 100 the offset goes 35,
        // 57.75, 72.5 and so on; the speed therefore depends on frame rate.
        scroll += (target - scroll) * 0.35f;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 248);
        String selectedGenre = genreName();
        Render.textScaledShadow("\u00a7l" + tr("Erfolge", "Achievements"), px + 14, py + 12, 1.3f, -1);
        String cnt = Erfolge.unlockedCount(selectedGenre) + " / " + Erfolge.count(selectedGenre);
        Render.text("\u00a77" + (selectedGenre == null ? tr("Alle", "All") : Erfolge.genreName(selectedGenre)) + "  \u00a7f" + cnt,
                px + 110, py + 15, -1, false);

        // Genre-Kacheln
        List<String> genres = Erfolge.genres();
        float sx = px + 10, sy = py + 40;
        for (int i = -1; i < genres.size(); i++) {
            float y = sy + (i + 1) * 15;
            boolean act = i == genre;
            boolean hov = mx >= sx && mx < sx + 128 && my >= y && my < y + 14;
            String name = i < 0 ? tr("Alle", "All") : genres.get(i);
            // Counts are looked up by the raw genre key, with null meaning all, before the name is
            // swapped for its display form.
            String countText = Erfolge.unlockedCount(i < 0 ? null : name) + "/" + Erfolge.count(i < 0 ? null : name);
            name = i < 0 ? name : Erfolge.genreName(name);
            if (act || hov) Theme.box(sx, y, 128, 14, 4, act ? Render.withAlpha(Theme.accent(), 60) : Theme.card());
            // The name is trimmed to 96 px so it does not run into the count, which is
            // right-aligned at sx + 124.
            Render.text((act ? "\u00a7f" : "\u00a77") + Render.font().func_78269_a(name, 96), sx + 5, y + 3, -1, false);
            Render.text("\u00a78" + countText, sx + 124 - Render.width(countText), y + 3, -1, false);
        }

        // Erfolgskacheln
        float gx = px + 148, gy = py + 40, gw = pw - 148 - 12;
        // The visible grid height runs from the grid top to 10 px above the panel's bottom edge.
        viewH = py + ph - 10 - gy;
        // Two columns are used only when the grid is at least 420 px wide, with an 8 px gap. For
        // example, pw 640 gives gw 480, two columns and cw 236.
        int cols = gw >= 420 ? 2 : 1;
        float cw = (gw - 8 * (cols - 1)) / cols;
        float ch = 46;
        List<Erfolge.Def> list = Erfolge.list(selectedGenre);
        // Rows are computed by ceiling division, so 5 entries in 2 columns give 3 rows and
        // contentH = 3 * 52 = 156.
        int rows = (list.size() + cols - 1) / cols;
        contentH = rows * (ch + 6);
        // The target is clamped again here because the content height changes with genre, list
        // size or window size.
        target = Math.max(0, Math.min(target, Math.max(0, contentH - viewH)));

        Erfolge.Def hover = null;
        // The scissor clips tiles to the viewport, and the finally block pops it even if drawing a
        // tile throws.
        Render.pushScissor(gx, gy, gw, viewH);
        try {
            for (int i = 0; i < list.size(); i++) {
                float x = gx + (i % cols) * (cw + 8);
                float y = gy + (i / cols) * (ch + 6) - scroll;
                // Tiles lying entirely above or below the viewport are skipped.
                if (y + ch < gy || y > gy + viewH) continue;
                Erfolge.Def d = list.get(i);
                boolean open = Erfolge.unlocked(d);
                int col = Erfolge.TIER_COLOR[d.tier];
                // Hover also requires the mouse to be inside the viewport, so a clipped-off part
                // of a tile cannot open the tooltip.
                boolean hov = mx >= x && mx < x + cw && my >= y && my < y + ch && my < gy + viewH && my >= gy;
                if (hov) hover = d;
                Theme.box(x, y, cw, ch, 8, hov ? Theme.cardHover() : Theme.card());
                Render.rounded(x, y + 8, 2.5f, ch - 16, 1.25f, open ? col : Render.withAlpha(col, 90));
                Erfolge.icon(d, open, x + 9, y + 7, 32, open ? 1f : 0.55f);
                float tx = x + 48, tw = cw - 56;
                Render.text((open ? "\u00a7f" : "\u00a77") + Render.font().func_78269_a(d.title(), (int) tw), tx, y + 6, -1, false);
                // A locked secret achievement shows a placeholder line instead of its text.
                String desc = !open && d.secret ? tr("Wie, findest du selbst heraus.", "Figure it out yourself.") : d.text();
                Render.text("\u00a78" + Render.font().func_78269_a(desc, (int) tw), tx, y + 18, -1, false);
                // Unten: Datum, Fortschritt oder Bestwert-Hinweis.
                float by = y + 33;
                // The footer is picked in this order: unlock date, ??? for a locked secret, coming
                // soon for unsupported, a progress bar for upward targets, and otherwise best
                // value against the goal.
                if (open) {
                    // The value from unlockedAt is used as epoch milliseconds and shown as
                    // day.month.year.
                    String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date(Erfolge.unlockedAt(d)));
                    Render.text("\u00a7g\u2714 \u00a77" + date, tx, by - 2, -1, false);
                } else if (d.secret) {
                    Render.text("\u00a78???", tx, by - 2, -1, false);
                } else if (!d.supported()) {
                    Render.text("\u00a78" + tr("Kommt bald", "Coming soon"), tx, by - 2, -1, false);
                } else if (d.upward()) {
                    double progress = Erfolge.progress(d);
                    Double value = Erfolge.value(d.var());
                    // A missing value is shown as 0, and the value is capped at the target, so 130
                    // against a target of 100 reads 100/100.
                    String progressText = fmt(value == null ? 0 : Math.min(value, d.target())) + "/" + fmt(d.target());
                    // The bar takes the tile's text width minus the progress label and 8 px of
                    // spacing.
                    float bw = tw - Render.width(progressText) - 8;
                    Render.rounded(tx, by + 1, bw, 4, 2, Theme.off());
                    Render.rounded(tx, by + 1, (float) (bw * progress), 4, 2, col);
                    Render.text("\u00a77" + progressText, tx + bw + 6, by - 2, -1, false);
                } else {
                    Double value = Erfolge.value(d.var());
                    Render.text("\u00a78" + tr("Bestwert: ", "Best: ")
                            + (value == null ? "\u2013" : fmt(value)) + " \u00b7 " + tr("Ziel: ", "Goal: ")
                            + fmt(d.target()), tx, by - 2, -1, false);
                }
            }
        } finally { Render.popScissor(); }
        // Scrollbalken
        if (contentH > viewH) {
            // The thumb height is viewH² / contentH with a minimum of 20. For example, viewH 300
            // and contentH 600 give a thumb of 150, and scroll 150 places it at gy + 75.
            float th = Math.max(20, viewH * viewH / contentH);
            float ty = gy + (viewH - th) * scroll / Math.max(1, contentH - viewH);
            Render.rounded(px + pw - 8, ty, 3, th, 1.5f, Theme.line());
        }
        // Buttons are drawn after the panel but before the tooltip, so the tooltip stays on top.
        super.func_73863_a(mx, my, pt);
        if (hover != null) {
            boolean open = Erfolge.unlocked(hover);
            // Both arrays have five entries, so hover.tier must be between 0 and 4.
            String tier = tr(new String[]{"Bronze", "Silber", "Gold", "Diamant", "Geheim"}[hover.tier],
                    new String[]{"Bronze", "Silver", "Gold", "Diamond", "Secret"}[hover.tier]);
            String line = tier + " \u00b7 " + Erfolge.genreName(hover.genre)
                    + (!open && hover.secret ? "" : " \u2013 " + hover.text());
            // The width is capped to the screen minus 20, and the x position is pulled left so the
            // box ends 4 px before the right edge.
            float w = Math.min(field_146294_l - 20, Render.width(line) + 12), tx = Math.min(mx + 10, field_146294_l - w - 4);
            Render.rounded(tx, my - 18, w, 14, 4, 0xF00B111B);
            Render.text(Render.font().func_78269_a(line, (int) w - 10), tx + 6, my - 15, -1, false);
        }
    }

    /** Springt direkt in ein Genre. */
    public static void debugGenre(int g) { genre = g; }

    /**
     * Whole numbers are printed without decimals and anything else with one decimal and a dot via
     * Locale.ROOT, so 12.0 becomes 12 and 3.46 becomes 3.5.
     */
    private static String fmt(double v) {
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }
}
