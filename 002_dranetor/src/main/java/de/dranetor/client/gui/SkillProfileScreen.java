/*
 * Shows the player's skill assessment results: a radar chart of the latest scores, per-station
 * rows with change since the previous result, and a line graph of overall totals. The constructor
 * computes history, latest, previous, strongest and weakest once, and init and drawing only read
 * them. An unsaved result passed in is appended to history and changes the graph label to a
 * save-failure notice. The buttons either return to the parent screen or pass an action such as a
 * new test, a stat card or a practice session to ReplayOpen.leaveServer.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AiDuel;
import de.dranetor.client.module.general.SkillAssessment;
import de.dranetor.client.module.general.StatCards;
import de.dranetor.client.module.general.TrainingCamp;
import de.dranetor.client.module.general.TrainingHub;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Skill profile: radar chart of the latest result, score history and
 *  shortcuts to practise the strongest and weakest station. */
public final class SkillProfileScreen extends GuiScreen {
    private final GuiScreen parent;
    private final List<SkillAssessment.Result> history;
    private final SkillAssessment.Station[] axes = SkillAssessment.Station.values();
    private final SkillAssessment.Result latest;
    private final SkillAssessment.Result previous;
    private final boolean unsaved;
    private SkillAssessment.Station strongest;
    private SkillAssessment.Station weakest;
    private int x, y, w, h;

    public SkillProfileScreen(GuiScreen parent) { this(parent, null); }

    /**
     * The unsaved result is added after history is read, so it becomes latest and the earlier
     * entry becomes previous.
     */
    public SkillProfileScreen(GuiScreen parent, SkillAssessment.Result unsaved) {
        this.parent = parent;
        history = SkillAssessment.history();
        this.unsaved = unsaved != null;
        if (unsaved != null) history.add(unsaved);
        latest = history.isEmpty() ? null : history.get(history.size() - 1);
        previous = history.size() < 2 ? null : history.get(history.size() - 2);
        if (latest != null) {
            // Ties go differently: strict > keeps the first maximum, but <= keeps the last
            // minimum. For scores 50,80,80,30,30, strongest is the second station and weakest the
            // fifth.
            strongest = weakest = axes[0];
            for (SkillAssessment.Station s : axes) {
                if (latest.scores[s.ordinal()] > latest.scores[strongest.ordinal()]) strongest = s;
                if (latest.scores[s.ordinal()] <= latest.scores[weakest.ordinal()]) weakest = s;
            }
        }
    }

    @Override public void func_73866_w_() {
        // Sizes are capped at 408×226 and centred. Three buttons of (w-30)/3 share the bottom row
        // with 6-pixel gaps; at w=408 each is 126 wide and the last ends 10 pixels from the right
        // edge.
        w = Math.min(field_146294_l - 12, 408);
        h = Math.min(field_146295_m - 8, 226);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - h) / 2;
        int by = y + h - 26, bw = (w - 30) / 3;
        field_146292_n.add(new RoundButton(0, x + 8, by, bw, 20,
                Lang.tr("Zurück", "Back")));
        field_146292_n.add(new RoundButton(1, x + 14 + bw, by, bw, 20,
                Lang.tr("Test starten", "Start test")));
        // Stat card and the two practice buttons need a result, so a first-time profile shows only
        // Back and Start test.
        if (latest != null) {
            field_146292_n.add(new RoundButton(2, x + 20 + bw * 2, by, bw, 20,
                    Lang.tr("Stat-Karte", "Stat card")));
            // The practice row sits 24 pixels above the bottom row. It has two half-width buttons,
            // 193 wide each at w=408, with labels trimmed to fit.
            int row = y + h - 26 - 24, hw = (w - 22) / 2;
            field_146292_n.add(new RoundButton(3, x + 8, row, hw, 20,
                    Render.trim(Lang.tr("Stärke · ", "Strength · ") + strongest.label(), hw - 10)));
            field_146292_n.add(new RoundButton(4, x + w / 2 + 3, row, hw, 20,
                    Render.trim(Lang.tr("Üben · ", "Practise · ") + weakest.label(), hw - 10)));
        }
    }

    @Override protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (b.field_146127_k == 1)
            ReplayOpen.leaveServer(this, () -> SkillAssessment.start(parent),
                    Lang.tr("Skill-Test", "Skill assessment"));
        else if (b.field_146127_k == 2) StatCards.skill(latest);
        else {
            SkillAssessment.Station s = b.field_146127_k == 3 ? strongest : weakest;
            // Fight and clutch stations open their own modes; any other station starts TrainingHub
            // with its practice value.
            Runnable then = s == SkillAssessment.Station.FIGHT ? AiDuel::start
                    : s == SkillAssessment.Station.CLUTCH
                    ? () -> TrainingCamp.begin(TrainingCamp.Mode.CLUTCH)
                    : () -> TrainingHub.start(s.practice);
            ReplayOpen.leaveServer(this, then, s.label());
        }
    }

    @Override public void func_73863_a(int mx, int my, float ticks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, h, 12, 0xF5);
        Theme.title(Lang.tr("Skill-Profil", "Skill profile"), x + 10, y + 10, 1.3f);
        // With no results, a fixed introduction is shown in rows 16 pixels apart instead of the
        // chart.
        if (latest == null) {
            String[] rows = {
                    Lang.tr("Fünf Stationen · etwa 10 Minuten",
                            "Five stations · about 10 minutes"),
                    Lang.tr("Bridge, Clutch, Zielen, Kampf und Bett",
                            "Bridge, clutch, aim, combat and bed defence"),
                    Lang.tr("Dein Verlauf bleibt lokal.", "Your history stays local."),
                    Lang.tr("Empfohlen etwa einmal im Monat.", "About once a month is enough.")
            };
            int ty = y + 38;
            for (String s : rows) {
                Render.text(s, x + 10, ty, 0xFFB3BFD1, false);
                ty += 16;
            }
        } else {
            String total = Lang.tr("Gesamt ", "Overall ") + latest.total() + "/100";
            Render.text(total, x + w - 10 - Render.width(total), y + 14, Style.accText(), false);
            int cx = x + w / 6, cy = y + 78, wr = 36;
            // Reference rings at radii 12, 24 and 36 go under the score polygon, which is scaled
            // by score/100 on each axis.
            for (int r = 12; r <= wr; r += 12) polygon(cx, cy, r, null, Theme.hairline());
            polygon(cx, cy, wr, latest.scores, Style.accText());
            int tx = x + w / 3, tw = x + w - 10 - tx;
            for (int i = 0; i < axes.length; i++) {
                // A change shows only when a previous result exists; 70 after 64 appends " ↑6",
                // and a drop shows its magnitude after ↓.
                int diff = previous == null ? 0 : latest.scores[i] - previous.scores[i];
                String d = diff == 0 ? "" : diff > 0 ? " ↑" + diff : " ↓" + -diff;
                String row = (i + 1) + ". " + axes[i].label() + " " + latest.scores[i]
                        + d + " · " + latest.detail(axes[i]);
                Render.text(Render.trim(row, tw), tx, y + 34 + i * 16, 0xFFB3BFD1, false);
                double a = angle(i);
                Render.line(cx, cy, cx + (float) Math.cos(a) * wr,
                        cy + (float) Math.sin(a) * wr, 1f, Theme.hairline());
                Render.text(String.valueOf(i + 1), cx + (int) (Math.cos(a) * (wr + 8)) - 2,
                        cy + (int) (Math.sin(a) * (wr + 8)) - 4, 0xFFB3BFD1, false);
            }
            // The graph spans from below the chart down to just above the practice row.
            history(y + 127, y + h - 55);
        }
        super.func_73863_a(mx, my, ticks);
    }

    private void history(int top, int bottom) {
        String label = unsaved ? Lang.tr("Speichern fehlgeschlagen", "Save failed")
                : Lang.tr("Verlauf · ", "History · ") + history.size();
        Render.text(label, x + 10, top + 4, 0xFFB3BFD1, false);
        int sx = x + 15 + Render.width(label), ex = x + w - 10, by = bottom;
        // Draws only the label when the vertical space or the width left after the label is zero
        // or less.
        if (bottom <= top || ex <= sx) return;
        Render.line(sx, by, ex, by, 1f, Theme.hairline());
        int n = history.size();
        float px = sx, py = by;
        for (int i = 0; i < n; i++) {
            // Points are spread evenly from sx to ex, and a single result sits at ex. Height is
            // total/100 of the span: with top 100, bottom 170 and total 50, the point is at y=135.
            float nx = n == 1 ? ex : sx + (float) (ex - sx) * i / (n - 1);
            float ny = by - (bottom - top) * history.get(i).total() / 100f;
            if (i > 0) Render.line(px, py, nx, ny, 1f, Style.accText());
            px = nx;
            py = ny;
        }
        // A 3×3 dot marks the last point, the most recent result.
        Render.rect((int) px - 1, (int) py - 1, 3, 3, Style.accText());
    }

    /**
     * With values null, it draws a regular ring at full radius. Each edge links axis i to the next
     * one, wrapping the last back to the first.
     */
    private void polygon(int cx, int cy, int radius, int[] values, int color) {
        for (int i = 0; i < axes.length; i++) {
            int n = (i + 1) % axes.length;
            double a = angle(i), b = angle(n);
            float ra = radius * (values == null ? 1 : values[i] / 100f);
            float rb = radius * (values == null ? 1 : values[n] / 100f);
            Render.line(cx + (float) Math.cos(a) * ra, cy + (float) Math.sin(a) * ra,
                    cx + (float) Math.cos(b) * rb, cy + (float) Math.sin(b) * rb,
                    1.5f, color);
        }
    }

    private double angle(int index) {
        // Axis 0 points straight up, since screen y grows downward, and later axes step clockwise
        // by 2π divided by the axis count.
        return -Math.PI / 2 + Math.PI * 2 * index / axes.length;
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        // Key code 1 is Escape, which returns to the parent screen.
        if (key == 1) field_146297_k.func_147108_a(parent); else super.func_73869_a(c, key);
    }

    @Override public boolean func_73868_f() { return false; }
}
