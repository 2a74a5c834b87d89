/*
 * Draws a detail panel for one GameEvents.Def: a header with status, countdown and point total, a
 * level path with reward dots, and three cards for the daily task, point sources and the community
 * goal. func_73866_w_ computes the centred panel rectangle and the buttons, and func_73863_a lays
 * out every frame from that rectangle. Buttons 0 to 2 return to the parent, open
 * EventCalendarScreen or open AdventScreen, and the last two get this screen as their parent. The
 * drawing pass also stores the honor button's rectangle in honorX/Y/W, which the mouse handler
 * tests on the next click before calling GameEvents.confirmHonor.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.GameEvents;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Detailseite für ein Event. */
public final class GameEventScreen extends GuiScreen {

    /**
     * ARGB colours with full alpha: BG fills the whole panel and CARD fills the inner cards.
     */
    private static final int BG = 0xFF0B1220, CARD = 0xFF121C2E;

    private final GuiScreen parent;
    private final GameEvents.Def ev;
    /**
     * Start time for the opening animation: func_73863_a scales its progress bars by a factor that
     * rises from 0 to 1 over the first 250 ms after construction.
     */
    private final long openedAt = System.currentTimeMillis();
    private int px, py, pw, ph;
    /**
     * Hit box of the honor button, written while drawing. honorW of 0 means no button is shown,
     * and the click handler checks that first.
     */
    private float honorX, honorY, honorW;

    public GameEventScreen(GuiScreen parent, GameEvents.Def ev) { this.parent = parent; this.ev = ev; }

    /**
     * Every visible string goes through this, giving English when Lang.english() is true and
     * German otherwise.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public boolean func_73868_f() { return false; }

    @Override @SuppressWarnings("unchecked") public void func_73866_w_() {
        // The panel is the available size minus margins of 20 and 16, capped at 600 by 330, and
        // then centred. For example, 500 wide gives pw 480 and px 10.
        pw = Math.min(field_146294_l - 20, 600);
        ph = Math.min(field_146295_m - 16, 330);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        // Clearing first means that running the layout again replaces the buttons instead of
        // adding duplicates.
        field_146292_n.clear();
        // Buttons are placed leftwards from the panel's right edge, and their ids are the ones
        // func_146284_a switches on.
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
        field_146292_n.add(new RoundButton(1, px + pw - 168, py + 8, 84, 20, tr("Kalender", "Calendar")));
        // The advent button exists only when the event has doors, so id 2 can only arrive in that
        // case.
        if (!ev.doors.isEmpty())
            field_146292_n.add(new RoundButton(2, px + pw - 280, py + 8, 106, 20, tr("Adventskalender", "Advent calendar")));
    }

    @Override protected void func_146284_a(GuiButton b) {
        // Id 0 returns to the stored parent. The calendar and advent screens receive this screen,
        // so leaving them comes back here.
        if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (b.field_146127_k == 1) field_146297_k.func_147108_a(new EventCalendarScreen(this));
        else if (b.field_146127_k == 2) field_146297_k.func_147108_a(new AdventScreen(this, ev));
    }

    @Override protected void func_73869_a(char c, int k) throws IOException {
        // Key code 1 leaves to the parent, the same as the back button.
        if (k == 1) field_146297_k.func_147108_a(parent);
    }

    @Override protected void func_73864_a(int mx, int my, int b) throws IOException {
        // super runs first so that ordinary button clicks are still handled. The box is the one
        // drawn on the last frame, 14 px tall as drawn.
        super.func_73864_a(mx, my, b);
        if (honorW > 0 && mx >= honorX && mx <= honorX + honorW && my >= honorY && my <= honorY + 14) {
            GameEvents.confirmHonor(ev);
            field_146297_k.field_71439_g.func_85030_a("random.orb", 0.6F, 1.3F);
        }
    }

    private String status() {
        // There are three cases: running shows the days left and the date range, over shows that
        // rewards stay, and otherwise it shows the start range. The English prefix is empty,
        // giving "12 days left · range".
        if (GameEvents.running(ev)) return tr("Noch ", "") + GameEvents.daysLeft(ev) + tr(" Tage · ", " days left · ") + GameEvents.range(ev);
        return GameEvents.over(ev) ? tr("Vorbei – deine Belohnungen bleiben", "Over – your rewards stay")
                                   : tr("Startet: ", "Starts: ") + GameEvents.range(ev);
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        // At 125 ms after opening this is 0.5, so the animated bars draw at half their length.
        float fade = Math.min(1f, (System.currentTimeMillis() - openedAt) / 250f);
        int accent = ev.color, accent2 = ev.color2;

        // Hintergrund + Karte + Header
        Render.rect(0, 0, field_146294_l, field_146295_m, 0xAA03060C);
        Render.shadow(px, py, pw, ph, 12, 16, 120);
        Render.rounded(px, py, pw, ph, 12, BG);
        Render.rounded(px, py, pw, 3, 1.5f, accent);
        Render.textScaledShadow("§l" + ev.name(), px + 14, py + 12, 1.4f, 0xFFFFFFFF);
        Render.text("§7" + status(), px + 14, py + 32, 0xFFFFFFFF, false);
        Render.text("§8" + ev.subtitle(), px + 14, py + 45, 0xFFFFFFFF, false);

        // A negative value hides the countdown. Otherwise seconds become minutes:seconds, so 125
        // gives "02:05", unless fireworks is true, which replaces the countdown with the greeting.
        long cd = GameEvents.countdownSeconds(ev);
        if (cd >= 0) {
            String s = GameEvents.fireworks(ev) ? "§e§l" + tr("Frohes neues Jahr!", "Happy New Year!")
                    : "§f§l" + ev.countdownName() + " §b" + String.format("%02d:%02d", cd / 60, cd % 60);
            // The text's right edge sits 300 px left of the panel's right edge. The width is
            // multiplied by 1.1 to match the render scale.
            Render.textScaledShadow(s, px + pw - 300 - Render.width(s) * 1.1f, py + 36, 1.1f, 0xFFFFFFFF);
        }
        int lvl = GameEvents.level(ev);
        int pts = GameEvents.points(ev);
        String pl = "§b§l" + ev.pts(pts);
        // Right-aligned 14 px from the panel edge, with the width scaled by 1.2 like the text.
        Render.textScaledShadow(pl, px + pw - 14 - Render.width(pl) * 1.2f, py + 34, 1.2f, 0xFFFFFFFF);

        // ===== Event-Pfad =====
        float bx = px + 12, by = py + 62, bw = pw - 24, bh = 96;
        Render.rounded(bx, by, bw, bh, 10, CARD);
        String title = GameEvents.title(ev);
        Render.text("§l" + ev.passName() + " §r§b" + tr("Stufe ", "Level ") + lvl + "§7/" + ev.levels
                + (title.isEmpty() ? "" : " §8· §e" + title), bx + 12, by + 10, 0xFFFFFFFF, false);
        // Points gained inside the current level. pts 230 with perLevel 100 gives 30. At the top
        // level it is pinned to perLevel.
        int into = lvl >= ev.levels ? ev.perLevel : pts % ev.perLevel;
        String need = lvl >= ev.levels ? tr("Alles freigeschaltet!", "All unlocked!")
                : into + " / " + ev.perLevel + tr(" bis Stufe ", " to level ") + (lvl + 1);
        Render.text("§7" + need, bx + bw - 12 - Render.width(need), by + 10, 0xFFFFFFFF, false);

        // Pfadlinie mit Stufen-Punkten
        float lx = bx + 24, lw = bw - 48, ly = by + 42;
        Render.rounded(lx, ly - 2, lw, 4, 2, 0xFF1E293B);
        // Path fill is (lvl + into/perLevel)/levels, capped at 1. lvl 2, into 30, perLevel 100 and
        // levels 10 give 0.23. No levels gives 0.
        float done = ev.levels == 0 ? 0 : Math.min(1f, (lvl + (lvl >= ev.levels ? 0f : (float) into / ev.perLevel)) / ev.levels);
        Render.rounded(lx, ly - 2, lw * done * fade, 4, 2, accent);
        String hover = null;
        for (int i = 1; i <= ev.levels; i++) {
            // Dot i sits at i/levels along the line, so the last level is at the right end and no
            // dot marks the start.
            float cx = lx + lw * i / ev.levels;
            boolean got = lvl >= i;
            GameEvents.Reward r = ev.rewardAt(i);
            Render.circle(cx, ly, 8.5f, 0xFF070B14);
            // A reached level uses accent, an unreached level with a reward uses slate, and a
            // level without a reward uses a darker tone.
            Render.circle(cx, ly, 7f, got ? accent : (r != null ? 0xFF334155 : 0xFF1E293B));
            Render.textCentered((got ? "§0" : (r != null ? "§f" : "§8")) + i, cx, ly - 3.5f, 0xFFFFFFFF);
            // The hover zone is 9 by 10 px around each dot. A later dot overwrites an earlier
            // match, and the tooltip is drawn after everything else.
            if (Math.abs(mx - cx) < 9 && Math.abs(my - ly) < 10)
                hover = (got ? "§g✔ " : "§7") + tr("Stufe ", "Level ") + i + ": §f" + (r == null ? tr("–", "–") : r.text());
        }
        // Nächste Belohnung
        GameEvents.Reward nextR = null;
        // Finds the first level above lvl that has a reward, stopping once one is found. null
        // means no rewards remain.
        for (int i = lvl + 1; i <= ev.levels && nextR == null; i++) nextR = ev.rewardAt(i);
        Render.text(nextR == null ? "§g" + tr("Alle Belohnungen freigeschaltet!", "All rewards unlocked!")
                : "§7" + tr("Nächste Belohnung (Stufe ", "Next reward (level ") + nextR.level + "): §f" + nextR.text(),
                bx + 12, by + 60, 0xFFFFFFFF, false);
        Render.text("§8" + tr("Belohnungen bleiben nach dem Event und kommen nächstes Jahr wieder.",
                "Rewards stay after the event and return next year."), bx + 12, by + 76, 0xFFFFFFFF, false);

        // ===== Karten: Tagesaufgabe · So gibt's Punkte · Community =====
        float cy = by + bh + 10, cw = (bw - 20) / 3f, ch = py + ph - 12 - cy;

        GameEvents.Task t = GameEvents.task(ev);
        boolean tDone = GameEvents.taskDone(ev);
        float x0 = bx;
        Render.rounded(x0, cy, cw, ch, 10, tDone ? 0xFF10261C : CARD);
        Render.rounded(x0, cy + 10, 3, ch - 20, 1.5f, tDone ? 0xFF22C55E : accent);
        Render.text("§8" + tr("HEUTE · FREIWILLIG", "TODAY · OPTIONAL"), x0 + 12, cy + 10, 0xFFFFFFFF, false);
        // Reset every frame so the click box vanishes whenever the honor button below is not
        // drawn.
        honorW = 0;
        if (t == null || !GameEvents.running(ev)) {
            Render.text("§7" + tr("Gibt es, solange das Event läuft.", "Available while the event runs."), x0 + 12, cy + 26, 0xFFFFFFFF, false);
        } else {
            Render.text("§l" + t.name(), x0 + 12, cy + 24, 0xFFFFFFFF, false);
            // The description is wrapped to the card width minus padding, and at most three lines
            // are shown.
            List<String> lines = Render.font().func_78271_c(t.text(), (int) cw - 24);
            for (int l = 0; l < Math.min(3, lines.size()); l++)
                Render.text("§7" + lines.get(l), x0 + 12, cy + 38 + l * 11, 0xFFFFFFFF, false);
            float pb = cy + ch - 30;
            // Honor tasks show a tick-off button instead of a progress bar until they are done.
            // After that they fall through to the bar branch, which shows the done mark.
            if (t.honor() && !tDone) {
                honorX = x0 + 12;
                honorY = pb - 2;
                honorW = cw - 24;
                boolean hov = mx >= honorX && mx <= honorX + honorW && my >= honorY && my <= honorY + 14;
                Render.rounded(honorX, honorY, honorW, 14, 4, hov ? accent : 0xFF1E293B);
                Render.textCentered((hov ? "§0" : "§f") + tr("Geschafft – abhaken", "Done – tick it off"),
                        honorX + honorW / 2f, honorY + 3, 0xFFFFFFFF);
            } else {
                int p = GameEvents.taskProgress(ev);
                Render.rounded(x0 + 12, pb, cw - 24, 5, 2.5f, 0xFF1E293B);
                // The bar covers p/target of the inner width. Math.max(1, ...) keeps a target of 0
                // from dividing by zero.
                Render.rounded(x0 + 12, pb, (cw - 24) * p / Math.max(1, t.target) * fade, 5, 2.5f,
                        tDone ? 0xFF22C55E : accent);
                Render.text(tDone ? "§g✔ " + tr("Geschafft", "Done") : "§7" + p + " / " + t.target,
                        x0 + 12, pb + 10, 0xFFFFFFFF, false);
            }
            // The bonus label is always the points text for 5.
            String bonus = "§b+" + ev.pts(5);
            Render.text(bonus, x0 + cw - 12 - Render.width(bonus), cy + ch - 20, 0xFFFFFFFF, false);
        }

        float x1 = bx + cw + 10;
        Render.rounded(x1, cy, cw, ch, 10, CARD);
        Render.text("§8" + tr("SO GIBT ES PUNKTE", "HOW TO EARN"), x1 + 12, cy + 10, 0xFFFFFFFF, false);
        List<String[]> how = ev.howTo();
        // Each howTo entry puts its label from [0] on the left and its value from [1]
        // right-aligned, 12 px per row.
        for (int i = 0; i < how.size(); i++) {
            float ry = cy + 24 + i * 12;
            Render.text("§f" + how.get(i)[0], x1 + 12, ry, 0xFFFFFFFF, false);
            String v = "§b" + how.get(i)[1];
            Render.text(v, x1 + cw - 12 - Render.width(v), ry, 0xFFFFFFFF, false);
        }
        Render.text("§8" + tr("Bis 5 Runden/Tag · Simulator halb", "Up to 5 games/day · sim half"),
                x1 + 12, cy + ch - 16, 0xFFFFFFFF, false);

        // cw is (bw - 20)/3, which leaves two 10 px gaps, so the third card starts two widths plus
        // two gaps from bx.
        float x2 = bx + 2 * (cw + 10);
        Render.rounded(x2, cy, cw, ch, 10, CARD);
        Render.text("§8" + tr("GEMEINSAM", "TOGETHER"), x2 + 12, cy + 10, 0xFFFFFFFF, false);
        if (ev.communityGoal > 0) {
            List<String> lines = Render.font().func_78271_c(ev.communityText(), (int) cw - 24);
            for (int l = 0; l < Math.min(2, lines.size()); l++)
                Render.text("§f" + lines.get(l), x2 + 12, cy + 24 + l * 11, 0xFFFFFFFF, false);
            long tot = GameEvents.communityTotal(ev);
            // A negative total means not yet loaded, which gives an empty bar and the loading
            // text. Otherwise 7500 of 10000 fills 0.75, capped at 1.
            float fill = tot < 0 ? 0 : Math.min(1f, (float) tot / ev.communityGoal);
            float pb = cy + ch - 42;
            Render.rounded(x2 + 12, pb, cw - 24, 8, 4, 0xFF1E293B);
            Render.rounded(x2 + 12, pb, (cw - 24) * fill * fade, 8, 4, accent, accent2);
            // Locale.GERMANY groups thousands with dots, for example 12.345, whatever the chosen
            // language.
            Render.text(tot < 0 ? "§7" + tr("Stand wird geladen …", "Loading …")
                    : "§f" + String.format(Locale.GERMANY, "%,d", tot)
                      + " §7/ " + String.format(Locale.GERMANY, "%,d", ev.communityGoal),
                    x2 + 12, pb + 13, 0xFFFFFFFF, false);
            Render.text("§8" + tr("Zusammen mit allen Spielern", "Together with all players"), x2 + 12, cy + ch - 16, 0xFFFFFFFF, false);
        } else {
            Render.text("§7" + tr("Kein Community-Ziel bei diesem Event.", "No community goal for this event."), x2 + 12, cy + 26, 0xFFFFFFFF, false);
        }

        // Buttons are drawn after the cards, and the tooltip after the buttons, so it stays on
        // top.
        super.func_73863_a(mx, my, pt);
        if (hover != null) {
            float w = Render.width(hover) + 12;
            Render.rounded(mx + 8, my - 18, w, 14, 4, 0xF0070B14);
            Render.text(hover, mx + 14, my - 15, 0xFFFFFFFF, false);
        }
    }
}
