/*
 * Builds one text row per opposing team, showing bed or alive count, seen armor and sword, seen
 * threat items and a strength value, each part switchable in TeamOverviewModule, and draws the
 * rows on a themed panel. lines produces the rows from Bedwars.teams and TeamTracker, or fixed
 * sample rows in preview mode. width, height and render each call lines again rather than sharing
 * one list.
 */
package de.dranetor.client.extra;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.TeamOverviewModule;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.util.Fmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Team-Übersicht: je gegnerischem Team Bett, lebende Spieler, Ausrüstung und
 * gesehene Items – aus {@link Bedwars#teams} und {@link TeamTracker}.
 */
public final class TeamHud extends HudElement {

    public TeamHud() {
        super("teams", "Team-Übersicht", 0.12f, 0.5f, 0, 0);
    }

    @Override
    public boolean shouldRender() {
        Minecraft mc = Minecraft.func_71410_x();
        // Hidden while a screen is open, while field_74330_P is set, and outside a running game.
        return TeamOverviewModule.ENABLED.on() && mc.field_71462_r == null
                && !mc.field_71474_y.field_74330_P && Bedwars.inGame(mc);
    }

    @Override
    public boolean isEditable() {
        // Editing depends only on the module switch, not on being in a game.
        return TeamOverviewModule.ENABLED.on();
    }

    private List<String> lines(boolean preview) {
        List<String> out = new ArrayList<String>();
        // Preview returns fixed sample rows, independent of any game state.
        if (preview) {
            out.add("§cR §fRot §a✔ §8| §bDia §8| §fEisen §8| §6F §5P §8| §e2.31");
            out.add("§9B §fBlau §f2 §8| §fEisen §8| §7Stein §8| §eB §8| §a0.84");
            out.add("§aG §8Grün ✘");
            return out;
        }
        Minecraft mc = Minecraft.func_71410_x();
        char own = TeamTracker.ownTeam(mc);
        for (Map.Entry<Character, Bedwars.TeamStatus> e : Bedwars.teams(mc).entrySet()) {
            Bedwars.TeamStatus t = e.getValue();
            char c = e.getKey();
            // Skips the own team, whether it is flagged by t.you or matched by
            // TeamTracker.ownTeam.
            if (t.you || c == own) continue;
            if (t.eliminated) {
                if (TeamOverviewModule.SHOW_ELIMINATED.on()) {
                    out.add(Bedwars.teamColor(c) + c + " §8" + Bedwars.teamName(c) + " ✘");
                }
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(Bedwars.teamColor(c)).append(c).append(" §f").append(Bedwars.teamName(c)).append(' ');
            // A standing bed shows a green check; otherwise the alive count is shown, or ? when
            // alive is negative.
            sb.append(t.bed ? "§a✔" : "§c" + (t.alive >= 0 ? t.alive : "?"));
            TeamTracker.Seen s = TeamTracker.get().seen(c);
            if (TeamOverviewModule.SHOW_GEAR.on()) {
                // A negative armor or sword index shows ?; otherwise the index picks the label
                // from TeamTracker's arrays.
                sb.append(" §8| ").append(s.armor < 0 ? "§8?" : TeamTracker.ARMOR_COL[s.armor] + TeamTracker.ARMOR[s.armor]);
                sb.append(" §8| ").append(s.sword < 0 ? "§8?" : "§7" + TeamTracker.SWORD[s.sword]);
            }
            if (TeamOverviewModule.SHOW_THREATS.on()) {
                String th = (s.fireball ? "§6F " : "") + (s.pearl ? "§5P " : "") + (s.bow ? "§eB " : "")
                        + (s.tnt ? "§cT " : "") + (s.kbStick ? "§dK " : "");
                // trim drops the trailing space after the last letter; the segment is left out
                // when nothing was seen.
                if (!th.isEmpty()) sb.append(" §8| ").append(th.trim());
            }
            if (TeamOverviewModule.SHOW_STRENGTH.on()) {
                double[] st = TeamTracker.strength(mc, c);
                // Shown only when st[1] is positive; st[0] is coloured with the FKDR steps and
                // printed with two decimals.
                if (st[1] > 0) sb.append(" §8| ").append(Fmt.color(st[0], ModConfig.fkdrSteps))
                        .append(Fmt.two(st[0]));
            }
            out.add(sb.toString());
        }
        // The placeholder row keeps the panel at least one row tall.
        if (out.isEmpty()) out.add("§7Keine Gegner-Teams erkannt");
        return out;
    }

    @Override
    public boolean hasBackground() {
        return true;
    }

    @Override
    public int width(boolean preview) {
        int w = Render.width("§lTeams");
        for (String l : lines(preview)) w = Math.max(w, Render.width(l));
        // Widest of the title and the rows, plus 14 px, which gives 7 px on each side to match the
        // text x offset in render.
        return w + 14;
    }

    @Override
    public int height(boolean preview) {
        // 10 px per row plus 17 for the title area; three rows give 47.
        return lines(preview).size() * 10 + 17;
    }

    @Override
    public void render(float x, float y, boolean preview) {
        List<String> l = lines(preview);
        // h uses the same formula as height on the rows already built here.
        int w = width(preview), h = l.size() * 10 + 17;
        panel(x, y, w, h, Theme.r(5.0F), bg(150));
        Render.accentBar(x, y, w, h, Theme.r(5.0F), Theme.accent(), Theme.accent2());
        Render.text("§lTeams", x + 7, y + 4, -1, true);
        Render.text("§8F=Feuerk. P=Perle B=Bogen", x + 7 + Render.width("§lTeams") + 6, y + 4, -1, false);
        // Rows start 15 px below the top, under the title line, and each following row is 10 px
        // lower.
        float ly = y + 15;
        for (String s : l) {
            Render.text(s, x + 7, ly, -1, true);
            ly += 10;
        }
    }
}
