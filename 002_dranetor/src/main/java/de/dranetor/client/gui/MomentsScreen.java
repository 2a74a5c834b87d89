/*
 * Lists the standout moments from `BestMoments` below the clip-of-day card, as a scrollable list
 * filtered by category chips. Each draw pass rebuilds three hit lists (chips, GIF badges, rows),
 * and the click handler tests them in that order, so clicks always act on the layout of the last
 * drawn frame. Layout and buttons are computed in `func_73866_w_` and recomputed whenever
 * `ClipOfDay.revision()` changes. While `BestMoments.get()` returns null, only the search progress
 * `p[0] / p[1]` is shown and no row can be clicked.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.BestMoments;
import de.dranetor.client.module.general.ClipOfDay;
import de.dranetor.client.module.general.ReplayHighlights;
import de.dranetor.client.module.general.RoundArchive;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/**
 * "Best moments": the standout plays found across all of your own rounds, with the clip of the
 * day on top. Clicking a row opens the round's replay at that moment; the GIF button opens the
 * 3D replayer on the moment's clip.
 */
public final class MomentsScreen extends GuiScreen {
    /**
     * Row pitch in pixels: each card is drawn `ROW - 3` = 23 high, which leaves a 3-pixel gap, and
     * one wheel notch scrolls two rows (52 px).
     */
    private static final int ROW = 26;

    // Category chips: which moment kinds each chip lists. null means everything.
    private static final int[][] FILTERS = {null, {1}, {3, 4}, {2}, {0}};

    /**
     * Returns the English text when `Lang.english()` is set, otherwise the German one.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /**
     * The order here fixes the chip indices that are stored in `filter` and looked up in
     * `FILTERS`.
     */
    private static String[] chipNames() {
        return new String[]{tr("Alle", "All"), tr("Mehrfach-Kills", "Multi-kills"),
            tr("Clutches & Rettungen", "Clutches & saves"), tr("Betten", "Beds"), "Final Kills"};
    }

    private final GuiScreen parent;
    /**
     * Panel rectangle, set in `func_73866_w_` from the screen size.
     */
    private int px, py, pw, ph;
    /**
     * `listTop` and `listBottom` bound the scrolled, scissored area, while `maxScroll` is
     * recomputed on every draw from the number of shown rows.
     */
    private int listTop, listBottom, scroll, maxScroll;
    private int filter;
    /**
     * Holds `{x, y, w, h, chipIndex}` per chip and is rebuilt by `drawChips`.
     */
    private final java.util.List<float[]> chipHits = new java.util.ArrayList<>();
    /**
     * Holds `{float[]{x, y, w, h}, Moment}` for each row drawn this frame, with the rectangle
     * clipped to the list area.
     */
    private final java.util.List<Object[]> rowHits = new java.util.ArrayList<>();
    /**
     * Gets an entry only for the hovered row, because the GIF badge is drawn only on hover.
     */
    private final java.util.List<Object[]> gifHits = new java.util.ArrayList<>();
    private String error;
    private ClipOfDay.Choice dailyClip;
    /**
     * Revision of the clip of the day this layout was built for; the draw method compares it
     * against the live value.
     */
    private long clipRevision;

    public MomentsScreen(GuiScreen parent) { this.parent = parent; }

    @Override
    public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // The panel is at most 640 wide and centered. For example, a width of 800 gives `pw` = 640
        // and `px` = 80, while a width of 500 gives `pw` = 480 and `px` = 10.
        pw = Math.min(field_146294_l - 20, 640);
        ph = field_146295_m - 20;
        px = (field_146294_l - pw) / 2;
        py = 10;
        dailyClip = ClipOfDay.day();
        clipRevision = ClipOfDay.revision();
        // The list starts 58 below the panel top, pushed down another 54 when a clip card exists.
        // With `py` = 10 that is 68 without a card and 122 with one.
        listTop = py + 58 + (dailyClip != null ? 54 : 0);
        listBottom = py + ph - 8;
        field_146292_n.clear();
        // The card's buttons are added first; ids 51 and 52 are handled in the action method.
        ClipOfDayCard.buttons(field_146292_n, dailyClip, px + 10, py + 58, pw - 20, 51);
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 3, 70, 20, tr("Zurück", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Button 52 also re-runs the layout, which rereads `ClipOfDay.day()`, so the card and
        // `listTop` match the clip that is current after the action.
        if (b.field_146127_k == 51 || b.field_146127_k == 52) {
            ClipOfDayCard.action(b.field_146127_k, 51, dailyClip);
            if (b.field_146127_k == 52) func_73866_w_();
        } else if (b.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
        }
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) field_146297_k.func_147108_a(parent); // Esc
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int w = Mouse.getEventDWheel();
        // `signum` makes every notch move exactly two rows, whatever its size. The result is
        // clamped to `[0, maxScroll]`, so from 0 a downward notch (negative delta) gives 52.
        if (w != 0) scroll = Math.max(0, Math.min(maxScroll, scroll - Integer.signum(w) * ROW * 2));
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // The GIF rectangles are tested before the rows because each badge lies inside its row's
        // rectangle; in the other order a badge click would open the normal replay instead.
        super.func_73864_a(mx, my, button);
        for (float[] h : chipHits) {
            if (mx >= h[0] && mx < h[0] + h[2] && my >= h[1] && my < h[1] + h[3]) {
                filter = (int) h[4];
                scroll = 0;
                return;
            }
        }
        for (Object[] h : gifHits) {
            float[] r = (float[]) h[0];
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                BestMoments.Moment m = (BestMoments.Moment) h[1];
                RoundArchive.Loaded l = RoundArchive.load(m.round);
                // A round that cannot be loaded is ignored here, whereas a row click reports it
                // through `error`.
                if (l == null || l.round == null) return;
                // Opens the 3D replayer on the moment's clip.
                field_146297_k.func_147108_a(Replay3DScreen.clip(this, l.round, m.at));
                return;
            }
        }
        for (Object[] h : rowHits) {
            float[] r = (float[]) h[0];
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                open((BestMoments.Moment) h[1]);
                return;
            }
        }
    }

    /**
     * Loads the archived round by the moment's `round` key and hands it to `ReplayOpen` starting
     * at `m.from`. A failed load only sets the message that is drawn at the top right.
     */
    private void open(BestMoments.Moment m) {
        RoundArchive.Loaded l = RoundArchive.load(m.round);
        if (l == null || l.round == null) {
            error = tr("Diese Runde ist nicht mehr da.", "This round is gone.");
            return;
        }
        // Opens the round's replay at the start of the moment.
        ReplayOpen.open(this, l.round, m.from, 1, null);
    }

    /**
     * A null filter entry accepts every moment; otherwise the moment passes if its kind equals any
     * listed kind.
     */
    private boolean matches(BestMoments.Moment m) {
        if (FILTERS[filter] == null) return true;
        for (int k : FILTERS[filter]) if (m.kind == k) return true;
        return false;
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // The local variable shadows the field. When the clip revision has moved, the full layout
        // is rebuilt, which also stores the new revision.
        long clipRevision = ClipOfDay.revision();
        if (clipRevision != this.clipRevision) func_73866_w_();
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);
        Render.text("\u00A7l" + tr("Beste Momente", "Best moments"), px + 14, py + 10, 0xFFF4F6FB, false);
        ClipOfDayCard.draw(dailyClip,
            tr("Clip des Tages", "Clip of the day") + (dailyClip == null ? "" : " \u00B7 " + dailyClip.day()),
            px + 10, py + 58, pw - 20);

        java.util.List<BestMoments.Moment> all = BestMoments.get();
        // Row and GIF hits are cleared before the loading check, so while the search runs there is
        // nothing to click in the list.
        rowHits.clear();
        gifHits.clear();
        if (all == null) {
            int[] p = BestMoments.progress;
            Render.text("\u00A77" + tr("Suche in deinen Runden \u2026 ", "Searching your rounds \u2026 ") + p[0] + " / " + p[1], px + 14, py + 40, 0xFFFFFFFF, false);
            super.func_73863_a(mx, my, pt);
            return;
        }

        java.util.List<BestMoments.Moment> shown = new java.util.ArrayList<>();
        for (BestMoments.Moment m : all) if (matches(m)) shown.add(m);
        Render.text("\u00A78" + all.size() + tr(" Momente aus deinen Runden \u00B7 klicken = im 3D-Replay ansehen", " moments from your rounds \u00B7 click = watch in 3D replay"), px + 14, py + 22, 0xFFFFFFFF, false);
        drawChips(mx, my, all);
        if (error != null) Render.text("\u00A7h" + error, px + pw - 14 - Render.width(error), py + 44, 0xFFFFFFFF, false);

        // Content height minus the visible height. For example, 10 shown rows (260 px) in a 200-px
        // area give `maxScroll` = 60.
        maxScroll = Math.max(0, shown.size() * ROW - (listBottom - listTop));
        // Re-clamps after a filter change or a shrinking list, so the view is never scrolled past
        // the end.
        scroll = Math.min(scroll, maxScroll);

        if (shown.isEmpty()) {
            Render.text("\u00A77" + tr("Noch keine \u2013 spiel Runden mit eingeschaltetem KI-Coach.", "None yet \u2013 play rounds with the AI coach on."), px + 14, listTop + 8, 0xFFFFFFFF, false);
        }

        // The scissor clips rows that are partly outside the list area.
        Render.pushScissor(px, listTop, pw, listBottom - listTop);
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd.MM. HH:mm", Locale.ROOT);
        for (int i = 0; i < shown.size(); i++) {
            float y = listTop + i * ROW - scroll;
            // Skips rows that lie entirely above or below the visible area; partly visible rows
            // are still drawn and registered.
            if (y + ROW < listTop || y > listBottom) continue;
            BestMoments.Moment m = shown.get(i);
            float x = px + 10, w = pw - 20;
            // Hover only counts inside the visible, clamped part of the card, so the clipped-off
            // portion neither highlights nor receives clicks.
            boolean hov = mx >= x && mx < x + w && my >= Math.max(y, listTop) && my < Math.min(y + ROW - 3, listBottom);
            Theme.box(x, y, w, ROW - 3, 6, hov ? Theme.cardHover() : Theme.card());
            Render.text("\u00A78" + (i + 1), x + 8, y + 8, 0xFFFFFFFF, false);
            Render.circle(x + 30, y + 11.5f, 4, ReplayHighlights.COLORS[m.kind]);
            Render.text("\u00A7l" + m.title, x + 42, y + 4, 0xFFF4F6FB, false);
            // `m.round` serves as a millisecond timestamp for the date and as the key for
            // `RoundArchive.load`.
            String sub = (m.map.isEmpty() ? "" : m.map + " \u00B7 ") + df.format(new Date(m.round)) + " \u00B7 " + tr("bei ", "at ") + mmss(m.at);
            Render.text("\u00A77" + sub, x + 42, y + 14, 0xFFFFFFFF, false);
            String res = m.won ? "\u00A7g" + tr("Sieg", "Win") : "\u00A7h" + tr("Niederlage", "Loss");
            String play = hov ? "\u00A7b\u25B6 " + tr("Ansehen", "Watch") : "";
            Render.text(play, x + w - 10 - Render.width(play), y + 8, 0xFFFFFFFF, false);
            // Right-aligned badges are packed leftwards: the "Watch" label, then a 10-px gap, then
            // the GIF badge (hover only), then win/loss.
            float right = x + w - 10 - Render.width(play) - (play.isEmpty() ? 0 : 10);
            if (hov) {
                String gl = "\u00A7d\u25CF GIF";
                float gx = right - Render.width(gl);
                // Hover on the GIF badge only tests x; y is already inside the hovered row.
                boolean gh = mx >= gx - 3 && mx < right + 3;
                Render.rounded(gx - 4, y + 5, Render.width(gl) + 8, 13, 6, gh ? 0x60EC4899 : 0x30EC4899);
                Render.text(gl, gx, y + 8, 0xFFFFFFFF, false);
                gifHits.add(new Object[]{new float[]{gx - 4, y + 5, Render.width(gl) + 8, 13}, m});
                // After the badge, the win/loss label shifts left by a further 12 px.
                right = gx - 12;
            }
            Render.text(res, right - Render.width(res), y + 8, 0xFFFFFFFF, false);
            // Registers the clamped visible rectangle, so a click on the clipped part of a row
            // does nothing.
            rowHits.add(new Object[]{new float[]{x, Math.max(y, listTop), w, Math.min(y + ROW - 3, listBottom) - Math.max(y, listTop)}, m});
        }
        Render.popScissor();
        super.func_73863_a(mx, my, pt);
    }

    private void drawChips(int mx, int my, java.util.List<BestMoments.Moment> all) {
        chipHits.clear();
        String[] names = chipNames();
        float x = px + 14, y = py + 36;
        for (int i = 0; i < names.length; i++) {
            int n = 0;
            // The count for each chip is found by temporarily setting `filter` to i, because
            // `matches` reads the field, and restoring it afterwards. This runs chips × moments
            // checks on every frame.
            for (BestMoments.Moment m : all) { int keep = filter; filter = i; n += matches(m) ? 1 : 0; filter = keep; }
            String label = names[i] + " \u00A78" + n;
            float w = Render.width(label) + 16;
            boolean sel = i == filter;
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + 16;
            Theme.box(x, y, w, 16, 8, sel ? Theme.accent() : hov ? Theme.cardHover() : Theme.card());
            // On the selected chip the gray count color code is swapped for white, to keep it
            // readable on the accent fill.
            Render.text(sel ? label.replace("\u00A78", "\u00A7f") : label, x + 8, y + 4.5f, sel ? 0xFFFFFFFF : 0xFFB4BCCB, false);
            chipHits.add(new float[]{x, y, w, 16, i});
            // Chips run left to right with a 5-px gap and do not wrap.
            x += w + 5;
        }
    }

    private static String mmss(float s) {
        // Rounds to whole seconds and zero-pads them. For example, 125.6 becomes 126, which gives
        // "2:06".
        int t = Math.round(s);
        return (t / 60) + ":" + String.format(Locale.ROOT, "%02d", t % 60);
    }
}
