/*
 * Draws a centered, fading-in window every frame. The left side is a scrollable list of past fight
 * reports, and the right side shows either the selected report's stats and tips or a summary over
 * all fights. Drawing and input share state. Each frame rebuilds the clickable rectangles that
 * mouse clicks are tested against. The wheel and arrow keys only move scroll targets or the
 * selection, which the next frame clamps and animates toward. Content heights measured while
 * drawing set the next frame's scroll limits. Global render settings are restored after every
 * frame and again when the screen closes.
 */
package de.dranetor.client.gui;

import de.dranetor.client.coach.fight.CoachHistory;
import de.dranetor.client.coach.fight.Fight;
import de.dranetor.client.coach.fight.Report;
import de.dranetor.client.coach.fight.Tip;
import de.dranetor.client.coach.hud.CoachCard;
import de.dranetor.client.coach.stats.CoachStats;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.CoachModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Mouse;

/** Combat-coach window: fight history on the left, the selected report on the right. */
public final class CoachScreen extends GuiScreen {

    /**
     * Fixed pixel width of the history column; it is not scaled by the theme size, unlike the
     * window itself.
     */
    private static final int LIST_W = 150;

    private final Anim anim = new Anim();
    /**
     * Captured at construction so the opening fade and slide run once per screen instance.
     */
    private final long openTime = System.currentTimeMillis();

    /** Selected fight index in the history list; -1 = overview. */
    private int selected;

    /**
     * Each scroll axis has three values: the target moved by the wheel, the eased position
     * actually drawn, and the content height measured on the previous frame, which bounds the
     * target.
     */
    private float listScroll, listTarget, listContent;
    private float detailScroll, detailTarget, detailContent;

    /**
     * Window rectangle recomputed every frame; the wheel handler reads wx to decide which column
     * to scroll.
     */
    private float wx, wy, ww, wh;

    /**
     * A clickable rectangle in screen coordinates, paired with the action run when the left button
     * is pressed inside it.
     */
    private static final class Hit {
        final float x, y, w, h;
        final Runnable action;
        Hit(float x, float y, float w, float h, Runnable action) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.action = action;
        }
    }
    /**
     * hits holds the last finished frame's rectangles for click testing, while building collects
     * the current frame's; they are swapped only after drawing ends.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> building = new ArrayList<>();

    /**
     * CoachHistory.get().last() being non-null means the history has at least one report, so index
     * 0 of all() is valid.
     */
    public CoachScreen() {
        // Open on the first fight if there is one, else the overview.
        selected = CoachHistory.get().last() == null ? -1 : 0;
    }

    @Override
    public void func_73866_w_() {
        MenuBlur.start();
    }

    @Override
    public boolean func_73868_f() {
        // Returns false unconditionally.
        return false;
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        anim.frame();
        building.clear();
        try {
            // p rises linearly from 0 to 1 over 170 ms, and ease = 1 - (1 - p)^3 decelerates it:
            // at 85 ms p = 0.5 gives ease = 0.875.
            float p = Math.min(1f, (System.currentTimeMillis() - openTime) / 170f);
            if (!ClientModule.ANIMATIONS.on()) p = 1f;
            float ease = 1f - (1f - p) * (1f - p) * (1f - p);

            Render.radiusScale = Theme.r(1f);
            Render.alpha = 1f;
            // The dim value is multiplied by 2.55 and the ease, so a value of 50 fully opened
            // gives alpha 127 and 100 gives 255.
            Render.rect(0, 0, field_146294_l, field_146295_m,
                    Render.withAlpha(0x000000, (int) (ClientModule.DIM.value() * 2.55 * ease)));

            // Everything drawn after this line fades with the ease, while the backdrop above was
            // drawn at full alpha with its own faded color.
            Render.alpha = ease;
            float size = Theme.size();
            // The window is capped at 540×330 times the theme size and keeps at least an 8 px
            // margin on each side. During opening it also starts 12 px lower and slides up.
            ww = Math.min(540 * size, field_146294_l - 16);
            wh = Math.min(330 * size, field_146295_m - 16);
            wx = (field_146294_l - ww) / 2f;
            wy = (field_146295_m - wh) / 2f + (1f - ease) * 12f;

            Render.shadow(wx, wy, ww, wh, 10, 8, 120);
            Render.rounded(wx, wy, ww, wh, 10, Theme.bg());

            drawList(mx, my);
            drawDetail(mx, my);
        } catch (Throwable t) {
            BwLog.LOG.error("Fehler im Coach-Fenster", t);
        } finally {
            // Restore global render state unconditionally — a mid-draw throw must never
            // leak radiusScale/alpha/scissor into unrelated screens.
            Render.resetScissor();
            Render.alpha = 1f;
            Render.radiusScale = 1f;
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            hits.clear();
            // The swap happens in finally, so even a frame that threw still replaces the clickable
            // areas with whatever it managed to register.
            hits.addAll(building);
        }
    }

    // History list ---------------------------------------------------------------

    private void drawList(int mx, int my) {
        Render.rounded(wx, wy, LIST_W, wh, 10, Theme.sidebar());
        // Square strip over the rounded sidebar's right edge so only its left corners stay rounded
        // where it meets the divider.
        Render.rect(wx + LIST_W - 10, wy, 10, wh, Theme.sidebar());
        Render.rect(wx + LIST_W, wy, 1, wh, Theme.line());

        // header
        Render.rounded(wx + 12, wy + 12, 18, 18, 5, Theme.accent(), Theme.accent2());
        Icons.draw("sword", wx + 16, wy + 16, 10, Style.onAcc());
        Render.text("§l" + Lang.tr("Kampf-Coach", "Combat coach"), wx + 36, wy + 13, 0xFFF4F6FB);
        Render.text(Lang.tr("Deine Kämpfe", "Your fights"), wx + 36, wy + 22, 0xFFB4BCCB);

        List<Report> reports = CoachHistory.get().all();
        float top = wy + 40, h = wh - 52;
        // The clamp uses listContent from the previous frame: the target is kept between 0 and
        // content height minus visible height, or 0 when everything fits.
        listTarget = Math.max(0, Math.min(Math.max(0, listContent - h), listTarget));
        listScroll = anim.to("ls", listTarget, 18f);

        Render.pushScissor(wx, top, LIST_W, h);
        // Rows are laid out from the scrolled origin; start records it so the total content height
        // can be measured afterwards.
        float y = top - listScroll;
        float start = y;

        // overview entry
        y = listItem(-1, "§f" + Lang.tr("Übersicht", "Overview"),
                "§7" + Lang.tr("Alle Kämpfe & häufigste Fehler", "All fights & most common mistakes"),
                -1, y, mx, my, top, h);
        y += 4;

        if (reports.isEmpty()) {
            Render.text("§7" + Lang.tr("Noch keine Kämpfe", "No fights yet"), wx + 14, y + 4, 0xFFA3ACBC);
            y += 16;
        }
        for (int i = 0; i < reports.size(); i++) {
            Report r = reports.get(i);
            String sub = r.fight.result.label + " §8· " + ago(r.time);
            // The list index i is what clicking stores in selected, so it must match the order of
            // CoachHistory.get().all() that drawDetail indexes.
            y = listItem(i, "§f" + Render.trim(r.fight.opponentName, 90), sub, r.grade, y, mx, my, top, h);
        }
        listContent = y - start;
        Render.popScissor();

        Render.text("§8" + Lang.tr("ESC schließt", "ESC closes"), wx + 14, wy + wh - 13, 0xFFA3ACBC);
    }

    /** One list row; {@code grade} -1 = overview row without grade badge. */
    private float listItem(int index, String title, String sub, int grade, float y,
                           int mx, int my, float top, float h) {
        float x = wx + 8, w = LIST_W - 16, ih = 26;
        // Hover also requires the pointer inside the scissor band, so rows scrolled out of view
        // cannot highlight.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + ih
                && my >= top && my < top + h;
        boolean sel = selected == index;
        // Animation keys include the row index, so each row fades its own hover and selection
        // highlight independently.
        float hv = anim.to("li.h." + index, hover ? 1f : 0f, 16f);
        float sv = anim.to("li.s." + index, sel ? 1f : 0f, 14f);
        // When both apply, the selection highlight replaces the hover tint.
        if (sv > 0.01f) {
            Render.rounded(x, y, w, ih, 6,
                    Render.withAlpha(Theme.accent(), (int) (45 * sv)),
                    Render.withAlpha(Theme.accent2(), (int) (12 * sv)));
            Render.rounded(x, y + 6, 3, ih - 12, 1.5f,
                    Render.withAlpha(Theme.accent(), (int) (255 * sv)));
        } else if (hv > 0.01f) {
            Render.rounded(x, y, w, ih, 6, Render.withAlpha(0xFFFFFFFF, (int) (12 * hv)));
        }

        float tx = x + 9;
        if (grade >= 0) {
            int col = CoachCard.gradeColor(grade);
            Render.rounded(x + 7, y + 5, 16, 16, 4, Render.withAlpha(col, 55));
            Render.textCentered("§l" + Report.GRADES[grade], x + 15.5f, y + 9, col);
            // With a badge the text shifts right from x + 9 to x + 29 to clear the 16 px square.
            tx = x + 29;
        }
        Render.text(title, tx, y + 4, 0xFFF4F6FB);
        // The subtitle is trimmed to the row width minus the text offset and 4 px padding.
        Render.text(Render.trim(sub, (int) (w - (tx - x) - 4)), tx, y + 14, 0xFFB4BCCB);

        // Only rows at least partly visible register a hit, clipped to the scissor band. A 26 px
        // row starting 10 px above top gets a 16 px hit from top down.
        if (y + ih > top && y < top + h)
            building.add(new Hit(x, Math.max(y, top), w,
                    Math.min(y + ih, top + h) - Math.max(y, top),
                    () -> { selected = index; detailTarget = 0; anim.set("ds", 0); }));
        // Rows advance by 29 px: 26 px height plus a 3 px gap.
        return y + ih + 3;
    }

    // Detail (scrolled) ----------------------------------------------------------

    private void drawDetail(int mx, int my) {
        float x = wx + LIST_W + 16, top = wy + 12, w = ww - LIST_W - 32, h = wh - 24;
        // Like the list, this clamps against the detail height measured on the previous frame.
        detailTarget = Math.max(0, Math.min(Math.max(0, detailContent - h), detailTarget));
        detailScroll = anim.to("ds", detailTarget, 18f);

        Render.pushScissor(x - 4, top, w + 8, h);
        float y = top - detailScroll;
        float start = y;

        List<Report> reports = CoachHistory.get().all();
        // An out-of-range selection, such as an index past a shrunken history, falls back to the
        // overview.
        if (selected >= 0 && selected < reports.size()) y = drawReport(reports.get(selected), x, y, w);
        else y = drawOverview(x, y, w);
        // Adds 6 px so the last card is not flush with the bottom edge when fully scrolled.
        detailContent = y - start + 6;

        Render.popScissor();

        // scrollbar
        if (detailContent > h + 1) {
            float max = detailContent - h;
            // The thumb is proportional to visible/content height with a 20 px minimum: h = 300
            // and content = 600 give 150 px, which then travels from top to top + 150 as scroll
            // goes 0 to max.
            float th = Math.max(20, h * h / detailContent);
            float ty = top + (h - th) * (max <= 0 ? 0 : detailScroll / max);
            Render.rounded(wx + ww - 8, top, 3, h, 1.5f, Render.withAlpha(0xFFFFFFFF, 10));
            Render.rounded(wx + ww - 8, ty, 3, th, 1.5f, Render.withAlpha(Theme.accent(), 170));
        }
    }

    private float drawReport(Report r, float x, float y, float w) {
        Fight f = r.fight;
        int col = CoachCard.gradeColor(r.grade);

        // grade badge + headline
        Render.rounded(x, y, 40, 40, 8, Render.withAlpha(col, 50));
        Render.textScaled("§l" + Report.GRADES[r.grade], x + 13, y + 10, 2.4f, col);
        Render.textScaled("§lvs " + f.opponentName, x + 50, y + 3, 1.3f, 0xFFF4F6FB);
        Render.text(f.result.label + " §8· §7" + Report.dec1(f.durationMs() / 1000.0) + " s §8· §c❤ "
                        + "§7" + Report.hearts(f.healthStart) + " → " + Report.hearts(f.healthEnd),
                x + 50, y + 18, 0xFFB4BCCB);
        Render.text("§7Note: " + Report.GRADE_COL[r.grade] + Report.GRADE_TEXT[r.grade]
                + " §8(" + r.points + "/100)", x + 50, y + 29, 0xFFB4BCCB);
        y += 50;

        // stat bars
        double acc = f.accuracy();
        y = bar("Trefferquote", "Wie viele Klicks den Gegner getroffen haben",
                acc < 0 ? 0 : acc, acc < 0 ? "–" : Report.pct(acc), x, y, w);
        double sprint = f.hitsGiven == 0 ? 0 : (double) f.hitsSprinting / f.hitsGiven;
        y = bar("Treffer im Sprint", "Nur Sprint-Treffer stoßen den Gegner weit weg",
                sprint, f.hitsGiven == 0 ? "–" : Report.pct(sprint), x, y, w);
        y = splitBar(f.hitsGiven, f.hitsTaken, x, y, w);
        // The combo bar is full at 6 hits; 3 hits fills half.
        y = bar("Beste Combo", "Treffer hintereinander, ohne selbst getroffen zu werden",
                Math.min(1, f.bestCombo / 6.0), String.valueOf(f.bestCombo), x, y, w);
        double jr = f.jumpResetShare();
        // The jump-reset bar is drawn only when the share is non-negative; otherwise the row is
        // omitted.
        if (jr >= 0)
            y = bar("Jump-Resets", "Treffer am Boden, die du mit einem Sprung abgefedert hast",
                    jr, f.jumpResets + "/" + f.jumpResetChances, x, y, w);
        y += 6;

        // strengths
        if (!r.strengths.isEmpty()) {
            Render.text("§lWas gut lief", x, y, 0xFFF4F6FB);
            y += 13;
            // The first strength is the card title and the rest are joined on one text line; a
            // single strength leaves the body empty.
            y = card(r.strengths.get(0), r.strengths.size() > 1
                    ? String.join("  ·  ", r.strengths.subList(1, r.strengths.size())) : "",
                    null, null, x, y, w, 0xFF4ADE80);
        }

        // findings
        Render.text("§lWas du verbessern kannst", x, y, 0xFFF4F6FB);
        y += 13;
        // With no findings a placeholder card is shown, using the praise text when the grade index
        // is 0 or 1.
        if (r.findings.isEmpty())
            y = card(r.grade <= 1 ? "Starker Kampf!" : "Keine klaren Fehler",
                    r.grade <= 1 ? "Sprint, Abstand und Treffer haben gepasst."
                            : "Der Gegner war hier einfach stärker oder hatte bessere Ausrüstung.",
                    null, null, x, y, w, 0xFF4ADE80);
        int n = 1;
        for (Report.Finding fd : r.findings)
            y = card(n++ + ". " + fd.tip.title, fd.what, fd.tip.why, fd.tip.how, x, y, w,
                    Theme.accent());
        return y;
    }

    private float drawOverview(float x, float y, float w) {
        CoachStats.Data d = CoachStats.get();
        Render.textScaled("§l" + Lang.tr("Übersicht", "Overview"), x, y + 2, 1.4f, 0xFFF4F6FB);
        y += 20;
        // Returning early here also keeps the later per-fight combo average from dividing by zero.
        if (d.fights == 0) {
            Render.text("§7" + Lang.tr("Noch keine ausgewerteten Kämpfe.", "No fights analyzed yet."),
                    x, y, 0xFFB4BCCB);
            Render.text("§7" + Lang.tr("Kämpf eine Runde – danach findest du hier jede Auswertung.",
                            "Fight a round – you'll find every analysis here afterwards."),
                    x, y + 11, 0xFFB4BCCB);
            return y + 24;
        }
        int decided = d.wins + d.losses;
        // Win rate ignores fights that are neither wins nor losses: 3 wins and 1 loss give 75%
        // regardless of other fights.
        String quote = decided == 0 ? "–" : Math.round(d.wins * 100.0 / decided) + "%";
        Render.text("§7" + Lang.tr("Kämpfe", "Fights") + " §f" + d.fights + " §8· §7"
                        + Lang.tr("Siege", "Wins") + " §g" + d.wins + " §8· §7"
                        + Lang.tr("Niederlagen", "Losses") + " §h" + d.losses + " §8· §7"
                        + Lang.tr("Siegquote", "Win rate") + " §f" + quote,
                x, y, 0xFFF4F6FB);
        y += 14;
        // Hit rate is (clicks − missed clicks) / clicks; with no clicks the bar is empty and shows
        // a dash.
        double acc = d.clicks == 0 ? 0 : (double) (d.clicks - d.missClicks) / d.clicks;
        y = bar(Lang.tr("Ø Trefferquote", "Avg. hit rate"), Lang.tr("Über alle Kämpfe", "Over all fights"),
                acc, d.clicks == 0 ? "–" : Report.pct(acc), x, y, w);
        double sprint = d.hitsGiven == 0 ? 0 : (double) d.hitsSprinting / d.hitsGiven;
        y = bar(Lang.tr("Ø Treffer im Sprint", "Avg. sprint hits"), Lang.tr("Über alle Kämpfe", "Over all fights"),
                sprint, d.hitsGiven == 0 ? "–" : Report.pct(sprint), x, y, w);
        double combo = (double) d.bestComboSum / d.fights;
        y = bar(Lang.tr("Ø beste Combo", "Avg. best combo"), Lang.tr("Pro Kampf", "Per fight"),
                Math.min(1, combo / 6.0), Report.dec1(combo), x, y, w);
        y += 6;

        Render.text("§l" + Lang.tr("Deine häufigsten Fehler", "Your most common mistakes"), x, y, 0xFFF4F6FB);
        y += 13;
        List<Map.Entry<String, Integer>> top = new ArrayList<>(d.tipCounts.entrySet());
        // Sorted by count descending so the most frequent mistakes come first.
        top.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        int shown = 0;
        for (Map.Entry<String, Integer> e : top) {
            Tip t = Tip.byKey(e.getKey());
            // Unknown tip keys and non-positive counts are skipped, and after three cards the rest
            // are skipped too.
            if (t == null || e.getValue() <= 0 || shown >= 3) continue;
            shown++;
            y = card(shown + ". " + t.title,
                    "In " + e.getValue() + " von " + d.fights + " Kämpfen erkannt.",
                    t.why, t.how, x, y, w, Theme.accent());
        }
        // The fallback card appears whenever nothing qualified, including when every key was
        // unknown.
        if (shown == 0)
            y = card("Keine wiederkehrenden Fehler", "Bisher wurde kein Fehler mehrfach erkannt.",
                    null, null, x, y, w, 0xFF4ADE80);
        return y;
    }

    // Components -----------------------------------------------------------------

    private float bar(String label, String hint, double frac, String value, float x, float y, float w) {
        Render.text(label, x, y, 0xFFE2E6EE);
        Render.text("§8" + hint, x + Render.width(label) + 6, y, 0xFFA3ACBC);
        Render.text(value, x + w - Render.width(value), y, 0xFFF4F6FB);
        // The animation key combines label and selection, so each report's bar keeps its own eased
        // fill. The fraction is clamped to 0..1 first.
        float f = anim.to("bar." + label + selected, (float) Math.max(0, Math.min(1, frac)), 10f);
        Render.rounded(x, y + 11, w, 5, 2.5f, Theme.off());
        // The fill never drops below 5 px so its rounded ends still render at 0%.
        Render.rounded(x, y + 11, Math.max(5, w * f), 5, 2.5f, Theme.accent(), Theme.accent2());
        return y + 22;
    }

    private float splitBar(int given, int taken, float x, float y, float w) {
        Render.text("Treffer gegeben : bekommen", x, y, 0xFFE2E6EE);
        String v = "§g" + given + " §8: §h" + taken;
        Render.text(v, x + w - Render.width(v), y, 0xFFF4F6FB);
        // Using at least 1 as the total avoids dividing by zero; 0:0 gives a green share of 0,
        // leaving only the 5 px minimum green.
        int total = Math.max(1, given + taken);
        float g = anim.to("split" + selected, (float) given / total, 10f);
        Render.rounded(x, y + 11, w, 5, 2.5f, 0xFFEF4444);
        Render.rounded(x, y + 11, Math.max(5, w * g), 5, 2.5f, 0xFF22C55E);
        return y + 22;
    }

    /**
     * Card height is 20 px for the title, 10 px per wrapped line, 4 px per blank separator and 4
     * px padding. Two lines, a separator and one line give 48 px, and the next element starts 6 px
     * lower.
     */
    private float card(String title, String what, String why, String how, float x, float y,
                       float w, int accent) {
        List<String> lines = new ArrayList<>();
        int tw = (int) w - 20;
        wrap(lines, "§f" + what, tw);
        // A blank entry separates each optional section; it counts 4 px instead of a full line and
        // is skipped when drawing.
        if (why != null) { lines.add(""); wrap(lines, "§8Warum wichtig: §7" + why, tw); }
        if (how != null) { lines.add(""); wrap(lines, "§gSo geht's: §f" + how, tw); }

        float used = 0;
        for (String l : lines) used += l.isEmpty() ? 4 : 10;
        float h = 20 + used + 4;
        Theme.box(x, y, w, h, 7, Theme.card());
        Render.rounded(x, y + 6, 2.5f, h - 12, 1.25f, accent);
        Render.text("§l" + title, x + 10, y + 6, Render.mix(accent, 0xFFFFFFFF, 0.35f));
        float ly = y + 19;
        for (String l : lines) {
            if (!l.isEmpty()) Render.text(l, x + 10, ly, 0xFFF4F6FB);
            ly += l.isEmpty() ? 4 : 10;
        }
        return y + h + 6;
    }

    /**
     * Splits text into lines that fit the width using the shared font renderer and appends them to
     * out.
     */
    private static void wrap(List<String> out, String text, int width) {
        @SuppressWarnings("unchecked")
        List<String> parts = Render.font().func_78271_c(text, width);
        out.addAll(parts);
    }

    /**
     * Whole-second age, truncated: 59 s gives "just now", 125 s gives 2 min, 7300 s gives 2 h.
     */
    private static String ago(long t) {
        long s = (System.currentTimeMillis() - t) / 1000;
        if (s < 60) return Lang.tr("gerade eben", "just now");
        if (s < 3600) return Lang.tr("vor " + s / 60 + " min", s / 60 + " min ago");
        return Lang.tr("vor " + s / 3600 + " h", s / 3600 + " h ago");
    }

    // Input ----------------------------------------------------------------------

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // Only button 0 is handled.
        if (button != 0) return;
        // Checked from last to first so the most recently drawn rectangle wins where two overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                h.action.run();
                return;
            }
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        // The raw mouse X is rescaled by screen width over display width to match the coordinates
        // wx was computed in.
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        // Each wheel notch moves the target by 30 px regardless of magnitude; the sign is inverted
        // so scrolling up moves content up. The next frame clamps the result.
        float d = -Math.signum(wheel) * 30f;
        if (mx < wx + LIST_W) listTarget += d;
        else detailTarget += d;
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Key code 1 is Escape; the coach module's open key also closes the screen.
        if (key == 1 || key == CoachModule.OPEN_KEY.func_151463_i()) {
            field_146297_k.func_147108_a(null);
        } else if (key == org.lwjgl.input.Keyboard.KEY_DOWN || key == org.lwjgl.input.Keyboard.KEY_UP) {
            int n = CoachHistory.get().all().size();
            // Selection steps within -1 (overview) to the last index. With no reports n − 1 is -1,
            // so it stays on the overview.
            selected = Math.max(-1, Math.min(n - 1, selected + (key == org.lwjgl.input.Keyboard.KEY_DOWN ? 1 : -1)));
            // Only the target is reset here, so the detail view scrolls back smoothly instead of
            // jumping as a click does.
            detailTarget = 0;
        }
    }

    @Override
    public void func_146281_b() {
        MenuBlur.stop();
        // Repeats the per-frame cleanup so no scissor, alpha or radius scale outlives this screen.
        Render.resetScissor();
        Render.alpha = 1f;
        Render.radiusScale = 1f;
    }

}
