/*
 * Draws a weekly friends leaderboard as a panel over a parent screen, using data read from
 * FriendsBoard.board() on every frame. The panel shows a three-place podium, a ranked list with
 * bars, category and week chips, and a status line for the local player. Each frame resets and
 * refills the chip hit areas, the tooltip and the hovered name, and the click handler then reads
 * them, so a click acts on whatever the previous frame drew. The fields cat and lastWeek choose
 * which rows and which value are ranked. animAt restarts the grow animations whenever either of
 * them changes or a refresh is requested.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.FriendsBoard;
import de.dranetor.client.module.general.FriendsChallenge;
import de.dranetor.client.module.general.FriendsOnline;
import de.dranetor.client.module.general.StatCards;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Ranglisten-Screen: Wochen-Sieger-Podest, volle Rangliste, Chips, KW-Navigator. */
public final class LeaderboardScreen extends GuiScreen {

    // Podest-Farben: Gold / Silber / Bronze (ARGB als int).
    private static final int GOLD = 0xFFFACC15;
    private static final int SILVER = 0xFFCBD5E1;
    private static final int BRONZE = 0xFFD97706;
    /**
     * Each row holds the top and bottom gradient colours for one place, indexed by place (0 is
     * first). The first entry is also the text colour of that place's value.
     */
    private static final int[][] PODIUM = {
            {GOLD, 0xFFB45309}, {SILVER, 0xFF64748B}, {BRONZE, 0xFF7C2D12}
    };

    private final GuiScreen parent;
    private int px, py, pw, ph;
    /**
     * Index into cats(). Value 3 is the one the code treats as improvement: it formats values with
     * " %" and drops rows whose improvement is Integer.MIN_VALUE.
     */
    private int cat = 3; // Standard: Verbesserung
    private boolean lastWeek;
    /**
     * Start of the 250 ms fade-in of the backdrop and the panel alpha.
     */
    private long openedAt = System.currentTimeMillis();
    /**
     * Reference time for the podium, bar and challenge grow animations. It is reset to now after
     * each change, so they replay from zero.
     */
    private long animAt;
    /**
     * Click areas rebuilt by chips() each frame, each as {x, y, width, height, id}. Ids below 100
     * are category indexes, 100 is this week and 101 is last week.
     */
    private final List<float[]> chipHits = new ArrayList<>();
    /**
     * Tooltip lines and the name under the cursor. Both are cleared at the start of each render
     * and set by podium() or list() when a row is hovered.
     */
    private List<String> tip;
    private String hoverName;

    public LeaderboardScreen(GuiScreen parent) {
        this.parent = parent;
        this.animAt = openedAt;
    }

    /**
     * Picks the German or English text by the Lang.english() setting. Both strings are always
     * built.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * The length of this array bounds cat. The key handler and chips() both use it, so changing
     * the language keeps the same indexes.
     */
    private static String[] cats() { return Lang.english() ? FriendsBoard.CAT_EN : FriendsBoard.CAT_DE; }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        // Panel is the screen size minus 16, capped at 680 by 380, and centred. For example,
        // field_146294_l of 500 gives pw 484 and px 8.
        pw = Math.min(field_146294_l - 16, 680);
        ph = Math.min(field_146295_m - 16, 380);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        // The list is cleared and refilled in a fixed order. body() gets the Result button by
        // index 2, so adding a button before it would break that lookup.
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw - 74, py + 8, 66, 20, tr("Zurück", "Back")));
        field_146292_n.add(new RoundButton(1, px + pw - 74 - 104, py + 8, 100, 20,
                "§b" + tr("Aktualisieren", "Refresh")));
        field_146292_n.add(new RoundButton(2, px + pw - 86, py + ph - 27, 78, 20, tr("Ergebnis", "Result")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (b.field_146127_k == 1) { FriendsOnline.refreshNow(); animAt = System.currentTimeMillis(); }
        else if (b.field_146127_k == 2) {
            // Result only works with loaded data. It searches last week's rows for the name held
            // as me and shows a stat card only on a match. Otherwise the click does nothing.
            FriendsBoard.Board bd = FriendsBoard.board();
            if (bd == null) return;
            String me = field_146297_k.func_110432_I().func_111285_a();
            for (FriendsBoard.Row r : bd.last) {
                if (me.equalsIgnoreCase(r.name)) {
                    String sub = r.wins + tr(" Siege · ", " wins · ") + r.finals + " Finals · "
                            + r.beds + tr(" Betten", " beds");
                    // Integer.MIN_VALUE marks a missing improvement and is shown as a dash instead
                    // of a number.
                    String imp = r.improvement == Integer.MIN_VALUE ? "–" : r.improvement + " %";
                    StatCards.friendResult(tr("Wochen-Ergebnis ", "Weekly result ") + bd.lastWeek, imp, sub);
                    return;
                }
            }
        }
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) field_146297_k.func_147108_a(parent);
        else if (key == 203 || key == 205) {
            // Key 203 adds length minus 1, which steps back one category modulo the length: with n
            // categories, cat 0 becomes n-1. Key 205 steps forward and wraps to 0.
            cat = (cat + (key == 203 ? cats().length - 1 : 1)) % cats().length;
            animAt = System.currentTimeMillis();
        }
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // The superclass call runs first so button clicks are handled before the head-to-head and
        // chip checks.
        super.func_73864_a(mx, my, button);
        // A hovered podium or list row opens a head-to-head screen, unless the row is the local
        // player. This takes priority over chips and ends the click.
        if (hoverName != null && !hoverName.equalsIgnoreCase(field_146297_k.func_110432_I().func_111285_a())) {
            field_146297_k.func_147108_a(new HeadToHeadScreen(this, hoverName));
            return;
        }
        for (float[] h : chipHits) {
            if (mx >= h[0] && mx < h[0] + h[2] && my >= h[1] && my < h[1] + h[3]) {
                // Ids 100 and above are the week switch: only 101 selects last week. Any lower id
                // is taken as a category index.
                if (h[4] >= 100) lastWeek = h[4] == 101;
                else cat = (int) h[4];
                animAt = System.currentTimeMillis();
                return;
            }
        }
    }

    /**
     * Cubic ease-out with t clamped to [0, 1]. For example, t = 0.5 gives 1 - 0.125 = 0.875, so
     * motion slows toward the end.
     */
    private static float ease(float t) {
        t = Math.max(0, Math.min(1, t));
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * Missing values (Integer.MIN_VALUE) become a dash. Only category 3 gets a percent sign.
     */
    private String fmt(int v) {
        if (v == Integer.MIN_VALUE) return "–";
        return cat == 3 ? v + " %" : String.valueOf(v);
    }

    /**
     * Shows days and hours, hours and minutes, or only minutes. For example, 90,000,000 ms is 25
     * h, which gives 1 day plus 1 hour. 5,400,000 ms gives 1 h 30 Min.
     */
    private static String left(long ms) {
        long h = ms / 3600000, d = h / 24;
        return d > 0 ? d + tr(" T ", " d ") + h % 24 + tr(" Std", " h")
                : h > 0 ? h + tr(" Std ", " h ") + ms / 60000 % 60 + " Min" : ms / 60000 + " Min";
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        tip = null;
        hoverName = null;
        // Fade factor for the first 250 ms after opening. It scales both the backdrop alpha (up to
        // 170) and the global Render.alpha.
        float in = ease((System.currentTimeMillis() - openedAt) / 250f);
        Render.rect(0, 0, field_146294_l, field_146295_m,
                Render.withAlpha(0xFF05070D, (int) (170 * in)));
        // Render.alpha is shared global state. It is restored in the finally block so an exception
        // in body() cannot leave later drawing faded.
        float old = Render.alpha;
        Render.alpha = in;
        try {
            Theme.window(px, py, pw, ph, 12, 245);
            body(mx, my);
        } finally {
            Render.alpha = old;
        }
        // Buttons are drawn after the panel, and the tooltip after the buttons, so the tooltip
        // stays on top.
        super.func_73863_a(mx, my, pt);
        if (tip != null) drawTip(mx, my);
    }

    private void body(int mx, int my) {
        FriendsBoard.Board b = FriendsBoard.board();
        // Titel + Kalenderwoche
        Render.text("§l" + tr("Wochen-Rangliste", "Weekly leaderboard"), px + 16, py + 12, 0xFFF4F6FB, false);
        if (b != null) {
            // Strips everything up to "-W" and one leading zero. For example, a week id ending in
            // "-W07" shows as 7.
            String wk = (lastWeek ? b.lastWeek : b.week).replaceAll(".*-W0?", "");
            String sub = tr("KW ", "Week ") + wk +
                    (lastWeek ? tr(" · abgeschlossen", " · finished") : " §8· §7" + tr("noch ", "") + left(b.left()) + tr("", " left"));
            Render.text("§7" + sub, px + 16 + Render.width("§l" + tr("Wochen-Rangliste", "Weekly leaderboard")) + 10,
                    py + 12, -1, false);
        }

        // The checks run in order: no server, then the result button state, then no data with
        // weekly off, data loading, and participation disabled. Only the first failing case gets a
        // message.
        if (FriendsOnline.serverAddress().isEmpty()) {
            empty(tr("Für die Rangliste brauchst du einen Freunde-Server (Sozial → Freunde online).",
                    "The leaderboard needs a friends server (Social → Friends online)."));
            return;
        }
        GuiButton result = field_146292_n.get(2);
        // The first flag needs loaded, enabled data in last-week view. The second also needs the
        // local name among last week's rows. The && keeps b.last from being read when b is null.
        result.field_146125_m = b != null && b.enabled && lastWeek;
        result.field_146124_l = result.field_146125_m && b.last.stream().anyMatch(
                r -> r.name.equalsIgnoreCase(field_146297_k.func_110432_I().func_111285_a()));
        if (b == null && !FriendsOnline.WEEKLY.on()) {
            empty(tr("Teilnahme unter Freunde online freiwillig einschalten.",
                    "Opt in under Friends Online to join."));
            return;
        }
        if (b == null) {
            empty(tr("Rangliste wird geladen … (einmal pro Minute aktualisiert)",
                    "Loading leaderboard … (updated every minute)"));
            return;
        }
        if (!b.enabled) {
            empty(tr("Teilnahme unter Freunde online freiwillig einschalten.", "Opt in under Friends Online to join."));
            return;
        }

        chips(mx, my);

        List<FriendsBoard.Row> rows = lastWeek ? b.last : b.players;
        // Rows come from the chosen week and are ranked by the current category. In category 3,
        // rows without an improvement value are removed after ranking.
        List<FriendsBoard.Row> ranked = b.ranked(rows, cat);
        if (cat == 3) ranked.removeIf(r -> r.improvement == Integer.MIN_VALUE);
        // At least two entries are required, which podium() and status() rely on when they read
        // index 1. If enough rows existed before filtering, the message explains that improvement
        // needs past wins.
        if (ranked.size() < 2) {
            empty(rows.size() < 2
                    ? tr("Noch keine weiteren teilnehmenden Freunde.", "No other participating friends yet.")
                    : tr("Für Verbesserung braucht ihr frühere Siege.", "Improvement needs past wins."));
            return;
        }

        float top = py + 58;
        // The podium takes about 52% of the panel width. The list fills the rest, minus the gaps.
        float podW = pw * 0.52f;
        podium(ranked, px + 16, top, podW - 16, ph - (top - py) - 44, mx, my);

        // Vorwochen-Sieger mit Krone (nur in der laufenden Woche)
        if (!lastWeek) {
            // Last week's winner is always chosen by improvement, whatever the selected category.
            // The banner appears only with two or more valid entries and a leader who played at
            // least one round.
            List<FriendsBoard.Row> lw = b.ranked(b.last, 3);
            lw.removeIf(r -> r.improvement == Integer.MIN_VALUE);
            if (lw.size() >= 2 && lw.get(0).rounds > 0) {
                String w = "§7" + tr("Sieger der Vorwoche: ", "Last week's winner: ") + "§f"
                        + lw.get(0).name + " §8(" + lw.get(0).improvement + " %)";
                float bw = Render.width(w) + 30;
                float bx = px + 16 + (podW - 16) / 2 - bw / 2;
                Render.rounded(bx, top + 8, bw, 16, 8, 0x40FACC15);
                crown(bx + 12, top + 16, 0.7f);
                Render.text(w, bx + 22, top + 12, -1, false);
            }
        }

        list(ranked, px + podW + 10, top, pw - podW - 26, ph - (top - py) - 44, mx, my);
        // Status is based on the same filtered ranking that the podium and list show.
        status(ranked, px + 16, py + ph - 30);
    }

    private void empty(String text) {
        Render.centered("§7" + text, px + pw / 2f, py + ph / 2f - 4, -1);
    }

    private void chips(int mx, int my) {
        // Hit areas are cleared and re-added every frame, so stale entries from an earlier layout
        // never remain.
        chipHits.clear();
        String[] names = cats();
        float x = px + 16, y = py + 32;
        // Categories run left to right with a 5 px gap. chip() returns its width to advance x.
        for (int i = 0; i < names.length; i++) x += chip(names[i], x, y, i == cat, i, mx, my) + 5;
        // Rechts: KW-Navigator
        String a = tr("Diese Woche", "This week"), l = tr("Letzte Woche", "Last week");
        float wl = Render.width(l) + 16, wa = Render.width(a) + 16;
        // The two week chips are right-aligned: the this-week chip is placed so both chips and
        // their gap end 16 px from the right edge.
        float rx = px + pw - 16 - wl - 5 - wa;
        chip(a, rx, y, !lastWeek, 100, mx, my);
        chip(l, rx + wa + 5, y, lastWeek, 101, mx, my);
    }

    private float chip(String label, float x, float y, boolean sel, int id, int mx, int my) {
        float w = Render.width(label) + 16;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + 16;
        Theme.box(x, y, w, 16, 8, sel ? Theme.accent() : hov ? Theme.cardHover() : Theme.card());
        Render.text(label, x + 8, y + 4.5f, sel ? -1 : 0xFFB4BCCB, false);
        // Each drawn chip adds its area with the id stored as a float. The click handler compares
        // it against 100 and 101.
        chipHits.add(new float[]{x, y, w, 16, id});
        return w;
    }

    private void podium(List<FriendsBoard.Row> r, float x, float y, float w, float h, int mx, int my) {
        Theme.box(x, y, w, h, 10, Theme.card());
        // Columns are drawn left to right as places 2, 1, 3, so the winner stands in the middle.
        int[] order = {1, 0, 2}; // 2. links, 1. Mitte, 3. rechts
        float colW = w / 3;
        float base = y + h - 12;
        float maxH = h * 0.42f;
        float[] heights = {1f, 0.72f, 0.52f};
        String me = field_146297_k.func_110432_I().func_111285_a();
        for (int k = 0; k < 3; k++) {
            int place = order[k];
            // Only the third place can be missing, because body() guarantees at least two rows.
            if (place >= r.size()) continue;
            FriendsBoard.Row row = r.get(place);
            // Each place starts 120 ms after the one before it and grows over 600 ms. The place
            // number appears after 60% growth and the winner's crown after 90%.
            float grow = ease((System.currentTimeMillis() - animAt - place * 120) / 600f);
            float ph = maxH * heights[place] * grow;
            float cx = x + colW * k + colW / 2;
            float bw = colW * 0.62f;
            Render.gradientV(cx - bw / 2, base - ph, bw, ph, PODIUM[place][0], PODIUM[place][1]);
            Render.rect(cx - bw / 2, base - ph, bw, 2, 0x60FFFFFF);
            if (grow > 0.6f) Render.textScaled("§l" + (place + 1), cx - Render.width("§l" + (place + 1)) * 1.6f / 2,
                    base - ph + 6, 1.6f, 0xF0FFFFFF);
            float hs = place == 0 ? 26 : 20;
            float hy = base - ph - hs - 26;
            if (place == 0 && grow > 0.9f) crown(cx, hy - 7, 1f);
            HeadCache.draw(row.name, cx - hs / 2, hy, hs);
            boolean mine = row.name.equalsIgnoreCase(me);
            String n = Render.trim((mine ? "§b" : "§f") + row.name, (int) colW - 6);
            Render.text(n, cx - Render.width(n) / 2, hy + hs + 3, -1, false);
            String v = "§l" + fmt(row.value(cat));
            Render.text(v, cx - Render.width(v) / 2, hy + hs + 14, PODIUM[place][0], false);
            // The hover area spans the column width, from the head's top to the podium base. It
            // sets the tooltip and the target for head-to-head.
            if (mx >= cx - colW / 2 && mx < cx + colW / 2 && my >= hy && my < base) {
                tip = details(row, place + 1);
                hoverName = row.name;
            }
        }
    }

    /** Goldene Krone, s = Skalierung. */
    private static void crown(float x, float y, float s) {
        float w = 18 * s;
        float band = 3.5f * s;
        float l = x - w / 2;
        float step = 0.5f;
        // Zacken als Dreiecks-Scanlines
        float[][] spikes = {{l + 3 * s, 6 * s}, {x, 9 * s}, {l + w - 3 * s, 6 * s}};
        for (float[] sp : spikes) {
            for (float d = 0; d < sp[1]; d += step) {
                float half = 3.2f * s * (1 - d / sp[1]);
                Render.rect(sp[0] - half, y - band - d - step, half * 2, step + 0.05f, GOLD);
            }
            Render.circle(sp[0], y - band - sp[1], 1.3f * s, 0xFFFDE68A);
        }
        // The band is drawn after the spikes, over their bases, with a darker strip along its
        // bottom edge.
        Render.rounded(l, y - band, w, band, 1, GOLD);
        Render.rect(l + 1, y - 1.2f * s, w - 2, 1.2f * s, 0xFFB45309);
        Render.circle(x, y - band / 2 - 0.3f * s, 1f * s, 0xFFEF4444); // Edelstein
    }

    private void list(List<FriendsBoard.Row> r, float x, float y, float w, float h, int mx, int my) {
        Theme.box(x, y, w, h, 10, Theme.card());
        String me = field_146297_k.func_110432_I().func_111285_a();
        // With more than three rows the list starts at place 4, because the podium shows the top
        // three. Otherwise it shows all places under a header.
        int from = r.size() > 3 ? 3 : 0;
        // The leader's value, at least 1, is the bar's full length. This avoids dividing by zero
        // or a negative. For example, a lead of 40, a value of 10 and a 100 px track give 25 px at
        // full growth.
        int lead = Math.max(1, r.get(0).value(cat));
        float ry = y + 8, rh = 20;
        if (from == 0) {
            Render.text("§8" + tr("Alle Plätze", "All places"), x + 10, ry, -1, false);
            ry += 12;
        }
        // Rows stop as soon as the next one would go past the box's bottom edge less 4 px, so long
        // lists are cut off.
        for (int i = from; i < r.size() && ry + rh <= y + h - 4; i++, ry += rh) {
            FriendsBoard.Row row = r.get(i);
            boolean mine = row.name.equalsIgnoreCase(me);
            boolean hov = mx >= x + 4 && mx < x + w - 4 && my >= ry && my < ry + rh - 2;
            if (mine || hov) Theme.box(x + 4, ry, w - 8, rh - 2, 6, mine ? Render.withAlpha(Theme.accent(), 60) : Theme.cardHover());
            Render.text("§7" + (i + 1) + ".", x + 10, ry + 5, -1, false);
            HeadCache.draw(row.name, x + 26, ry + 2, 14);
            Render.text(Render.trim((mine ? "§b" : "§f") + row.name, (int) (w * 0.42f)), x + 46, ry + 5, -1, false);

            // Balken relativ zum Führenden
            int v = row.value(cat);
            float bx = x + w * 0.62f, bwMax = w * 0.38f - 44;
            // Bars start growing after 300 ms, each row 60 ms later, and take 500 ms. Negative
            // values are clamped to 0, and every bar is at least 3 px wide.
            float grow = ease((System.currentTimeMillis() - animAt - 300 - (i - from) * 60) / 500f);
            Render.rect(bx, ry + 7, bwMax, 4, 0x22FFFFFF);
            Render.rounded(bx, ry + 7, Math.max(3, bwMax * Math.max(0, v) / lead * grow), 4, 2,
                    mine ? Theme.accent() : 0xFF94A3B8);
            String vs = fmt(v);
            Render.text("§f" + vs, x + w - 10 - Render.width(vs), ry + 5, -1, false);

            if (hov) {
                tip = details(row, i + 1);
                hoverName = row.name;
            }
        }
        // Wochen-Challenge der Gruppe (nur im Live-Ranking)
        FriendsBoard.Board bd = FriendsBoard.board();
        // The group challenge is shown only for the current week, and only with more than 120 px
        // left below the rows.
        FriendsChallenge.Challenge ch = lastWeek ? null : FriendsChallenge.of(bd);
        if (ch != null && ry + 120 < y + h) {
            float cy = y + h - 112;
            // Progress is capped at 1 and the target treated as at least 1. For example, 30 of 50
            // fills 60% of the bar.
            float frac = Math.min(1f, (float) ch.progress / Math.max(1, ch.target));
            Render.rounded(x + 8, cy, w - 16, 40, 8, ch.done() ? 0x3022C55E : 0x30A855F7);
            Render.text((ch.done() ? "§g✔ " : "§d◆ ") + "§f§l"
                    + tr("Wochen-Challenge: ", "Weekly challenge: ") + "§r§f" + FriendsChallenge.title(ch),
                    x + 16, cy + 6, -1, false);
            float grow = ease((System.currentTimeMillis() - animAt - 200) / 700f);
            Render.rounded(x + 16, cy + 22, w - 32, 6, 3, 0x30FFFFFF);
            Render.rounded(x + 16, cy + 22, Math.max(6, (w - 32) * frac * grow), 6, 3,
                    ch.done() ? 0xFF22C55E : 0xFFA855F7);
            String pr = Math.min(ch.progress, ch.target) + " / " + ch.target
                    + (ch.done() ? tr(" – geschafft! +200 XP", " – done! +200 XP")
                    : tr(" · " + ch.members + " Spieler", " · " + ch.members + " players"));
            Render.text("§7" + pr, x + 16, cy + 30, -1, false);
        }

        // Gruppen-Zusammenfassung am Listenende, wenn genug Platz bleibt
        if (ry + 70 < y + h && (ch == null || ry + 190 < y + h)) {
            // The summary needs 70 px below the rows. With a challenge it needs 190 px, so the two
            // blocks do not overlap.
            int rounds = 0, wins = 0, finals = 0, beds = 0;
            FriendsBoard.Row topF = null, topB = null;
            for (FriendsBoard.Row row : r) {
                rounds += row.rounds;
                wins += row.wins;
                finals += row.finals;
                beds += row.beds;
                // Strict > keeps the first row in ranking order when two rows tie for most finals
                // or most beds.
                topF = topF == null || row.finals > topF.finals ? row : topF;
                topB = topB == null || row.beds > topB.beds ? row : topB;
            }
            // The summary is pinned to the box bottom. Its leader lines are drawn only when that
            // leader's count is above zero.
            float oy = y + h - 64;
            Render.rect(x + 10, oy - 6, w - 20, 0.5f, 0x30FFFFFF);
            Render.text("§7§l" + (lastWeek
                    ? tr("Die Gruppe in der Woche", "The group that week")
                    : tr("Die Gruppe in dieser Woche", "The group this week")), x + 10, oy, -1, false);
            Render.text("§f" + rounds + tr(" Runden · ", " rounds · ") + wins + tr(" Siege · ", " wins · ")
                    + finals + " Finals · " + beds + tr(" Betten", " beds"), x + 10, oy + 14, -1, false);
            if (topF != null && topF.finals > 0)
                Render.text("§7" + tr("Meiste Finals: ", "Most finals: ") + "§f" + topF.name
                        + " §8(" + topF.finals + ")", x + 10, oy + 28, -1, false);
            if (topB != null && topB.beds > 0)
                Render.text("§7" + tr("Meiste Betten: ", "Most beds: ") + "§f" + topB.name
                        + " §8(" + topB.beds + ")", x + 10, oy + 40, -1, false);
        }
    }

    private void status(List<FriendsBoard.Row> r, float x, float y) {
        String me = field_146297_k.func_110432_I().func_111285_a();
        int pos = -1;
        // The last matching index wins, and pos stays -1 if the local name is not in the ranking.
        for (int i = 0; i < r.size(); i++) if (r.get(i).name.equalsIgnoreCase(me)) pos = i;
        String c = cats()[cat];
        String text;
        if (pos < 0) text = "§7" + tr("Du bist in dieser Woche noch nicht dabei – spiel eine Runde auf Hypixel (in Lunar).",
                "You're not on the board this week yet – play a round on Hypixel (in Lunar).");
        else if (pos == 0) {
            // Index 1 always exists here because body() requires two entries. A gap of zero or
            // less is shown as a tie with the runner-up.
            int gap = r.get(0).value(cat) - r.get(1).value(cat);
            text = "§6★ §f" + tr("Du führst", "You lead") + " §7" + (gap > 0
                    ? tr("mit " + fmt(gap) + " Vorsprung (" + c + ")", "by " + fmt(gap) + " (" + c + ")")
                    : tr("– gleichauf mit " + r.get(1).name, "– tied with " + r.get(1).name));
        } else {
            // The gap is measured to the entry directly above. It is formatted with fmt, so
            // category 3 shows percentage points.
            FriendsBoard.Row ahead = r.get(pos - 1);
            int gap = ahead.value(cat) - r.get(pos).value(cat);
            text = "§f" + tr("Platz ", "Rank ") + (pos + 1) + " §7– " + (gap > 0
                    ? tr("noch " + fmt(gap) + " bis " + ahead.name, fmt(gap) + " behind " + ahead.name)
                    : tr("gleichauf mit " + ahead.name, "tied with " + ahead.name)) + " §8(" + c + ")";
        }
        Render.text(text, x, y + 8, -1, false);
    }

    private List<String> details(FriendsBoard.Row r, int place) {
        List<String> l = new ArrayList<>();
        l.add(place + ". " + r.name);
        // Win rate is rounded to a whole percent and left out when rounds is 0. For example, 3
        // wins in 8 rounds shows 38 %.
        l.add("§7" + r.rounds + tr(" Runden · ", " rounds · ") + r.wins + tr(" Siege", " wins")
                + (r.rounds > 0 ? " §8(" + Math.round(r.wins * 100f / r.rounds) + " %)" : ""));
        l.add("§7" + r.finals + " Finals · " + r.kills + " Kills · " + r.beds + tr(" Betten", " beds"));
        // Locale.ROOT keeps a decimal point whatever the system locale. The per-round line is
        // skipped for zero rounds.
        if (r.rounds > 0)
            l.add("§8" + tr("pro Runde: ", "per round: ")
                    + String.format(Locale.ROOT, "%.1f", (float) r.finals / r.rounds) + " Finals");
        return l;
    }

    private void drawTip(int mx, int my) {
        int w = 0;
        for (String s : tip) w = Math.max(w, Render.width(s));
        // The tooltip is as wide as its widest line plus 14, and 11 px per line plus 8 tall.
        float tw = w + 14, th = tip.size() * 11 + 8;
        // It sits right of the cursor but is shifted left to stay 4 px inside the right edge. It
        // sits above the cursor, but not higher than y 4.
        float tx = Math.min(mx + 10, field_146294_l - tw - 4);
        float ty = Math.max(4, my - th - 6);
        Render.rounded(tx, ty, tw, th, 6, 0xF0101522);
        Render.outline(tx, ty, tw, th, 6, 0x40FFFFFF);
        for (int i = 0; i < tip.size(); i++)
            Render.text((i == 0 ? "§l" : "") + tip.get(i), tx + 7, ty + 5 + i * 11, 0xFFF4F6FB, false);
    }
}
