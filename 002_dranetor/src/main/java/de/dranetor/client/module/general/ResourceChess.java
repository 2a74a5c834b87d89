/*
 * Runs a two-sided turn-based board game on a 7x5 grid where each side spends iron to move, bridge
 * gaps, attack or stack defense layers. can checks every rule for the side whose turn it is, and
 * act applies a legal action, counts it, declares a draw at the action limit and passes the turn
 * with an iron refill. automatic plays one side through can and act. All position, iron, bed and
 * defense state sits in arrays indexed by PLAYER or AI, so act calls must alternate as turn
 * dictates; calls for the wrong side are refused.
 */
package de.dranetor.client.module.general;

/** Rules: 7x5 board, bridge costs 2 iron, attack 3, defense 4 (up to 3 layers), each side has 2 bed hits, draw after 160 actions. */
public final class ResourceChess {
	public static final int WIDTH = 7, HEIGHT = 5;
	public static final int PLAYER = 0, AI = 1;

	public enum Action { MOVE, BRIDGE, ATTACK, DEFEND, WAIT }
	public enum Result { PLAYING, PLAYER_WON, AI_WON, DRAW }

	private final boolean[][] land = new boolean[WIDTH][HEIGHT];
	/**
	 * Each array is indexed by side: both pieces start in row 2 of their home column (0 and 6)
	 * with 8 iron, 2 beds and no defense.
	 */
	private final int[] iron = {8, 8}, x = {0, 6}, y = {2, 2}, beds = {2, 2}, defense = {0, 0};
	private int turn, turns;
	private Result result = Result.PLAYING;

	public ResourceChess() {
		// Columns 0-1 and 5-6 start as land, and the middle columns 2-4 are gaps that must be
		// bridged before anyone can walk across.
		for (int x = 0; x < WIDTH; x++) for (int y = 0; y < HEIGHT; y++) land[x][y] = x < 2 || x > 4;
	}

	public int iron(int side) { return iron[side]; }
	public int x(int side) { return x[side]; }
	public int y(int side) { return y[side]; }
	public int bed(int side) { return beds[side]; }
	public int defense(int side) { return defense[side]; }
	public int turn() { return turn; }
	public int turns() { return turns; }
	public Result result() { return result; }
	public boolean land(int x, int y) { return inside(x, y) && land[x][y]; }
	public static int homeX(int side) { return side == PLAYER ? 0 : WIDTH - 1; }
	private static boolean inside(int x, int y) { return x >= 0 && y >= 0 && x < WIDTH && y < HEIGHT; }
	private int distance(int side, int x, int y) { return Math.abs(this.x[side] - x) + Math.abs(this.y[side] - y); }

	public boolean can(int side, Action action, int x, int y) {
		if (side < 0 || side > 1 || side != turn || result != Result.PLAYING || action == null) return false;
		if (action == Action.WAIT) return true;
		if (action == Action.DEFEND) return iron[side] >= 4 && defense[side] < 3;
		// Move, bridge and attack may only target one of the four orthogonal neighbours, at
		// Manhattan distance exactly 1; from (1,2) these are (0,2), (2,2), (1,1) and (1,3).
		if (!inside(x, y) || distance(side, x, y) != 1) return false;
		int enemy = 1 - side;
		if (action == Action.MOVE) return land[x][y] && (this.x[enemy] != x || this.y[enemy] != y);
		if (action == Action.BRIDGE) return !land[x][y] && iron[side] >= 2;
		// An attack may hit either the enemy bed square (enemy home column, row 2) or the square
		// the enemy piece stands on.
		return action == Action.ATTACK && iron[side] >= 3 && ((x == homeX(enemy) && y == 2) || (this.x[enemy] == x && this.y[enemy] == y));
	}

	public boolean act(int side, Action action, int x, int y) {
		if (!can(side, action, x, y)) return false;
		int enemy = 1 - side;
		switch (action) {
			case MOVE -> { this.x[side] = x; this.y[side] = y; }
			case BRIDGE -> { iron[side] -= 2; land[x][y] = true; }
			case DEFEND -> { iron[side] -= 4; defense[side]++; }
			case ATTACK -> {
				iron[side] -= 3;
				// A bed hit first strips a defense layer, and only an undefended hit costs a bed,
				// so the second undefended hit wins. Any other attack sends the enemy piece back
				// to its bed square.
				if (x == homeX(enemy) && y == 2) {
					if (defense[enemy] > 0) defense[enemy]--;
					else if (--beds[enemy] == 0) result = side == PLAYER ? Result.PLAYER_WON : Result.AI_WON;
				} else { this.x[enemy] = homeX(enemy); this.y[enemy] = 2; }
			}
			default -> {}
		}
		turns++;
		if (turns >= 160 && result == Result.PLAYING) result = Result.DRAW;
		// The side about to move gains 3 iron, capped at 20, so 19 becomes 20. Once the game has
		// ended the turn no longer changes.
		if (result == Result.PLAYING) { turn = enemy; iron[enemy] = Math.min(20, iron[enemy] + 3); }
		return true;
	}

	/**
	 * automatic does not check whose turn it is itself, but every act it makes still passes
	 * through can.
	 */
	public void aiTurn() { if (turn == AI && result == Result.PLAYING) automatic(AI); }

	void automatic(int side) {
		int enemy = 1 - side;
		// Priority order: bed attack, piece attack, one defense layer within the first five
		// actions, then the best neighbouring step, and WAIT if nothing is legal. The coordinates
		// passed for DEFEND are ignored by can.
		if (can(side, Action.ATTACK, homeX(enemy), 2)) { act(side, Action.ATTACK, homeX(enemy), 2); return; }
		if (can(side, Action.ATTACK, x[enemy], y[enemy])) { act(side, Action.ATTACK, x[enemy], y[enemy]); return; }
		if (turns < 5 && defense[side] == 0 && can(side, Action.DEFEND, 0, 0)) { act(side, Action.DEFEND, 0, 0); return; }
		int bestX = -1, bestY = -1, best = Integer.MAX_VALUE;
		for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
			if (Math.abs(dx) + Math.abs(dy) != 1) continue;
			int nx = x[side] + dx, ny = y[side] + dy;
			Action action = land(nx, ny) ? Action.MOVE : Action.BRIDGE;
			if (!can(side, action, nx, ny)) continue;
			// Cost is the Manhattan distance to the enemy bed. AI at (6,2) facing bed (0,2): (5,2)
			// costs 5 and (6,1) costs 7, and (7,2) fails can because it lies off the board. Ties
			// keep the first candidate found, because the comparison is strict.
			int cost = Math.abs(nx - homeX(enemy)) + Math.abs(ny - 2);
			if (cost < best) { best = cost; bestX = nx; bestY = ny; }
		}
		if (bestX >= 0) act(side, land(bestX, bestY) ? Action.MOVE : Action.BRIDGE, bestX, bestY);
		else act(side, Action.WAIT, 0, 0);
	}
}
