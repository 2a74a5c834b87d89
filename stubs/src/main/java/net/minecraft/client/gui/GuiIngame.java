// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiIngame: the in-game overlay with its chat, player list, titles, action bar text and sidebar.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;

public class GuiIngame extends Gui {
    private final GuiNewChat persistantChatGUI;
    private GuiPlayerTabOverlay field_175196_v;
    private int field_73837_f;
    protected String field_73838_g = "";
    protected int field_73845_h;
    private boolean field_73844_j;
    protected String field_175201_x = "";
    protected String field_175200_y = "";
    /** Ticks the title stays on screen, with its fades. */
    protected int field_175195_w;

    protected final Minecraft field_73839_d;

    public GuiIngame(Minecraft mc) {
        this.field_73839_d = mc;
        this.persistantChatGUI = new GuiNewChat(mc);
        this.field_175196_v = new GuiPlayerTabOverlay(mc, this);
    }

    public void func_73831_a() {
        field_73837_f++;
        if (field_73845_h > 0) field_73845_h--;
        if (field_175195_w > 0 && --field_175195_w == 0) field_175201_x = field_175200_y = "";
    }

    /**
     * The body is empty here; in Minecraft this draws the hotbar.
     */
    protected void func_180479_a(ScaledResolution resolution, float partialTicks) { }

    /** The sidebar at the right edge: the title over the lines (at most 15, the highest score on top), each with its score in red. */
    protected void func_180475_a(ScoreObjective objective, ScaledResolution resolution) {
        // Only text is drawn here; Minecraft also fills translucent backgrounds behind the title
        // and the lines.
        Scoreboard board = objective.func_96682_a();
        List<Score> scores = new ArrayList<>();
        for (Score score : board.func_96534_i(objective))
            if (score.func_96653_e() != null && !score.func_96653_e().startsWith("#")) scores.add(score);
        if (scores.size() > 15) scores = scores.subList(scores.size() - 15, scores.size());
        FontRenderer font = field_73839_d.field_71466_p;
        int width = font.func_78256_a(objective.func_96678_d());
        for (Score score : scores)
            width = Math.max(width, font.func_78256_a(ScorePlayerTeam.func_96667_a(board.func_96509_i(score.func_96653_e()), score.func_96653_e()) + ": §c" + score.func_96652_c()));
        int bottom = resolution.func_78328_b() / 2 + scores.size() * font.field_78288_b / 3, left = resolution.func_78326_a() - width - 3;
        for (int i = 0; i < scores.size(); i++) {
            Score score = scores.get(i);
            int y = bottom - (i + 1) * font.field_78288_b;
            font.func_78276_b(ScorePlayerTeam.func_96667_a(board.func_96509_i(score.func_96653_e()), score.func_96653_e()), left, y, 0x20FFFFFF);
            String points = "§c" + score.func_96652_c();
            font.func_78276_b(points, left + width - font.func_78256_a(points), y, 0x20FFFFFF);
        }
        String title = objective.func_96678_d();
        font.func_78276_b(title, left + width / 2 - font.func_78256_a(title) / 2, bottom - (scores.size() + 1) * font.field_78288_b, 0x20FFFFFF);
    }

    /** Draws the HUD of one frame; of its parts only the chat draws text (the Forge HUD also draws action bar text and titles). */
    public void func_175180_a(float partialTicks) {
        persistantChatGUI.func_146230_a(field_73837_f);
    }

    public void func_110326_a(String message, boolean isPlaying) {
        field_73838_g = message;
        field_73845_h = 60;
        field_73844_j = isPlaying;
    }

    /**
     * Minecraft clears both texts when both are null and all times are negative, stores the times
     * for later titles when only times are given, and times a new title with its stored values;
     * this stub does none of these.
     */
    public void func_175178_a(String title, String subTitle, int fadeIn, int stay, int fadeOut) {
        if (title != null) {
            field_175201_x = title;
            field_175195_w = fadeIn + stay + fadeOut;
        }
        if (subTitle != null) field_175200_y = subTitle;
    }

    public GuiNewChat func_146158_b() { return persistantChatGUI; }

    public int func_73834_c() { return field_73837_f; }

    public GuiPlayerTabOverlay func_175181_h() { return field_175196_v; }
}
