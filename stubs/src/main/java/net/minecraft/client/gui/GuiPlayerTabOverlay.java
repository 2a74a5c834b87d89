// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiPlayerTabOverlay: the player list overlay with its header and footer.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.IChatComponent;

public class GuiPlayerTabOverlay extends Gui {
    private IChatComponent field_175255_h;
    private IChatComponent field_175256_i;

    public GuiPlayerTabOverlay(Minecraft mc, GuiIngame guiIngame) { }

    /** The entry's shown name: its display name, else the profile name with the team's prefix and suffix. */
    public String func_175243_a(NetworkPlayerInfo info) {
        if (info.func_178854_k() != null) return info.func_178854_k().func_150254_d();
        ScorePlayerTeam team = info.func_178850_i();
        String name = info.func_178845_a().getName();
        return team == null ? name : team.func_96668_e() + name + team.func_96663_f();
    }

    protected void func_175245_a(int width, int x, int y, NetworkPlayerInfo info) { }

    public void func_175248_a(IChatComponent footer) { field_175255_h = footer; }

    public void func_175244_b(IChatComponent header) { field_175256_i = header; }
}
