/*
 * Shows the seasonal event pass: a header with season, week and time until the weekly reset, a
 * 20-level track with reward markers and a hover tooltip, and one card per weekly challenge with a
 * bonus line. Every figure is read from EventPass on each frame. The screen itself keeps only its
 * layout and the time it was opened, which drives a 250 ms grow-in of the bars. It works with
 * fixed values of 150 XP per level, 20 levels, a weekly bonus for three completed challenges, and
 * card widths split into thirds.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.EventPass;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

public final class EventScreen extends GuiScreen {

    private final GuiScreen parent;
    /**
     * The creation time is the start of the fade-in applied to the bar widths.
     */
    private final long openedAt = System.currentTimeMillis();
    private int px, py, pw, ph;

    public EventScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // The panel is capped at 560x320 and centred on the screen.
        pw = Math.min(field_146294_l - 20, 560);
        ph = Math.min(field_146295_m - 16, 320);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 6, 70, 20, tr("Zurück", "Back")));
        // The calendar receives this screen as parent, so going back from it returns here.
        field_146292_n.add(new RoundButton(1, px + pw - 168, py + 6, 84, 20, tr("Kalender", "Calendar")));
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 1) field_146297_k.func_147108_a(new EventCalendarScreen(this));
    }

    @Override protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    /**
     * Negative times count as zero and the result is floored to whole hours. For example,
     * 93,600,000 ms is 26 h, shown as 1 day(s) and 2 h; under a day only hours are shown.
     */
    private static String left(long ms) {
        long h = Math.max(0, ms) / 3600000, d = h / 24;
        return d > 0 ? d + tr(" Tage ", " days ") + (h % 24) + " h" : h + " h";
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        // The fade factor rises linearly from 0 to 1 over the first 250 ms and scales the bar
        // widths.
        float fade = Math.min(1, (System.currentTimeMillis() - openedAt) / 250f);
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);
        Render.text("\u00a7l" + tr("Saison-Events", "Season events"), px + 14, py + 12, 0xFFF4F6FB, false);
        Render.text("\u00a77" + tr("Saison ", "Season ") + EventPass.season() + " \u00b7 "
                + tr("Woche ", "Week ") + EventPass.week() + "/4 \u00b7 \u00a7f"
                + tr("neue Herausforderungen in ", "new challenges in ")
                + left(EventPass.weekEndsAt() - System.currentTimeMillis()), px + 120, py + 12, -1, false);

        // Pass-Leiste
        int lvl = EventPass.level(), xp = EventPass.xp();
        float bx = px + 12, by = py + 36, bw = pw - 24, bh = 92;
        Theme.box(bx, by, bw, bh, 10, Theme.card());
        Render.text("\u00a7l" + tr("Event-Pass", "Event pass") + " \u00a7r\u00a76" + tr("Stufe ", "Level ") + lvl
                + "\u00a77/" + 20 + (EventPass.title(lvl).isEmpty() ? ""
                : " \u00a78\u00b7 \u00a7e" + EventPass.title(lvl)), bx + 12, by + 10, -1, false);
        // xp is taken modulo 150, so 460 XP shows 10 / 150; from level 20 on the bar is shown
        // full.
        int into = lvl >= 20 ? 150 : xp % 150;
        String xpText = lvl >= 20 ? tr("Höchste Stufe!", "Max level!")
                : into + " / " + 150 + " XP";
        Render.text("\u00a77" + xpText, bx + bw - 12 - Render.width(xpText), by + 10, -1, false);

        float lx = bx + 16, lw = bw - 32, ly = by + 40;
        Render.rounded(lx, ly - 2, lw, 4, 2, 0xFF1F2937);
        // The fill is (level + share of the current level) / 20, capped at 1, so level 5 with 75
        // XP gives 5.5 / 20 = 0.275.
        float done = Math.min(1f, (lvl + (lvl >= 20 ? 0f : into / 150f)) / 20f);
        Render.rounded(lx, ly - 2, lw * done * fade, 4, 2, 0xFFF59E0B);
        // Stufenpunkte; Stufen mit Belohnung sind größer und beschriftet.
        String hover = null;
        for (int i = 1; i <= 20; i++) {
            // Dot i sits at i/20 along the track, so level 20 is at the right end and no dot is
            // drawn for level 0.
            float cx = lx + lw * i / 20;
            String reward = EventPass.rewardAt(i);
            boolean got = lvl >= i;
            // Reward levels use a 6 px dot instead of 3.5 px, drawn over a dark disc 1.5 px larger
            // that acts as an outline.
            float radius = reward != null ? 6 : 3.5f;
            Render.circle(cx, ly, radius + 1.5f, 0xFF0B111B);
            Render.circle(cx, ly, radius, got ? (reward != null ? 0xFFFACC15 : 0xFFF59E0B)
                    : (reward != null ? 0xFF475569 : 0xFF334155));
            if (reward != null) {
                Render.textCentered("\u00a77" + i, cx, ly + 10, -1);
                // Only reward dots react to hover, within 8 px horizontally and 10 px vertically;
                // if two overlap, the later level wins.
                if (Math.abs(mx - cx) < 8 && Math.abs(my - ly) < 10)
                    hover = (got ? "\u00a7g\u2714 " : "\u00a77") + tr("Stufe ", "Level ") + i + ": \u00a7f" + reward;
            }
        }
        // Nächste Belohnung darunter
        String next = null;
        // The search runs from the next level to 20 and stops at the first level with a reward; if
        // none is found, the all-unlocked message is shown.
        for (int i = lvl + 1; i <= 20 && next == null; i++)
            if (EventPass.rewardAt(i) != null)
                next = tr("Nächste Belohnung bei Stufe ", "Next reward at level ") + i + ": \u00a7f" + EventPass.rewardAt(i);
        Render.text("\u00a77" + (next == null ? tr("Alle Belohnungen freigeschaltet – Event-Cape in der Garderobe",
                "All rewards unlocked – event cape in the wardrobe") : next),
                bx + 12, by + bh - 18, -1, false);

        // Wöchentliche Herausforderungen
        List<EventPass.Def> list = EventPass.challenges();
        // The cards fill the remaining panel height, and the width is split into three with 10 px
        // gaps.
        float cy = by + bh + 10, cw = (bw - 20) / 3, ch = py + ph - 12 - cy;
        for (int i = 0; i < list.size(); i++) {
            EventPass.Def d = list.get(i);
            float x = bx + i * (cw + 10);
            boolean ok = EventPass.done(d);
            Theme.box(x, cy, cw, ch, 10, ok ? 0xFF14261C : Theme.card());
            Render.rounded(x, cy + 10, 3, ch - 20, 1.5f, ok ? 0xFF22C55E : (d.perRound ? 0xFF38BDF8 : 0xFFA78BFA));
            Render.text("\u00a78" + (d.perRound ? tr("IN EINER RUNDE", "IN ONE GAME")
                            : tr("DIESE WOCHE", "THIS WEEK")), x + 12, cy + 10, -1, false);
            // The challenge text is wrapped to the card width and cut to at most three lines,
            // spaced 11 px apart.
            java.util.List<String> lines = Render.font().func_78271_c(d.text(), (int) cw - 24);
            for (int lineIndex = 0; lineIndex < Math.min(3, lines.size()); lineIndex++)
                Render.text("\u00a7f" + lines.get(lineIndex), x + 12, cy + 24 + lineIndex * 11, -1, false);
            // Progress is capped at the target, so the bar never grows past the card width.
            int progress = Math.min(d.target, EventPass.progress(d));
            float progressY = cy + ch - 34;
            Render.rounded(x + 12, progressY, cw - 24, 5, 2.5f, 0xFF1F2937);
            Render.rounded(x + 12, progressY, (cw - 24) * progress / d.target * fade, 5, 2.5f,
                    ok ? 0xFF22C55E : 0xFF38BDF8);
            // A completed challenge shows a done label instead of the count.
            Render.text(ok ? "\u00a7g\u2714 " + tr("Geschafft", "Done") : "\u00a77" + progress + " / " + d.target,
                    x + 12, progressY + 11, -1, false);
            String xpLabel = "\u00a76+" + d.xp + " XP";
            Render.text(xpLabel, x + cw - 12 - Render.width(xpLabel), progressY + 11, -1, false);
        }
        // Wochenbonus
        int doneCount = EventPass.doneCount();
        // The bonus counts as earned only when exactly three challenges are done; otherwise the
        // line shows what is still required.
        String bonus = doneCount == 3 ? "\u00a7g" + tr("Wochenbonus erhalten", "Weekly bonus earned")
                : "\u00a77" + tr("Alle drei schaffen: ", "Finish all three: ") + "\u00a76+"
                + 150 + " XP";
        Render.text(bonus, px + pw - 14 - Render.width(bonus), py + ph - 9, -1, false);
        // Buttons are drawn before the tooltip so the tooltip stays on top of them.
        super.func_73863_a(mx, my, pt);
        if (hover != null) {
            // The tooltip is sized to its text plus 12 px and drawn just right of the cursor.
            float w = Render.width(hover) + 12;
            Render.rounded(mx + 8, my - 18, w, 14, 4, 0xF00B111B);
            Render.text(hover, mx + 14, my - 15, -1, false);
        }
    }
}
