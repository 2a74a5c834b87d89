/*
 * Draws a career overlay on top of a parent screen: a level card, a daily plan with a challenge
 * row, a badge grid, and a chart area that cycles through a weekly focus view, a 14-day XP bar
 * chart and one line plot per stored result series. Each frame, func_73863_a draws everything and
 * also stores the hit rectangles (header buttons, chart navigation, drill and proposal buttons) in
 * fields. func_73864_a tests clicks against those rectangles, so a click resolves against the
 * layout of the last drawn frame. The chart index is shared state between drawing, clicking and
 * nextChart, and Escape returns to the parent screen.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.PlayerCardScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Style;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** Karriere-Overlay: Level-Karte, Tagesplan, Abzeichen-Raster und eine Karte,
 *  die zwischen Wochenfokus, 14-Tage-XP und den Trainingsverläufen der Übungen blättert. */
final class CareerScreen extends GuiScreen {
    /**
     * Screen that Escape restores; it is also kept so this overlay can be drawn over it.
     */
    private final GuiScreen parent;
    /**
     * Opening timestamp that drives the 250 ms fade-in of the backdrop; for example, at 125 ms the
     * factor is 0.5 and the backdrop alpha is 85 of 170.
     */
    private final long opened = System.currentTimeMillis();
    /**
     * Valid range is -2 to keys.size() - 1, which gives keys.size() + 2 positions; both click
     * paging and nextChart wrap within that range.
     */
    private int chart = -2;  // -2 = KI-Wochenfokus, -1 = XP, sonst Drill-Index
    /**
     * Drill buttons from the focus chart, rebuilt every frame as {x, y, width, height, drill key};
     * the click handler casts the fields in that order.
     */
    private final List<Object[]> drillHits = new ArrayList<>();
    /**
     * Proposal and skip buttons, stored as {x, y, width, height, Runnable}; the Runnable runs on
     * click.
     */
    private final List<Object[]> focusHits = new ArrayList<>();
    /**
     * Result keys, collected once, so series added while the screen is open appear only after it
     * is reopened; the chart index selects from this list.
     */
    private final List<String> keys = new ArrayList<>();
    /**
     * Hit areas written during drawing and read by the click handler; they stay 0 until the first
     * frame has been drawn.
     */
    private float chX, chY, chW, cardX, cardY, cardW, statX, statW;

    CareerScreen(GuiScreen parent) {
        this.parent = parent;
        // Keeps only keys whose result array has at least one entry, because drawDrill reads the
        // first and last entries without checking.
        for (var e : Career.obj("results").entrySet())
            if (e.getValue().getAsJsonArray().size() >= 1) keys.add(e.getKey());
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        // Fade factor from 0 to 1 over 250 ms, clamped at 1 once that time has passed.
        float in = Math.min(1f, (System.currentTimeMillis() - opened) / 250f);
        Render.rect(0, 0, field_146294_l, field_146295_m, Render.withAlpha(0xFF05070D, (int) (170 * in)));
        // The panel is capped at 520×330 but shrinks to leave at least 15 px on each side
        // horizontally and 10 px vertically on small windows.
        float pw = Math.min(520, field_146294_l - 30), ph = Math.min(330, field_146295_m - 20);
        float px = (field_146294_l - pw) / 2, py = (field_146295_m - ph) / 2;
        Style.frame(px, py, pw, ph, 30);
        int[] lvl = Career.level();
        Render.text("§l" + Lang.t("Karriere"), px + 14, py + 11, 0xFFFFFFFF, false);
        String card = "§d" + Lang.t("Spielerkarte") + " ›";
        // The player card button sits 14 px right of the bold title, so its x depends on the
        // translated title width.
        cardX = px + 14 + Render.width("§l" + Lang.t("Karriere")) + 14; cardY = py + 9;
        cardW = Render.width(card) + 10;
        // Hover uses the same rectangle as the click test in func_73864_a, so the highlight
        // matches what is clickable.
        boolean ch = mx >= cardX && mx < cardX + cardW && my >= cardY && my < cardY + 13;
        Render.rounded(cardX, cardY, cardW, 13, 6, ch ? 0x50A855F7 : 0x30A855F7);
        Render.text(card, cardX + 5, cardY + 3, 0xFFFFFFFF, false);
        String stat = "§6" + Lang.tr("Stat-Karte", "Stat card") + " ›";
        // The stat card button follows the player card button with a 6 px gap and shares its y and
        // 13 px height.
        statX = cardX + cardW + 6; statW = Render.width(stat) + 10;
        boolean sh = mx >= statX && mx < statX + statW && my >= cardY && my < cardY + 13;
        Render.rounded(statX, cardY, statW, 13, 6, sh ? 0x50F59E0B : 0x30F59E0B);
        Render.text(stat, statX + 5, cardY + 3, 0xFFFFFFFF, false);
        // The streak is drawn right-aligned in the header; a count of zero or less shows the grey
        // placeholder instead.
        String streak = Career.num("streak") > 0
                ? "§6" + Lang.t("Serie") + " " + Career.num("streak") + " " + Lang.t("Tage") : "§8" + Lang.t("noch keine Serie");
        Render.text(streak, px + pw - 14 - Render.width(streak), py + 11, 0xFFFFFFFF, false);

        float gap = 8, top = py + 40;
        // Subtracts 14 px padding on both sides and one gap, then splits the rest in three; the
        // left column takes one third and the right area two thirds. With pw 520: (520 - 28 - 8) /
        // 3 ≈ 161.3.
        float colW = (pw - 28 - gap) / 3;

        // Linke Spalte: Level + Wertung
        float lx = px + 14; float lh = 118;
        Style.card(lx, top, colW, lh, 0);
        int star = Career.prestigeStars(lvl[0]);
        Render.text("§8" + Lang.t("Level"), lx + 10, top + 8, 0xFFFFFFFF, false);
        Render.textScaled("§f" + Career.displayLevel(lvl[0]) + (star > 0 ? " " + Career.prestigeTag(star) : ""), lx + 10, top + 20, 2.4f, 0xFFFFFFFF);
        Render.text("§e" + Lang.t(Career.title(lvl[0])) + (star > 0 ? " §8\u00B7 §6" + Lang.t(Career.prestigeName(star)) : ""), lx + 10, top + 46, 0xFFFFFFFF, false);
        // frac is the progress within the current level: lvl[1] is the XP earned in it and lvl[2]
        // the XP it needs. For example, 150 / 600 fills a quarter of the bar.
        float bw = colW - 20, frac = (float) lvl[1] / lvl[2];
        Render.rounded(lx + 10, top + 62, bw, 6, 3, 0x30FFFFFF);
        // Math.max(6, ...) keeps a visible rounded stub even at zero progress.
        Render.rounded(lx + 10, top + 62, Math.max(6, bw * frac), 6, 3, Style.acc(), Style.acc2());
        Render.text("§7" + lvl[1] + " / " + lvl[2] + " XP", lx + 10, top + 74, 0xFFFFFFFF, false);
        Render.text("§8" + Lang.t("gesamt") + " " + Career.num("xp"), lx + colW - 10 - Render.width("§8" + Lang.t("gesamt") + " " + Career.num("xp")), top + 74, 0xFFFFFFFF, false);
        Render.text("§8" + Lang.t("Simulator-Wertung"), lx + 10, top + 92, 0xFFFFFFFF, false);
        Render.text("§f" + (int) Career.rating() + " §8\u00B7 §7" + Lang.t(BedwarsSim.levelName(Career.autoLevel())), lx + 10, top + 103, 0xFFFFFFFF, false);

        // Rechte Spalten: Tagesplan mit Begründung plus Tages-Herausforderung
        float tx = lx + colW + gap, tw = colW * 2;
        Style.card(tx, top, tw, lh, 0);
        // The date is formatted with the English or German pattern and locale to match the UI
        // language; the complete mark comes from the plan's "complete" field.
        Render.text("§l" + Lang.t("Tagesplan") + " §8\u00B7 " + new java.text.SimpleDateFormat(
                Lang.english() ? "EEEE, MMMM d" : "EEEE, d. MMMM", Lang.english() ? java.util.Locale.ENGLISH : java.util.Locale.GERMANY).format(new java.util.Date())
                + (Career.plan(false).has("complete") ? " §g\u2714 " + Lang.t("erledigt") : ""), tx + 10, top + 8, 0xFFFFFFFF, false);
        JsonObject plan = Career.plan(false);
        float ty = top + 24;
        for (var el : plan.getAsJsonArray("tasks")) {
            JsonObject t = el.getAsJsonObject();
            int prog = t.get("progress").getAsInt(), target = t.get("target").getAsInt();
            // A task counts as done once its progress reaches or passes the target; done tasks get
            // a green box and struck-through text.
            boolean ok = prog >= target;
            Render.rounded(tx + 10, ty, 10, 10, 3, ok ? 0xFF22C55E : 0x30FFFFFF);
            if (ok) Render.text("§f\u2714", tx + 11.5f, ty + 1, 0xFFFFFFFF, false);
            Render.text((ok ? "§7§m" : "§f") + Career.localize(t.get("text").getAsString()), tx + 26, ty, 0xFFFFFFFF, false);
            String r = "§b+" + t.get("xp").getAsInt() + " XP  §7" + prog + "/" + target;
            Render.text(r, tx + tw - 10 - Render.width(r), ty, 0xFFFFFFFF, false);
            Render.text("§8" + Career.localize(t.get("why").getAsString()), tx + 26, ty + 10, 0xFFFFFFFF, false);
            ty += 23;
        }
        // Tages-Herausforderung, im Simulator zu starten
        boolean chOk = Career.challengeDoneToday();
        Render.rounded(tx + 10, ty, 10, 10, 3, chOk ? 0xFF22C55E : 0xFFF43F5E);
        Render.text(chOk ? "§f\u2714" : "§f\u2694", tx + 11.5f, ty + 1, 0xFFFFFFFF, false);
        Render.text((chOk ? "§7§m" : "§f") + SimChallenge.text(SimChallenge.today()), tx + 26, ty, 0xFFFFFFFF, false);
        String chR = "§b+150 XP";
        Render.text(chR, tx + tw - 10 - Render.width(chR), ty, 0xFFFFFFFF, false);
        Render.text("§8" + Lang.t("Tages-Herausforderung \u00B7 im Simulator starten"), tx + 26, ty + 10, 0xFFFFFFFF, false);

        // The bottom row starts one gap below the 118 px top cards and its height fills the panel
        // down to 14 px above the bottom edge, leaving room for the hint line.
        float by = top + lh + gap, bh = ph - (by - py) - 14;
        Style.card(lx, by, colW, bh, 0);
        // The unlocked count is the number of entries in the "badges" object, not a check over
        // BADGES.
        int unlocked = Career.obj("badges").entrySet().size();
        Render.text("§l" + Lang.t("Abzeichen") + " §8" + unlocked + "/" + Career.BADGES.size(), lx + 10, by + 8, 0xFFFFFFFF, false);
        // Uses 7 columns above 24 badges and 6 otherwise; the cell width splits the column minus
        // padding. With colW ≈ 161.3 and 6 columns, cell ≈ 23.6.
        int cols = Career.BADGES.size() > 24 ? 7 : 6; float cell = (colW - 20) / cols;
        String hover = null;
        for (int i = 0; i < Career.BADGES.size(); i++) {
            Career.Badge b = Career.BADGES.get(i);
            // Column is i % cols and row is i / cols; rows are spaced cell + 2 apart and the
            // circle centre sits half a cell into the slot.
            float cx = lx + 10 + (i % cols) * cell + cell / 2, cy = by + 30 + (i / cols) * (cell + 2) + cell / 2;
            boolean got = Career.has(b.id);
            float r = cell / 2 - 2;
            Render.circle(cx, cy, r, got ? b.color : 0x25FFFFFF);
            // An inner circle 2.5 px smaller is drawn in the badge colour darkened by 35 % toward
            // black, which leaves a coloured ring.
            Render.circle(cx, cy, r - 2.5f, got ? Render.mix(b.color, 0xFF000000, 0.35f) : 0x40000000);
            String ini = b.name.substring(0, 1);
            Render.text((got ? "§f" : "§8") + ini, cx - Render.width(ini) / 2f, cy - 4, 0xFFFFFFFF, false);
            // Hover is a circular test against the badge radius; if circles overlapped, the later
            // badge in the list would win.
            if (Math.hypot(mx - cx, my - cy) < r)
                hover = (got ? "§e" : "§7") + Lang.t(b.name) + " §8\u2013 §7" + Lang.t(b.desc) + (got ? "" : " §8(" + Lang.t("gesperrt") + ")");
        }
        // The Hypixel achievement count is shown as a footer inside the badge card.
        Render.text("§8" + Lang.t("Erfolge (Hypixel):") + " §7" + Achievements.unlockedCount() + "/" + Achievements.total(), lx + 10, by + bh - 14, 0xFFFFFFFF, false);

        float gx = tx, gw = tw;
        Style.card(gx, by, gw, bh, 0);
        // The title follows the chart index: -2 is the focus view, other negative values are the
        // XP chart, and anything else is the drill name plus its raw key.
        String name = chart == -2 ? Lang.t("Wochenfokus") + " §8\u00B7 " + Lang.t("KI-Coach")
                : chart < 0 ? Lang.t("XP der letzten 14 Tage")
                : Lang.t(Career.drillName(Career.base(keys.get(chart)))) + " §8(" + keys.get(chart) + ")";
        Render.text("§l" + name, gx + 10, by + 8, 0xFFFFFFFF, false);
        // Shows a 1-based position: chart + 3 maps -2 to 1, so with 3 keys the counter runs 1/5 to
        // 5/5.
        String nav = "§7\u25C0 \u25B6 §8" + (chart + 3) + "/" + (keys.size() + 2);
        Render.text(nav, gx + gw - 10 - Render.width(nav), by + 8, 0xFFFFFFFF, false);
        // Stores the nav text bounds for the click handler, which pads them 3 px vertically.
        chX = gx + gw - 10 - Render.width(nav); chY = by + 8; chW = Render.width(nav);
        float cx0 = gx + 14, cy0 = by + 26, cw = gw - 28, chh = bh - 50;
        // Hit lists are cleared before drawing so buttons from a previously shown chart stop being
        // clickable.
        drillHits.clear(); focusHits.clear();
        // The focus chart is drawn 4 px wider on each side than the other charts.
        if (chart == -2) drawFocus(cx0 - 4, cy0, cw + 8, chh, mx, my);
        else if (chart < 0) drawXp(cx0, cy0, cw, chh);
        else drawDrill(keys.get(chart), cx0, cy0, cw, chh);
        Render.text("§8" + Lang.t("Esc schlie\u00DFen \u00B7 Klick auf \u25C0 \u25B6 wechselt das Diagramm"), px + 14, py + ph - 12, 0xFFFFFFFF, false);

        // The tooltip is drawn after the chart so it appears above it.
        if (hover != null) {
            float hw2 = Render.width(hover) + 10;
            Render.rounded(mx + 8, my - 14, hw2, 13, 4, 0xF0101820);
            Render.text(hover, mx + 13, my - 11, 0xFFFFFFFF, false);
        }
        // The superclass call runs last, after all custom drawing.
        super.func_73863_a(mx, my, pt);
    }

    /** KI-Wochenfokus als Fortschrittsbalken: Ausgangswert, Ziel und aktueller Wochenschnitt,
     *  darunter die Übungen der Woche. */
    private void drawFocus(float x, float y, float w, float h, int mx, int my) {
        // Week state whose "focus" field decides between the progress bar and the proposal list.
        JsonObject wk = CoachWeek.week();
        // An unknown focus string is treated like no focus, assuming Focus.of returns null for it.
        CoachWeek.Focus f = wk.has("focus") ? CoachWeek.Focus.of(wk.get("focus").getAsString()) : null;
        boolean en = Lang.english();
        if (f == null) {
            // Kein Ziel gewählt: Wochenvorschläge anbieten
            if (wk.has("proposals") && !wk.has("skipped")) drawProposals(wk, x, y, w, mx, my);
            else Render.text("§7" + CoachWeek.lines().get(0), x, y + 4, 0xFFFFFFFF, false);
            return;
        }
        long st = wk.get("start").getAsLong();
        // Only rounds from the week start onward feed the current average.
        List<JsonObject> rs = CoachWeek.rounds(st, Long.MAX_VALUE);
        // A negative now means no rounds yet, as the later now >= 0 checks show; now is then left
        // out of the scale and its marker is not drawn.
        double base = wk.get("base").getAsDouble(), tgt = wk.get("target").getAsDouble(), now = CoachWeek.avg(f, rs);
        Render.text("§f§l" + f.label() + " §r§7" + (en ? "per game" : "pro Runde") + " §8\u00B7 "
                + (en ? "from your last " : "aus deinen letzten ") + wk.get("from").getAsInt() + (en ? " games" : " Runden"),
                x, y, 0xFFFFFFFF, false);
        // The scale covers base, target and, if present, the current average.
        double lo = Math.min(Math.min(base, tgt), now < 0 ? base : now), hi = Math.max(Math.max(base, tgt), now < 0 ? base : now);
        // Adds at least 0.2 or 25 % of the span on each side. For base 2, target 3 and now 2.5,
        // pad is 0.25 and the scale is 1.75 to 3.25.
        double pad = Math.max(0.2, (hi - lo) * 0.25); double l0 = Math.max(0, lo - pad), h0 = hi + pad; // nie negativ zoomen
        float by = y + 26, bw = w;
        Render.rounded(x, by, bw, 8, 4, 0x25FFFFFF);
        // Maps a value to an x position on the bar; when lower is better (!f.higher) it mirrors
        // the mapping, so movement to the right always means improvement. Target 3 on a 1.75 to
        // 3.25 scale gives t ≈ 0.83.
        java.util.function.DoubleFunction<Float> px = v -> {
            double t = (v - l0) / (h0 - l0); if (!f.higher) t = 1 - t; return x + (float) (t * bw);
        };
        float gx = px.apply(tgt);
        // The goal marker is clamped to the bar's right end.
        Render.rounded(Math.min(gx, x + bw) - 1, by - 3, 2, 14, 1, 0xFF22C55E);                // Ziel
        Render.circle(px.apply(base), by + 4, 4, 0xFFF43F5E);                                   // Start
        if (now >= 0) { Render.circle(px.apply(now), by + 4, 5, 0xFFFFFFFF); Render.circle(px.apply(now), by + 4, 3, Style.acc()); }
        String a = "§h\u25CF §7" + (en ? "before " : "vorher ") + "§f" + CoachWeek.num(base);
        String b = "§g\u258C §7" + (en ? "goal " : "Ziel ") + "§f" + CoachWeek.num(tgt);
        // The round count is shown against a fixed 5, e.g. "(3/5)".
        String c = now >= 0 ? "§b\u25CF §7" + (en ? "this week " : "diese Woche ") + "§f" + CoachWeek.num(now) + " §8("
                + rs.size() + "/" + 5 + ")" : "§8" + (en ? "no games this week yet" : "diese Woche noch keine Runde");
        Render.text(a, x, by + 14, 0xFFFFFFFF, false);
        Render.text(b, x + bw - Render.width(b), by + 14, 0xFFFFFFFF, false);
        Render.text(c, x, by + 26, 0xFFFFFFFF, false);
        float dy = by + 42;
        Render.text("§8" + (en ? "This week's drills (click to start)" : "Übungen der Woche (anklicken zum Starten)"), x, dy, 0xFFFFFFFF, false);
        dy += 12; float dx = x;
        for (var e : wk.getAsJsonObject("drills").entrySet()) {
            // Drill counts are capped at 4 for display; a drill counts as done at 4.
            int n = Math.min(4, e.getValue().getAsInt()); boolean ok = n >= 4;
            String t = (ok ? "§g\u2714 " : "§f\u25B6 ") + Lang.t(Career.drillName(e.getKey())) + " §7" + n + "/" + 4;
            float tw = Render.width(t) + 14; boolean hov = mx >= dx && mx < dx + tw && my >= dy && my < dy + 18;
            Render.rounded(dx, dy, tw, 18, 6, ok ? 0x3022C55E : (hov ? Render.withAlpha(Style.acc(), 120) : Render.withAlpha(Style.acc(), 60)));
            Render.text(t, dx + 7, dy + 5, 0xFFFFFFFF, false);
            // Done drills are recorded as well, so clicking one still starts practice.
            drillHits.add(new Object[]{ dx, dy, tw, 18f, e.getKey() });
            // Buttons flow left to right with 6 px gaps and do not wrap.
            dx += tw + 6;
        }
        Render.text("§8" + (en ? "Measured on real games only \u00B7 review next Monday" : "Gemessen nur an echten Runden \u00B7 Rückblick am Montag"), x, dy + 24, 0xFFFFFFFF, false);
    }

    /** Wochenziel-Vorschläge zum Anklicken plus die Option, die Woche zu überspringen. */
    private void drawProposals(JsonObject wk, float x, float y, float w, int mx, int my) {
        boolean en = Lang.english();
        Render.text("§f§l" + (en ? "Your weekly goal" : "Dein Wochenziel") + " §r§7"
                        + (en ? "· pick one of your biggest weaknesses from your last " : "· wähle eine deiner größten Schwächen aus deinen letzten ")
                        + wk.get("from").getAsInt() + (en ? " games" : " Runden"),
                x, y, 0xFFFFFFFF, false);
        float dy = y + 16;
        // Each proposal is a full-width 18 px button on a 21 px pitch; proposals with an unknown
        // focus are skipped and leave no gap.
        for (JsonElement e : wk.getAsJsonArray("proposals")) {
            JsonObject po = e.getAsJsonObject();
            CoachWeek.Focus pf = CoachWeek.Focus.of(po.get("focus").getAsString());
            if (pf == null) continue;
            String t = "§f\u25B6 " + pf.label() + " §7" + CoachWeek.num(po.get("base").getAsDouble())
                    + (en ? " per game" : " pro Runde");
            float tw = w; boolean hov = mx >= x && mx < x + tw && my >= dy && my < dy + 18;
            Render.rounded(x, dy, tw, 18, 6, hov ? Render.withAlpha(Style.acc(), 120) : Render.withAlpha(Style.acc(), 55));
            Render.text(t, x + 7, dy + 5, 0xFFFFFFFF, false);
            // Holds the focus in its own final local for the click Runnable.
            final CoachWeek.Focus chosen = pf;
            focusHits.add(new Object[]{ x, dy, tw, 18f, (Runnable) () -> CoachWeek.choose(chosen) });
            dy += 21;
        }
        // The skip button follows the last proposal, at the y where the loop stopped.
        String skip = "§7\u25B7 " + (en ? "Skip this week (won't count against you)" : "Diese Woche überspringen (zählt nicht negativ)");
        boolean hovSkip = mx >= x && mx < x + w && my >= dy && my < dy + 18;
        Render.rounded(x, dy, w, 18, 6, hovSkip ? 0x30FFFFFF : 0x18FFFFFF);
        Render.text(skip, x + 7, dy + 5, 0xFFFFFFFF, false);
        focusHits.add(new Object[]{ x, dy, w, 18f, (Runnable) CoachWeek::skip });
    }

    private void drawXp(float x, float y, float w, float h) {
        // 14 Tage; fehlende XP-Tage sind 0
        com.google.gson.JsonObject days = Career.obj("days");
        // max starts at 1 so the bar height division stays defined when every day has 0 XP.
        int[] v = new int[14]; String[] labels = new String[14]; int max = 1;
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT);
        java.text.SimpleDateFormat shortF = new java.text.SimpleDateFormat("d.", java.util.Locale.ROOT);
        for (int i = 0; i < 14; i++) {
            // Index 13 is now and index 0 is 13 × 24 h earlier; days are looked up by yyyy-MM-dd
            // keys, and missing keys count as 0.
            java.util.Date d = new java.util.Date(System.currentTimeMillis() - (13 - i) * 86400000L);
            String k = f.format(d);
            v[i] = days.has(k) ? days.get(k).getAsInt() : 0;
            labels[i] = shortF.format(d); max = Math.max(max, v[i]);
        }
        // The width is split into 14 equal slots, each bar inset 2 px on both sides.
        float bw = w / 14f;
        for (int i = 0; i < 14; i++) {
            // Bars scale to the largest day over the height minus 12 px for labels; with max 200
            // and 112 px height, a day of 50 is 25 px tall.
            float bh = (h - 12) * v[i] / (float) max;
            // dezente Basislinie unter jedem Tag
            Render.rect(x + i * bw + 2, y + h - 12 - 0.5f, bw - 4, 0.5f, 0x20FFFFFF);
            if (v[i] > 0) {
                // Today (index 13) uses the full accent colour and earlier days a translucent one;
                // a minimum height of 2 keeps tiny values visible.
                Render.rounded(x + i * bw + 2, y + h - 12 - bh, bw - 4, Math.max(2, bh), 2, i == 13 ? Style.acc() : Render.withAlpha(Style.acc(), 150));
                String s = String.valueOf(v[i]); Render.text("§7" + s, x + i * bw + bw / 2 - Render.width(s) / 2f, y + h - 22 - bh, 0xFFFFFFFF, false);
            }
            // Tages-Label unter dem Balken
            Render.text("§8" + labels[i], x + i * bw + bw / 2 - Render.width(labels[i]) / 2f, y + h - 8, 0xFFFFFFFF, false);
        }
    }

    private void drawDrill(String key, float x, float y, float w, float h) {
        // Each entry is an array whose index 0 is a label string and index 1 the numeric value.
        JsonArray a = Career.obj("results").getAsJsonArray(key);
        // A missing "lower" flag means higher is better.
        boolean lower = Career.obj("lower").has(key) && Career.obj("lower").get(key).getAsBoolean();
        int n = a.size(); double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (var e : a) { double v = e.getAsJsonArray().get(1).getAsDouble(); min = Math.min(min, v); max = Math.max(max, v); }
        // A flat series gets a span of 1 so the later division by (max - min) is not zero.
        if (max - min < 0.001) max = min + 1;
        // Pads 15 % of the span at both ends; values 10 to 20 give a scale of 8.5 to 21.5.
        double pad = (max - min) * 0.15; min -= pad; max += pad;
        float px = 0, py = 0;
        for (int i = 0; i < n; i++) {
            JsonArray p = a.get(i).getAsJsonArray();
            double v = p.get(1).getAsDouble();
            // Points are spread evenly by index, not by date; a single point is centred.
            float ppx = x + (n == 1 ? w / 2 : w * i / (n - 1f));
            // Screen y grows downward, so the value fraction is inverted and 12 px are left free
            // for labels.
            float ppy = (float) (y + (h - 12) * (1 - (v - min) / (max - min)));
            if (i > 0) Render.line(px, py, ppx, ppy, 1.5f, Style.acc());
            px = ppx; py = ppy;
        }
        // Strict comparison keeps the earliest entry when several share the best value.
        double best = lower ? Double.MAX_VALUE : -Double.MAX_VALUE; int bi = 0;
        for (int i = 0; i < n; i++) {
            JsonArray p = a.get(i).getAsJsonArray(); double v = p.get(1).getAsDouble();
            if (lower ? v < best : v > best) { best = v; bi = i; }
            float ppx = x + (n == 1 ? w / 2 : w * i / (n - 1f));
            float ppy = (float) (y + (h - 12) * (1 - (v - min) / (max - min)));
            Render.circle(ppx, ppy, 2.5f, 0xFFFFFFFF);
        }
        JsonArray first = a.get(0).getAsJsonArray(), last = a.get(n - 1).getAsJsonArray();
        // Index-0 labels drop their first five characters, and the first one is drawn at the left
        // edge under the plot.
        Render.text("§8" + first.get(0).getAsString().substring(5), x, y + h - 8, 0xFFFFFFFF, false);
        String l = last.get(0).getAsString().substring(5);
        Render.text("§8" + l, x + w - Render.width(l), y + h - 8, 0xFFFFFFFF, false);
        // Keine Deutung ohne Datenbasis: bei einem Punkt gibt es nichts zu vergleichen
        String hint = "§8" + Lang.t(n < 2 ? "Ab dem zweiten Trainingstag siehst du hier deine Entwicklung" : lower ? "kleiner = besser" : "größer = besser");
        Render.text(hint, x + w - Render.width(hint), y - 2, 0xFFFFFFFF, false);
        // Bestwert als Beschriftung unter dem Plot
        String b = "§6" + Lang.t("Bestwert") + " " + fmt(best, lower) + " §8(" + a.get(bi).getAsJsonArray().get(0).getAsString().substring(5) + ")";
        Render.text(b, x + w / 2 - Render.width(b) / 2f, y + h - 8, 0xFFFFFFFF, false);
    }

    /**
     * For time, uses one decimal with German formatting plus " s" (12.34 becomes "12,3 s");
     * otherwise rounds to a whole number (12.6 becomes "13").
     */
    private static String fmt(double v, boolean time) {
        return time ? String.format(java.util.Locale.GERMANY, "%.1f s", v) : String.valueOf(Math.round(v));
    }

    /**
     * The checks run in order: stat card, player card, chart navigation, drill buttons, focus
     * buttons; the first hit returns, and only a miss reaches the superclass.
     */
    @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
        if (mx >= statX && mx < statX + statW && my >= cardY && my < cardY + 13) { StatCards.profile(); return; }
        if (mx >= cardX && mx < cardX + cardW && my >= cardY && my < cardY + 13) { field_146297_k.func_147108_a(new PlayerCardScreen(this)); return; }
        if (mx >= chX && mx <= chX + chW && my >= chY - 3 && my <= chY + 11) {
            // A click left of the end of the "◀ " prefix pages back; anything further right pages
            // forward.
            boolean left = mx < chX + Render.width("§7\u25C0 ");
            int total = keys.size() + 2;
            // Shifts to 0-based, steps ±1, adds total so the modulo stays non-negative, then
            // shifts back. With 3 keys (total 5), paging back from -2 gives (0 - 1 + 5) % 5 - 2 =
            // 2, the last drill.
            chart = (chart + 2 + (left ? -1 : 1) + total) % total - 2;
            return;
        }
        for (Object[] h : drillHits)
            if (mx >= (float) h[0] && mx < (float) h[0] + (float) h[2] && my >= (float) h[1] && my < (float) h[1] + (float) h[3]) {
                // Starts practice for the drill key stored in the hit entry.
                CoachWeek.practice((String) h[4]); return;
            }
        // Runs the proposal or skip action; the new week state appears on the next frame, which
        // rebuilds the hit lists.
        for (Object[] h : focusHits)
            if (mx >= (float) h[0] && mx < (float) h[0] + (float) h[2] && my >= (float) h[1] && my < (float) h[1] + (float) h[3]) {
                ((Runnable) h[4]).run(); return;
            }
        super.func_73864_a(mx, my, button);
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        // Escape shows the parent screen instead of closing to the game.
        if (key == Keyboard.KEY_ESCAPE) { field_146297_k.func_147108_a(parent); return; }
        super.func_73869_a(c, key);
    }

    /**
     * Returns false, so the screen does not pause the game.
     */
    @Override public boolean func_73868_f() { return false; }

    /** Blättert ein Diagramm weiter. */
    void nextChart() {
        // Pages forward only, with the same wrap: from the last drill index, total - 3, (total) %
        // total - 2 gives -2, the focus view.
        int total = keys.size() + 2;
        chart = (chart + 3) % total - 2;
    }
}
