/*
 * Shows a paged weekly score table for one of four games, with rows taken from
 * RessourcenRegen.friendsWeek. func_73866_w_ rebuilds everything: the layout, row count, fresh
 * scores, the clamped page, the buttons, and the caption and row strings that func_73863_a only
 * paints. Buttons 10 to 13 or keys 1 to 4 pick the game, buttons 1 and 2 or the arrow keys turn
 * pages, and button 0 or Escape returns. Each change reruns the rebuild, and func_73876_c also
 * reruns it once a second so the table keeps refreshing.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.RessourcenRegen;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

public final class ArcadeLeaderboardScreen extends GuiScreen {
    /**
     * Keys passed to friendsWeek; game indexes this array and the tab labels, so both must stay in
     * the same order.
     */
    private static final String[] GAMES = new String[]{"regen", "bruecke", "bett", "sprung"};
    private final GuiScreen parent;
    private int game;
    private int page;
    private int x;
    private int y;
    private int w;
    private int h;
    private int rows;
    private List<Object[]> scores = Collections.emptyList();
    private String title;
    private String hint;
    private String caption;
    private String[] rowNames = new String[0];
    private String[] rowScores = new String[0];
    private long refreshAt;

    public ArcadeLeaderboardScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.tr(de, en);
    }

    public boolean func_73868_f() {
        return false;
    }

    public void func_73866_w_() {
        this.w = Math.min(this.field_146294_l - 24, 460);
        this.h = Math.min(this.field_146295_m - 24, 300);
        this.x = (this.field_146294_l - this.w) / 2;
        this.y = (this.field_146295_m - this.h) / 2;
        // Rows fit between the tabs and the paging buttons at 15 pixels each: h=300 gives
        // (300-138)/15=10.
        this.rows = Math.max(1, (this.h - 138) / 15);
        this.scores = RessourcenRegen.friendsWeek(GAMES[this.game]);
        // Keeps the page valid when the score list shrinks: 23 scores with 10 rows allow pages 0
        // to 2, and an empty list gives -1/10, which Java truncates to 0.
        this.page = Math.max(0, Math.min(this.page, (this.scores.size() - 1) / this.rows));
        this.field_146292_n.clear();
        String[] labels = new String[]{ArcadeLeaderboardScreen.tr("Regen", "Rain"), ArcadeLeaderboardScreen.tr("Brücke", "Bridge"), ArcadeLeaderboardScreen.tr("Bett", "Bed"), ArcadeLeaderboardScreen.tr("Sprung", "Jump")};
        int bw = (this.w - 36) / 4;
        for (int i = 0; i < 4; ++i) {
            this.field_146292_n.add(new RoundButton(10 + i, this.x + 12 + i * (bw + 4), this.y + 35, bw, 20, (this.game == i ? "\u00a7l" : "") + labels[i]));
        }
        this.field_146292_n.add(new RoundButton(0, this.x + 12, this.y + this.h - 30, this.w - 24, 20, ArcadeLeaderboardScreen.tr("Zurück", "Back")));
        this.field_146292_n.add(new RoundButton(1, this.x + 12, this.y + this.h - 55, 70, 20, ArcadeLeaderboardScreen.tr("Vorherige", "Previous")));
        this.field_146292_n.add(new RoundButton(2, this.x + this.w - 82, this.y + this.h - 55, 70, 20, ArcadeLeaderboardScreen.tr("Nächste", "Next")));
        // The paging buttons are the last two added, previous then next, so their flags are set by
        // position from the list's end.
        this.field_146292_n.get(this.field_146292_n.size() - 2).field_146124_l = this.page > 0;
        this.field_146292_n.get(this.field_146292_n.size() - 1).field_146124_l = (this.page + 1) * this.rows < this.scores.size();
        this.title = ArcadeLeaderboardScreen.tr("Gemeinsame Wochenbestwerte", "Shared weekly bests");
        this.hint = ArcadeLeaderboardScreen.tr("Client und Handy · aktuelle gegenseitige Freunde", "Client and mobile · current mutual friends");
        // The page count rounds up: 23 scores over 10 rows gives 3 pages, shown as "1 / 3", and an
        // empty list still shows "1 / 1".
        this.caption = this.page + 1 + " / " + Math.max(1, (this.scores.size() + this.rows - 1) / this.rows);
        // Rows on this page: the last page of 23 scores holds min(10, 23-20)=3.
        int count = Math.min(this.rows, this.scores.size() - this.page * this.rows);
        this.rowNames = new String[count];
        this.rowScores = new String[count];
        for (int i = 0; i < count; ++i) {
            Object[] row = this.scores.get(this.page * this.rows + i);
            // Rank numbers continue across pages, so page 2 starts at 21; row[0] is the name,
            // passed to the font call with width w-110 to leave room for row[1], the score drawn
            // right-aligned.
            this.rowNames[i] = Render.font().func_78269_a((this.page * this.rows + i + 1) + ". " + row[0], this.w - 110);
            this.rowScores[i] = String.valueOf(row[1]);
        }
        // Sets the next automatic rebuild one second from now; every rebuild, including one caused
        // by a button or key, pushes it back.
        this.refreshAt = System.currentTimeMillis() + 1000L;
    }

    public void func_73876_c() {
        if (System.currentTimeMillis() >= this.refreshAt) {
            this.func_73866_w_();
        }
    }

    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) {
            this.field_146297_k.func_147108_a(this.parent);
            return;
        }
        if (b.field_146127_k >= 10) {
            this.game = b.field_146127_k - 10;
            this.page = 0;
        } else {
            // Ids 1 and 2 step the page back or forward; the clamp in func_73866_w_ catches a step
            // past either end.
            this.page += b.field_146127_k == 1 ? -1 : 1;
        }
        this.func_73866_w_();
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) {
            this.field_146297_k.func_147108_a(this.parent);
        } else if (key >= Keyboard.KEY_1 && key <= Keyboard.KEY_4) {
            this.game = key - Keyboard.KEY_1;
            this.page = 0;
            this.func_73866_w_();
        } else if (key == Keyboard.KEY_LEFT && this.page > 0) {
            --this.page;
            this.func_73866_w_();
        } else if (key == Keyboard.KEY_RIGHT && (this.page + 1) * this.rows < this.scores.size()) {
            ++this.page;
            this.func_73866_w_();
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(this.field_146294_l, this.field_146295_m, -1442511091);
        Theme.window(this.x, this.y, this.w, this.h, 12.0f, 245);
        Theme.title(this.title, this.x + 12, this.y + 12, 1.3f);
        Render.text(this.hint, this.x + 12, this.y + 65, -4997167, false);
        for (int i = 0; i < this.rowNames.length; ++i) {
            Render.text(this.rowNames[i], this.x + 12, this.y + 87 + i * 15, -723205, false);
            Render.text(this.rowScores[i], this.x + this.w - 12 - Render.width(this.rowScores[i]), this.y + 87 + i * 15, -723205, false);
        }
        Render.text(this.caption, this.x + this.w / 2 - Render.width(this.caption) / 2, this.y + this.h - 49, -4997167, false);
        super.func_73863_a(mx, my, pt);
    }
}
