/*
 * Keeps the whole falling-blocks game as plain state: a board of H rows by W columns, the falling
 * piece's type, rotation and position, the score, the line count and a game-over flag. spawn takes
 * the next type from a shuffled bag of seven and sets over when the piece does not fit. move,
 * rotate, down and drop change the piece only when fits allows it. When the piece cannot go lower,
 * lock writes it into the board, clears full rows, adds points and spawns the next piece. tick
 * moves the piece down on a timer that gets faster as the line count grows.
 */
package de.dranetor.client.module.general;

import java.util.Arrays;
import java.util.Random;

/**
 * Regeln des Fallende-Blöcke-Spiels ohne Minecraft: ein kleines Modell,
 * das der Renderer nur noch anschaut.
 */
public final class FallingBlocks {
    public static final int W = 10;
    public static final int H = 20;

    /** Vier Zellen je Teil, jeweils als Index im 4x4-Raster (Zeile * 4 + Spalte). */
    private static final int[][] SHAPES = {{1, 5, 9, 13}, {1, 2, 5, 6}, {1, 4, 5, 6}, {0, 4, 5, 6}, {2, 4, 5, 6},
            {1, 2, 4, 5}, {0, 1, 5, 6}};

    /**
     * Indexed [row][column]; 0 is empty and any other value is the piece type plus 1, so type 0 is
     * stored as 1.
     */
    public final int[][] board = new int[H][W];
    private final Random random;
    private final int[] bag = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Starting at 7 makes the first spawn shuffle the bag.
     */
    private int bagAt = 7;
    public int piece;
    public int rotation;
    public int x;
    public int y;
    public int score;
    public int lines;
    public boolean over;
    private float elapsed;

    public FallingBlocks(long seed) {
        random = new Random(seed);
        spawn();
    }

    private void spawn() {
        if (bagAt == 7) {
            // Fisher-Yates shuffle: the seven types are mixed and then handed out one by one, so
            // each type comes once in every seven spawns.
            for (int i = 6; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int tmp = bag[i];
                bag[i] = bag[j];
                bag[j] = tmp;
            }
            bagAt = 0;
        }
        piece = bag[bagAt++];
        rotation = 0;
        x = 3;
        y = 0;
        elapsed = 0;
        // Once over is set, every action below returns at once and the game stays frozen.
        over = !fits(x, y, rotation);
    }

    /** Zelle index (0..3) des aktuellen Teils nach turn Vierteldrehungen, als Index im 4x4-Raster. */
    public int cell(int index, int turn) {
        int c = SHAPES[piece][index];
        int cx = c % 4;
        int cy = c / 4;
        // Each quarter turn maps (cx, cy) to (3 - cy, cx); cell 1 of any shape, at cx 1 and cy 0,
        // becomes cx 3 and cy 1, which is index 7.
        for (int i = 0; i < turn; i++) {
            int old = cx;
            cx = 3 - cy;
            cy = old;
        }
        return cy * 4 + cx;
    }

    public boolean fits(int px, int py, int turn) {
        for (int i = 0; i < 4; i++) {
            int c = cell(i, turn);
            int bx = px + c % 4;
            int by = py + c / 4;
            // A cell outside the board on any side, including above row 0, or on a filled cell
            // makes the whole position fail.
            if (bx < 0 || bx >= W || by < 0 || by >= H || board[by][bx] != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean move(int dx) {
        if (!over && fits(x + dx, y, rotation)) {
            x += dx;
            return true;
        }
        return false;
    }

    public boolean rotate() {
        if (over) {
            return false;
        }
        // Type 1 is the 2x2 square and keeps its rotation; the sideways kicks 0, -1, 1, -2, 2 are
        // tried in that order and the first that fits is used.
        int r = piece == 1 ? rotation : (rotation + 1) % 4;
        for (int kick : new int[]{0, -1, 1, -2, 2}) {
            if (fits(x + kick, y, r)) {
                x += kick;
                rotation = r;
                return true;
            }
        }
        return false;
    }

    public boolean down() {
        if (over) {
            return false;
        }
        if (fits(x, y + 1, rotation)) {
            y++;
            return true;
        }
        // When the piece cannot fall, down locks it and spawns the next one, so a failed down
        // still changes the board.
        lock();
        return false;
    }

    public void drop() {
        if (over) {
            return;
        }
        while (fits(x, y + 1, rotation)) {
            y++;
            // Two points for every row dropped; dropping 5 rows gives 10 points, even if the rows
            // cleared afterwards add more.
            score += 2;
        }
        lock();
    }

    private void lock() {
        for (int i = 0; i < 4; i++) {
            int c = cell(i, rotation);
            // No bounds check here; the current position has already passed fits.
            board[y + c / 4][x + c % 4] = piece + 1;
        }
        int cleared = clear();
        // The table value for 0 to 4 cleared rows is multiplied by 1 + lines / 10, using the line
        // count from before this lock; clearing 2 rows at 15 lines gives 300 * 2 = 600.
        score += new int[]{0, 100, 300, 500, 800}[cleared] * (1 + lines / 10);
        lines += cleared;
        spawn();
    }

    public int clear() {
        int cleared = 0;
        for (int row = H - 1; row >= 0; row--) {
            boolean full = true;
            for (int value : board[row]) {
                if (value == 0) {
                    full = false;
                }
            }
            if (full) {
                for (int r = row; r > 0; r--) {
                    System.arraycopy(board[r - 1], 0, board[r], 0, W);
                }
                Arrays.fill(board[0], 0);
                cleared++;
                // After the rows above have moved down, row++ makes the loop check the same row
                // again, so stacked full rows are all cleared.
                row++;
            }
        }
        return cleared;
    }

    /** dt wird auf 0 bis 0,1 begrenzt; das Fallintervall sinkt mit den Reihen. */
    public void tick(float dt) {
        if (over) {
            return;
        }
        elapsed += Math.max(0, Math.min(0.1F, dt));
        // The interval starts at 0.65 and shrinks by 0.015 per line, down to a floor of 0.08: at
        // 20 lines it is 0.35 and at 38 lines it reaches 0.08.
        float interval = Math.max(0.08F, 0.65F - lines * 0.015F);
        if (elapsed >= interval) {
            // Subtracting the interval keeps the remainder, but at most one down runs per call.
            elapsed -= interval;
            down();
        }
    }
}
