/*
 * Runs a turn-based game on a 7 by 5 grid in which the player (index 0) and an AI (index 1), both
 * held in a ResourceChess instance, take turns. Clicks, number keys and the arrow-key cursor all
 * go through play, which applies the player's action, triggers the AI reply when the move is valid
 * and rebuilds the cached texts. The draw code only paints those cached strings and tile labels,
 * so every state change must be followed by refreshText. The screen closes itself once Bedwars
 * reports an active game.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.ResourceChess;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * Resource chess mini game against an AI on a 7x5 board: move, build bridges, attack,
 * shield and protect the own bed with iron.
 */
public final class ResourceChessScreen extends GuiScreen {

	private final GuiScreen parent;
	/**
	 * Replaced wholesale by New game; no other field holds game state.
	 */
	private ResourceChess game = new ResourceChess();
	/**
	 * Selected tile action; only the first three Action constants can be selected, while shield
	 * and pass are played at once.
	 */
	private ResourceChess.Action action = ResourceChess.Action.MOVE;

	/**
	 * Only cursorY has an initializer, so the cursor starts at column 0, row 2.
	 */
	private int px, py, pw, cell, bx, by, cursorX, cursorY = 2;
	private String notice = "";

	private String resources = "", help = "", status = "";
	/**
	 * Per-tile text filled by refreshText and read when drawing, indexed [column][row].
	 */
	private final String[][] labels = new String[7][5];

	public ResourceChessScreen(GuiScreen parent) {
		this.parent = parent;
	}

	private static String tr(String german, String en) {
		return Lang.english() ? en : german;
	}

	/**
	 * Window height is fixed at 232 and its width is capped at 448. Cells are at most 22 pixels
	 * wide and leave 154 pixels for the button column; with pw 288 this gives cell = (288 - 154) /
	 * 7 = 19.
	 */
	@Override
	public void func_73866_w_() {
		pw = Math.min(448, field_146294_l - 12);
		px = (field_146294_l - pw) / 2;
		py = (field_146295_m - 232) / 2;
		cell = Math.min(22, (pw - 154) / 7);
		bx = px + 14;
		by = py + 64;

		field_146292_n.clear();
		// This local array shadows the labels field and only names the five action buttons.
		String[] labels = {tr("1 · Gehen", "1 · Move"), tr("2 · Brücke · 2 Eisen", "2 · Bridge · 2 iron"),
				tr("3 · Angriff · 3 Eisen", "3 · Attack · 3 iron"), tr("4 · Schutz · 4 Eisen", "4 · Shield · 4 iron"),
				tr("Leertaste · Passen", "Space · Pass")};
		for (int i = 0; i < labels.length; i++) {
			// The ids 10 to 14 encode the actions; the click handler maps 10 to 12 onto
			// Action.values()[0..2], so the enum order must match the first three labels.
			field_146292_n.add(new RoundButton(10 + i, px + pw - 138, by + i * 23, 124, 20, labels[i]));
		}
		// Two buttons of (pw - 34) / 2 each share the bottom row, separated by a 6-pixel gap.
		field_146292_n.add(new RoundButton(1, px + 14, py + 205, (pw - 34) / 2, 20, tr("Neu beginnen", "New game")));
		field_146292_n.add(new RoundButton(0, px + 20 + (pw - 34) / 2, py + 205, (pw - 34) / 2, 20, tr("Zurück", "Back")));
		refreshText();
	}

	/**
	 * Shield and pass are never stored in action, so the default branch only covers Move.
	 */
	private String actionName() {
		switch (action) {
			case BRIDGE: return tr("Brücke bauen", "Build a bridge");
			case ATTACK: return tr("Angreifen", "Attack");
			default: return tr("Gehen", "Move");
		}
	}

	@Override
	protected void func_146284_a(GuiButton button) {
		if (button.field_146127_k == 0) {
			field_146297_k.func_147108_a(parent);
		} else if (button.field_146127_k == 1) {
			game = new ResourceChess();
			notice = "";
			action = ResourceChess.Action.MOVE;
		} else if (button.field_146127_k >= 10 && button.field_146127_k <= 12) {
			// Picks Move, Bridge or Attack by its position in the enum.
			action = ResourceChess.Action.values()[button.field_146127_k - 10];
		} else if (button.field_146127_k == 13) {
			// Shield and pass need no tile, so 0,0 is passed as the coordinates.
			play(ResourceChess.Action.DEFEND, 0, 0);
		} else if (button.field_146127_k == 14) {
			play(ResourceChess.Action.WAIT, 0, 0);
		}
		refreshText();
	}

	/**
	 * After the game has ended, every input is ignored. A move the game rejects shows a notice and
	 * gives the AI no turn; a valid move clears the notice and the AI answers at once.
	 */
	private void play(ResourceChess.Action selected, int x, int y) {
		if (game.result() != ResourceChess.Result.PLAYING) {
			return;
		}
		if (!game.act(0, selected, x, y)) {
			notice = tr("Ungültiger Zug: angrenzendes Feld und Eisen prüfen.", "Invalid move: check adjacent tiles and iron.");
			return;
		}
		notice = "";
		game.aiTurn();

		refreshText();
	}

	/**
	 * Converts pixels to a tile by integer division, so the 2-pixel gap after each tile counts as
	 * part of it; with bx 100 and cell 22, mouseX 145 gives column 2.
	 */
	@Override
	protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
		super.func_73864_a(mouseX, mouseY, button);
		if (button == 0 && mouseX >= bx && mouseY >= by && mouseX < bx + 7 * cell
				&& mouseY < by + 5 * cell) {
			cursorX = (mouseX - bx) / cell;
			cursorY = (mouseY - by) / cell;
			play(action, cursorX, cursorY);
		}
	}

	@Override
	protected void func_73869_a(char typedChar, int key) throws IOException {
		if (key == Keyboard.KEY_ESCAPE) {
			field_146297_k.func_147108_a(parent);
		} else if (key >= Keyboard.KEY_1 && key <= Keyboard.KEY_3) {
			// Relies on the key codes for 1 to 3 being consecutive, mapping them to enum indices 0
			// to 2 like buttons 10 to 12.
			action = ResourceChess.Action.values()[key - Keyboard.KEY_1];
		} else if (key == Keyboard.KEY_4) {
			play(ResourceChess.Action.DEFEND, 0, 0);
		} else if (key == Keyboard.KEY_SPACE) {
			play(ResourceChess.Action.WAIT, 0, 0);
		} else if (key == Keyboard.KEY_LEFT) {
			// The arrow keys clamp the cursor to columns 0 to 6 and rows 0 to 4.
			cursorX = Math.max(0, cursorX - 1);
		} else if (key == Keyboard.KEY_RIGHT) {
			cursorX = Math.min(6, cursorX + 1);
		} else if (key == Keyboard.KEY_UP) {
			cursorY = Math.max(0, cursorY - 1);
		} else if (key == Keyboard.KEY_DOWN) {
			cursorY = Math.min(4, cursorY + 1);
		} else if (key == Keyboard.KEY_RETURN) {
			play(action, cursorX, cursorY);
		} else {
			super.func_73869_a(typedChar, key);
		}
		refreshText();
	}

	/**
	 * Closes every screen, not just this one, as soon as Bedwars reports an active game.
	 */
	@Override
	public void func_73876_c() {
		if (Bedwars.inGame(field_146297_k)) {
			field_146297_k.func_147108_a(null);
		}
	}

	@Override
	public boolean func_73868_f() {
		return false;
	}

	@Override
	public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
		Theme.backdrop(field_146294_l, field_146295_m, -1442511091);
		Theme.window(px, py, pw, 232, 12.0f, 245);
		Theme.title(tr("Ressourcen-Schach", "Resource chess"), px + 14, py + 12, 1.3f);

		Render.text(resources, px + 14, py + 37, -4997167, false);
		Render.text(help, px + 14, py + 51, -4997167, false);
		for (int x = 0; x < 7; x++) {
			for (int y = 0; y < 5; y++) {
				int tx = bx + x * cell, ty = by + y * cell;
				boolean focus = cursorX == x && cursorY == y;
				// Cursor colour overrides the land colour; other tiles are shaded by game.land.
				Theme.box(tx, ty, cell - 2, cell - 2, 3.0f, focus ? Theme.accent2()
						: game.land(x, y) ? Theme.cardHover() : Theme.card());
				Render.centered(labels[x][y], tx + (cell - 2) / 2f, ty + (cell - 10) / 2f, -723205);
			}
		}
		Render.text(status, px + 14, py + 187, -723205, false);
		if (!notice.isEmpty()) {
			// The notice sits 10 pixels above the status line and appears only after a rejected
			// move.
			Render.text(Render.trim(notice, pw - 28), px + 14, py + 177, -4997167, false);
		}
		super.func_73863_a(mouseX, mouseY, partialTicks);
	}

	/**
	 * Rebuilds every string drawn on screen from the current game state; texts that could overflow
	 * are trimmed to pw - 28.
	 */
	private void refreshText() {
		resources = tr("Du ", "You ") + game.iron(0) + tr(" Eisen · KI ", " iron · AI ") + game.iron(1) + tr(" Eisen", " iron");
		help = Render.trim(tr("Betten ", "Beds ") + game.bed(0) + "/" + game.bed(1)
				+ tr(" · Schutz ", " · Guard ") + game.defense(0) + "/" + game.defense(1) + tr(" · P = du, K = KI", " · P = you, K = AI"), pw - 28);
		for (int x = 0; x < 7; x++) {
			for (int y = 0; y < 5; y++) {
				// Later rules overwrite earlier ones: non-land dot, then the bed value on the
				// middle row of each edge column, then P, and K last, so the AI wins when both
				// share a tile.
				String label = !game.land(x, y) ? "·" : "";
				if ((x == 0 || x == 6) && y == 2) {
					label = "B" + game.bed(x == 0 ? 0 : 1);
				}
				if (game.x(0) == x && game.y(0) == y) {
					label = "P";
				}
				if (game.x(1) == x && game.y(1) == y) {
					label = "K";
				}
				labels[x][y] = label;
			}
		}
		// The result is checked in the order player win, AI win, draw; only while the game is
		// still running does the status show the selected action.
		status = Render.trim(game.result() == ResourceChess.Result.PLAYER_WON
				? tr("Sieg! Das gegnerische Bett ist zerstört.", "Victory! The enemy bed is destroyed.")
				: game.result() == ResourceChess.Result.AI_WON ? tr("Dein Bett wurde zerstört. Neue Strategie?", "Your bed was destroyed. Try a new strategy?")
				: game.result() == ResourceChess.Result.DRAW ? tr("Unentschieden nach 160 Zügen.", "Draw after 160 turns.")
				: actionName() + tr(" · Feld anklicken", " · Click a tile"), pw - 28);
	}
}
