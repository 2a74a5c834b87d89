/*
 * Draws the "Frost" start page and a small preview of it. A six-armed crystal sits on the left
 * with the active/total module counter in its central hexagon, group labels on a ring around it,
 * up to six quick modules as hexagons on the right, and a search line below them. Unit-circle
 * directions are computed once in the static block and shared by page and preview. Each clickable
 * area is drawn first and then registered through a StartLayouts hit helper with the same
 * rectangle, so the hover check and the hit box always match.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;

/**
 * Startseiten-Layout „Frost“: Schneekristall mit Modulzaehler, Gruppen im Ring darum, Schnellmodule als Sechsecke.
 */
final class FrostLayout implements StartLayout {
	// Richtungen der sechs Kristallarme, ab 3 Uhr im Uhrzeigersinn.
	private static final float[] AC = new float[6], AS = new float[6];
	// Richtungen der Gruppenbeschriftungen, ab 12 Uhr gleichmaessig verteilt.
	private static final float[] LC = new float[6], LS = new float[6];
	// Mittelpunkte der Schnellmodul-Sechsecke als x,y-Paare: drei oben, drei versetzt darunter.
	private static final float[] HEX = {760, 250, 920, 250, 1080, 250, 840, 400, 1000, 400, 1160, 400};

	static {
		// Sines and cosines are stored once so the per-frame drawing needs no trigonometry. Screen
		// y grows downward, so rising angles turn clockwise: AC/AS start at 0° (3 o'clock) and
		// LC/LS at -90° (12 o'clock), e.g. LC[0]=0, LS[0]=-1.
		for (int k = 0; k < 6; k++) {
			double a = Math.toRadians(60 * k), b = Math.toRadians(-90 + 60 * k);
			AC[k] = (float) Math.cos(a);
			AS[k] = (float) Math.sin(a);
			LC[k] = (float) Math.cos(b);
			LS[k] = (float) Math.sin(b);
		}
	}

	/**
	 * Short wrapper around Lang.tr, which picks the German or English text.
	 */
	private static String T(String de, String en) {
		return Lang.tr(de, en);
	}

	@Override
	public void page(Host h) {
		// Runs before anything is drawn and before StartLayouts.active and total are read for the
		// counter.
		StartLayouts.count();
		UiFont.face("sans");
		List<Module> quick = h.quick();
		int ice = 0xFFB4C2D4, white = 0xFFFFFFFF, muted = 0xFFAFC4DD;

		// Sixteen diamonds 80 px apart span x = 20 to 1220.
		for (int i = 0; i < 16; i++) // Rautenreihe am oberen Rand
			StartLayouts.diamond(20 + i * 80, 40, 20, 40, MenuTheme.alpha(MenuTheme.mix(MenuTheme.bg2, 0xFFFFFFFF, 0.12f), 220));

		float cx = 330, cy = 370;
		for (int k = 0; k < 6; k++) {
			float dx = AC[k], dy = AS[k];
			// Each arm starts at radius 78, outside the radius-90 centre hexagon drawn afterwards,
			// and runs out to 232.
			Gfx.line(cx + dx * 78, cy + dy * 78, cx + dx * 232, cy + dy * 232, 5, ice); // Achse
			for (int b = 0; b < 2; b++) { // Seitenzweige, zwei pro Arm, je beidseitig der Achse
				float at = b == 0 ? 105 : 162, len = b == 0 ? 42 : 48;
				float bx = cx + dx * at, by = cy + dy * at;
				for (int s = -1; s <= 1; s += 2) {
					// atan2 recovers the arm's own angle, so each branch points 40° to either side
					// of the axis.
					double a = Math.atan2(dy, dx) + s * Math.toRadians(40);
					Gfx.line(bx, by, bx + (float) Math.cos(a) * len, by + (float) Math.sin(a) * len, 3.5f, ice);
				}
			}
		}
		// The hexagon is drawn after the arms, so it covers their inner ends.
		StartLayouts.hex(cx, cy, 90, 0xFF0E1A2C);
		StartLayouts.hexRing(cx, cy, 90, 3, MenuTheme.acc);
		String n = String.valueOf(StartLayouts.active);
		// Three or more digits drop the size from 60 to 50, e.g. "128".
		StartLayouts.textC(n, cx, 387, n.length() > 2 ? 50 : 60, false, white);
		StartLayouts.textC("/ " + StartLayouts.total, cx, 413, 18, false, muted);

		// LC and LS hold only six directions, so GROUPS must have at most six entries. At radius
		// 270, group 0 sits at (330, 100) straight above the crystal.
		for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
			float px = cx + LC[i] * 270, py = cy + LS[i] * 270 * (i == 0 || i == 3 ? 1f : 1f);
			String label = StartLayouts.rail(i) + " " + StartLayouts.ACT[i];
			float lw = UiFont.width(label, 16, true);
			boolean hov = Ui.over(px - lw / 2 - 8, py - 18, lw + 16, 30);
			StartLayouts.textC(label, px, py + 5, 16, true, hov ? MenuTheme.ACC_TEXT : white);
			if (hov) Gfx.rect(px - lw / 2, py + 9, lw, 2, 1, MenuTheme.acc);
			StartLayouts.groupHit(h, i, px - lw / 2 - 8, py - 18, lw + 16, 30);
		}

		StartLayouts.text(T("Start", "Start"), 700, 110, 64, false, white);
		StartLayouts.text(T("Alles klar und k\u00fchl.", "All clear and cool."), 704, 145, 20, false, muted);

		// HEX holds six x,y pairs, and index i*2 reads pair i, so six(quick) must not exceed six.
		for (int i = 0; i < StartLayouts.six(quick); i++) {
			Module q = quick.get(i);
			float hx = HEX[i * 2], hy = HEX[i * 2 + 1];
			boolean on = q.isEnabled(), hov = Ui.over(hx - 68, hy - 70, 136, 140);
			// Fill priority is enabled, then hovered, then idle.
			StartLayouts.hex(hx, hy, 78, on ? 0xFF434A57 : hov ? 0xFF242C3B : 0xFF1B2230);
			StartLayouts.hexRing(hx, hy, 78, on ? 2 : 1.5f, on ? 0xFFE6EDF5 : hov ? 0xFF8A97A8 : 0xFF5A6575);
			String nm = StartLayouts.name(q);
			StartLayouts.textC(nm, hx, hy + 6, UiFont.fitSize(nm, on ? 16 : 15, on, 118), on, white);
			StartLayouts.quickHit(h, q, hx - 68, hy - 70, 136, 140);
		}

		// An empty search shows a dimmed hint. Typed text is kept until it is hovered or focused,
		// which turns it white.
		String s = h.search().isEmpty() ? T("Tippen zum Suchen", "Type to search") : h.search();
		boolean sh = Ui.over(700, 520, 300, 30);
		StartLayouts.text(s, 704, 545, 16, false, sh || h.searchFocused() ? white : MenuTheme.alpha(muted, 170));
		StartLayouts.searchHit(h, 700, 520, 300, 30);
	}

	@Override
	public void preview(Design.Mood m, float x, float y, float w, float h) {
		Gfx.rect(x, y, w, h, 0, m.bg0());
		float cx = x + w * .27f, cy = y + h / 2;
		int ice = MenuTheme.mix(m.text(), m.acc(), .25f);
		for (int k = 0; k < 6; k++)
			Gfx.line(cx + AC[k] * 12, cy + AS[k] * 12, cx + AC[k] * 40, cy + AS[k] * 40, 2, ice); // Kristallarme
		StartLayouts.hex(cx, cy, 14, m.bg1());
		StartLayouts.hexRing(cx, cy, 14, 1.5f, m.acc());
		// hw is the hexagon's width across flats, sqrt(3)·15 ≈ 26. Columns step hw+4 and the
		// second row shifts half a step (about 15) to interlock.
		float hr = 15, hw = hr * 1.732f;
		for (int i = 0; i < 6; i++) {
			int row = i / 3, col = i % 3;
			float hx = x + w * .56f + hw / 2 + col * (hw + 4) + (row == 1 ? (hw + 4) / 2f : 0), hy = y + 30 + row * 26;
			// The second and third hexagons of the top row show the enabled look.
			boolean on = i == 1 || i == 2;
			StartLayouts.hex(hx, hy, hr, on ? MenuTheme.mix(m.bg2(), ice, .2f) : m.bg1());
			StartLayouts.hexRing(hx, hy, hr, 1, on ? ice : m.line());
		}
	}
}
