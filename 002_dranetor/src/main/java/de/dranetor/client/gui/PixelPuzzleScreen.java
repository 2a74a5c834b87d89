/*
 * Shows a 3x3 sliding puzzle whose eight tiles are cut from one icon image, and calls
 * Geheim.breakSeal(4) once the player restores the order. The constructor scrambles the board with
 * random legal moves from the solved state. The init method loads the shared tile textures once
 * and lays out the panel. The click handler uses fieldAt and neighbours to slide a tile into an
 * adjacent gap. Drawing reads the same board array and the px, py and tile values that init
 * computes, so init must run before clicks or drawing.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Geheim;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * 3x3 sliding puzzle built from the pieces of an icon image. Solving it
 * breaks seal 4.
 */
public final class PixelPuzzleScreen extends GuiScreen {
    private final GuiScreen parent;
    private int px, py, pw, ph;
    private float tile;
    /**
     * The value v in a cell selects pieces[v]; the solved layout is 1 to 8 in reading order with
     * the gap in the last cell, index 8.
     */
    private final int[] board = new int[9];   // 0 = empty, solved when board[i] == (i + 1) % 9
    /**
     * Shared by every instance and filled lazily by loadPieces; index 0 is never assigned because
     * value 0 is the gap.
     */
    private static DynamicTexture[] pieces;
    private boolean solved;

    public PixelPuzzleScreen(GuiScreen parent) {
        this.parent = parent;
        shuffle();
    }

    /**
     * Picks the English or German label according to Lang.english() at the moment of the call.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Synchronized with an early null return, so the image is read and cut once across all
     * screens; after an exception the array is set but holds no textures, so later calls return at
     * once and drawing falls back to plain boxes.
     */
    private static synchronized void loadPieces() {
        if (pieces != null) return;
            pieces = new DynamicTexture[9];
            try (InputStream in = PixelPuzzleScreen.class
                    .getResourceAsStream("/assets/bwclient/erfolge/icons/ascy_legend.png")) {
                BufferedImage img = ImageIO.read(in);
                // Tiles are square and sized from the shorter side: a 96x90 image gives size 30,
                // and leftover pixels on the right or bottom are not used.
                int size = Math.min(img.getWidth(), img.getHeight()) / 3;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        int i = row * 3 + col + 1;
                        // Index 9 would be the bottom-right piece, which is left out so that cell
                        // becomes the gap, matching board value 0 there.
                        if (i > 8) continue;
                        pieces[i] = new DynamicTexture(img.getSubimage(col * size, row * size, size, size));
                    }
                }
            } catch (Exception e) {
                pieces = new DynamicTexture[9];
            }
    }

    /**
     * Starts from the solved layout with the gap at index 8 and makes 60 random gap moves; because
     * each move is a legal slide, the scrambled board can always be solved.
     */
    private void shuffle() {
        for (int i = 0; i < 9; i++) board[i] = (i + 1) % 9;
        Random rng = new Random();
        int empty = 8, last = -1;
        for (int n = 0; n < 60; n++) {
            int[] options = neighbours(empty);
            int pick;
            do {
                pick = options[rng.nextInt(options.length)];
            } while (options.length > 1 && pick == last);
            board[empty] = board[pick];
            board[pick] = 0;
            last = empty;
            empty = pick;
        }
    }

    /**
     * Returns the orthogonally adjacent cells in up, down, left, right order; for example centre 4
     * yields 1, 7, 3, 5 and corner 0 yields 3, 1.
     */
    private static int[] neighbours(int i) {
        int row = i / 3, col = i % 3;
        List<Integer> adj = new ArrayList<>();
        if (row > 0) adj.add(i - 3);
        if (row < 2) adj.add(i + 3);
        if (col > 0) adj.add(i - 1);
        if (col < 2) adj.add(i + 1);
        int[] out = new int[adj.size()];
        for (int k = 0; k < out.length; k++) out[k] = adj.get(k);
        return out;
    }

    private boolean isSolved() {
        for (int i = 0; i < 9; i++) if (board[i] != (i + 1) % 9) return false;
        return true;
    }

    @Override
    public void func_73866_w_() {
        loadPieces();
        // The panel is at most 280 wide, and 28 pixels of side margin leave room for three tiles,
        // so at full width tile is 252 / 3 = 84.
        pw = Math.min(field_146294_l - 20, 280);
        tile = (pw - 28) / 3f;
        // Height adds 58 for the title band above the grid and the status line below it, clamped
        // to the screen height minus 20.
        ph = Math.min(field_146295_m - 20, (int) (tile * 3) + 58);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        this.field_146292_n.clear();
        // The close button gets id 0, which the action handler checks.
        this.field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Schließen", "Close")));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char typedChar, int key) throws IOException {
        // Key code 1 is Escape in LWJGL key codes; it returns to the parent screen, like the close
        // button.
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    /**
     * Maps a mouse point to a cell using the same grid origin (14, 40 inside the panel) as
     * drawing; floor turns points left of or above the grid into negative values, which are
     * rejected. With px 100 and tile 84, mx 200 gives col floor(86 / 84) = 1.
     */
    private int fieldAt(int mx, int my) {
        float lx = px + 14, ly = py + 40;
        int col = (int) Math.floor((mx - lx) / tile), row = (int) Math.floor((my - ly) / tile);
        if (col < 0 || col > 2 || row < 0 || row > 2) return -1;
        return row * 3 + col;
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // Only the first mouse button moves tiles, and nothing moves once solved, so the seal is
        // broken only once per screen.
        if (solved || button != 0) return;
        int f = fieldAt(mx, my);
        if (f < 0) return;
        // A clicked tile moves only if the gap is one of its neighbours; clicking the gap itself,
        // or a tile not next to it, changes nothing.
        for (int n : neighbours(f)) {
            if (board[n] == 0) {
                board[n] = board[f];
                board[f] = 0;
                if (isSolved()) {
                    solved = true;
                    Geheim.breakSeal(4);
                }
                return;
            }
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 0xF8);
        Render.text("\u00a7l" + (solved ? tr("Gelöst!", "Solved!") : tr("Ein seltsames Schiebepuzzle", "A strange sliding puzzle")),
                px + 14, py + 12, -1, false);
        // This origin must match fieldAt so that clicks land on the drawn tiles.
        float lx = px + 14, ly = py + 40;
        for (int i = 0; i < 9; i++) {
            int row = i / 3, col = i % 3;
            float x = lx + col * tile, y = ly + row * tile;
            int v = board[i];
            if (v == 0) {
                Theme.box(x + 1, y + 1, tile - 2, tile - 2, 4, Theme.card());
            } else if (pieces != null && pieces[v] != null) {
                GlStateManager.func_179147_l();
                GlStateManager.func_179131_c(1, 1, 1, 1);
                GlStateManager.func_179144_i(pieces[v].func_110552_b());
                Gui.func_146110_a((int) (x + 1), (int) (y + 1), 0, 0, (int) (tile - 2), (int) (tile - 2),
                        tile - 2, tile - 2);
            } else {
                // Without a texture the tile is still shown, as a box in the hover colour.
                Theme.box(x + 1, y + 1, tile - 2, tile - 2, 4, Theme.cardHover());
            }
        }
        if (solved) {
            Render.text("\u00a7d" + tr("Siegel 4 gebrochen.", "Seal 4 broken."), px + 14, py + ph - 20, -1, false);
        }
        super.func_73863_a(mx, my, partialTicks);
    }
}
