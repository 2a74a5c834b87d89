/*
 * Shows a season summary card that fades in: the peak rank emblem with rotating rays, a table of
 * season stats, a line chart of the RP history and the rewards. All values are read from the given
 * Ranked.Season each frame. Continue returns to the parent screen, and the second button opens
 * RankedScreen on top of the same parent.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Ranked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Summary card for an ended ranked season: peak rank, rounds, wins, streak,
 *  best map/game and the rank curve. */
public final class SeasonEndScreen extends GuiScreen {
    private final GuiScreen parent;
    private final Ranked.Season season;
    /**
     * The start time for the open animation, which is measured in seconds from here.
     */
    private final long openedAt = System.currentTimeMillis();
    private int px, py, pw, ph;

    public SeasonEndScreen(GuiScreen parent, Ranked.Season season) {
        this.parent = parent;
        this.season = season;
    }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        pw = Math.min(field_146294_l - 20, 360);
        ph = Math.min(field_146295_m - 16, 312);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw / 2 - 90, py + ph - 30, 86, 20, tr("Weiter", "Continue")));
        field_146292_n.add(new RoundButton(1, px + pw / 2 + 4, py + ph - 30, 86, 20, tr("Zu Ranked", "Open Ranked")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        field_146297_k.func_147108_a(b.field_146127_k == 1 ? new RankedScreen(parent) : parent);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // in goes from 0 to 1 over 0.6 s, and pop eases it with 1 - (1 - in)³. At t = 0.3 s, in =
        // 0.5 and pop = 0.875, so the emblem and rays grow quickly and then settle.
        float t = (System.currentTimeMillis() - openedAt) / 1000f;
        float in = Math.min(1f, t / 0.6f);
        float pop = 1f - (1f - in) * (1f - in) * (1f - in);

        Theme.backdrop(field_146294_l, field_146295_m, 0xCC05070D);
        Theme.window(px, py, pw, ph, 12, 245);

        int tier = Ranked.tier(season.peak);
        String title = tr("SAISON ", "SEASON ") + season.number + tr(" IST VORBEI", " IS OVER");
        Render.text("§8§l" + title, px + pw / 2f - Render.width("§l" + title) / 2f, py + 12, 0xFFFFFFFF, false);

        // Emblem with a ring of light rays in its rank colour.
        float cx = px + pw / 2f, cy = py + 62;
        for (int i = 0; i < 6; i++) {
            // Six rays 60° apart turn at 0.4 rad/s, and their length grows with pop up to 52.
            double a = t * 0.4 + i * Math.PI / 3.0;
            Render.line(cx, cy, cx + (float) Math.cos(a) * 52 * pop, cy + (float) Math.sin(a) * 52 * pop,
                    2f, Render.withAlpha(Ranked.COLOR[tier], 60));
        }
        RankedScreen.emblem(cx, cy, 22f * pop, tier, Ranked.division(season.peak));

        String rank = Ranked.rankName(season.peak);
        Render.textScaled("§l" + rank, cx - Render.width("§l" + rank) * 1.4f / 2f, py + 104, 1.4f, Ranked.COLOR[tier]);
        String sub = "§7" + tr("Höchster Rang · ", "Peak rank · ") + season.peak + " RP";
        Render.text(sub, cx - Render.width(sub) / 2f, py + 120, 0xFFFFFFFF, false);

        String[] best = Ranked.bestMap(season.games);
        Ranked.Game bestRound = bestGame(season);
        String[][] rows = {
                {tr("Runden", "Games"), "§f" + season.rounds},
                {tr("Siege", "Wins"), "§f" + season.wins + " §8(" + (season.rounds == 0 ? 0
                        : Math.round(season.wins * 100f / season.rounds)) + " %)"},
                {tr("Längste Siegesserie", "Longest win streak"), "§6" + season.bestStreak},
                {tr("Beste Map", "Best map"), best == null ? "§8–" : "§f" + best[0] + " §g" + best[1] + " RP"},
                {tr("Beste Runde", "Best game"), bestRound == null ? "§8–"
                        : "§g+" + bestRound.delta + " RP §8(" + bestRound.finals + "F " + bestRound.beds + "B)"},
                {tr("Saison-Ende", "Season end"), "§f" + season.end + " RP"}
        };
        // Label and value columns sit 40 pixels inside the panel. Values are right-aligned, and
        // each row moves y down 12 pixels.
        float y = py + 134, lx = px + 40, rx = px + pw - 40;
        for (String[] r : rows) {
            Render.text("§7" + r[0], lx, y, 0xFFFFFFFF, false);
            Render.text(r[1], rx - Render.width(r[1]), y, 0xFFFFFFFF, false);
            y += 12;
        }

        // Rank curve: season start, then the RP after every game, drawn in the tier colours.
        curve(season, lx, y + 4, rx - lx, 30);

        // Skips past the chart, which was drawn 4 pixels below the rows and 30 pixels tall.
        y += 38;
        String reward = "§b+" + Ranked.rewardXp(tier) + " XP"
                + (tier != 2 && tier != 4 && tier != 6
                   ? "" : tr(" · Abzeichen", " · badge"))
                + tr(" · Saison-Cape in deiner Rangfarbe", " · season cape in your rank colour");
        Render.text(reward, cx - Render.width(reward) / 2f, y + 2, 0xFFFFFFFF, false);
        String next = "§8" + tr("Neue Saison: deine RP rücken zur Hälfte Richtung 1000.",
                "New season: your RP move halfway towards 1000.");
        Render.text(next, cx - Render.width(next) / 2f, y + 15, 0xFFFFFFFF, false);

        super.func_73863_a(mx, my, pt);
    }

    /**
     * Returns the game with the largest RP delta, or null if there are none. The strict comparison
     * keeps the first game on ties.
     */
    private static Ranked.Game bestGame(Ranked.Season s) {
        Ranked.Game best = null;
        for (Ranked.Game g : s.games) if (best == null || g.delta > best.delta) best = g;
        return best;
    }

    private static void curve(Ranked.Season s, float x, float y, float w, float h) {
        List<Integer> pts = new ArrayList<>();
        pts.add(s.start);
        for (Ranked.Game g : s.games) pts.add(g.after);
        // A line needs the start plus at least one game.
        if (pts.size() < 2) return;
        // The 15 RP of padding keeps hi - lo at least 30, so a flat history does not divide by
        // zero. Start 1000 with games ending at 1020 and 990 gives lo = 975 and hi = 1035, so 1020
        // plots at three quarters of the height.
        int lo = Collections.min(pts) - 15, hi = Collections.max(pts) + 15;
        for (int i = 1; i < pts.size(); i++) {
            float x1 = x + (i - 1) * w / (pts.size() - 1), x2 = x + i * w / (pts.size() - 1);
            float y1 = y + h - (float) (pts.get(i - 1) - lo) / (hi - lo) * h;
            float y2 = y + h - (float) (pts.get(i) - lo) / (hi - lo) * h;
            // Each segment takes the tier colour of its end point, so colour changes where the
            // rank changes.
            Render.line(x1, y1, x2, y2, 2f, Ranked.COLOR[Ranked.tier(pts.get(i))]);
        }
    }
}
