/*
 * Provides a paged, searchable list screen: subclasses add Rows in collect, and refresh rebuilds
 * all, filters it into filtered by the search text and lays out the footer buttons. func_73866_w_
 * sizes the window, recreates the search field keeping its text, then calls refresh, so geometry
 * and visible are set before filter uses them. cursor indexes filtered and page is kept equal to
 * cursor / visible through arrows, page keys, the wheel, pager buttons and clicks. focus is -1 for
 * the search field, 0 for the list and n > 0 for button n - 1.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SettingSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Scrollende, tastaturfreundliche Liste mit integrierter Suche. */
public abstract class ChoiceScreen extends GuiScreen {
	/**
	 * keywords is normalized once at construction; drawnTitle and drawnDetail hold the text cut to
	 * width by filter.
	 */
	public static final class Row {
		public final String title, detail, keywords;
		public final Runnable action;
		String drawnTitle, drawnDetail;

		public Row(String title, String detail, Runnable action) {
			// Default keywords are title and detail joined by a space.
			this(title, detail, title + " " + detail, action);
		}

		public Row(String title, String detail, String keywords,
				Runnable action) {
			this.title = title;
			this.detail = detail;
			this.keywords = SettingSearch.normalize(keywords);
			this.action = action;
		}
	}

	protected final GuiScreen parent;
	protected final List<Row> all = new ArrayList<>(),
			filtered = new ArrayList<>();
	protected int x, y, w, h, visible, page, cursor;
	protected String heading, hint;
	protected GuiTextField search;
	private int focus = -1;
	private String titleText, hintText, counter;
	private boolean twoFooterRows;

	protected ChoiceScreen(GuiScreen parent, String heading,
			String hint) {
		this.parent = parent;
		this.heading = heading;
		this.hint = hint;
	}

	/** Füllt {@code all} mit den Einträgen. */
	protected abstract void collect();

	/** Optionale Aktionen unter den Standardknöpfen. */
	protected void extraButtons() {
	}

	/** Optionale Schaltflächen-Logik. */
	protected void extraAction(int id) {
	}

	protected static String tr(String de, String en) {
		return Lang.tr(de, en);
	}

	protected final void refresh() {
		// collect appends, so all is cleared first.
		all.clear();
		collect();
		filter();
	}

	@Override
	public void func_73866_w_() {
		// The query is read before search is rebuilt so a re-init keeps it.
		String query = search == null ? "" : search.func_146179_b();
		w = Math.min(720, field_146294_l - 24);
		h = Math.min(480, field_146295_m - 24);
		x = (field_146294_l - w) / 2;
		y = (field_146295_m - h) / 2;
		// Rows are 43 px tall with 170 px for header and footer, e.g. h 480 gives 7 rows; the
		// minimum of 1 keeps cursor / visible from dividing by zero.
		visible = Math.max(1, (h - 170) / 43);
		search = new GuiTextField(1, field_146289_q, x + 18, y + 56, w - 36,
				20);
		search.func_146203_f(120);
		search.func_146180_a(query);
		search.func_146195_b(true);
		focus = -1;
		Keyboard.enableRepeatEvents(true);
		refresh();
	}

	private void filter() {
		filtered.clear();
		String query = SettingSearch.normalize(
				search == null ? "" : search.func_146179_b());
		for (Row row : all) {
			boolean match = true;
			// Every space-separated token must occur in the keywords; an empty token matches every
			// row.
			for (String token : query.split(" +")) {
				match &= row.keywords.contains(token);
			}
			if (match) {
				filtered.add(row);
			}
		}
		for (Row row : filtered) {
			row.drawnTitle = fit(row.title, w - 52);
			row.drawnDetail = fit(row.detail, w - 52);
		}
		// With filtered empty the upper bound is -1, which the outer max lifts to 0.
		cursor = Math.max(0, Math.min(cursor, filtered.size() - 1));
		page = cursor / visible;
		buttons();
	}

	protected final void buttons() {
		field_146292_n.clear();
		field_146292_n.add(new RoundButton(0, x + 16, y + h - 32, 90, 20,
				tr("Zurück", "Back")));
		// Pager buttons appear only when there is more than one page; get(1) and get(2) rely on
		// Back being added just before them.
		if (filtered.size() > visible) {
			field_146292_n.add(new RoundButton(2, x + w - 102, y + h - 32, 38,
					20, "<"));
			field_146292_n.add(new RoundButton(3, x + w - 56, y + h - 32, 38,
					20, ">"));
			field_146292_n.get(1).field_146124_l = page > 0;
			field_146292_n.get(2).field_146124_l = (page + 1)
					* visible < filtered.size();
		}
		extraButtons();
		// Sums each button's field_146120_f plus an 8 px gap; if that, minus the trailing gap,
		// exceeds w - 32, the footer starts 26 px higher to make room for a second row.
		int total = 0;
		for (GuiButton button : field_146292_n) {
			total += button.field_146120_f + 8;
		}
		twoFooterRows = total - 8 > w - 32;
		int bx = x + 16, by = y + h - (twoFooterRows ? 58 : 32);
		for (GuiButton button : field_146292_n) {
			// A button that would pass the right margin wraps to the next row.
			if (bx + button.field_146120_f > x + w - 16) {
				bx = x + 16;
				by += 26;
			}
			button.field_146128_h = bx;
			button.field_146129_i = by;
			bx += button.field_146120_f + 8;
		}
		titleText = fit(heading, w - 36);
		hintText = fit(hint, w - 36);
		// The counter is 1-based and shows 0 for an empty list.
		counter = (filtered.isEmpty() ? "0" : String.valueOf(cursor + 1)) + " / "
				+ filtered.size() + "  ·  "
				+ tr("Pfeile / Enter", "Arrows / Enter");
	}

	protected final String fit(String text, int width) {
		if (Render.width(text) <= width) {
			return text;
		}
		int length = text.length();
		// Drops characters from the end until text plus the ellipsis fits; at worst only the
		// ellipsis is returned.
		while (length > 0
				&& Render.width(text.substring(0, length) + "…") > width) {
			length--;
		}
		return text.substring(0, length) + "…";
	}

	@Override
	public void func_73863_a(int mx, int my, float pt) {
		func_146276_q_();
		Theme.window(x, y, w, h, 10, 245);
		Theme.title(titleText, x + 16, y + 14, 1);
		Render.text(hintText, x + 16, y + 34, 0xFFB3BFD1, false);
		search.func_146194_f();
		for (int row = 0; row < visible; row++) {
			int index = page * visible + row;
			if (index >= filtered.size()) {
				break;
			}
			int top = y + 88 + row * 43;
			Row item = filtered.get(index);
			if (index == cursor) {
				Theme.box(x + 14, top - 2, w - 28, 40, 5, Theme.accent());
			}
			Theme.box(x + 16, top, w - 32, 36, 4,
					mx >= x + 16 && mx <= x + w - 16 && my >= top
							&& my <= top + 36 ? Theme.cardHover() : Theme.card());
			Render.text(item.drawnTitle, x + 24, top + 6, 0xFFF4F6FB, false);
			Render.text(item.drawnDetail, x + 24, top + 21, 0xFFB3BFD1,
					false);
		}
		if (filtered.isEmpty()) {
			Render.text(tr("Keine Treffer", "No results"), x + 24, y + 100,
					0xFFB3BFD1, false);
		}
		Render.text(counter, x + 16, y + h - (twoFooterRows ? 78 : 52),
				0xFFB3BFD1, false);
		// A focus of n > 0 outlines button n - 1.
		if (focus > 0 && focus <= field_146292_n.size()) {
			GuiButton button = field_146292_n.get(focus - 1);
			Theme.box(button.field_146128_h - 2, button.field_146129_i - 2,
					button.field_146120_f + 4, button.field_146121_g + 4, 5,
					Theme.accent());
		}
		super.func_73863_a(mx, my, pt);
	}

	@Override
	protected void func_73864_a(int mx, int my, int button)
			throws IOException {
		search.func_146192_a(mx, my, button);
		if (search.func_146206_l()) {
			focus = -1;
		}
		if (button == 0 && mx >= x + 16 && mx <= x + w - 16
				&& my >= y + 88) {
			// Rows repeat every 43 px and the lower 7 px of each slot are ignored, e.g. my - y -
			// 88 = 90 gives row 2 at offset 4, inside the card.
			int row = (my - y - 88) / 43, index = page * visible + row;
			if (row < visible && index < filtered.size()
					&& (my - y - 88) % 43 < 36) {
				cursor = index;
				focus = 0;
				activate();
				return;
			}
		}
		super.func_73864_a(mx, my, button);
	}

	private void activate() {
		// Does nothing on an empty list or a row without an action.
		if (!filtered.isEmpty() && filtered.get(cursor).action != null) {
			filtered.get(cursor).action.run();
		}
	}

	@Override
	protected void func_146284_a(GuiButton button) {
		if (button.field_146127_k == 0) {
			field_146297_k.func_147108_a(parent);
		} else if (button.field_146127_k == 2 || button.field_146127_k == 3) {
			page += button.field_146127_k == 2 ? -1 : 1;
			// Paging moves the cursor to the first row of the new page.
			cursor = page * visible;
			buttons();
		} else {
			extraAction(button.field_146127_k);
		}
	}

	@Override
	protected void func_73869_a(char c, int key) throws IOException {
		if (key == Keyboard.KEY_ESCAPE) {
			field_146297_k.func_147108_a(parent);
			return;
		}
		if (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN
				|| key == Keyboard.KEY_PRIOR || key == Keyboard.KEY_NEXT) {
			// Page keys move by visible rows and arrows by one, clamped to the list.
			int step = key == Keyboard.KEY_PRIOR || key == Keyboard.KEY_NEXT
					? visible : 1;
			cursor = Math.max(0, Math.min(Math.max(0, filtered.size() - 1),
					cursor + (key == Keyboard.KEY_UP || key == Keyboard.KEY_PRIOR
							? -step : step)));
			page = cursor / visible;
			focus = 0;
			search.func_146195_b(false);
			buttons();
			return;
		}
		// Enter runs the focused button if enabled, otherwise the cursor row; Space counts only
		// with a button focused, so it still types in the search field.
		if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER
				|| (key == Keyboard.KEY_SPACE && focus > 0)) {
			if (focus > 0 && focus <= field_146292_n.size()) {
				GuiButton button = field_146292_n.get(focus - 1);
				if (button.field_146124_l) {
					func_146284_a(button);
				}
			} else {
				activate();
			}
			return;
		}
		if (key == Keyboard.KEY_TAB) {
			int n = field_146292_n.size() + 2;
			// focus cycles over n = buttons + 2 values from -1 to the button count; the other
			// branch adds n - 1, stepping back, e.g. with 2 buttons n = 4 and from -1 it goes to
			// 2, the last button.
			focus = (focus + 1
					+ (func_146272_n() ? n - 1 : 1)) % n - 1;
			search.func_146195_b(focus < 0);
			return;
		}
		// A printable key while the list has focus hands focus back to the search field before the
		// key is passed on.
		if (focus == 0 && c >= ' ' && !func_146271_m()) {
			focus = -1;
			search.func_146195_b(true);
		}
		// Changed search text puts the cursor back at the top before refiltering.
		if (search.func_146201_a(c, key)) {
			cursor = 0;
			filter();
		}
	}

	@Override
	public void func_146274_d() throws IOException {
		super.func_146274_d();
		int wheel = Mouse.getEventDWheel();
		if (wheel != 0) {
			// Each wheel event moves one page of rows.
			cursor = Math.max(0, Math.min(Math.max(0, filtered.size() - 1),
					cursor + (wheel > 0 ? -visible : visible)));
			page = cursor / visible;
			buttons();
		}
	}

	@Override
	public void func_73876_c() {
		search.func_146178_a();
	}

	@Override
	public void func_146281_b() {
		Keyboard.enableRepeatEvents(false);
	}

	@Override
	public boolean func_73868_f() {
		return false;
	}
}
