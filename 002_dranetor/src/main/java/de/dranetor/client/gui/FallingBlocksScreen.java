/*
 * Connects a FallingBlocks game to the ArcadeScreen shell. reset seeds a new game from the shared
 * rng, update advances it by the frame time and copies its score, and press turns arrow, X and
 * Space keys into moves. drawGame paints the 10×20 board with the falling piece on top. The game
 * field stays null until reset runs, so the info and drawing hooks check for that.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.FallingBlocks;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

public final class FallingBlocksScreen extends ArcadeScreen {
    private FallingBlocks game;

    public FallingBlocksScreen(GuiScreen parent) {
        super(parent);
    }

    @Override
    protected String key() {
        return "fallblocks";
    }

    @Override
    protected String title() {
        return tr("Fallblöcke", "Falling blocks");
    }

    @Override
    protected String[] rules() {
        return new String[]{
                tr("Volle Reihen verschwinden. Staple bis zum Rekord.",
                        "Complete rows disappear. Stack for a personal best."),
                tr("Pfeile: bewegen/drehen · Leertaste: fallen lassen",
                        "Arrows: move/rotate · Space: hard drop")
        };
    }

    @Override
    protected int diamondFrom() {
        return 2000;
    }

    @Override
    protected void reset() {
        game = new FallingBlocks(rng.nextLong());
        score = 0;
    }

    @Override
    protected void update(float dt, int mx, int my) {
        game.tick(dt);
        score = game.score;
        if (game.over) gameOver();
    }

    @Override
    protected void press(int key) {
        // Down is a soft drop that adds one point each time down() returns true.
        if (key == Keyboard.KEY_LEFT) game.move(-1);
        else if (key == Keyboard.KEY_RIGHT) game.move(1);
        else if (key == Keyboard.KEY_UP || key == Keyboard.KEY_X) game.rotate();
        else if (key == Keyboard.KEY_DOWN) { if (game.down()) game.score++; }
        else if (key == Keyboard.KEY_SPACE) game.drop();
    }

    @Override
    protected String leftInfo() {
        return game == null ? "" : tr("Reihen: ", "Lines: ") + game.lines;
    }

    @Override
    protected void drawGame(float sec, boolean calm, int mx, int my) {
        if (game == null) return;
        // Cell size fits 20 rows into the field height minus 32 and 10 columns into its width
        // minus 40, and is never below 4 px. For example, fh 272 and fw 240 give min(12, 20) = 12,
        // so the 120×240 board sits 60 px in from fx.
        int cellSize = Math.max(4, Math.min((fh - 32) / 20, (fw - 40) / 10));
        int ox = fx + (fw - cellSize * 10) / 2, oy = fy + 28 + (fh - 32 - cellSize * 20) / 2;
        Theme.box(ox - 2, oy - 2, cellSize * 10 + 4, cellSize * 20 + 4, 3, Theme.card());
        for (int row = 0; row < 20; row++) for (int col = 0; col < 10; col++) if (game.board[row][col] != 0)
            Render.rect(ox + col * cellSize, oy + row * cellSize, cellSize - 1, cellSize - 1, Theme.accent2());
        // Once the game is over, only the settled board is drawn, without the active piece.
        if (game.over) return;
        // The piece is four cells in a 4×4 grid. cell() returns an index whose remainder by 4 is
        // the column and whose quotient is the row, offset by game.x and game.y; for example,
        // index 6 is column 2, row 1.
        for (int i = 0; i < 4; i++) {
            int cellIndex = game.cell(i, game.rotation);
            Render.rect(ox + (game.x + cellIndex % 4) * cellSize, oy + (game.y + cellIndex / 4) * cellSize,
                    cellSize - 1, cellSize - 1, Theme.accent());
        }
    }
}
