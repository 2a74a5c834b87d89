/*
 * Builds a seeded, solvable 3x3 puzzle by walking the empty tile 60 random steps from the solved
 * board, so equal seeds give equal boards. move slides a tile into the adjacent empty cell and
 * stops working once solved is true.
 */
package de.dranetor.modern.ascy;

/** Deterministic solved-reachable 3×3 sliding puzzle; 0 is the empty tile. */
public final class SlidingPuzzle {
    private final int[] board = new int[9];

    public SlidingPuzzle(long seed) {
        for(int i = 0; i < 9; i++) board[i] = (i + 1) % 9;
        java.util.Random random = new java.util.Random(seed);
        int empty = 8, last = -1;
        for(int n = 0; n < 60; n++) {
            int[] options = neighbours(empty);
            int chosen;
            // Draws again instead of stepping straight back, unless that is the only option.
            do {chosen = options[random.nextInt(options.length)];} while(options.length > 1 && chosen == last);
            board[empty] = board[chosen]; board[chosen] = 0; last = empty; empty = chosen;
        }
        // If the walk ends on the solved board, one legal move makes it unsolved.
        if(solved()) {board[8] = board[7]; board[7] = 0;}
    }

    public int tile(int index) {return board[index];}
    public int[] tiles() {return board.clone();}
    public static int[] neighbours(int index) {
        // The distance filter removes row wrap: neighbours(2) is {5, 1} because 3 lies on the next
        // row.
        return java.util.stream.IntStream.of(index - 3, index + 3, index - 1, index + 1).filter(i -> i >= 0 && i < 9 && Math.abs((i / 3) - (index / 3)) + Math.abs((i % 3) - (index % 3)) == 1).toArray();
    }
    public boolean move(int index) {
        if(index < 0 || index >= 9 || solved()) return false;
        // The empty cell itself and cells with no empty neighbour return false.
        for(int neighbour : neighbours(index)) if(board[neighbour] == 0) {board[neighbour] = board[index]; board[index] = 0; return true;}
        return false;
    }
    public boolean solved() {for(int i = 0; i < 9; i++) if(board[i] != (i + 1) % 9) return false; return true;}
}
