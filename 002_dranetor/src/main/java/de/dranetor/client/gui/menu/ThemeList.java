/*
 * Draws a themed module page: a header and navigation frame, then a scrollable grid of module
 * tiles. page() runs once per frame. It eases the shared scroll position, lets frame() draw the
 * theme header and return the module area, picks a layout from grid(), then clips and draws each
 * visible module through card(), which registers click areas via hits(). wheel() moves the same
 * static scroll target between frames, and page() clamps it against the heights it measured. Theme
 * names are matched by exact string; a theme without a branch gets the default frame and grid, but
 * card() draws no tiles for it.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.renderer.GlStateManager;

/** Modul-Seite im Stil des gewaehlten Themes: Rahmen mit Navigation, scrollbares
 *  Kachelraster und die Kacheln selbst. */
final class ThemeList {

	/**
	 * No instances; every member is static, so the scroll state is shared by every caller.
	 */
	private ThemeList() {}

	/** Zweisprachiger Text {de, en}. */
	private static String T(String de, String en) { return Lang.tr(de, en); }
	/** Sprachunabhaengig gross - sonst waere es auf Tuerkisch falsch (i/I). */
	private static String up(String s) { return s.toUpperCase(Locale.ROOT); }


	/**
	 * Scroll state shared between page() and wheel(): target is where the list should end up,
	 * scroll is the eased position actually drawn, contentH and viewH are the last measured list
	 * and view heights, and lastKey identifies the page these values belong to.
	 */
	private static float scroll, target, contentH, viewH; private static String lastKey = "";

	/** Mausrad: scrollt die Modul-Flaeche. */
	static void wheel(int w) {
		// Each wheel unit moves the target half a unit against its sign, then the target is
		// clamped to 0..max(0, contentH - viewH). With contentH 800 and viewH 440, a value of 120
		// from target 100 gives 40, and -1000 stops at 360. Before page() has measured anything,
		// both heights are 0 and the target stays 0.
		target = Math.max(0, Math.min(Math.max(0, contentH - viewH), target - w * 0.5f));
	}

	/** Die Kopfzeile lebt von ihrer Schrift - deshalb muss das Gesicht schon
	 *  beim Zeichnen des Rahmens feststehen. Nicht eingetragene Themes liefern null. */
	static String face(String base) {
		// A null base becomes the empty string, so the switch never sees null and ends in the
		// default branch, returning null.
		switch (base == null ? "" : base) {
			case "Verspielt": case "Lava": case "Frost":
			case "Minimal": case "Reliable": case "Tiefsee": case "Galaxie":
				return "sans";
			case "D\u00fcster": case "Sakura": case "Kaffee": case "Gold": case "Natur":
				return "serif";
			case "Synthwave": case "Matrix": case "Neon":
				return "mono";
			case "Arena": return "sansI";
			default: return null;
		}
	}

	// ---- Rasterplan -----------------------------------------------------------------------------------------------

	/** {Spalten, Kachelhoehe, Abstand}. Eine Kachelhoehe von 0 heisst:
	 *  Wabenraster, das sich selbst misst. */
	private static float[] grid(String b) {
		// Unlike face(), there is no null guard here: a null b makes the String switch throw
		// NullPointerException, so page() must receive a real theme name.
		switch (b) {
			// Minimal, Düster, Reliable, Kaffee and Matrix use gap 0 with short tiles, so their
			// tiles stack like rows of a list.
			case "Minimal": case "D\u00fcster": case "Reliable": return new float[] {2, 58, 0};
			case "Kaffee": return new float[] {2, 54, 0};
			case "Synthwave": return new float[] {5, 150, 16};
			case "Matrix": return new float[] {1, 30, 0};
			case "Natur": return new float[] {5, 168, 20};
			case "Gold": return new float[] {6, 190, 18};
			case "Lava": case "Verspielt": return new float[] {5, 150, 18};
			// Neon and Frost get tile height 0, which page() treats as the hexagon layout. Their
			// column value 5 is then ignored, because page() derives the column count from the
			// area width instead.
			case "Neon": return new float[] {5, 0, 0};
			case "Sakura": return new float[] {3, 76, 16};
			case "Frost": return new float[] {5, 0, 0};
			case "Galaxie": case "Tiefsee": return new float[] {6, 150, 10};
			// Any other name, Arena included, gets three columns of 86-high tiles with 16 between
			// them.
			default: return new float[] {3, 86, 16};
		}
	}

	// ---- Modul-Flaeche --------------------------------------------------------------------------------------------

	static void page(StartLayout.Host h, String base, List<Module> list, int nav, String title, String sub) {
		StartLayouts.count();

		// The key joins theme, nav index and title, e.g. "Lava2Combat". Any change resets both
		// scroll values, so a newly opened page starts at the top instead of inheriting the
		// previous offset.
		String key = base + nav + title;
		if (!key.equals(lastKey)) { lastKey = key; target = 0; scroll = 0; }
		// The drawn position moves 30% of the remaining distance per call. From 0 toward 100 it
		// reads 30, 51, then 65.7, so the motion slows as it nears the target.
		scroll += (target - scroll) * 0.3f;

		// The face is set before frame() so header text uses the theme font. It is set again after
		// frame() because several branches (Kaffee, Düster, Synthwave) switch faces while drawing,
		// and the tiles must start from the theme face.
		String f = face(base); UiFont.face(f);
		// r is {x, y, width, height} of the module area for this theme; all tile placement and
		// clipping below is relative to it.
		float[] r = frame(h, base, nav, title, sub);
		UiFont.face(f);

		float[] g = grid(base);
		boolean honey = g[1] == 0;
		// In the hexagon layout, columns come from the width: subtract 61, then divide by 123,
		// which is about one hexagon width (110.85) plus its 12 spacing. Frost's 1150 gives 1089 /
		// 123 = 8.85, so 8 columns; the count is at least 1 even for a narrow area.
		int cols = honey ? Math.max(1, (int) ((r[2] - 61) / 123)) : (int) g[0];
		// Regular tiles share the width left after the gaps. Synthwave's 1160 with 5 columns and
		// gap 16 gives (1160 - 64) / 5 = 219.2 per tile.
		float gap = g[2], cw = honey ? 0 : (r[2] - gap * (cols - 1)) / cols, chh = g[1];
		// Hexagon rows are 132 apart, a little more than the 128 height each hexagon box gets.
		float rowH = honey ? 132 : chh + gap;
		// Ceiling division: 11 modules in 5 columns give (11 + 4) / 5 = 3 rows, and an empty list
		// gives 0.
		int rows = (list.size() + cols - 1) / cols;
		// The hexagon layout adds 80 to the content height on top of rows × row height.
		contentH = rows * rowH + (honey ? 80 : 0);
		viewH = r[3];
		// Re-clamps the target to the freshly measured range, since the list or the area may have
		// shrunk since wheel() last set it.
		target = Math.max(0, Math.min(target, Math.max(0, contentH - viewH)));

		// The clip reaches 30 beyond each side of the area, so tiles that lift, tilt or stick out
		// sideways are not cut off. The same rectangle is passed to Ui.hitClip after mapping
		// through Ui.spX, Ui.spY and Ui.spS, the values that also set Gfx's clip offsets here.
		Gfx.clipOffX = Ui.spX / Ui.spS; Gfx.clipOffY = Ui.spY / Ui.spS;
		Gfx.pushClip(r[0] - 30, r[1], r[2] + 60, r[3]);
		Ui.hitClip(Ui.spX + (r[0] - 30) * Ui.spS, Ui.spY + r[1] * Ui.spS, (r[2] + 60) * Ui.spS, r[3] * Ui.spS);
		// The finally block resets the clip and offsets even if a tile throws; without it, all
		// later drawing would stay clipped.
		try {
			// The message sits 40 below the top of the area, and the loop below then draws
			// nothing.
			if (list.isEmpty()) StartLayouts.text(T("Hier ist nichts.", "Nothing here."),
					r[0], r[1] + 40, 20, false, MenuTheme.DESC);

			for (int i = 0; i < list.size(); i++) {
				int row = i / cols, col = i % cols;
				// Tile top: the row index times the row height below the area top, shifted up by
				// the eased scroll.
				float y = r[1] + row * rowH - scroll;
				// Rows entirely outside the view plus a 10 margin are skipped. With area top 190,
				// height 500 and row height 166, a row at y = -100 ends at 66, which is above 180,
				// so it is skipped.
				if (y + rowH < r[1] - 10 || y > r[1] + r[3] + 10) continue;
				Module m = list.get(i);
				if (honey) {
					// hw = 64 × 1.732 ≈ 110.85 is √3 times the radius, and columns sit hw + 12
					// apart. The centre lies 6 below the row top plus the radius.
					float hr = 64, hw = hr * 1.732f,
						cx = r[0] + hw / 2 + col * (hw + 12) + (row % 2 == 1 ? (hw + 12) / 2 : 0);
					// Jede zweite Reihe ist um eine halbe Wabe versetzt; card() bekommt das Feld um den Mittelpunkt.
					float cy = y + hr + 6;
					// card() receives a box hw wide and 128 high around the centre; Frost and Neon
					// derive the radius 64 back from that height.
					card(h, base, m, cx - hw / 2, cy - hr, hw, hr * 2);
				} else card(h, base, m, r[0] + col * (cw + gap), y, cw, chh);
			}
		} finally {
			// Undoes the setup in reverse order: hit clip first, then the clip stack, then both
			// offsets.
			Ui.clearHitClip(); Gfx.popClip(); Gfx.clipOffY = 0; Gfx.clipOffX = 0;
		}

		// The scroll bar only appears when the content exceeds the view by more than 1.
		if (contentH > viewH + 1) {
			// Thumb length is viewH squared over contentH, at least 30. viewH 440 and contentH 880
			// give 220, and at full scroll (440) the thumb sits at r[1] + 220. Math.max(1, …)
			// keeps the divisor positive.
			float th = Math.max(30, viewH * viewH / contentH),
				ty = r[1] + (viewH - th) * (scroll / Math.max(1, contentH - viewH));
			// The bar sits 18 right of the area, 4 wide with rounding 2, in translucent text
			// colour.
			Gfx.rect(r[0] + r[2] + 18, ty, 4, th, 2, MenuTheme.alpha(MenuTheme.TEXT, 80));
		}
	}

	// ---- Themen-Rahmen --------------------------------------------------------------------------------------------

	/** Zeichnet Kopf und Navigation des Themes und liefert die Modul-Flaeche
	 *  als {x, y, Breite, Hoehe}. */
	private static float[] frame(StartLayout.Host h, String b, int nav, String title, String sub) {
		// wall decides whether Synthwave, Lava and Galaxie draw their own backdrops. All branches
		// use fixed coordinates; Synthwave's backdrop spans 0..1280 by 0..720.
		boolean wall = MenuWallpaper.active();
		switch (b) {
		case "Minimal": case "Reliable": {
			int white = 0xFFF4F4F5, grey = 0xFFA1A1AA;
			StartLayouts.text("ascend", 80, 79, 20, true, white);
			float mx = 1200;
			// Right-aligns the row. Starting from 1200, each lowercase label width and the 34 gaps
			// between labels are subtracted, so the last label ends at 1200.
			for (int i = 0; i < StartLayouts.NAV; i++) mx -= UiFont.width(StartLayouts.nav(i).toLowerCase(Locale.ROOT), 16, false) + (i > 0 ? 34 : 0);
			// Fallbacks for the indicator: if no label is hovered, the selected position is used;
			// if nav matches no index, the width stays 0.
			float selectedX = mx, selectedWidth = 0; int hoveredNav = -1; float hoverX = mx, hoverWidth = 0;
			for (int i = 0; i < StartLayouts.NAV; i++) {
				String n = StartLayouts.nav(i).toLowerCase(Locale.ROOT); float w = UiFont.width(n, 16, false);
				boolean hov = Ui.over(mx - 8, 56, w + 16, 30);
				StartLayouts.text(n, mx, 80, 16, false, i == nav ? white : (hov ? white : grey));
				if (i == nav) {
					selectedX = mx; selectedWidth = w;
					// Reliable draws no fixed underline; ReliableNavigation below draws its
					// indicator instead.
					if (!"Reliable".equals(b)) Gfx.rect(mx, 98, w, 2, 0, white);
				}
				if (hov) { hoveredNav = i; hoverX = mx; hoverWidth = w; }
				StartLayouts.navHit(h, i, mx - 8, 56, w + 16, 30);
				mx += w + 34;
			}
			if ("Reliable".equals(b))
				ReliableNavigation.draw(h, hoveredNav < 0 ? selectedX : hoverX, 98, hoveredNav < 0 ? selectedWidth : hoverWidth);
			Gfx.rect(80, 100, 1120, 1, 0, MenuTheme.alpha(0xFFFFFFFF, 26));
			StartLayouts.text(title, 76, 190, 64, false, white);
			StartLayouts.text(sub, 80, 226, 16, false, grey);
			StartLayouts.searchHit(h, 76, 120, 600, 110);
			return new float[] {80, 250, 1120, 440};
		}

		case "Kaffee": {
			int brown = StartLayouts.darkOn(0xFF8B5E34, 0xFF3A2A1E, 0xFFF4ECDF), ink = 0xFF3A2A1E;
			Gfx.shadow(110, 30, 1060, 660, 8, 30, 10, MenuTheme.alpha(0, 120));
			Gfx.rect(110, 30, 1060, 660, 8, 0xFFF4ECDF);
			Gfx.border(130, 50, 1020, 620, 0, 2, 0xFF8B5E34);
			Gfx.border(138, 58, 1004, 604, 0, 1, 0xFFC9A784);
			UiFont.face("serifI");
			StartLayouts.textC(title, 640, 118, 44, true, ink);
			UiFont.face("serif");
			StartLayouts.textC("\u2014 " + sub + " \u2014", 640, 148, 16, false, brown);
			float total = 0;
			// Widths are measured in the bold state each label will actually be drawn in (only the
			// active one is bold), so the row width matches what appears.
			for (int i = 0; i < StartLayouts.NAV; i++) total += UiFont.width(StartLayouts.nav(i), 15, i == nav) + 26;
			float x = 640 - total / 2;
			for (int i = 0; i < StartLayouts.NAV; i++) {
				float w = UiFont.width(StartLayouts.nav(i), 15, i == nav);
				boolean hov = Ui.over(x - 4, 160, w + 8, 26);
				// The active label is drawn in the italic serif face, the others in plain serif.
				UiFont.face(i == nav ? "serifI" : "serif");
				StartLayouts.text(StartLayouts.nav(i), x, 182, 15, i == nav, (i == nav || hov) ? ink : brown);
				if (i == nav) Gfx.rect(x, 186, w, 1, 0, ink);
				StartLayouts.navHit(h, i, x - 4, 160, w + 8, 26);
				x += w + 26;
			}
			// Leaves the theme's serif face set for the tiles that follow.
			UiFont.face("serif");
			StartLayouts.searchHit(h, 400, 90, 480, 66);
			return new float[] {190, 210, 900, 440};
		}

		case "D\u00fcster": {
			// Düster shows Roman numerals instead of labels, with the full names only as tooltips.
			// The array has nine entries, so NAV must not exceed nine here.
			String[] roman = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};
			int white = 0xFFEDEDF0, grey = 0xFF8E8E9A, red = Design.readable(MenuTheme.acc, MenuTheme.bg0);

			Gfx.rect(292, 32, 696, 656, 0, MenuTheme.alpha(0xFF08080B, 225));
			Gfx.border(292, 32, 696, 656, 0, 1.5f, MenuTheme.alpha(MenuTheme.acc, 140));

			float total = 0;
			for (int i = 0; i < StartLayouts.NAV; i++) total += UiFont.width(roman[i], 16, false) + 38;
			// total includes a trailing 38 after the last numeral, which is removed before halving
			// so the row centres on 640.
			float nx = 640 - (total - 38) / 2;
			for (int i = 0; i < StartLayouts.NAV; i++) {
				float w = UiFont.width(roman[i], 16, false);
				boolean hov = Ui.over(nx - 8, 62, w + 16, 26);
				StartLayouts.text(roman[i], nx, 84, 16, i == nav, i == nav ? red : (hov ? white : grey));
				// This hit gets no action, only the full navigation label as tooltip; navigation
				// itself goes through navHit below.
				Ui.Hit ht = Ui.hit(nx - 8, 62, w + 16, 26, null);
				ht.tooltip = StartLayouts.nav(i);
				StartLayouts.navHit(h, i, nx - 8, 62, w + 16, 26);
				nx += w + 38;
			}

			UiFont.face("serifI");
			StartLayouts.textC(title, 640, 150, 56, false, white);
			Gfx.rect(500, 168, 280, 1.5f, 0, red);
			StartLayouts.diamond(640, 168.5f, 7, 7, red);
			StartLayouts.textC("\u201e" + sub + "\u201c", 640, 202, 16, false, grey);
			UiFont.face("serif");
			StartLayouts.searchHit(h, 440, 100, 400, 110);
			return new float[] {340, 222, 600, 450};
		}

		case "Sakura": {
			Gfx.shadow(100, 40, 1080, 640, 0, 24, 8, MenuTheme.alpha(0, 110));
			Gfx.rect(100, 40, 1080, 640, 0, 0xFFFFF3F7);
			Gfx.rect(80, 20, 22, 680, 11, 0xFF6B3A2A); Gfx.rect(1178, 20, 22, 680, 11, 0xFF6B3A2A);
			int ink = 0xFF3B1A2A, pink = StartLayouts.darkOn(MenuTheme.mix(0xFFF472B6, MenuTheme.acc, 0.4f), ink, 0xFFFFF3F7);
			String t = up(title);
			// Stacks the uppercased title one letter per line, 52 apart from y 112, at most nine
			// letters, so the last lands at 528.
			for (int i = 0; i < t.length() && i < 9; i++)
				StartLayouts.textC(String.valueOf(t.charAt(i)), 160, 112 + i * 52, 40, true, ink);
			Gfx.rect(205, 80, 2, 560, 0, pink);
			for (int i = 0; i < StartLayouts.NAV; i++) {
				// Pills have fixed 98 spacing; labels are shrunk to fit 80 rather than widening
				// the pill.
				float px = 260 + i * 98;
				boolean act = i == nav, hov = Ui.over(px, 66, 90, 32);
				Gfx.rect(px, 66, 90, 32, 16, act ? 0xFFFAD1E6 : 0xFFFFFFFF);
				Gfx.border(px, 66, 90, 32, 16, (act || hov) ? 2 : 1, (act || hov) ? pink : 0xFFF2A9C9);
				StartLayouts.textC(StartLayouts.nav(i), px + 45, 87,
					UiFont.fitSize(StartLayouts.nav(i), 14, true, 80), true, ink);
				StartLayouts.navHit(h, i, px, 66, 90, 32);
			}
			StartLayouts.text(sub, 262, 132, 17, false, 0xFF8E5A73);
			StartLayouts.searchHit(h, 258, 110, 600, 30);
			return new float[] {262, 152, 880, 510};
		}

		case "Arena": {
			int card = MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg0, 0.2f);
			Gfx.quad(0, 30, MenuTheme.acc, 900, 30, MenuTheme.acc2, 870, 110, MenuTheme.acc2, 0, 110, MenuTheme.acc);
			// The uppercased title shrinks from size 56 until it fits 520 wide.
			String at = up(title); float ats = UiFont.fitSize(at, 56, true, 520);
			StartLayouts.text(at, 50, 94, ats, true, MenuTheme.ON_ACC);
			// The subtitle starts 24 after the measured title and is cut with an ellipsis so it
			// ends by x 840, before the dark panel that begins at 890–920.
			float sx = 50 + UiFont.width(at, ats, true) + 24;
			StartLayouts.text(UiFont.ellipsize(up(sub), 14, true, 840 - sx), sx, 84, 14, true, MenuTheme.alpha(MenuTheme.ON_ACC, 220));
			Gfx.quad(920, 30, card, 1280, 30, card, 1280, 110, card, 890, 110, card);
			StartLayouts.text(StartLayouts.active + "/" + StartLayouts.total, 960, 84, 34, true, MenuTheme.ACC_TEXT);
			for (int i = 0; i < StartLayouts.NAV; i++) {
				// Tabs run along the bottom edge, 138 apart and 128 wide.
				float tx = 10 + i * 138;
				boolean act = i == nav, hov = Ui.over(tx, 670, 128, 38);
				int fill = act ? MenuTheme.acc : MenuTheme.mix(card, MenuTheme.bg2, hov ? 0.8f : 0);
				StartLayouts.skew(tx, 670, 128, 38, 8, fill, fill);
				StartLayouts.textC(up(StartLayouts.nav(i)), tx + 64, 695, 15, true, act ? MenuTheme.ON_ACC : 0xFFFFFFFF);
				StartLayouts.navHit(h, i, tx, 670, 128, 38);
			}
			StartLayouts.searchHit(h, 40, 30, 820, 80);
			return new float[] {40, 140, 1180, 510};
		}

		case "Neon": {
			int cyan = MenuTheme.ACC_TEXT, mag = Design.readable(MenuTheme.acc2, MenuTheme.bg0),
				lav = 0xFF9C94C8, dark = 0xFF05030C;
			StartLayouts.chamfer(30, 22, 1220, 62, 18, MenuTheme.alpha(dark, 220), MenuTheme.acc, 2);
			StartLayouts.text("ASCEND//OS", 60, 64, 24, true, cyan);
			for (int i = 0; i < StartLayouts.NAV; i++) {
				// Each label is uppercased, cut to four characters and bracketed, so "SETTINGS"
				// reads "[SETT]" and stays short enough for the fixed 100 spacing.
				String n = up(StartLayouts.nav(i)); n = "[" + (n.length() > 4 ? n.substring(0, 4) : n) + "]";
				float x = 300 + i * 100, w = UiFont.width(n, 16, false);
				boolean hov = Ui.over(x - 6, 40, w + 12, 30);
				StartLayouts.text(n, x, 63, 16, i == nav, i == nav ? mag : (hov ? 0xFFFFFFFF : lav));
				StartLayouts.navHit(h, i, x - 6, 40, w + 12, 30);
			}
			StartLayouts.text("> " + up(title) + "_", 50, 130, 26, true, cyan);
			StartLayouts.text(up(sub), 52, 156, 14, false, lav);
			StartLayouts.searchHit(h, 40, 96, 700, 70);
			return new float[] {50, 176, 1180, 520};
		}

		case "Gold": {
			int gold = MenuTheme.ACC_TEXT, cream = 0xFFF6EBD0;
			// i from -14 to 14 draws 29 lines fanning out from (640, 30) to the top edge, 46 apart
			// where they meet y 0.
			for (int i = -14; i <= 14; i++) Gfx.line(640, 30, 640 + i * 46, 0, 1, MenuTheme.alpha(MenuTheme.acc, 60));
			Gfx.rect(40, 30, 1200, 660, 0, MenuTheme.alpha(MenuTheme.mix(MenuTheme.bg0, 0xFF000000, 0.3f), 200));
			Gfx.border(40, 30, 1200, 660, 0, 2, MenuTheme.mix(MenuTheme.acc, 0xFFFFFFFF, 0.25f));
			String t = up(title);
			// Centred by subtracting half the tracked width, because letter spacing makes tracked
			// text wider than plain text.
			StartLayouts.tracked(t, 640 - StartLayouts.trackedW(t, 30, true, 0.6f) / 2, 92, 30, true, cream, 0.6f);
			StartLayouts.diamond(640, 108, 16, 9, MenuTheme.acc);
			float total = 0;
			for (int i = 0; i < StartLayouts.NAV; i++) total += StartLayouts.trackedW(up(StartLayouts.nav(i)), 13, true, 0.12f) + 34;
			float x = 640 - total / 2;
			for (int i = 0; i < StartLayouts.NAV; i++) {
				String n = up(StartLayouts.nav(i)); float w = StartLayouts.trackedW(n, 13, true, 0.12f);
				boolean hov = Ui.over(x - 4, 124, w + 8, 24);
				StartLayouts.tracked(n, x, 142, 13, true,
					i == nav ? gold : (hov ? gold : MenuTheme.alpha(cream, 200)), 0.12f);
				// A small diamond sits in the middle of the 34 gap after each label except the
				// last.
				if (i < StartLayouts.NAV - 1) StartLayouts.diamond(x + w + 17, 137, 3, 3, MenuTheme.alpha(MenuTheme.acc, 160));
				StartLayouts.navHit(h, i, x - 4, 124, w + 8, 24);
				x += w + 34;
			}
			StartLayouts.searchHit(h, 400, 60, 480, 60);
			return new float[] {80, 170, 1120, 500};
		}

		case "Synthwave": {
			int dark = MenuTheme.mix(MenuTheme.bg0, 0xFF000000, 0.2f), pink = MenuTheme.acc;
			if (!wall) {
				// Without a wallpaper, Synthwave paints its own scene. It draws a full gradient,
				// then 21 lines that diverge from y 560 to the bottom edge, and horizontal lines
				// that lie further apart toward the bottom.
				Gfx.rect(0, 0, 1280, 720, 0, MenuTheme.mix(0xFF170A2C, MenuTheme.bg0, 0.3f),
					MenuTheme.mix(0xFF2B1150, MenuTheme.acc2, 0.2f), 1);
				for (int i = -10; i <= 10; i++) Gfx.line(640 + i * 30, 560, 640 + i * 200, 720, 1.5f, MenuTheme.alpha(pink, 110));
				for (float fy : new float[] {565, 580, 600, 630, 670, 715}) Gfx.rect(0, fy, 1280, 1.5f, 0, MenuTheme.alpha(pink, 110));
			}
			// Acht leicht versetzte Kopien in der Akzentfarbe umranden den Titel.
			UiFont.face("sansI");
			for (int k = 0; k < 8; k++) {
				// Eight angles 45° apart, each offset by radius 2, form an outline behind the
				// white title drawn afterwards.
				double a = Math.PI * 2 * k / 8;
				StartLayouts.textC(up(title), 640 + (float) Math.cos(a) * 2, 76 + (float) Math.sin(a) * 2, 56, true, pink);
			}
			StartLayouts.textC(up(title), 640, 76, 56, true, 0xFFFFFFFF);
			UiFont.face("mono");
			// The buttons are 118 apart and centred on 640: with nine entries the row starts at
			// 640 - 531 = 109. The 2f keeps the halving in floating point.
			float x = 640 - StartLayouts.NAV * 118 / 2f;
			for (int i = 0; i < StartLayouts.NAV; i++) {
				float bx = x + i * 118; boolean act = i == nav, hov = Ui.over(bx, 96, 110, 32);
				Gfx.rect(bx, 96, 110, 32, 4, act ? pink : MenuTheme.alpha(dark, 230));
				Gfx.border(bx, 96, 110, 32, 4, 1.5f, (act || hov) ? 0xFFFFD36B : pink);
				StartLayouts.textC(up(StartLayouts.nav(i)), bx + 55, 118, 13, true, act ? MenuTheme.ON_ACC : 0xFFFFFFFF);
				StartLayouts.navHit(h, i, bx, 96, 110, 32);
			}
			StartLayouts.textC("\u2014 " + up(sub) + " \u2014", 640, 156, 15, true, 0xFFFFD36B);
			StartLayouts.searchHit(h, 400, 30, 480, 60);
			return new float[] {60, 176, 1160, 500};
		}

		case "Lava":
			// Without a wallpaper, a gradient band covers the lower 260 of the screen, from
			// transparent to a darkened accent.
			if (!wall) Gfx.rect(0, 460, 1280, 260, 0, MenuTheme.alpha(MenuTheme.acc2, 0), MenuTheme.alpha(MenuTheme.mix(MenuTheme.acc, 0xFF5A2410, 0.5f), 200), 1);
			StartLayouts.text(up(title), 60, 86, 50, true, 0xFFFFF7F2);
			StartLayouts.text(sub, 62, 118, 16, true, MenuTheme.ACC_TEXT);
			for (int i = 0; i < StartLayouts.NAV; i++) {
				float bx = 60 + i * 130; boolean act = i == nav, hov = Ui.over(bx, 138, 120, 30);
				Gfx.rect(bx, 138, 120, 30, 0, act ? MenuTheme.acc : (hov ? 0xFF2A1F21 : 0xFF1C1517));
				Gfx.border(bx, 138, 120, 30, 0, 1.5f, act ? MenuTheme.acc2 : 0xFF3A3034);
				StartLayouts.textC(StartLayouts.nav(i), bx + 60, 159, 14, true, act ? MenuTheme.ON_ACC : 0xFFE9C6BC);
				StartLayouts.navHit(h, i, bx, 138, 120, 30);
			}
			StartLayouts.searchHit(h, 56, 40, 600, 90);
			return new float[] {60, 190, 1160, 500};

		case "Frost": {
			// Sixteen diamonds placed every 80 along the top edge.
			for (int i = 0; i < 16; i++) StartLayouts.diamond(20 + i * 80, 30, 18, 30, MenuTheme.alpha(MenuTheme.mix(MenuTheme.bg2, 0xFFFFFFFF, 0.12f), 200));
			StartLayouts.text(title, 70, 116, 50, false, 0xFFFFFFFF);
			StartLayouts.text(sub, 74, 146, 17, false, 0xFFAFC4DD);
			for (int i = 0; i < StartLayouts.NAV; i++) {
				// Hexagon buttons sit 66 apart from x 620. The hover box is 60 square around the
				// centre; the click area is a slightly smaller 56.
				float hx = 620 + i * 66, hy = 104; boolean act = i == nav, hov = Ui.over(hx - 30, hy - 30, 60, 60);
				StartLayouts.hex(hx, hy, 30, act ? 0xFF434A57 : (hov ? 0xFF242C3B : 0xFF1B2230));
				StartLayouts.hexRing(hx, hy, 30, act ? 2 : 1.2f, act ? 0xFFE6EDF5 : 0xFF5A6575);
				String n = StartLayouts.nav(i);
				StartLayouts.textC(n, hx, hy + 5, UiFont.fitSize(n, 12, act, 48), act, 0xFFFFFFFF);
				StartLayouts.navHit(h, i, hx - 28, hy - 28, 56, 56);
			}
			StartLayouts.searchHit(h, 66, 70, 500, 90);
			return new float[] {70, 176, 1150, 520};
		}

		case "Tiefsee": {
			StartLayouts.tracked("ASCEND \u00b7 SONAR", 60, 60, 20, true, MenuTheme.ACC_TEXT, 0.14f);
			StartLayouts.text(title, 60, 108, 42, false, 0xFFFFFFFF);
			StartLayouts.text(sub, 62, 134, 15, false, 0xFF9FB8CF);
			for (int i = 0; i < StartLayouts.NAV; i++) {
				float px = 640 + i * 66, py = 84; boolean act = i == nav, hov = Ui.over(px - 26, py - 26, 52, 64);
				Gfx.circle(px, py, 24, 0xFFA9B9CF);
				// The active button gets a gradient square of side 38 with rounding 19, which
				// draws as a disc over the 24 ring.
				if (act) Gfx.rect(px - 19, py - 19, 38, 38, 19, MenuTheme.acc, MenuTheme.acc2, 3);
				else Gfx.circle(px, py, 19, hov ? 0xFF1F3354 : 0xFF14233A);
				String n = StartLayouts.nav(i);
				StartLayouts.textC(n, px, py + 42, UiFont.fitSize(n, 12, true, 62), true, (act || hov) ? 0xFFFFFFFF : 0xFF9FB8CF);
				StartLayouts.navHit(h, i, px - 30, py - 26, 60, 66);
			}
			StartLayouts.searchHit(h, 56, 70, 520, 74);
			return new float[] {60, 170, 1160, 520};
		}

		case "Galaxie": {
			if (!wall) for (int i = 0; i < 90; i++) {
				// Star positions come from the index times 397 and 211, modulo the screen size, so
				// they are the same every frame. i = 4 lands at (308, 124). Every 7th star is
				// larger, and every 5th is brighter.
				float sx = (i * 397) % 1280, sy = (i * 211) % 720;
				Gfx.circle(sx, sy, i % 7 == 0 ? 1.6f : 1.0f, MenuTheme.alpha(0xFFFFFFFF, i % 5 == 0 ? 190 : 100));
			}
			StartLayouts.text(title, 60, 96, 48, true, 0xFFFFFFFF);
			StartLayouts.text(sub, 62, 126, 17, false, 0xFFB4ACDA);
			// Nine planet colours, the first three repeated at the end; NAV must not exceed nine
			// here.
			int[] cols = {0xFF8B7BFF, 0xFFE879F9, 0xFF7DD3FC, 0xFFFDE047, 0xFFF472B6, 0xFF34D399, 0xFF8B7BFF, 0xFFE879F9, 0xFF7DD3FC};
			for (int i = 0; i < StartLayouts.NAV; i++) {
				float px = 620 + i * 70, py = 76; boolean act = i == nav;
				boolean hov = Ui.over(px - 30, py - 22, 60, 60);
				// The active planet has radius 16 plus a glow and ring; the others are 11.
				float r = act ? 16 : 11;
				if (act) {
					Gfx.radial(px, py, 34, MenuTheme.alpha(cols[i], 110));
					StartLayouts.ellipse(px, py, 26, 6, -0.25f, 1, MenuTheme.alpha(0xFFFFFFFF, 190));
				}
				Gfx.circle(px, py, r, cols[i]);
				StartLayouts.textC(StartLayouts.nav(i), px, py + 38,
					UiFont.fitSize(StartLayouts.nav(i), 12, true, 66), true, (act || hov) ? 0xFFFFFFFF : 0xFFB4ACDA);
				StartLayouts.navHit(h, i, px - 32, py - 22, 64, 64);
			}
			StartLayouts.searchHit(h, 56, 50, 520, 90);
			return new float[] {60, 160, 1160, 530};
		}

		case "Matrix": {
			int green = MenuTheme.ACC_TEXT, white = 0xFFF2FFF5;
			Gfx.rect(40, 30, 1200, 660, 0, MenuTheme.alpha(0xFF000000, 205));
			// The title appears in a shell prompt, lowercased with spaces turned into hyphens:
			// "Combat Tools" becomes "cd combat-tools/".
			StartLayouts.text("ascend@client:~$ cd " + title.toLowerCase(Locale.ROOT).replace(' ', '-') + "/", 70, 66, 19, true, white);
			float x = 70;
			for (int i = 0; i < StartLayouts.NAV; i++) {
				// The active label is wrapped in brackets and the others are padded with spaces,
				// so every label carries the same two extra characters.
				String n = (i == nav ? "[" : " ") + StartLayouts.nav(i).toLowerCase(Locale.ROOT) + (i == nav ? "]" : " ");
				float w = UiFont.width(n, 17, false); boolean hov = Ui.over(x - 4, 76, w + 8, 26);
				StartLayouts.text(n, x, 96, 17, i == nav, (i == nav || hov) ? white : green);
				StartLayouts.navHit(h, i, x - 4, 76, w + 8, 26);
				x += w + 14;
			}
			StartLayouts.text("# " + sub, 70, 126, 17, false, MenuTheme.DESC);
			StartLayouts.searchHit(h, 70, 106, 600, 26);
			return new float[] {70, 146, 1120, 530};
		}

		case "Verspielt": {
			// Nine colours and nine tilts, indexed by nav position, so NAV must not exceed nine
			// here.
			int[] pills = {0xFFFF6FBF, 0xFF7B5CFF, 0xFFFFD45C, 0xFF34D399, 0xFF7DD3FC, 0xFFFF8A5C, 0xFFC38BFA, 0xFF34D399, 0xFFFF6FBF};
			float[] tilt = {-3, 3, 2, 3, -2, 2, -3, 2, -2};
			for (int i = 0; i < StartLayouts.NAV; i++) {
				float px = 70 + i * 128, cy = 52; boolean hov = Ui.over(px, 30, 108, 44), act = i == nav;
				// The GlStateManager calls take the pill centre (px + 54, 52) and the tilt,
				// reduced to a fifth when hovered or active. The closing call in finally runs even
				// if drawing throws.
				GlStateManager.func_179094_E();
				GlStateManager.func_179109_b(px + 54, cy, 0);
				GlStateManager.func_179114_b(tilt[i] * ((hov || act) ? 0.2f : 1f), 0, 0, 1);
				GlStateManager.func_179109_b(-(px + 54), -cy, 0);
				try {
					// Der Halo sitzt hinter der Pille.
					if (act) Gfx.rect(px - 4, cy - 26, 116, 52, 26, 0xFFFFFFFF);
					Gfx.rect(px, cy - 22 - (hov ? 2 : 0), 108, 44, 22, pills[i]);
					StartLayouts.textC(StartLayouts.nav(i), px + 54, cy + 6 - (hov ? 2 : 0), 16, true,
						Design.onAccent(pills[i], pills[i]));
				} finally { GlStateManager.func_179121_F(); }
				// The nav hit is registered after the transformed block, on the untilted pill
				// rectangle.
				StartLayouts.navHit(h, i, px, 30, 108, 44);
			}
			StartLayouts.text(title, 70, 146, 40, true, 0xFFFFFFFF);
			StartLayouts.text(sub, 72, 174, 17, true, MenuTheme.ACC_TEXT);
			StartLayouts.searchHit(h, 66, 100, 600, 80);
			return new float[] {70, 196, 1140, 500};
		}

		case "Natur": {
			Gfx.rect(0, 0, 1280, 80, 0, 0xFF5A3A22);
			for (float ly : new float[] {20, 37, 57, 75}) Gfx.rect(0, ly, 1280, 1.5f, 0, 0xFF46301B);
			float[] nx = new float[StartLayouts.NAV]; float sum = 0;
			for (int i = 0; i < StartLayouts.NAV; i++) sum += UiFont.width(StartLayouts.nav(i), 19, true);
			// Labels are spread to fill 1120: the leftover width is split across NAV - 1 gaps, so
			// starting at 80 the last label ends at 1200. Nine labels summing 700 give gaps of
			// 52.5.
			float gapN = (1120 - sum) / (StartLayouts.NAV - 1), px0 = 80;
			for (int i = 0; i < StartLayouts.NAV; i++) { nx[i] = px0; px0 += UiFont.width(StartLayouts.nav(i), 19, true) + gapN; }
			for (int i = 0; i < StartLayouts.NAV; i++) {
				float w = UiFont.width(StartLayouts.nav(i), 19, true); boolean hov = Ui.over(nx[i] - 8, 26, w + 16, 34);
				StartLayouts.text(StartLayouts.nav(i), nx[i], 52, 19, true, i == nav ? 0xFFC5E86C : (hov ? 0xFFFFFFFF : 0xFFF3E9D2));
				StartLayouts.navHit(h, i, nx[i] - 8, 26, w + 16, 34);
			}
			StartLayouts.text(title, 70, 140, 40, true, 0xFFEFE5D0);
			StartLayouts.text(sub, 72, 168, 17, false, 0xFFB9C9A6);
			StartLayouts.searchHit(h, 66, 96, 600, 80);
			return new float[] {70, 196, 1140, 500};
		}
		}
		// Frame for theme names without a branch: no header or navigation is drawn, only the
		// module area is returned.
		return new float[] {60, 60, 1160, 620};
	}

	// ---- Kachel-Bausteine -----------------------------------------------------------------------------------------

	/** Trefferflaeche einer Kachel: Links oeffnet das Panel, Rechts schaltet um; mit
	 *  tw > 0 kommt eine eigene Umschalt-Flaeche dazu. Liefert, ob die Maus darueber ist. */
	private static boolean hits(StartLayout.Host h, Module m, float x, float y, float w, float hh,
			float tx, float ty, float tw, float th) {
		// A left click opens the module's panel, a right click toggles it, and the module
		// description is the tooltip.
		Ui.Hit c = Ui.hit(x, y, w, hh, () -> h.openPanel(m));
		c.right = () -> h.toggle(m);
		c.tooltip = Lang.t(m.description);
		boolean over = Ui.over(x, y, w, hh);
		// A separate toggle area is added only for toggleable modules with a positive width.
		// Frost, Tiefsee and Galaxie pass zeros, so their tiles have only the main area.
		if (m.isToggleable() && tw > 0) {
			Ui.Hit t = Ui.hit(tx, ty, tw, th, () -> h.toggle(m));
			t.tooltip = T("Umschalten", "Toggle");
		}
		// While the pointer is over the tile, the description is also handed to the host's
		// tooltip.
		if (over) h.tooltip(Lang.t(m.description));
		return over;
	}

	/** Nicht umschaltbare Module gelten immer als aktiv. */
	private static boolean on(Module m) { return !m.isToggleable() || m.isEnabled(); }

	private static String desc(Module m, float size, float w) {
		// Shortens the translated description with an ellipsis to width w in the regular weight.
		return UiFont.ellipsize(Lang.t(m.description), size, false, w);
	}

	private static void card(StartLayout.Host h, String b, Module m, float x, float y, float w, float hh) {
		boolean on = on(m), tg = m.isToggleable();
		String nm = StartLayouts.name(m);
		switch (b) {
		case "Matrix": {
			// The toggle area is the first 40 of the row, where the checkbox is drawn.
			boolean hov = hits(h, m, x - 8, y, w + 16, hh, x, y, 40, hh);
			if (hov) Gfx.rect(x - 8, y, w + 16, hh, 0, MenuTheme.alpha(MenuTheme.acc, 45));
			int green = MenuTheme.ACC_TEXT;
			// The width of "M" is the column unit. Columns start at 0, 4, 27 and 34 units, the
			// name is cut at 22 units, and the description gets whatever remains of w.
			float cw = UiFont.width("M", 17, false);
			// "[x]" means on, "[ ]" off, and "[*]" marks modules that cannot be toggled.
			StartLayouts.text(tg ? (on ? "[x]" : "[ ]") : "[*]", x, y + 22, 17, true, on ? 0xFFF2FFF5 : MenuTheme.DESC);
			StartLayouts.text(UiFont.ellipsize(nm, 17, false, cw * 22), x + cw * 4, y + 22, 17, false,
				(on || hov) ? 0xFFF2FFF5 : green);
			StartLayouts.text(on ? T("aktiv", "on") : "-", x + cw * 27, y + 22, 17, false, on ? green : MenuTheme.DESC);
			StartLayouts.text("# " + desc(m, 15, w - cw * 34), x + cw * 34, y + 22, 15, false, MenuTheme.alpha(MenuTheme.DESC, 190));
			return;
		}

		case "Minimal": case "Reliable": {
			int white = 0xFFF4F4F5, grey = 0xFFA1A1AA;
			// A 40 gutter is kept on the right. The toggle area is the last 40 of the inner width,
			// where the status dot at iw - 12 sits.
			float iw = w - 40;
			boolean hov = hits(h, m, x, y, iw, hh, x + iw - 40, y, 40, hh);
			StartLayouts.text(UiFont.ellipsize(nm, 21, false, iw - 60), x + (hov ? 4 : 0), y + 26, 21, false,
				(on || hov) ? white : grey);
			StartLayouts.text(desc(m, 13, iw - 60), x, y + 46, 13, false, MenuTheme.alpha(grey, 200));
			if (on) Gfx.circle(x + iw - 12, y + 22, 7, white);
			else StartLayouts.ring(x + iw - 12, y + 22, 7, 1.5f, hov ? white : grey);
			Gfx.rect(x, y + hh - 1, iw, 1, 0, MenuTheme.alpha(0xFFFFFFFF, 26));
			return;
		}

		case "Kaffee": {
			int ink = 0xFF3A2A1E, brown = StartLayouts.darkOn(0xFF8B5E34, ink, 0xFFF4ECDF);
			float iw = w - 40;
			// The toggle area is the top-right 100 × 30, covering the right-aligned status word.
			boolean hov = hits(h, m, x - 6, y, iw + 12, hh, x + iw - 100, y, 100, 30);
			if (hov) Gfx.rect(x - 6, y, iw + 12, hh, 4, MenuTheme.alpha(brown, 26));
			UiFont.face("serif");
			String n = UiFont.ellipsize(nm, 19, false, iw - 140);
			StartLayouts.text(n, x, y + 24, 19, false, ink);
			// Punktlinie vom Namen bis zum Status, wie auf einer Speisekarte.
			float nx = x + UiFont.width(n, 19, false) + 4;
			// Dots every 5 units run from 4 past the name to 104 before the right edge, leaving
			// room for the status word. The name is cut at iw - 140, so the leader never starts
			// inside the word.
			for (float d = nx; d + 2 <= x + iw - 104; d += 5) Gfx.rect(d, y + 20, 1.6f, 1.6f, 0, MenuTheme.alpha(brown, 190));
			UiFont.face("serifI");
			StartLayouts.textR(tg ? (on ? T("serviert", "served") : T("bestellen", "order")) : T("Haus", "house"),
				x + iw, y + 24, 15, on, on ? 0xFF2E7D32 : brown);
			StartLayouts.text(desc(m, 13, iw), x, y + 44, 13, false, MenuTheme.mix(ink, 0xFFF4ECDF, 0.35f));
			UiFont.face("serif");
			return;
		}

		case "Arena": {
			int card = MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg0, 0.2f);
			boolean hov = hits(h, m, x, y, w, hh, x + w - 90, y, 90, hh);
			// The accent fill requires both on and toggleable, so always-on modules keep the card
			// colour and read "AUTO".
			int fill = on && tg ? MenuTheme.acc : MenuTheme.mix(card, MenuTheme.bg2, hov ? 0.8f : 0);
			StartLayouts.skew(x, y, w, hh, 18, fill, fill);
			StartLayouts.skewBorder(x, y, w, hh, 18, on && tg ? 2.5f : 1.5f,
				on && tg ? MenuTheme.acc2 : MenuTheme.mix(MenuTheme.line, MenuTheme.acc, hov ? 0.7f : 0.3f));
			int col = on && tg ? MenuTheme.ON_ACC : 0xFFFFFFFF;
			StartLayouts.text(UiFont.ellipsize(up(nm), 18, true, w - 140), x + 32, y + 34, 18, true, col);
			StartLayouts.text(desc(m, 12, w - 140), x + 30, y + 58, 12, false,
				on && tg ? MenuTheme.alpha(col, 210) : 0xFF94A3B8);
			StartLayouts.textR(tg ? (on ? T("AN", "ON") : T("AUS", "OFF")) : "AUTO", x + w - 30, y + 50, 16, true,
				on && tg ? col : 0xFF94A3B8);
			return;
		}

		case "Synthwave": {
			int pink = MenuTheme.acc, dark = MenuTheme.mix(MenuTheme.bg0, 0xFF000000, 0.2f);
			// The bottom 34 band of the tile toggles the module.
			boolean hov = hits(h, m, x, y, w, hh, x, y + hh - 34, w, 34);
			Gfx.rect(x, y, w, hh, 6, MenuTheme.mix(MenuTheme.mix(dark, MenuTheme.bg2, 0.6f), MenuTheme.bg2, hov ? 0.6f : 0));
			Gfx.border(x, y, w, hh, 6, on ? 3 : 2, on ? pink : MenuTheme.mix(MenuTheme.line, pink, hov ? 0.6f : 0));
			if (on) Gfx.rect(x + 14, y + 14, w - 28, 62, 0, pink, MenuTheme.acc2, 3);
			else Gfx.rect(x + 14, y + 14, w - 28, 62, 0, MenuTheme.mix(dark, 0xFF000000, 0.3f));
			Ui.icon(MenuModel.group(m).icon, x + w / 2 - 12, y + 33, 24, on ? MenuTheme.ON_ACC : 0xFFC4A8E8);
			String n = up(nm);
			StartLayouts.textC(n, x + w / 2, y + 104, UiFont.fitSize(n, 14, true, w - 16), true, 0xFFFFFFFF);
			StartLayouts.textC(tg ? (on ? T("L\u00c4UFT", "PLAYING") : T("DR\u00dcCK A", "PRESS A")) : "AUTO",
				x + w / 2, y + 132, 13, true, on ? 0xFFFFD36B : 0xFFC4A8E8);
			return;
		}

		case "Gold": {
			boolean hov = hits(h, m, x, y, w, hh, x, y + hh - 40, w, 40);
			// Hover lifts the whole tile 4 up; everything below draws relative to yy.
			float lift = hov ? 4 : 0, yy = y - lift;
			if (on) {
				Gfx.shadow(x, yy, w, hh, 8, 18, 4, MenuTheme.alpha(MenuTheme.acc, 70));
				Gfx.rect(x, yy, w, hh, 8, 0xFFF8EDD6);
				Gfx.border(x, yy, w, hh, 8, 1.5f, MenuTheme.acc2);
				int dark = StartLayouts.darkOn(MenuTheme.acc2, 0xFF3A2A12, 0xFFF8EDD6);
				StartLayouts.text("A", x + 12, yy + 28, 20, true, dark);
				// Krone aus einem Sockel und drei Zacken.
				float s = w * 0.2f, cx = x + w / 2, cy = yy + hh * 0.45f;
				Gfx.rect(cx - s, cy, s * 2, s * 0.6f, 0, MenuTheme.mix(MenuTheme.acc, dark, 0.35f));
				for (int k = 0; k < 3; k++) {
					// Three spikes at cx - s, cx and cx + s; the middle one is taller (0.95 s
					// against 0.7 s). Base corners are clamped to [cx - s, cx + s] so the outer
					// spikes don't overhang the base.
					float px = cx - s + s * k, tip = cy - s * (k == 1 ? 0.95f : 0.7f);
					Gfx.quad(Math.max(cx - s, px - s * 0.4f), cy + 0.5f, MenuTheme.mix(MenuTheme.acc, dark, 0.35f),
						px, tip, MenuTheme.mix(MenuTheme.acc, dark, 0.35f),
						px, tip, MenuTheme.mix(MenuTheme.acc, dark, 0.35f),
						Math.min(cx + s, px + s * 0.4f), cy + 0.5f, MenuTheme.mix(MenuTheme.acc, dark, 0.35f));
				}
				StartLayouts.textC(nm, x + w / 2, yy + hh - 18, UiFont.fitSize(nm, 15, true, w - 14), true, 0xFF3A2A12);
			} else {
				Gfx.rect(x, yy, w, hh, 8, MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg0, 0.4f));
				Gfx.border(x, yy, w, hh, 8, 1.5f, MenuTheme.alpha(MenuTheme.acc, hov ? 255 : 170));
				StartLayouts.diamondBorder(x + w / 2, yy + hh * 0.45f, w * 0.15f, w * 0.18f, 1.5f, MenuTheme.ACC_TEXT);
				StartLayouts.textC(nm, x + w / 2, yy + hh - 18, UiFont.fitSize(nm, 15, true, w - 14), true, 0xFFFFFFFF);
			}
			return;
		}

		case "Lava": {
			// The toggle area is the top 40 of the tile.
			boolean hov = hits(h, m, x, y, w, hh, x, y, w, 40);
			Gfx.rect(x, y, w, hh, 0, hov ? 0xFF241B1D : 0xFF1C1517);
			Gfx.border(x, y, w, hh, 0, 2, 0xFF2E2426);
			// Zwei Risse quer durch die Kachel; aktiv gluehen sie in der Akzentfarbe.
			int cc = on ? MenuTheme.acc : 0xFF3A3034;
			float lw = on ? 2.5f : 1.5f;
			Gfx.line(x + w * 0.24f, y, x + w * 0.13f, y + hh * 0.38f, lw, cc);
			Gfx.line(x + w * 0.13f, y + hh * 0.38f, x + w * 0.3f, y + hh * 0.6f, lw, cc);
			Gfx.line(x + w * 0.3f, y + hh * 0.6f, x + w * 0.16f, y + hh, lw, cc);
			Gfx.line(x + w * 0.68f, y, x + w * 0.5f, y + hh * 0.42f, lw, cc);
			Gfx.line(x + w * 0.5f, y + hh * 0.42f, x + w * 0.68f, y + hh * 0.64f, lw, cc);
			Gfx.line(x + w * 0.68f, y + hh * 0.64f, x + w * 0.55f, y + hh, lw, cc);
			if (on) {
				Gfx.radial(x + w / 2, y + hh * 0.42f, w * 0.45f, MenuTheme.alpha(MenuTheme.acc, 70));
				Ui.icon("fire", x + w / 2 - 15, y + hh * 0.42f - 17, 30, 0xFFFFD27F);
			}
			StartLayouts.textC(nm, x + w / 2, y + hh - 16, UiFont.fitSize(nm, 15, true, w - 14), true, on ? 0xFFFFFFFF : 0xFFC9A39A);
			return;
		}

		case "Frost": {
			// The radius is half the box height, 64 for the 128 box page() passes.
			float hr = hh / 2, cx = x + w / 2, cy = y + hr;
			boolean hov = hits(h, m, x + 6, y + 8, w - 12, hh - 16, 0, 0, 0, 0);
			StartLayouts.hex(cx, cy, hr, on ? 0xFF434A57 : (hov ? 0xFF242C3B : 0xFF1B2230));
			StartLayouts.hexRing(cx, cy, hr, on ? 2 : 1.5f, on ? 0xFFE6EDF5 : (hov ? 0xFF8A97A8 : 0xFF5A6575));
			hexName(nm, cx, cy + 6, 15, on, w - 26, 0xFFFFFFFF);
			return;
		}

		case "Neon": {
			float hr = hh / 2, cx = x + w / 2, cy = y + hr;
			int mag = Design.readable(MenuTheme.acc2, MenuTheme.bg0), lav = 0xFF9C94C8;
			// The 60 × 28 toggle area below the centre covers the status text drawn at cy + 24.
			boolean hov = hits(h, m, x + 6, y + 8, w - 12, hh - 16, cx - 30, cy + 8, 60, 28);
			StartLayouts.hex(cx, cy, hr, MenuTheme.alpha(hov ? 0xFF0E0A1E : 0xFF05030C, 235));
			StartLayouts.hexRing(cx, cy, hr, on ? 3 : 2, on ? MenuTheme.acc2 : (hov ? lav : 0xFF2E2650));
			hexName(up(nm), cx, cy - 2, 13, true, w - 30, on ? 0xFFFFFFFF : lav);
			StartLayouts.textC(tg ? (on ? "[ON]" : "[--]") : "[**]", cx, cy + 24, 14, true, on ? mag : lav);
			return;
		}

		case "Tiefsee": {
			// A Tiefsee tile is (1160 - 50) / 6 = 185 wide and 150 high, so r = min(185, 120) / 2
			// - 4 = 56. The circle ends at y + 116, leaving 30 at the bottom for the name.
			float r = Math.min(w, hh - 30) / 2 - 4, cx = x + w / 2, cy = y + r + 4;
			boolean hov = hits(h, m, x, y, w, hh, 0, 0, 0, 0);
			Gfx.circle(cx, cy, r + (hov ? 2 : 0), 0xFFA9B9CF);
			Gfx.circle(cx, cy, r - 9, 0xFF1B2A44);
			// When on, a gradient square with rounding equal to half its side fills the porthole
			// as a disc of radius r - 12.
			if (on) Gfx.rect(cx - r + 12, cy - r + 12, (r - 12) * 2, (r - 12) * 2, r - 12, MenuTheme.acc, MenuTheme.acc2, 3);
			else Gfx.circle(cx, cy, r - 12, 0xFF14233A);
			// Acht Nieten rund um das Bullauge, die erste oben.
			for (int k = 0; k < 8; k++) {
				// Subtracting π/2 puts the first rivet straight above the centre; the rest follow
				// every 45°.
				double a = Math.PI * 2 * k / 8 - Math.PI / 2;
				Gfx.circle(cx + (float) Math.cos(a) * (r - 4), cy + (float) Math.sin(a) * (r - 4), 2.5f, 0xFFE3EAF3);
			}
			Ui.icon(MenuModel.group(m).icon, cx - 11, cy - 11, 22, 0xFFFFFFFF);
			StartLayouts.textC(nm, cx, y + hh - 8, UiFont.fitSize(nm, 14, true, w - 4), true, on ? 0xFFFFFFFF : 0xFF9FB8CF);
			return;
		}

		case "Galaxie": {
			// Same tile size as Tiefsee but a 10 inset: r = 120 / 2 - 10 = 50.
			float r = Math.min(w, hh - 30) / 2 - 10, cx = x + w / 2, cy = y + r + 10;
			boolean hov = hits(h, m, x, y, w, hh, 0, 0, 0, 0);
			float rr = r + (hov ? 3 : 0);
			if (on) {
				Gfx.radial(cx, cy, rr * 1.7f, MenuTheme.alpha(MenuTheme.acc, 60));
				Gfx.rect(cx - rr, cy - rr, rr * 2, rr * 2, rr, MenuTheme.acc, MenuTheme.acc2, 3);
				StartLayouts.ellipse(cx, cy, rr * 1.4f, rr * 0.32f, -0.25f, 1.2f, MenuTheme.alpha(0xFFFFFFFF, 190));
			} else Gfx.circle(cx, cy, rr, hov ? 0xFF2A2546 : 0xFF1E1A33);
			StartLayouts.textC(nm, cx, y + hh - 8, UiFont.fitSize(nm, 14, true, w - 4), true, on ? 0xFFFFFFFF : 0xFFB4ACDA);
			return;
		}

		case "D\u00fcster": {
			float iw = w - 24;
			// Inner width is w - 24. The toggle area is the left 30, over the candle.
			boolean hov = hits(h, m, x, y, iw, hh, x, y, 30, hh);
			// Kerze: aktiv mit Flamme und Schein, sonst nur ein Rauchfaden.
			float bx = x + 4, by = y + 18;
			Gfx.rect(bx, by, 8, 30, 1, on ? 0xFFEEE9E0 : 0xFF24242C);
			if (on) {
				Gfx.radial(bx + 4, by - 10, 18, MenuTheme.alpha(0xFFFFB347, 60));
				Gfx.rect(bx - 1.5f, by - 19, 11, 18, 5.5f, MenuTheme.acc);
				Gfx.rect(bx + 1.5f, by - 12, 5, 9, 2.5f, 0xFFFFE08A);
			} else Gfx.line(bx + 4, by - 5, bx + 1, by - 12, 1.3f, MenuTheme.alpha(0xFF8E8E9A, 140));
			UiFont.face(on ? "serifI" : "serif");
			StartLayouts.text(UiFont.ellipsize(nm, 19, false, iw - 40), x + 28, y + 30, 19, false,
				on ? 0xFFEDEDF0 : (hov ? 0xFFBBBBC4 : 0xFF8E8E9A));
			UiFont.face("serif");
			StartLayouts.text(desc(m, 12, iw - 40), x + 28, y + 50, 12, false, 0xFF6E6E7A);
			return;
		}

		case "Verspielt": {
			// hashCode & 7 yields 0..7, so the tilt ranges from -2.8 to 2.8. It depends only on
			// the id, so each tile keeps the same tilt every frame; hovering reduces it to 30%.
			float tilt = ((m.id.hashCode() & 7) - 3.5f) * 0.8f;
			// The toggle area is a 68 square around the circle and star.
			boolean hov = hits(h, m, x, y, w, hh, x + w / 2 - 34, y + 20, 68, 68);
			GlStateManager.func_179094_E();
			GlStateManager.func_179109_b(x + w / 2, y + hh / 2, 0);
			GlStateManager.func_179114_b(tilt * (hov ? 0.3f : 1f), 0, 0, 1);
			GlStateManager.func_179109_b(-(x + w / 2), -(y + hh / 2), 0);
			try {
				float lift = hov ? 4 : 0;
				Gfx.shadow(x, y - lift, w, hh, 28, 18, 6, MenuTheme.alpha(0, 90));
				if (on) Gfx.rect(x, y - lift, w, hh, 28, MenuTheme.acc, MenuTheme.acc2, 3);
				else Gfx.rect(x, y - lift, w, hh, 28, 0xFF3A2A66);
				Gfx.circle(x + w / 2, y - lift + 56, 32, on ? 0xFFFFFFFF : MenuTheme.alpha(0xFFFFFFFF, 40));
				Ui.star(x + w / 2, y - lift + 58, 16, on, on ? MenuTheme.acc : 0xFFFFFFFF);
				StartLayouts.textC(nm, x + w / 2, y - lift + hh - 20, UiFont.fitSize(nm, 16, true, w - 16), true, 0xFFFFFFFF);
			} finally { GlStateManager.func_179121_F(); }
			return;
		}

		case "Natur": {
			// The same per-id scheme with factor 0.5 gives tilts from -1.75 to 1.75, reduced to
			// 20% on hover.
			float tilt = ((m.id.hashCode() & 7) - 3.5f) * 0.5f, ncx = x + w / 2;
			// The toggle area is a 60 square starting 40 below the top, where the plant is drawn.
			boolean hov = hits(h, m, x, y, w, hh, ncx - 30, y + 40, 60, 60);
			GlStateManager.func_179094_E();
			GlStateManager.func_179109_b(ncx, y + hh / 2, 0);
			GlStateManager.func_179114_b(tilt * (hov ? 0.2f : 1f), 0, 0, 1);
			GlStateManager.func_179109_b(-ncx, -(y + hh / 2), 0);
			try {
				// Angepinnter Zettel: aktiv ein Keimling mit zwei Blaettern, sonst ein liegendes Blatt.
				Gfx.shadow(x, y - (hov ? 3 : 0), w, hh, 2, 14, 5, MenuTheme.alpha(0, 100));
				Gfx.rect(x, y - (hov ? 3 : 0), w, hh, 2, on ? 0xFFE6F4C8 : 0xFFF4EAD6);
				Gfx.circle(ncx, y + 14, 7, 0xFFC0392B);
				float py = y + hh * 0.42f;
				if (on) {
					Gfx.line(ncx, py + 20, ncx + 1, py - 14, 4, 0xFF3E7D3A);
					StartLayouts.ellipseFill(ncx - 14, py - 14, 14, 7, -0.35f, 0xFF8BC34A);
					StartLayouts.ellipseFill(ncx + 14, py - 20, 14, 7, 0.4f, 0xFF6FB03A);
				} else StartLayouts.ellipseFill(ncx, py + 4, 17, 8, 0.2f, 0xFFC28A45);
				StartLayouts.textC(nm, ncx, y + hh - 36, UiFont.fitSize(nm, 16, true, w - 12), true, 0xFF2E3B22);
				UiFont.face("serifI");
				StartLayouts.textC(tg ? (on ? T("w\u00e4chst", "growing") : T("ruht", "resting")) : T("immer", "always"),
					ncx, y + hh - 14, 13, false, on ? 0xFF3E7D3A : 0xFF8A7A62);
				UiFont.face("serif");
			} finally { GlStateManager.func_179121_F(); }
			return;
		}

		case "Sakura": {
			int ink = 0xFF3B1A2A, pink = StartLayouts.darkOn(MenuTheme.mix(0xFFF472B6, MenuTheme.acc, 0.4f), ink, 0xFFFFF3F7);
			// The toggle area is the right 50 of the pill, over the blossom at x + w - 30.
			boolean hov = hits(h, m, x, y, w, hh, x + w - 50, y, 50, hh);
			// A corner radius of hh / 2 makes both ends fully round.
			Gfx.rect(x, y, w, hh, hh / 2, on ? 0xFFFAD1E6 : 0xFFFFFFFF);
			Gfx.border(x, y, w, hh, hh / 2, hov ? 2.5f : (on ? 2 : 1.2f), (on || hov) ? pink : 0xFFF2A9C9);
			StartLayouts.text(UiFont.ellipsize(nm, 16, true, w - 80), x + 26, y + 32, 16, true, ink);
			StartLayouts.text(desc(m, 12, w - 80), x + 26, y + 54, 12, false, 0xFF8E5A73);
			// Aktiv eine Bluete aus fuenf Blaettern, sonst ein leerer Ring.
			float fx = x + w - 30, fy = y + hh / 2;
			if (on) {
				for (int k = 0; k < 5; k++) {
					// Five petals 72° apart starting at the top, each centred 6 from the middle.
					double a = Math.PI * 2 * k / 5 - Math.PI / 2;
					Gfx.circle(fx + (float) Math.cos(a) * 6, fy + (float) Math.sin(a) * 6, 5, 0xFFF472B6);
				}
				Gfx.circle(fx, fy, 3, 0xFFFFFFFF);
			} else StartLayouts.ring(fx, fy, 8, 1.2f, 0xFFF2A9C9);
			return;
		}

		default:
			// Unlisted themes draw nothing and register no hit area, so their modules cannot be
			// clicked from this page.
			return;
		}
	}

	/** Zentrierter Name; zu breite Namen werden an dem Leerzeichen oder Bindestrich
	 *  umbrochen, der der Mitte am naechsten liegt, sonst verkleinert. */
	private static void hexName(String n, float cx, float base, float size, boolean b, float maxW, int c) {
		// A name that fits is drawn once, centred, at full size.
		if (UiFont.width(n, size, b) <= maxW) { StartLayouts.textC(n, cx, base, size, b, c); return; }
		int best = -1;
		// Break candidates exclude the first and last character. The one nearest n.length() / 2
		// wins, and the earlier one wins ties. "Kill Aura" splits at index 4 into "Kill" and
		// "Aura"; "Auto-Tool" keeps the hyphen on the first line as "Auto-" and "Tool".
		for (int i = 1; i < n.length() - 1; i++) {
			char ch = n.charAt(i);
			if ((ch == ' ' || ch == '-') && (best < 0 || Math.abs(i - n.length() / 2) < Math.abs(best - n.length() / 2)))
				best = i;
		}
		// With no space or hyphen, the single line is shrunk to fit maxW.
		if (best < 0) { StartLayouts.textC(n, cx, base, UiFont.fitSize(n, size, b, maxW), b, c); return; }
		String a = n.substring(0, n.charAt(best) == '-' ? best + 1 : best), z = n.substring(best + 1);
		// Both lines share the smaller of their fitted sizes so they match. The first line is
		// drawn 1.1 sizes above the base.
		float s2 = Math.min(UiFont.fitSize(a, size, b, maxW), UiFont.fitSize(z, size, b, maxW));
		StartLayouts.textC(a, cx, base - s2 * 1.1f, s2, b, c);
		StartLayouts.textC(z, cx, base, s2, b, c);
	}

	/**
	 * Nine theme names, matched by exact string, including the umlaut-free spellings shown.
	 */
	static final Set<String> NO_NAV = new HashSet<>(Arrays.asList("Matrix", "Kaffee",
		"Synthwave", "Gold", "Lava", "Frost", "Tiefsee", "Galaxie", "Sakura"));

	/**
	 * color is used for labels that are not hovered; hovered ones turn white.
	 */
	static void cornerLinks(StartLayout.Host h, int color) {
		// Die Navigationspunkte 8 und 7 rechtsbuendig in der unteren Ecke.
		float x = 1240;
		// Works right to left from 1240: index 8 ends at 1240, and index 7 ends 22 before index 8
		// begins.
		for (int i = 8; i >= 7; i--) {
			String n = StartLayouts.nav(i);
			float w = UiFont.width(n, 14, true);
			x -= w; boolean hov = Ui.over(x - 6, 690, w + 12, 24);
			StartLayouts.text(n, x, 708, 14, true, hov ? 0xFFFFFFFF : color);
			StartLayouts.navHit(h, i, x - 6, 690, w + 12, 24);
			x -= 22;
		}
	}

}
