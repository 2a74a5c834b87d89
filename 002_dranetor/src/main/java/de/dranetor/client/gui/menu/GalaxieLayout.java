/*
 * Paints a start page as a small solar system, plus a miniature of the same scene for previews.
 * page draws back to front: a twinkling starfield and two nebulae (both skipped while a wallpaper
 * is active), seven orbit ellipses, a sun showing active and total counts, one planet per group,
 * up to six quick-module stamps in a two-column grid, and an optional query line. Hit areas are
 * registered through groupHit, quickHit and searchHit as each element is drawn. The static STARS,
 * PLANET and COLORS tables are shared by both methods; PLANET is indexed by group, so it needs one
 * x/y pair per group.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;
import java.util.Random;

/**
 * "Galaxie" start layout.
 *
 * <p>Orbit rings surround a sun showing the active module count; the groups
 * are planets (their colors mixed toward {@code acc}); quick-start modules
 * are round stamps on the right side.
 */
final class GalaxieLayout implements StartLayout {

	/**
	 * Chooses the German or English text through Lang.tr.
	 */
	private static String T(String de, String en) {
		return Lang.tr(de, en);
	}

	// Sun position.
	private static final float CX = 470, CY = 370;
	private static final float TILT = -0.20F; // orbit ellipse skew

	// Fixed background stars (x,y in virtual space), seeded.
	private static final float[] STARS = new float[160];
	static {
		// The fixed seed gives the same 80 star positions every run, with x in 0..1280 and y in
		// 0..720.
		Random r = new Random(15);
		for (int i = 0; i < STARS.length; i += 2) {
			STARS[i] = r.nextFloat() * 1280;
			STARS[i + 1] = r.nextFloat() * 720;
		}
	}

	@Override
	public void page(StartLayout.Host h) {
		int A = MenuTheme.acc;
		StartLayouts.count();
		UiFont.face("sans");
		List<Module> quick = h.quick();
		long now = System.currentTimeMillis();
		boolean anim = h.animations();
		int white = -1;
		int lilac = 0xFFB4ACDA;

		// ---- nebulae + a sparse deterministic starfield ----
		for (int i = 0; i < STARS.length && !MenuWallpaper.active(); i += 2) {
			// tw swings between 0.2 and 1.0. Offsetting the phase by i keeps stars from pulsing
			// together, so a bright star's alpha of 200 dips to 40.
			float tw = anim ? 0.6F + 0.4F * (float) Math.sin(now / 700.0 + i) : 1;
			Gfx.circle(STARS[i], STARS[i + 1], (i % 7 == 0) ? 1.8F : 1.1F,
				MenuTheme.alpha(-1, Math.round((i % 5 == 0 ? 200 : 110) * tw)));
		}
		if (!MenuWallpaper.active()) { // nebulae only without a wallpaper
			StartLayouts.ellipseFill(900, 250, 430, 200, -0.38F, MenuTheme.alpha(MenuTheme.acc2, 24));
			StartLayouts.ellipseFill(300, 500, 380, 160, 0, MenuTheme.alpha(A, 22));
		}

		// ---- orbit rings ----
		for (int k = 0; k < 7; k++) {
			// Radii step 130, 170 … 370, each with a vertical radius of 0.42 × rx; for example,
			// k=0 gives 130 by 54.6.
			float rx = 130 + k * 40;
			StartLayouts.ellipse(CX, CY, rx, rx * 0.42F, TILT, 1, MenuTheme.alpha(A, 90));
		}

		// ---- the sun ----
		Gfx.radial(CX, CY, 150, MenuTheme.alpha(A, 60));
		Gfx.rect(CX - 80, CY - 80, 160, 160, 80, MenuTheme.acc, MenuTheme.acc2, 3);
		String n = String.valueOf(StartLayouts.active);
		// A count of three or more digits drops the font from 54 to 46 so it fits inside the
		// 160-wide sun.
		StartLayouts.textC(n, CX, 387, n.length() > 2 ? 46 : 54, true,
			Design.onAccent(MenuTheme.acc, MenuTheme.acc2));
		StartLayouts.textC(T("von ", "of ") + StartLayouts.total, CX, 413, 14, false,
			Design.onAccent(MenuTheme.acc, MenuTheme.acc2));

		// ---- planets (the groups) ----
		for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
			float px = PLANET[i * 2], py = PLANET[i * 2 + 1];
			if (anim) { // slow drift
				// The drift is ±3 horizontally and ±1.5 vertically, and the i phase offset
				// desynchronizes the planets.
				px += (float) Math.sin(now / 2400.0 + i) * 3;
				py += (float) Math.cos(now / 2400.0 + i) * 1.5F;
			}
			// A frac of 0 gives radius 7 and a frac of 1 gives 18.
			float pr = 7 + 11 * StartLayouts.frac(i);
			// The box runs 26 above the planet's top to 4 below its bottom, covering the label.
			// groupHit gets the same box so hover and click agree.
			boolean hov = Ui.over(px - 50, py - pr - 26, 100, pr * 2 + 30);
			int col = MenuTheme.mix(COLORS[i], A, 0.15F); // personalized
			if (hov) Gfx.radial(px, py, pr * 2.6F, MenuTheme.alpha(col, 120));
			Gfx.circle(px, py, pr, col);
			StartLayouts.textC(StartLayouts.rail(i), px, py - pr - 9, 14, true,
				hov ? MenuTheme.ACC_TEXT : white);
			StartLayouts.groupHit(h, i, px - 50, py - pr - 26, 100, pr * 2 + 30);
		}

		// ---- right side: title ----
		StartLayouts.text(T("Start", "Start"), 880, 100, 52, true, white);
		StartLayouts.text(T("Deine Galaxie", "Your galaxy"), 882, 133, 19, false, lilac);

		// ---- constellation stamps for the quick row ----
		for (int i = 0; i < StartLayouts.six(quick); i++) {
			Module q = quick.get(i);
			// Two columns 170 apart and rows 150 apart; for example, i=3 lands at (1090, 400).
			float px = 920 + (i % 2) * 170, py = 250 + (i / 2) * 150;
			boolean on = q.isEnabled();
			boolean hov = Ui.over(px - 75, py - 55, 150, 140);
			float r = 52 + (hov ? 3 : 0);
			if (on) {
				Gfx.radial(px, py, r * 1.7F, MenuTheme.alpha(MenuTheme.acc, 60));
				Gfx.rect(px - r, py - r, r * 2, r * 2, r, MenuTheme.acc, MenuTheme.acc2, 3);
				StartLayouts.ellipse(px, py, r * 1.4F, r * 0.32F, -0.25F, 1.2F, MenuTheme.alpha(-1, 190));
			} else {
				Gfx.circle(px, py, r, hov ? 0xFF2A2546 : 0xFF1E1A33);
			}
			// The name starts at size 16 and shrinks to fit the 150-wide stamp.
			StartLayouts.textC(StartLayouts.name(q), px, py + 79, UiFont.fitSize(StartLayouts.name(q), 16, true, 150), true, on ? white : lilac);
			StartLayouts.quickHit(h, q, px - 75, py - 55, 150, 140);
		}

		// ---- live query line ----
		if (!h.search().isEmpty() || h.searchFocused()) {
			StartLayouts.text("> " + h.search() + "_", 882, 160, 15, true, MenuTheme.ACC_TEXT);
		}

		// ---- search ----
		StartLayouts.searchHit(h, 876, 50, 260, 95);
	}

	@Override
	public void preview(Design.Mood m, float x, float y, float w, float h) {
		Gfx.rect(x, y, w, h, 0, m.bg0());
		float cx = x + w * 0.32F, cy = y + h / 2;
		// orbits + sun + planets: the layout in miniature
		for (int i = 1; i <= 3; i++)
			StartLayouts.ellipse(cx, cy, 18 + i * 14, (18 + i * 14) * 0.42F, -0.2F, 1, MenuTheme.alpha(m.acc(), 110));
		Gfx.rect(cx - 13, cy - 13, 26, 26, 13, m.acc(), m.acc2(), 3);
		for (int i = 0; i < 4; i++) {
			double a = i * 1.7;
			float rx = 18 + (i % 3 + 1) * 14;
			// Each dot sits on orbit i%3+1 at an angle of i × 1.7 rad, so i=3 returns to the
			// innermost ring.
			Gfx.circle(cx + rx * (float) Math.cos(a), cy + rx * 0.42F * (float) Math.sin(a),
				3 + (i % 2), COLORS[i]);
		}
		for (int i = 0; i < 6; i++) {
			float px = x + w * 0.66F + (i % 2) * 26, py = y + 20 + (i / 2) * 28;
			// The second and third stamps are drawn as enabled so the miniature shows both stamp
			// styles.
			boolean on = (i == 1 || i == 2);
			if (on) Gfx.rect(px - 9, py - 9, 18, 18, 9, m.acc(), m.acc2(), 3);
			else Gfx.circle(px, py, 9, m.bg2());
		}
	}

	// ---------------------------------------------------------------- layout

	/** Planet positions, one x/y pair per group. */
	private static final float[] PLANET = {
		567, 384, 467, 447, 295, 466, 212, 397, 340, 270, 635, 192,
	};

	private static final int[] COLORS = {
		0xFF8B7BFF, 0xFFE879F9, 0xFF7DD3FC, 0xFFFDE047, 0xFFF472B6, 0xFF34D399,
	};
}
