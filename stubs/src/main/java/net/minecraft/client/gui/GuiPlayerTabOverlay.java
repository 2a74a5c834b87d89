// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiPlayerTabOverlay: the player list overlay with its header and footer.
package net.minecraft.client.gui;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.IChatComponent;

public class GuiPlayerTabOverlay extends Gui {
    private IChatComponent field_175255_h;
    private IChatComponent field_175256_i;
    private final Minecraft field_175250_f;

    public GuiPlayerTabOverlay(Minecraft mc, GuiIngame guiIngame) { field_175250_f = mc; }

    /** The list at the top middle: the header, each entry's shown name in one column with its latency at the right, the footer. */
    public void func_175249_a(int width) {
        // Minecraft's method also takes the scoreboard and an objective, sorts entries by team,
        // fills columns of at most 20 rows, and draws heads and a background.
        FontRenderer font = field_175250_f.field_71466_p;
        Collection<NetworkPlayerInfo> players = field_175250_f.func_147114_u().func_175106_d();
        int column = 0, y = 10;
        for (NetworkPlayerInfo info : players) column = Math.max(column, font.func_78256_a(func_175243_a(info)) + 13);
        if (field_175256_i != null) {
            font.func_175063_a(field_175256_i.func_150254_d(), (width - font.func_78256_a(field_175256_i.func_150254_d())) / 2, y, -1);
            y += 9;
        }
        for (NetworkPlayerInfo info : players) {
            font.func_175063_a(func_175243_a(info), (width - column) / 2, y, -1);
            func_175245_a(column, (width - column) / 2, y, info);
            y += 9;
        }
        if (field_175255_h != null) font.func_175063_a(field_175255_h.func_150254_d(), (width - font.func_78256_a(field_175255_h.func_150254_d())) / 2, y, -1);
    }

    /** The entry's shown name: its display name, else the profile name with the team's prefix and suffix. */
    public String func_175243_a(NetworkPlayerInfo info) {
        if (info.func_178854_k() != null) return info.func_178854_k().func_150254_d();
        ScorePlayerTeam team = info.func_178850_i();
        String name = info.func_178845_a().getName();
        return team == null ? name : team.func_96668_e() + name + team.func_96663_f();
    }

    /**
     * The body is empty here; Minecraft draws the latency icon.
     */
    protected void func_175245_a(int width, int x, int y, NetworkPlayerInfo info) { }

    public void func_175248_a(IChatComponent footer) { field_175255_h = footer; }

    public void func_175244_b(IChatComponent header) { field_175256_i = header; }
}
