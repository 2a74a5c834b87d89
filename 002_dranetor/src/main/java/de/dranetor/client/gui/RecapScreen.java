/*
 * Lays out a centered panel with two buttons and draws one SessionRecap.Data snapshot on it. With
 * no rounds it shows a message and returns early. Otherwise it draws a six-card stat row, the best
 * round, the most common mistake with a wrapped tip, and a delta against the previous session,
 * with each section moving a running y down. Close and Escape return to the parent, and the other
 * button opens RoundCenterScreen with the same parent.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.SessionRecap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * Session recap overlay: stats of the current or last session, with a comparison to the previous session
 * for the current one. Closes back to the screen it was opened from.
 */
public final class RecapScreen extends GuiScreen {

    private final GuiScreen parent;

    /**
     * The snapshot is only read, never refreshed, while the screen is open.
     */
    private final SessionRecap.Data data;

    private int px;

    private int py;

    private int pw;

    private int ph;

    public RecapScreen(final GuiScreen parent, final SessionRecap.Data data) {

        this.parent = parent;

        this.data = data;

    }

    private static String tr(final String de, final String en) {

        // Picks the language directly through Lang.english().
        return Lang.english() ? en : de;

    }

    @Override
    public boolean func_73868_f() {

        return false;

    }

    @Override
    public void func_73866_w_() {

        // The panel is the screen size minus 20, capped at 520 by 300, and centered.
        this.pw = Math.min(this.field_146294_l - 20, 520);

        this.ph = Math.min(this.field_146295_m - 20, 300);

        this.px = (this.field_146294_l - this.pw) / 2;

        this.py = (this.field_146295_m - this.ph) / 2;

        this.field_146292_n.clear();

        this.field_146292_n.add(new RoundButton(0, this.px + this.pw - 88, this.py + this.ph - 30, 80, 20, tr("Schließen", "Close")));

        // This button sits 124 px left of Close, which is its 120 px width plus a 4 px gap.
        this.field_146292_n.add(new RoundButton(1, this.px + this.pw - 88 - 124, this.py + this.ph - 30, 120, 20, "§b" + tr("Rundenzentrale", "Round Center")));

    }

    @Override
    protected void func_146284_a(final GuiButton button) {

        if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(this.parent);

        else if (button.field_146127_k == 1) this.field_146297_k.func_147108_a(new RoundCenterScreen(this.parent));

    }

    @Override
    protected void func_73869_a(final char c, final int key) throws IOException {

        // Only Escape is handled; every other key is ignored because the default handler is not
        // called.
        if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(this.parent);

    }

    @Override
    public void func_73863_a(final int mx, final int my, final float pt) {

        this.func_146276_q_();

        Style.frame(this.px, this.py, this.pw, this.ph, 26);
        // A start of 0 shows no time; otherwise it is formatted as day.month hour:minute.
        final String when = this.data.start == 0L ? "" : new SimpleDateFormat("dd.MM. HH:mm", Locale.ROOT).format(new Date(this.data.start));

        Render.text("§l" + (this.data.current ? tr("Deine Sitzung", "Your session") : tr("Letzte Sitzung", "Last session")) + " §7" + when, this.px + 10, this.py + 9, -1, true);

        // This early return also keeps the win percentage below from dividing by zero.
        if (this.data.rounds == 0) {

            Render.centered("§7" + tr("Noch keine Runden gespeichert.", "No rounds saved yet."), this.px + this.pw / 2.0F, this.py + this.ph / 2.0F, -1);

            super.func_73863_a(mx, my, pt);

            return;

        }

        // Stat row.
        final int winPct = this.data.wins * 100 / this.data.rounds;
        final String g = AiCoach.grade(this.data.avgScore);
        final String[][] cards = {

                { String.valueOf(this.data.rounds), tr("Runden", "rounds") }, { winPct + "%", tr("Siege", "wins") }, { AiCoach.gradeColor(g) + g, tr("Ø Note", "avg. grade") }, { String.valueOf(this.data.kills), "Kills" }, { String.valueOf(this.data.finals), "Finals" }, { String.valueOf(this.data.beds), tr("Betten", "beds") }
        };
        // Six equal cards fill pw minus 20 px of margins and five 4 px gaps; pw 520 gives 80 px
        // per card.
        final float cw = (this.pw - 20 - 20) / 6.0F;

        float y = this.py + 34;

        for (int i = 0; i < cards.length; i++) {

            final float cx = this.px + 10 + i * (cw + 4);

            Render.rounded(cx, y, cw, 38, 6, 0x40000000);

            Render.textScaled("§f§l" + cards[i][0], cx + 6, y + 5, 1.5F, -1);

            Render.text("§7" + cards[i][1], cx + 6, y + 26, -1, false);

        }

        // The 38 px card height plus 10 px of spacing.
        y += 48;

        // Best round + mistake.
        if (this.data.best != null) {

            final String bg = AiCoach.grade(this.data.best.score);

            Render.text("§g§l" + tr("Beste Runde", "Best round"), this.px + 12, y, -1, false);

            Render.text("§f" + (this.data.best.map.isEmpty() ? tr("Runde", "Round") : this.data.best.map) + " §8· " + AiCoach.gradeColor(bg) + "§l" + bg + " §8· §7" + this.data.best.kills + " Kills, " + this.data.best.finals + " Finals" + (this.data.best.won ? " §g" + tr("Sieg", "Win") : ""), this.px + 12, y + 11, -1, false);

            y += 30;

        }

        if (!this.data.mistake.isEmpty()) {

            Render.text("§h§l" + tr("Häufigster Fehler", "Most common mistake"), this.px + 12, y, -1, false);

            Render.text("§f" + this.data.mistake, this.px + 12, y + 11, -1, false);

            y += 24;

            // The tip wraps to the panel width minus 24, advancing 10 px per line.
            for (final String line : wrap("§e" + tr("Tipp: ", "Tip: ") + "§f" + this.data.tip, this.pw - 24)) {

                Render.text(line, this.px + 12, y, -1, false);

                y += 10;

            }

            y += 8;

        }

        // Comparison with the previous session (current session only).
        if (this.data.current && this.data.prevRounds > 0) {

            final int prevPct = this.data.prevWins * 100 / this.data.prevRounds;

            final int dp = winPct - prevPct;

            // A grade change of 5 or more in either direction adds a verdict; ds = 7 shows "+7
            // points – improved!", and -3 shows no verdict.
            final int ds = this.data.avgScore - this.data.prevAvg;

            Render.text("§b§l" + tr("Im Vergleich zur letzten Sitzung", "Compared with your last session") + " §8(" + new SimpleDateFormat("dd.MM.", Locale.ROOT).format(new Date(this.data.prevStart)) + ", " + this.data.prevRounds + tr(" Runden)", " rounds)"), this.px + 12, y, -1, false);
            Render.text("§7" + tr("Siege ", "Wins ") + (dp >= 0 ? "§g+" : "§h") + dp + "% §8· §7" + tr("Note ", "Grade ") + (ds >= 0 ? "§g+" : "§h") + ds + tr(" Punkte", " points") + (ds >= 5 ? " §g" + tr("– besser geworden!", "– improved!") : (ds <= -5 ? " §7" + tr("– heute lief es schwerer", "– a tougher day") : "")), this.px + 12, y + 11, -1, false);

        }

        super.func_73863_a(mx, my, pt);

    }

    /**
     * Greedy word wrap on spaces, measured with Render.width. A word wider than w still stays
     * alone on its own line, and an empty input gives an empty list.
     */
    private static List<String> wrap(final String s, final int w) {

        final List<String> out = new ArrayList<String>();

        StringBuilder line = new StringBuilder();

        for (final String word : s.split(" ")) {

            final String next = line.length() == 0 ? word : line + " " + word;

            if (Render.width(next) > w && line.length() > 0) {

                out.add(line.toString());

                // Continuation lines start with §f so the text after a break is shown in white.
                line = new StringBuilder("§f" + word);

            } else line = new StringBuilder(next);

        }

        if (line.length() > 0) out.add(line.toString());

        return out;

    }

}
