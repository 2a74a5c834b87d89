/*
 * Draws a tabbed statistics panel from the data in StatsBook and DeinWeg, redrawn in full on each
 * call of func_73863_a. That method fades the panel in, draws the tab strip and hands the content
 * area to one page method per tab. Each page draws its own cards and, when the cursor is over a
 * bar, point or row, fills tip, which is painted last so it sits on top. Drawing also records
 * click rectangles in tabHits, mapHits and wegBtn, and func_73864_a tests a click against what the
 * previous frame recorded. The Dein Weg page caches its DeinWeg results in fields for the lifetime
 * of the screen instance.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.DeinWeg;
import de.dranetor.client.module.general.ProStats;
import de.dranetor.client.module.general.StatCards;
import de.dranetor.client.module.general.StatsBook;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;

/**
 * Der Statistik-Bildschirm.
 *
 * Tabs: Übersicht, Fortschritt, Maps, Uhrzeiten, Tode, Pro, Dein Weg. Alles wird
 * live aus dem StatsBook gezeichnet und ist interaktiv: Balken und Punkte zeigen
 * beim Hovern einen Tooltip mit den Zahlen dahinter, Maps klappen ihr Wissen aus.
 */
public final class StatsScreen extends GuiScreen {

    /**
     * Both label arrays hold seven entries whose positions match the switch in func_73863_a: 0 to
     * 5 are the named pages and 6 falls through to default. Tab cycling uses TABS_DE.length, so
     * the English array must keep the same length.
     */
    private static final String[] TABS_DE =
            {"Übersicht", "Fortschritt", "Maps", "Uhrzeiten", "Tode", "Pro", "Dein Weg"};
    private static final String[] TABS_EN =
            {"Overview", "Progress", "Maps", "Time of day", "Deaths", "Pro", "Your journey"};

    /** Punktfarben für Sieg und Niederlage aus den Signalfarben. */
    private static int WIN() {
        return SignalColors.good();
    }

    private static int LOSS() {
        return SignalColors.bad();
    }

    /**
     * The language is checked on every call, so switching Lang takes effect on the next frame
     * without rebuilding the screen.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private final GuiScreen parent;
    /**
     * Open time in milliseconds, used only to compute the 250 ms fade-in of the panel.
     */
    private final long opened = System.currentTimeMillis();

    /**
     * Index of the shown page, 0 to 6. It starts at 0 and is changed by the arrow keys or by
     * clicking a tab.
     */
    private int tab;
    /**
     * Name of the map whose details fill the right column of the Maps page. It stays null until
     * the Maps page first draws with at least one map, and then picks the first one.
     */
    private String selectedMap;

    /**
     * Panel rectangle, computed in func_73866_w_ before any drawing. Every page lays itself out
     * relative to these values.
     */
    private int px, py, pw, ph;
    /**
     * Refilled by drawTabs every frame. The tab index is stored as the fifth float and cast back
     * to int on click.
     */
    private final List<float[]> tabHits = new ArrayList<>();     // x,y,w,h,tab
    /**
     * Each entry pairs a float[4] row rectangle with the map name, in the order the rows were
     * drawn, so the topmost matching row wins a click.
     */
    private final List<Object[]> mapHits = new ArrayList<>();    // rect, name

    /**
     * Tooltip lines for the current frame. Reset to null at the start of each frame, and the last
     * page element under the cursor that assigns it wins.
     */
    private List<String> tip;

    public StatsScreen(GuiScreen parent) {
        this.parent = parent;
    }

    public boolean func_73868_f() {
        return false;
    }

    public void func_73866_w_() {
        // The panel is capped at 680 by 360 and keeps a 10-unit margin on each side, then is
        // centred. For example, field_146294_l = 500 gives pw = 480 and px = 10.
        pw = Math.min(field_146294_l - 20, 680);
        ph = Math.min(field_146295_m - 20, 360);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
    }

    @Override
    protected void func_73869_a(char typedChar, int key) throws IOException {
        // Key 1 passes parent to field_146297_k.func_147108_a. For the arrows, left adds length −
        // 1 instead of subtracting 1, so the modulo never sees a negative number: tab 0 plus 6,
        // mod 7, gives 6.
        if (key == 1) field_146297_k.func_147108_a(parent);
        else if (key == 203 || key == 205)   // ← →
            tab = (tab + (key == 203 ? TABS_DE.length - 1 : 1)) % TABS_DE.length;
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // Tabs are tested before map rows and the share button, and each branch returns, so a
        // single click triggers at most one action.
        for (float[] h : tabHits)
            if (in(mx, my, h[0], h[1], h[2], h[3])) {
                tab = (int) h[4];
                return;
            }
        for (Object[] m : mapHits) {
            float[] r = (float[]) m[0];
            if (in(mx, my, r[0], r[1], r[2], r[3])) {
                selectedMap = (String) m[1];
                return;
            }
        }
        // wegBtn is null until the Dein Weg page has drawn its button, so no share action happens
        // before that.
        if (wegBtn != null && in(mx, my, wegBtn[0], wegBtn[1], wegBtn[2], wegBtn[3])) {
            StatCards.journey();
            return;
        }
    }

    /**
     * The test is half-open: a point on the right or bottom edge is outside. This keeps adjacent
     * rectangles from both matching.
     */
    private static boolean in(int mx, int my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        // The fade factor rises linearly from 0 to 1 over 250 ms. At 125 ms, a = 0.5 and the
        // backdrop alpha is 85 of 170.
        float a = Math.min(1, (System.currentTimeMillis() - opened) / 250f);
        tip = null;
        Render.rect(0, 0, field_146294_l, field_146295_m,
                Render.withAlpha(0xFF05070D, (int) (170 * a)));
        // Render.alpha is saved and restored in finally, so an exception inside a page cannot
        // leave the reduced alpha in place for later drawing.
        float prev = Render.alpha;
        Render.alpha = a;
        try {
            Theme.window(px, py, pw, ph, 12, 245);
            Render.text("§l" + tr("Statistik", "Statistics"), px + 16, py + 14, 0xFFF4F6FB, false);
            drawTabs(mx, my);

            StatsBook.Book book = StatsBook.get();
            float cx = px + 16, cy = py + 44, cw = pw - 32, ch = ph - 60;
            // Three states are told apart here: no book yet (still computing), a book with zero
            // rounds, and real data. Only the last reaches the page methods.
            if (book == null)
                Render.text("§7" + tr("Rechne …", "Calculating …"), cx, cy + 10, -1, false);
            else if (book.all.rounds == 0)
                Render.text("§7" + tr("Noch keine gespeicherten Runden – spiel Bedwars mit eingeschaltetem KI-Coach.",
                        "No saved rounds yet – play Bed Wars with the AI coach enabled."), cx, cy + 10, -1, false);
            else switch (tab) {
                case 0 -> overview(book, cx, cy, cw, ch, mx, my);
                case 1 -> progress(book, cx, cy, cw, ch, mx, my);
                case 2 -> maps(book, cx, cy, cw, ch, mx, my);
                case 3 -> hours(book, cx, cy, cw, ch, mx, my);
                case 4 -> deaths(book, cx, cy, cw, ch, mx, my);
                case 5 -> pro(book, cx, cy, cw, ch, mx, my);
                // The Dein Weg page does not receive book, because it reads its data from DeinWeg
                // instead of StatsBook.
                default -> deinWeg(cx, cy, cw, ch, mx, my);
            }
        } finally {
            Render.alpha = prev;
        }
        // The tooltip is drawn after alpha is restored and after every page, so it appears at full
        // opacity above all cards.
        if (tip != null) drawTip(mx, my);
        super.func_73863_a(mx, my, partialTicks);
    }

    private void drawTabs(int mx, int my) {
        // Hit rectangles are cleared and rebuilt each frame, so they follow the current label
        // widths and language.
        tabHits.clear();
        String[] tabs = Lang.english() ? TABS_EN : TABS_DE;
        // Layout runs right to left from the panel's right edge. Each tab is its label width plus
        // 16, with a 5-unit gap between tabs, so the last tab ends up rightmost.
        float x = px + pw - 16;
        for (int i = tabs.length - 1; i >= 0; i--) {
            float w = Render.width(tabs[i]) + 16;
            x -= w;
            boolean sel = i == tab;
            boolean hov = in(mx, my, x, py + 10, w, 16);
            Theme.box(x, py + 10, w, 16, 8,
                    sel ? Theme.accent() : (hov ? Theme.cardHover() : Theme.card()));
            Render.text(tabs[i], x + 8, py + 14.5f, sel ? -1 : 0xFFB4BCCB, false);
            tabHits.add(new float[]{x, py + 10, w, 16, i});
            x -= 5;
        }
    }

    // --- Übersicht -------------------------------------------------------------

    private void overview(StatsBook.Book book, float x, float y, float w, float h, int mx, int my) {
        // All six tiles use the all-time aggregate. The streak tile adds the current streak in
        // grey only while it is above 0.
        StatsBook.Agg a = book.all;
        String[][] tiles = {
                {tr("Runden", "Rounds"), String.valueOf(a.rounds)},
                {tr("Siegquote", "Win rate"), a.winPct() + " %"},
                {"FKDR", String.format(Locale.ROOT, "%.2f", a.fkdr())},
                {tr("Kills pro Runde", "Kills per round"), String.format(Locale.ROOT, "%.1f", a.avg(a.kills))},
                {tr("Finals pro Runde", "Finals per round"), String.format(Locale.ROOT, "%.1f", a.avg(a.finals))},
                {tr("Beste Serie", "Best streak"),
                        book.bestStreak + (book.currentStreak > 0 ? " §8(" + tr("jetzt ", "now ") + book.currentStreak + ")" : "")}
        };
        // Six tiles with five 8-unit gaps between them: (w − 40) / 6. For example, w = 648 gives
        // tiles 101.33 wide.
        float tw = (w - 40) / 6;
        for (int i = 0; i < tiles.length; i++) {
            float tx = x + i * (tw + 8);
            Theme.box(tx, y, tw, 40, 8, Theme.card());
            Render.text("§8" + tiles[i][0], tx + 8, y + 7, -1, false);
            Render.textScaled(tiles[i][1], tx + 8, y + 19, 1.5f, 0xFFF4F6FB);
        }
        float cy = y + 52;
        // The content below the tiles is split into two equal charts with a 12-unit gap between
        // them.
        float lw = (w - 12) / 2;
        scoreChart(book, x, cy, lw, h - 64, mx, my);
        dayChart(book, x + lw + 12, cy, lw, h - 64, mx, my);
    }

    /** Bewertung der letzten Runden als Linie, in Gewinn/Verlust-Farbe je Punkt. */
    private void scoreChart(StatsBook.Book book, float x, float y, float w, float h, int mx, int my) {
        Theme.box(x, y, w, h, 8, Theme.card());
        Render.text(tr("Bewertung deiner letzten Runden", "Grade of your recent rounds"), x + 10, y + 8, 0xFFF4F6FB, false);
        legend(x + w - 10, y + 8);

        float gx = x + 26, gy = y + 26, gw = w - 38, gh = h - 44;
        grid(gx, gy, gw, gh, new String[]{"100", "50", "0"});

        // Each entry is {grade 0–100, win flag}, oldest first. The line is drawn in a first pass
        // and the dots in a second, so the dots cover the line joints.
        List<int[]> recent = book.recent;
        int n = recent.size();
        float px0 = 0, py0 = 0;
        int accent = Theme.accent();
        for (int i = 0; i < n; i++) {
            // With one entry the point is centred. Otherwise points spread evenly, so the first
            // sits on the left edge and the last on the right; the n == 1 case also avoids
            // dividing by zero.
            float ex = n == 1 ? gx + gw / 2 : gx + gw * i / (n - 1);
            float ey = gy + gh - gh * recent.get(i)[0] / 100f;
            if (i > 0) Render.line(px0, py0, ex, ey, 2, accent);
            px0 = ex;
            py0 = ey;
        }
        int hover = -1;
        for (int i = 0; i < n; i++) {
            float ex = n == 1 ? gx + gw / 2 : gx + gw * i / (n - 1);
            float ey = gy + gh - gh * recent.get(i)[0] / 100f;
            // A point is hovered when the cursor is within half a slot of it horizontally (at
            // least 4 units) and anywhere within the grid height. Later points overwrite earlier
            // ones where bands overlap.
            boolean hov = Math.abs(mx - ex) <= Math.max(4, gw / Math.max(1, n) / 2f) && my >= gy - 4 && my <= gy + gh + 4;
            Render.circle(ex, ey, hov ? 4.5f : 3.2f, Theme.card());
            Render.circle(ex, ey, hov ? 3.4f : 2.4f, recent.get(i)[1] == 1 ? WIN() : LOSS());
            if (hov) hover = i;
        }
        // Example of the round number: with 50 rounds in total and 20 recent entries, hover 0 is
        // round 31 and hover 19 is round 50.
        if (hover >= 0) {
            int[] e = recent.get(hover);
            // Runden zählen von der ältesten gespeicherten (1) zu diesem Eintrag.
            tip = list(tr("Runde ", "Round ") + (book.all.rounds - n + hover + 1),
                    tr("Bewertung ", "Grade ") + e[0] + " / 100",
                    e[1] == 1 ? "§g" + tr("Sieg", "Win") : "§h" + tr("Niederlage", "Loss"));
        }
        // The two axis captions sit left- and right-aligned under the grid's ends.
        Render.text("§8" + tr("älter", "older"), gx, gy + gh + 6, -1, false);
        Render.text("§8" + tr("neu", "new"), gx + gw - Render.width(tr("neu", "new")), gy + gh + 6, -1, false);
    }

    private void legend(float right, float y) {
        String lo = tr("Niederlage", "Loss"), wi = tr("Sieg", "Win");
        // The legend is placed right to left: the loss label ends at right with its dot 6 units
        // before it, then the win label sits 14 units further left.
        float x = right - Render.width(lo);
        Render.text("§7" + lo, x, y, -1, false);
        Render.circle(x - 6, y + 3.5f, 2.5f, LOSS());
        x -= 14 + Render.width(wi);
        Render.text("§7" + wi, x, y, -1, false);
        Render.circle(x - 6, y + 3.5f, 2.5f, WIN());
    }

    private void dayChart(StatsBook.Book book, float x, float y, float w, float h, int mx, int my) {
        Theme.box(x, y, w, h, 8, Theme.card());
        Render.text(tr("Siegquote je Tag (14 Tage)", "Win rate per day (14 days)"), x + 10, y + 8, 0xFFF4F6FB, false);
        float gx = x + 30, gy = y + 26, gw = w - 42, gh = h - 44;
        grid(gx, gy, gw, gh, new String[]{"100 %", "50 %", "0 %"});
        // Fourteen equal slots. Bars are 4 narrower than a slot but at least 3 wide, and centred
        // in it.
        float slot = gw / 14;
        float bw = Math.max(3, slot - 4);
        // The calendar is read once per frame. Slot i is i − 13 days from today, so slot 13 is
        // today and slot 0 is 13 days ago.
        Calendar today = Calendar.getInstance();
        for (int i = 0; i < 14; i++) {
            StatsBook.Agg d = book.days[i];
            float bx = gx + i * slot + (slot - bw) / 2;
            if (d.rounds > 0) {
                // Days with rounds get at least a 2-unit bar, so a day with 0 % wins still looks
                // different from a day without rounds, which gets a faint 1-unit line.
                float bh = Math.max(2, gh * d.winPct() / 100f);
                bar(bx, gy + gh - bh, bw, bh, Theme.accent());
            } else {
                Render.rect(bx, gy + gh - 1, bw, 1, 0x30FFFFFF);
            }
            // The hover area covers the whole slot column and 12 units below the grid, so the
            // space under a bar also triggers its tooltip.
            if (in(mx, my, gx + i * slot, gy, slot, gh + 12)) {
                Calendar day = (Calendar) today.clone();
                day.add(Calendar.DAY_OF_YEAR, i - 13);
                String label = String.format(Locale.ROOT, "%02d.%02d.",
                        day.get(Calendar.DATE), day.get(Calendar.MONTH) + 1);
                tip = d.rounds == 0
                        ? list(label, "§7" + tr("keine Runden", "no rounds"))
                        : list(label, d.winPct() + " % " + tr("Siege", "wins"),
                        "§7" + d.rounds + tr(" Runden · ", " rounds · ")
                                + String.format(Locale.ROOT, "%.1f",
                                d.avg(d.finals)) + tr(" Finals/Runde", " finals/round"));
            }
        }
        Render.text("§8" + tr("vor 13 Tagen", "13 days ago"), gx, gy + gh + 6, -1, false);
        Render.text("§8" + tr("heute", "today"), gx + gw - Render.width(tr("heute", "today")), gy + gh + 6, -1, false);
    }

    // --- Fortschritt -----------------------------------------------------------

    private void progress(StatsBook.Book book, float x, float y, float w, float h, int mx, int my) {
        List<StatsBook.Agg> blocks = book.blocks;
        // Each block aggregates blockSize consecutive rounds, and a trend needs at least two
        // points. The message therefore asks for 2 × blockSize rounds.
        if (blocks.size() < 2) {
            Render.text("§7" + tr("Für den Fortschritt brauchst du mindestens ",
                            "Progress needs at least ") + (2 * book.blockSize)
                    + tr(" Runden.", " rounds."), x, y + 10, -1, false);
            return;
        }
        int n = blocks.size();
        // One row per chart: win rate, grade, finals per round and deaths per round. Each row has
        // one value per block, oldest block first.
        float[][] v = new float[4][n];
        for (int i = 0; i < n; i++) {
            StatsBook.Agg b = blocks.get(i);
            v[0][i] = b.winPct();
            v[1][i] = b.avgScore();
            v[2][i] = (float) b.avg(b.finals);
            v[3][i] = (float) b.avg(b.deaths);
        }
        String[] titles = {tr("Siegquote", "Win rate"), tr("Bewertung", "Grade"),
                tr("Finals pro Runde", "Finals per round"), tr("Tode pro Runde", "Deaths per round")};
        String[] units = {" %", "", "", ""};
        // Only deaths count as lower-is-better. This flips the colour of the trend arrow in
        // trendChart, not its direction.
        boolean[] lowerBetter = {false, false, false, true};

        Render.text("§7" + tr("Je Punkt ", "Each point: ") + book.blockSize
                + tr(" Runden · links deine ersten, rechts deine neuesten",
                " rounds · left your first, right your latest"), x, y, -1, false);
        y += 14;
        // Four charts in a 2×2 grid. The 14 units under the caption and the 12-unit gaps are
        // subtracted before halving.
        float cw = (w - 12) / 2, ch = (h - 14 - 12) / 2;
        for (int c = 0; c < 4; c++) {
            float cx = x + (c % 2) * (cw + 12);
            float cy = y + (c / 2) * (ch + 12);
            trendChart(titles[c], units[c], v[c], lowerBetter[c], book.blockSize,
                    cx, cy, cw, ch, mx, my);
        }
    }

    private void trendChart(String title, String unit, float[] v, boolean lowerBetter, int size,
                            float x, float y, float w, float h, int mx, int my) {
        Theme.box(x, y, w, h, 8, Theme.card());
        int n = v.length;
        float max = 0;
        for (float f : v) max = Math.max(max, f);
        // Grade is matched by its translated title, so it is scaled to 100 like percentages.
        // Renaming that title in tr would change its scaling.
        boolean pct = unit.contains("%") || title.equals(tr("Bewertung", "Grade"));
        // Counts get 20 % headroom, rounded up, and never less than 1. For example, a peak of 2.3
        // gives ceil(2.76) = 3.
        max = pct ? 100 : Math.max(1, (float) Math.ceil(max * 1.2f));

        // The trend compares the average of the first third with that of the last third of the
        // points. With n = 5, third = 1 and only the end points are compared; with n = 6, two
        // points on each side are used.
        int third = Math.max(1, n / 3);
        float first = 0, last = 0;
        for (int i = 0; i < third; i++) {
            first += v[i] / third;
            last += v[n - 1 - i] / third;
        }
        float delta = last - first;
        boolean good = lowerBetter ? delta < 0 : delta > 0;
        // Changes under 3 points on a 100 scale, or under 0.15 on a count scale, are shown as
        // steady.
        boolean flat = Math.abs(delta) < (pct ? 3 : 0.15f);
        String trend = flat ? "§7" + tr("gleich", "steady")
                : (good ? "§g" : "§h") + (delta > 0 ? "▲ " : "▼ ") + (delta > 0 ? "+" : "") + fmt(delta, pct) + unit.trim();
        Render.text(title, x + 10, y + 8, 0xFFF4F6FB, false);
        Render.text(trend, x + w - 10 - Render.width(trend), y + 8, -1, false);

        float gx = x + 28, gy = y + 24, gw = w - 40, gh = h - 34;
        grid(gx, gy, gw, gh, new String[]{fmt(max, pct), fmt(max / 2, pct), "0"});

        // Linie und Punkte in der Akzentfarbe.
        int col = Theme.accent();
        float px0 = 0, py0 = 0;
        int hover = -1;
        for (int i = 0; i < n; i++) {
            // progress only calls this with n ≥ 2, so n − 1 is never zero here. Values above max
            // are clamped to the top of the grid.
            float ex = gx + gw * i / (n - 1);
            float ey = gy + gh - gh * Math.min(1, v[i] / max);
            if (i > 0) Render.line(px0, py0, ex, ey, 2, col);
            px0 = ex;
            py0 = ey;
            // The hover band is half the distance between points on either side, measured over the
            // grid height plus 4 units.
            if (Math.abs(mx - ex) <= gw / (n - 1) / 2f && my >= gy - 4 && my <= gy + gh + 4)
                hover = i;
        }
        for (int i = 0; i < n; i++) {
            float ex = gx + gw * i / (n - 1);
            float ey = gy + gh - gh * Math.min(1, v[i] / max);
            Render.circle(ex, ey, i == hover ? 4 : 2.6f, Theme.card());
            Render.circle(ex, ey, i == hover ? 3 : 1.9f, col);
        }
        if (hover >= 0) {
            // Example of the round range: with size 10, hover 2 covers rounds 21–30.
            tip = list(title, fmt(v[hover], pct) + unit,
                    "§7" + tr("Runden ", "Rounds ") + (hover * size + 1) + "–" + ((hover + 1) * size));
        }
    }

    private static String fmt(float f, boolean whole) {
        // Locale.ROOT forces a decimal point whatever the system locale is. The whole branch
        // rounds half up via Math.round.
        return whole ? String.valueOf(Math.round(f)) : String.format(Locale.ROOT, "%.1f", f);
    }

    // --- Maps ------------------------------------------------------------------

    private void maps(StatsBook.Book book, float x, float y, float w, float h, int mx, int my) {
        mapHits.clear();
        // Maps arrive already ordered by mapsByRounds. The list is fetched again every frame, so
        // new rounds show up immediately.
        List<Map.Entry<String, StatsBook.Agg>> list = book.mapsByRounds();

        float lw = w * 0.55f;   // Liste links, Karteninfos rechts
        Theme.box(x, y, lw, h, 8, Theme.card());
        Render.text(tr("Siegquote je Map", "Win rate per map"), x + 10, y + 8, 0xFFF4F6FB, false);
        Render.text("§8" + tr("klicken für Details", "click for details"),
                x + lw - 10 - Render.width(tr("klicken für Details", "click for details")), y + 8, -1, false);

        float yy = y + 26, row = 18;
        float nameW = 96, barX = x + 10 + nameW, barW = lw - nameW - 90;
        // Defaults the detail column to the first listed map, but only while nothing has been
        // selected yet.
        if (selectedMap == null && !list.isEmpty()) selectedMap = list.get(0).getKey();
        for (Map.Entry<String, StatsBook.Agg> e : list) {
            // Rows that would cross the card's bottom are not drawn and get no hit rectangle, so
            // they cannot be selected by click.
            if (yy + row > y + h - 6) break;
            StatsBook.Agg a = e.getValue();
            boolean sel = e.getKey().equals(selectedMap);
            boolean hov = in(mx, my, x + 4, yy - 2, lw - 8, row);
            if (sel || hov)
                Theme.box(x + 4, yy - 3, lw - 8, row, 5,
                        sel ? Render.withAlpha(Theme.accent(), 50) : Theme.cardHover());
            Render.text(Render.trim(e.getKey(), (int) nameW - 6), x + 10, yy + 2, 0xFFF4F6FB, false);
            Render.rect(barX, yy + 3, barW, 6, 0x22FFFFFF);
            // The grey track spans the full width, and the accent bar on top is scaled to the win
            // rate with a 2-unit minimum so that 0 % still shows a sliver.
            bar(barX, yy + 3, Math.max(2, barW * a.winPct() / 100f), 6, Theme.accent());
            Render.text("§7" + a.winPct() + " % §8· " + a.rounds, barX + barW + 6, yy + 2, -1, false);
            mapHits.add(new Object[]{new float[]{x + 4, yy - 3, lw - 8, row}, e.getKey()});
            if (hov) tip = list(e.getKey(), a.winPct() + " % " + tr("Siege", "wins")
                    + " §7(" + a.wins + "/" + a.rounds + ")", "§7" + tr("Bewertung im Schnitt ", "Average grade ") + a.avgScore());
            yy += row;
        }

        // Karteninfos rechts: Wissen aus den Runden zur gewählten Map.
        float dx = x + lw + 12, dw = w - lw - 12;
        Theme.box(dx, y, dw, h, 8, Theme.card());
        if (selectedMap != null) {
            Render.text("§l" + selectedMap, dx + 10, y + 8, 0xFFF4F6FB, false);
            Render.text("§8" + tr("Map-Wissen aus deinen Runden", "Map knowledge from your rounds"), dx + 10, y + 20, -1, false);
            float my2 = y + 38;
            for (String line : StatsBook.mapKnowledge(selectedMap, Lang.english())) {
                for (String part : wrap(line, (int) dw - 26)) {
                    // The first wrapped fragment of a line is a prefix of it and gets the bullet.
                    // Continuation fragments are indented with two spaces so they line up under
                    // the text.
                    Render.text((part.equals(line) || line.startsWith(part) ? "§f• " : "  ") + part, dx + 10, my2, 0xFFB4BCCB, false);
                    my2 += 11;
                }
                my2 += 3;
            }
            Render.text("§8" + tr("Eigene Notizen: Modul \"Karten-Notizen\"", "Own notes: \"Map notes\" module"), dx + 10, y + h - 16, -1, false);
        }
    }

    // --- Uhrzeiten -------------------------------------------------------------

    private void hours(StatsBook.Book book, float x, float y, float w, float h, int mx, int my) {
        Theme.box(x, y, w, h, 8, Theme.card());
        Render.text(tr("Siegquote nach Uhrzeit", "Win rate by time of day"), x + 10, y + 8, 0xFFF4F6FB, false);

        int best = -1;
        // Only hours with at least 3 rounds compete. Strict > keeps the earliest hour on ties, so
        // hours 20 and 21 at 60 % each report 20–21.
        for (int i = 0; i < 24; i++)
            if (book.hours[i].rounds >= 3 && (best < 0 || book.hours[i].winPct() > book.hours[best].winPct())) best = i;
        String summary = best < 0
                ? tr("Für eine beste Uhrzeit brauchst du mind. 3 Runden zur selben Stunde.",
                "Play at least 3 rounds in the same hour to find your best time.")
                : tr("Am besten spielst du ", "You play best ") + best + "–" + (best + 1) + tr(" Uhr", ":00") + " §8(" + book.hours[best].winPct() + " %, " + book.hours[best].rounds + tr(" Runden)", " rounds)");
        Render.text("§7" + summary, x + 10, y + 20, -1, false);

        float gx = x + 34, gy = y + 40, gw = w - 48, gh = h - 62;
        grid(gx, gy, gw, gh, new String[]{"100 %", "50 %", "0 %"});
        float slot = gw / 24;
        float bw = Math.max(3, slot - 4);
        for (int i = 0; i < 24; i++) {
            StatsBook.Agg a = book.hours[i];
            float bx = gx + i * slot + (slot - bw) / 2;
            if (a.rounds > 0) {
                float bh = Math.max(2, gh * a.winPct() / 100f);
                // Hours with fewer than 3 rounds are drawn at alpha 120 instead of 255, matching
                // the note in the card's top right.
                bar(bx, gy + gh - bh, bw, bh, Render.withAlpha(Theme.accent(), a.rounds >= 3 ? 255 : 120));
            } else {
                Render.rect(bx, gy + gh - 1, bw, 1, 0x30FFFFFF);
            }
            // Axis labels are shown only every third hour (0, 3, 6 … 21) to keep them from
            // overlapping in narrow slots.
            if (i % 3 == 0)
                Render.text("§8" + i, bx + bw / 2 - Render.width(String.valueOf(i)) / 2f, gy + gh + 5, -1, false);
            // Hour ranges are shown as i to i + 1, so the last slot reads 23–24.
            if (in(mx, my, gx + i * slot, gy, slot, gh + 12)) {
                tip = a.rounds == 0
                        ? list(i + "–" + (i + 1) + tr(" Uhr", ":00"), "§7" + tr("keine Runden", "no rounds"))
                        : list(i + "–" + (i + 1) + tr(" Uhr", ":00"), a.winPct() + " % " + tr("Siege", "wins"),
                        "§7" + a.rounds + tr(" Runden", " rounds") + (a.rounds < 3 ? tr(" – noch wenig Daten", " – little data yet") : ""));
            }
        }
        Render.text("§8" + tr("Blasse Balken: weniger als 3 Runden", "Faint bars: fewer than 3 rounds"),
                x + w - 10 - Render.width(tr("Blasse Balken: weniger als 3 Runden", "Faint bars: fewer than 3 rounds")),
                y + 8, -1, false);
    }

    // --- Tode & Gegner ---------------------------------------------------------

    private void deaths(StatsBook.Book book, float x, float y, float w, float h, int mx, int my) {
        float lw = (w - 12) / 2;
        rankBars(book.all.causes, tr("Woran du stirbst", "What kills you"), x, y, lw, h, mx, my);
        // Gegner: Top 10 nach Häufigkeit.
        Map<String, Integer> top = new LinkedHashMap<>();
        // Killers are sorted by count, highest first. The top 10 go into a LinkedHashMap, which
        // keeps that order; rankBars sorts again anyway.
        List<Map.Entry<String, Integer>> kl = new ArrayList<>(book.all.killers.entrySet());
        kl.sort((a, b) -> b.getValue() - a.getValue());
        // Math.min keeps the loop inside the list when fewer than 10 killers are recorded.
        for (int i = 0; i < Math.min(10, kl.size()); i++)
            top.put(kl.get(i).getKey(), kl.get(i).getValue());
        rankBars(top, tr("Wer dich am öftesten tötet", "Who kills you most"), x + lw + 12, y, lw, h, mx, my);
    }

    private void rankBars(Map<String, Integer> data, String title, float x, float y, float w, float h,
                          int mx, int my) {
        Theme.box(x, y, w, h, 8, Theme.card());
        Render.text(title, x + 10, y + 8, 0xFFF4F6FB, false);
        List<Map.Entry<String, Integer>> l = new ArrayList<>(data.entrySet());
        l.sort((a, b) -> b.getValue() - a.getValue());
        if (l.isEmpty()) {
            Render.text("§8" + tr("Noch keine Daten", "No data yet"), x + 10, y + 28, -1, false);
            return;
        }
        // After the descending sort, the first value is the maximum, so the longest bar fills barW
        // and the others scale against it.
        int max = l.get(0).getValue();
        // The total covers every entry, including rows cut off at the bottom. For killers it
        // covers only the top 10 passed in.
        int total = 0;
        for (Map.Entry<String, Integer> e : l) total += e.getValue();
        float yy = y + 28, nameW = 100, barX = x + 10 + nameW, barW = w - nameW - 60;
        for (Map.Entry<String, Integer> e : l) {
            if (yy + 18 > y + h - 4) break;
            Render.text(Render.trim(e.getKey(), (int) nameW - 6), x + 10, yy + 1, 0xFFF4F6FB, false);
            // Example: counts 6, 3, 1 give bars of full, half and one sixth width (at least 2
            // units). Their tooltips show 60 %, 30 % and 10 %.
            bar(barX, yy + 2, Math.max(2, barW * e.getValue() / max), 6, Theme.accent());
            Render.text("§7" + e.getValue() + "×", barX + barW * e.getValue() / max + 6, yy + 1, -1, false);
            // The whole row width is the hover target, not just the bar.
            if (in(mx, my, x + 4, yy - 2, w - 8, 16))
                tip = list(e.getKey(), e.getValue() + "× §7(" + Math.round(e.getValue() * 100f / total) + " %)");
            yy += 18;
        }
    }

    // --- Pro (nur letzte 30 Tage) ---------------------------------------------

    private static final String[] PRO_LABELS_DE = {"Erster Angriff", "Bett-Haltezeit", "Finals pro Minute",
            "Zeit bis zur Rüstung", "Ressourcen-Effizienz", "Void-Anteil", "Überleben ohne Bett", "Mitte-Anteil"};
    /**
     * The eight labels share their index with the rows of s and the entries of vals in pro, so all
     * three must stay in the same order.
     */
    private static final String[] PRO_LABELS_EN = {"First attack", "Bed hold time", "Finals per minute",
            "Time to armour", "Resource efficiency", "Void share", "Survival without bed", "Mid-map share"};

    private void pro(StatsBook.Book book, float x, float y, float w, float h, int mx, int my) {
        // The values shown as text come from the 30-day aggregate, while the small graphs use the
        // per-day aggregates in proDays.
        StatsBook.Agg a = book.pro30;
        if (a.rounds == 0) {
            Render.text("§7" + tr("Noch keine Runden in den letzten 30 Tagen.",
                    "No rounds in the last 30 days yet."), x, y + 10, -1, false);
            return;
        }
        String[] labels = Lang.english() ? PRO_LABELS_EN : PRO_LABELS_DE;
        // [metric][day] – NaN = keine Daten an dem Tag.
        float[][] s = new float[8][30];
        // A day without data for a metric gets NaN, which proRow skips. proRow also rescales each
        // series between its own min and max, so the divisions by 60 do not change the shape of a
        // graph.
        for (int d = 0; d < 30; d++) {
            StatsBook.Agg day = book.proDays[d];
            s[0][d] = day.enemyN > 0 ? day.enemySum / 60f / day.enemyN : Float.NaN;
            s[1][d] = day.bedHoldN > 0 ? (float) day.bedHoldSum / day.bedHoldN / 60f : Float.NaN;
            s[2][d] = day.rounds > 0 ? (float) day.finalsPerMin() : Float.NaN;
            s[3][d] = day.firstArmorN > 0 ? (float) day.firstArmorSum / day.firstArmorN / 60f : Float.NaN;
            s[4][d] = day.effN > 0 ? (float) day.effSum / day.effN : Float.NaN;
            s[5][d] = day.deaths > 0 ? (float) day.voidPct() : Float.NaN;
            s[6][d] = day.survivedN > 0 ? (float) day.survivedSum / day.survivedN / 60f : Float.NaN;
            s[7][d] = day.rounds > 0 ? (float) day.midPct() : Float.NaN;
        }
        // Averages are only computed when their count is above 0; otherwise a dash is shown, or
        // "never" for the armour time.
        String[] vals = {
                a.enemyN > 0 ? tr("Minute ", "minute ") + Math.round(a.enemySum / 60f / a.enemyN) : "–",
                a.bedHoldN > 0 ? ProStats.mmss(a.bedHoldSum / a.bedHoldN) : "–",
                String.format(Locale.ROOT, "%.2f", a.finalsPerMin()),
                a.firstArmorN > 0 ? ProStats.mmss(a.firstArmorSum / a.firstArmorN) : tr("nie", "never"),
                a.effN > 0 ? Math.round((float) a.effSum / a.effN) + " %" : "–",
                Math.round(a.voidPct()) + " %",
                a.survivedN > 0 ? ProStats.mmss(a.survivedSum / a.survivedN) : "–",
                Math.round(a.midPct()) + " %"
        };
        // Eight rows share the height minus 16 units reserved for the note below them. Each row
        // leaves a 4-unit gap.
        float rowH = (h - 16) / 8;
        for (int i = 0; i < 8; i++)
            proRow(labels[i], vals[i], s[i], x, y + i * rowH, w, rowH - 4, mx, my);
        // Hinweis zum Vergleich mit dem eigenen Rang.
        String note = "§8" + tr("Vergleich mit deinem Rang: noch zu wenig Daten",
                "Comparison with your rank: not enough data yet");
        Render.text(note, x, y + 8 * rowH, -1, false);
    }

    /** Eine Metrik: Bezeichnung, Wert und ein kleiner Verlaufsgraph der letzten 30 Tage. */
    private void proRow(String label, String value, float[] series, float x, float y, float w, float h,
                        int mx, int my) {
        Theme.box(x, y, w, h, 6, Theme.card());
        Render.text(label, x + 10, y + 6, 0xFFF4F6FB, false);
        Render.text("§f" + value, x + 10, y + h - 15, -1, false);

        float gx = x + 140, gy = y + 7, gw = w - 150, gh = h - 14;
        // Min and max are taken over non-NaN values only, so gaps do not stretch the scale.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float f : series) {
            if (!Float.isNaN(f)) {
                min = Math.min(min, f);
                max = Math.max(max, f);
            }
        }
        // If every day is NaN, min stays at Float.MAX_VALUE above max. The row then shows only its
        // label and value, without a graph or tooltip.
        if (min > max) return;                 // keine Daten in den 30 Tagen
        // A constant series gets a span of 1, which avoids dividing by zero and draws it along the
        // bottom.
        if (max <= min) max = min + 1;
        int n = series.length;
        boolean prevSet = false;
        float px0 = 0, py0 = 0;
        for (int i = 0; i < n; i++) {
            // NaN breaks the line: prevSet is reset, so the next valid day starts a new segment
            // instead of bridging the gap. A lone valid day draws nothing.
            if (Float.isNaN(series[i])) {
                prevSet = false;
                continue;
            }
            float ex = gx + gw * i / (n - 1);
            float ey = gy + gh - gh * (series[i] - min) / (max - min);
            if (prevSet) Render.line(px0, py0, ex, ey, 1.5f, Theme.accent());
            px0 = ex;
            py0 = ey;
            prevSet = true;
        }
        if (in(mx, my, gx, y, gw, h))
            tip = list(label, value, "§7" + tr("Schnitt der letzten 30 Tage", "Average of the last 30 days"));
    }

    // --- Zeichenhilfen ---------------------------------------------------------

    private static void grid(float x, float y, float w, float h, String[] labels) {
        // Three lines at the top, middle and bottom, with the bottom one stronger. labels[0]
        // belongs to the top line, and each label is right-aligned 4 units left of x.
        for (int i = 0; i < 3; i++) {
            float ly = y + h * i / 2;
            Render.rect(x, ly, w, 0.5f, i == 2 ? 0x40FFFFFF : 0x18FFFFFF);
            Render.text("§8" + labels[i], x - 4 - Render.width(labels[i]), ly - 3.5f, -1, false);
        }
    }

    private static void bar(float x, float y, float w, float h, int color) {
        // The corner radius is capped at 2.5 and at half the shorter side, so very thin bars still
        // get a valid rounded shape.
        Render.rounded(x, y, w, h, Math.min(2.5f, Math.min(w, h) / 2), color);
    }

    /**
     * Returns a new ArrayList holding the arguments in order.
     */
    private static List<String> list(String... s) {
        List<String> l = new ArrayList<>();
        for (String x : s) l.add(x);
        return l;
    }

    /** Wortweise Zeilenumbruch für die Kartenwissen-Spalte. */
    private static List<String> wrap(String text, int w) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Greedy wrapping by rendered width: words are added until the next one would exceed w. A
        // single word wider than w still gets its own line. Empty text yields an empty list.
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (Render.width(next) > w && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(next);
        }
        // Flushes the last partial line, which the loop never adds by itself.
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    private void drawTip(int mx, int my) {
        int w = 0;
        for (String s : tip) w = Math.max(w, Render.width(s));
        // The box is 14 units wider than the widest line and 11 units per line plus 8 tall.
        float tw = w + 14, th = tip.size() * 11 + 8;
        // Placed right of and above the cursor, but pushed left to stay 4 units inside the right
        // edge and down to stay at least 4 units from the top.
        float tx = Math.min(mx + 10, field_146294_l - tw - 4);
        float ty = Math.max(4, my - th - 6);
        Render.rounded(tx, ty, tw, th, 6, 0xF0101522);
        Render.outline(tx, ty, tw, th, 6, 0x40FFFFFF);
        for (int i = 0; i < tip.size(); i++)
            Render.text((i == 0 ? "§l" : "") + tip.get(i), tx + 7, ty + 5 + i * 11, 0xFFF4F6FB, false);
    }

    // --- Dein Weg ---------------------------------------------------------------

    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yy");

    /**
     * These DeinWeg results are computed lazily on first use and kept for the lifetime of the
     * screen, so rounds played while it is open do not change this page.
     */
    private List<DeinWeg.Compare> wegCmp;
    private List<DeinWeg.Milestone> wegMs;
    private List<DeinWeg.Month> wegMo;
    private List<Object[]> wegLines;   // [datum, icon, List<String> zeilen]
    private float[] wegBtn;            // x, y, w, h – Button zum Teilen

    private List<DeinWeg.Compare> cmp() {
        if (wegCmp == null) wegCmp = DeinWeg.thenVsNow();
        return wegCmp;
    }

    private List<DeinWeg.Milestone> ms() {
        if (wegMs == null) wegMs = DeinWeg.milestones();
        return wegMs;
    }

    private List<DeinWeg.Month> mo() {
        if (wegMo == null) wegMo = DeinWeg.monthly();
        return wegMo;
    }

    private void deinWeg(float x, float y, float w, float h, int mx, int my) {
        wegBtn = null;
        List<DeinWeg.Compare> c = cmp();
        // A null comparison from DeinWeg.thenVsNow is treated as too little data, and the page
        // shows only the notice.
        if (c == null) {
            Render.text("§7" + tr("Für diese Seite brauchst du mindestens ",
                    "This page needs at least ") + 10
                    + tr(" Runden.", " rounds."), x, y + 10, -1, false);
            return;
        }
        // The left column takes 46 % of the width. contentH keeps 22 units free at the bottom for
        // the share button.
        float leftW = w * 0.46f, rightW = w - leftW - 12;
        float contentH = h - 22;

        // --- links: Vergleichstabelle + die zwei K/D- und Winrate-Graphen darunter ---
        Theme.box(x, y, leftW, 92, 8, Theme.card());
        Render.text("§l" + tr("Damals (erste 20) – Heute (letzte 20)",
                "Then (first 20) – now (last 20)"), x + 10, y + 7, 0xFFF4F6FB, false);
        float ry = y + 22;
        for (DeinWeg.Compare e : c) {
            String then = fmt(e.then, !e.percent) + (e.percent ? " %" : "");
            String now = fmt(e.now, !e.percent) + (e.percent ? " %" : "");
            boolean up = e.diff() > 0;
            // Differences under 2 points for percentages, or under 0.05 otherwise, get a grey
            // marker instead of an arrow.
            boolean flat = Math.abs(e.diff()) < (e.percent ? 2 : 0.05f);
            Render.text(e.label, x + 10, ry, 0xFFB4BCCB, false);
            String val = then + " §7→ §f" + now + " " + (flat ? "§7" : (up ? "§g▲" : "§h▼"));
            Render.text(val, x + leftW - 10 - Render.width(val), ry, -1, false);
            ry += 11;
        }
        float gy = y + 104;
        // The two monthly charts share the height under the 92-unit table, plus a 12-unit gap,
        // with 10 units between the charts.
        float half = (contentH - 104 - 10) / 2;
        lineChart(x, gy, leftW, half, tr("Winrate pro Monat", "Win rate per month"), mo(), true, mx, my);
        lineChart(x, gy + half + 10, leftW, half, tr("K/D pro Monat", "K/D per month"), mo(), false, mx, my);

        // Button zum Teilen der Karte „Mein Weg“.
        float bw = 170, bh = 16;
        boolean hov = in(mx, my, x, y + h - bh - 2, bw, bh);
        Theme.box(x, y + h - bh - 2, bw, bh, 8, hov ? Theme.cardHover() : Theme.card());
        Render.text("§8" + tr("Karte: „Mein Weg“ teilen", "Card: share “My journey”"), x + 8, y + h - 6, -1, false);
        // Recorded after drawing so that func_73864_a can test it. It was reset at the start of
        // the page, so no stale rectangle remains when the page returns early with its notice.
        wegBtn = new float[]{x, y + h - bh - 2, bw, bh};

        // --- rechts: Meilensteine als Zeitleiste ---
        float rx = x + leftW + 12;
        Theme.box(rx, y, rightW, contentH, 8, Theme.card());
        Render.text("§l" + tr("Zeitleiste", "Timeline"), rx + 10, y + 7, 0xFFF4F6FB, false);
        // Timeline entries are formatted and wrapped once, at the column width of the first frame,
        // so a later resize does not rewrap them.
        if (wegLines == null) {
            wegLines = new ArrayList<>();
            for (DeinWeg.Milestone m : ms())
                wegLines.add(new Object[]{DATE_FMT.format(new Date(m.at)), m.icon,
                        wrap(m.text, (int) rightW - 32)});
        }
        float ly = y + 24;
        // The limit counts entries at about 20 units each, not wrapped lines. The loop walks from
        // the list's end, and the remaining count is reported below.
        int shown = 0, max = (int) ((contentH - 30) / 20);
        // neueste oben
        for (int i = wegLines.size() - 1; i >= 0 && shown < max; i--, shown++) {
            Object[] line = wegLines.get(i);
            Icons.draw((String) line[1], rx + 10, ly + 1, 10, Theme.accent());
            Render.text("§7" + line[0], rx + 26, ly, -1, false);
            for (String f : (List<String>) line[2]) {
                ly += 10;
                Render.text(f, rx + 26, ly, -1, false);
            }
            ly += 14;
        }
        // Only shown when entries were cut off. For example, 12 entries with 9 shown print "… and
        // 3 older".
        if (shown < wegLines.size())
            Render.text("§8" + tr("… und ", "… and ") + (wegLines.size() - shown)
                    + tr(" ältere", " older"), rx + 10, ly, -1, false);
    }

    private void lineChart(float x, float y, float w, float h, String title, List<DeinWeg.Month> data,
                           boolean winPct, int mx, int my) {
        Theme.box(x, y, w, h, 8, Theme.card());
        Render.text(title, x + 10, y + 8, 0xFFF4F6FB, false);
        // A line needs at least two months. This also keeps n − 1 from being zero in the spacing
        // below.
        if (data.size() < 2) {
            Render.text("§7" + tr("Noch zu wenig Monate.", "Not enough months yet."), x + 10, y + 24, -1, false);
            return;
        }
        float max = 0;
        if (!winPct) for (DeinWeg.Month m : data) max = Math.max(max, m.kd);
        // Win rate is scaled to 100, and K/D to its highest month but at least 1.
        max = winPct ? 100 : Math.max(1, max);
        float gx = x + 28, gy = y + 22, gw = w - 40, gh = h - 32;
        grid(gx, gy, gw, gh, new String[]{fmt(max, !winPct), fmt(max / 2, !winPct), "0"});
        int n = data.size();
        float px0 = 0, py0 = 0;
        int hover = -1;
        for (int i = 0; i < n; i++) {
            DeinWeg.Month m = data.get(i);
            float v = winPct ? m.win : m.kd;
            float ex = gx + gw * i / (n - 1);
            float ey = gy + gh - gh * Math.min(1, v / max);
            if (i > 0) Render.line(px0, py0, ex, ey, 2, Theme.accent());
            px0 = ex;
            py0 = ey;
            // Hover is decided before the dot of the same index is drawn, so the hovered dot is
            // enlarged in the same pass.
            if (Math.abs(mx - ex) <= gw / Math.max(1, n - 1) / 2f && my >= gy - 4 && my <= gy + gh + 4)
                hover = i;
            Render.circle(ex, ey, i == hover ? 4 : 2.4f, Theme.card());
            Render.circle(ex, ey, i == hover ? 3 : 1.7f, Theme.accent());
            // At most about six month labels, plus the last one. For example, n = 14 labels 0, 2,
            // 4 … 12 and 13.
            if (i % Math.max(1, n / 6) == 0 || i == n - 1)
                Render.textCentered("§8" + m.label, ex, gy + gh + 4, -1);
        }
        if (hover >= 0) {
            DeinWeg.Month m = data.get(hover);
            // Both tooltips show both metrics, with the charted one first next to the round count.
            tip = winPct
                    ? list(m.label, fmt(m.win, true) + " % " + tr("Winrate", "win rate") + " · "
                            + m.rounds + tr(" Runden", " rounds"), tr("K/D", "K/D") + " " + fmt(m.kd, false))
                    : list(m.label, tr("K/D", "K/D") + " " + fmt(m.kd, false) + " · "
                            + m.rounds + tr(" Runden", " rounds"), tr("Winrate", "win rate") + " " + fmt(m.win, true) + " %");
        }
    }
}
