/*
 * Runs a Pong round inside the arcade frame: each update turns W/S keys or the mouse into a paddle
 * value measured as a fraction of the field height, passes it to PongGame.tick, then reads paddle,
 * score and end state back. update uses game without a null check, so reset must run first, while
 * leftInfo and drawGame tolerate a missing game.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.PongGame;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

public final class PongScreen extends ArcadeScreen {

    private PongGame game;
    private float paddle = .5f;

    public PongScreen(GuiScreen parent) { super(parent); }

    @Override protected String key() { return "pong"; }
    @Override protected String title() { return "Pong"; }

    @Override
    protected String[] rules() {
        return new String[]{
                tr("Schlage den Ball am anderen Schläger vorbei.", "Get the ball past the other paddle."),
                tr("Maus oder W/S · Wer zuerst 7 Punkte hat, gewinnt.", "Mouse or W/S · First to 7 points wins.")};
    }

    @Override protected int diamondFrom() { return 700; }

    @Override
    protected void reset() {
        game = new PongGame();
        paddle = .5f;
        score = 0;
    }

    @Override
    protected void update(float dt, int mx, int my) {
        if (Keyboard.isKeyDown(Keyboard.KEY_W) || Keyboard.isKeyDown(Keyboard.KEY_S)) {
            // When both keys are held, W wins, because the sign checks W first.
            paddle += (Keyboard.isKeyDown(Keyboard.KEY_W) ? -1 : 1) * dt;
        } else if (mx >= fx && mx < fx + fw && my >= fy && my < fy + fh) {
            // Uses the same top offset and height as drawGame, so the paddle centre follows the
            // cursor; with fy 100 and fh 232, my 228 gives (228 - 128) / 200 = 0.5.
            paddle = (my - fy - 28) / (float) (fh - 32);
        }
        game.tick(dt, paddle);
        // Takes the paddle back from the game, so any change tick makes to it carries into the
        // next frame.
        paddle = game.player;
        // Seven won points give 700, the value diamondFrom returns.
        score = game.won * 100;
        if (game.over) gameOver();
    }

    @Override protected String leftInfo() { return game == null ? "" : game.won + " : " + game.lost; }

    @Override
    protected void drawGame(float sec, boolean calm, int mx, int my) {
        if (game == null) return;
        int top = fy + 28;
        int fieldH = fh - 32;
        Render.rect(fx + fw / 2, top, 1, fieldH, 0xFFB3BFD1);
        // Drawn from player - .12 with height .24 of the field, so the paddle is centred on
        // game.player.
        Render.rect(fx + (int) (fw * .05f), top + (int) ((game.player - .12f) * fieldH),
                Math.max(3, fw * .015f), fieldH * .24f, Theme.accent());
        Render.rect(fx + (int) (fw * .935f), top + (int) ((game.opponent - .12f) * fieldH),
                Math.max(3, fw * .015f), fieldH * .24f, Theme.accent2());
        Render.rect(fx + game.x * fw - 3, top + game.y * fieldH - 3, 6, 6, 0xFFF4F6FB);
    }
}
