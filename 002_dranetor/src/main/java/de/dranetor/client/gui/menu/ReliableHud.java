/*
 * Draws FPS/CPS readouts and key boxes with the UI font for the reliable design. Every drawing or
 * measuring method saves the shared UiFont face and scale (and, when drawing, Gfx.px and
 * Gfx.alpha), switches to the sans face at a pixel scale from pixels(), and restores them in
 * finally, so an exception leaves other rendering unchanged. pixels() caches the scaled-resolution
 * factor and recomputes it only when one of four watched client values changes. Metric parses its
 * source text once per change and reuses the parts for width and draw.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.gui.Render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;

/** Font-based rounded FPS/CPS and key rendering for the reliable design. */
public final class ReliableHud {
	private static final int WHITE = 0xFFF2F2F2, MUTED = 0xFFAAAAAA;
	/**
	 * Prebuilt strings for 0 to 255 let common CPS values avoid a new String each frame; larger
	 * values fall back to Integer.toString.
	 */
	private static final String[] NUMBERS = new String[256];
	static { for (int i = 0; i < NUMBERS.length; i++) NUMBERS[i] = Integer.toString(i); }
	/**
	 * displayW starts at -1 so the first pixels() call computes the factor.
	 */
	private static int displayW = -1, displayH, gui, factor = 1; private static boolean unicode;

	private ReliableHud() {}
	public static boolean text(String id) { return ("fps".equals(id) || "cps".equals(id)) && Design.reliable(); }

	private static float pixels(float scale) {
		Minecraft mc = Minecraft.func_71410_x();
		boolean uni = mc.func_152349_b();
		if (displayW != mc.field_71443_c || displayH != mc.field_71440_d
				|| gui != mc.field_71474_y.field_74335_Z || unicode != uni) {
			displayW = mc.field_71443_c; displayH = mc.field_71440_d; gui = mc.field_71474_y.field_74335_Z; unicode = uni;
			factor = new ScaledResolution(mc).func_78325_e();
		}
		// Factor 2 with scale 1.5 gives 3.
		return factor * scale;
	}

	public static void group(float x, float y, float w, float h, int background) {
		Render.rounded(x, y, w, h, 4F, background);
	}

	public static void key(String text, int cps, float x, float y, float w, float h, int background, float pressed, float scale) {
		float oldScale = UiFont.scale, oldPx = Gfx.px, oldAlpha = Gfx.alpha; String oldFace = UiFont.face();
		try {
			UiFont.face("sans"); UiFont.scale = Gfx.px = pixels(scale); Gfx.alpha = Render.alpha;
			// Radius is 30% of the smaller inner side, capped at 6; a 20×14 key gives min(18, 12)
			// × 0.3 = 3.6.
			float radius = Math.min(6F, Math.min(w - 2, h - 2) * .3F); Gfx.rect(x + 1, y + 1, w - 2, h - 2, radius, background);
			int ink = MenuTheme.mix(0xFFB8B8B8, WHITE, pressed);
			// An em dash is drawn as a short bar across the middle 40% rather than as text.
			if ("—".equals(text)) Gfx.rect(x + w * .3F, y + h * .5F - .5F, w * .4F, 1, 0, ink);
			else if (cps >= 0) {
				String number = cps < NUMBERS.length ? NUMBERS[cps] : Integer.toString(cps);
				float size = Math.max(9, Math.min(12, h * .55F)); float nw = UiFont.width(number, size, true, true);
				// The CPS caption is shown only if number, 4 px gap and caption fit within w − 4,
				// and number and caption are centred together.
				float lw = UiFont.width("CPS", 9, false); boolean caption = nw + lw + 4 <= w - 4;
				float left = x + (w - nw - (caption ? lw + 4 : 0)) / 2F;
				UiFont.draw(number, left, y + (h - UiFont.lineHeight(size)) / 2F, size, true, WHITE, true);
				if (caption) UiFont.draw("CPS", left + nw + 4, y + (h - UiFont.lineHeight(9)) / 2F + .6F, 9, false, MUTED);
			} else {
				float size = Math.max(9, Math.min(12, h * .55F)); String label = UiFont.ellipsize(text, size, true, w - 4);
				UiFont.draw(label, x + (w - UiFont.width(label, size, true)) / 2F, y + (h - UiFont.lineHeight(size)) / 2F, size, true, ink);
			}
			// Underline alpha grows with pressed up to 230; below 0.01 it is skipped.
			if (pressed > .01F) Gfx.rect(x + w * .25F, y + h - 2, w * .5F, .8F, 0, MenuTheme.alpha(WHITE, Math.round(pressed * 230)));
		} finally { UiFont.face(oldFace); UiFont.scale = oldScale; Gfx.px = oldPx; Gfx.alpha = oldAlpha; }
	}

	public static final class Metric {
		private final String caption; private final StringBuilder plain = new StringBuilder(32);
		private String source, left = "0", right; private boolean labels;
		public Metric(String id) { caption = "fps".equals(id) ? "FPS" : "CPS"; }

		public void update(String text) {
			// Repeated identical text skips reparsing; text must not be null, since equals is
			// called on it.
			if (text.equals(source)) return; source = text; plain.setLength(0);
			// strip section-sign formatting codes
			for (int i = 0; i < text.length(); i++) { char ch = text.charAt(i);
				// A § and the character after it are both dropped; a trailing § is kept.
				if (ch == '\u00a7' && i + 1 < text.length()) i++; else plain.append(ch); }
			// Leading non-digits count as a label, replaced at draw time by the fixed caption;
			// "FPS: 120 | 80" gives start 5, left "120" and right "80".
			int start = 0; while (start < plain.length() && !Character.isDigit(plain.charAt(start))) start++;
			labels = start > 0; int divider = plain.indexOf("|", start);
			left = plain.substring(start, divider < 0 ? plain.length() : divider).trim();
			right = divider < 0 ? null : plain.substring(divider + 1).trim();
		}
		public int height(boolean box) { return box ? 15 : 14; }
		public int width(boolean box) {
			float old = UiFont.scale; String face = UiFont.face();
			try { UiFont.face("sans"); UiFont.scale = pixels(1);
				// Each value slot is at least 14 px wide (28 when alone), a second value adds a 9
				// px gap, labels add the caption plus 9, and padding is 14 boxed or 2; the result
				// is never below 80 with labels or 32 without.
				float values = Math.max(right == null ? 28 : 14, UiFont.width(left, 13, true, true));
				if (right != null) values += 9 + Math.max(14, UiFont.width(right, 13, true, true));
				return (int) Math.ceil(Math.max(labels ? 80 : 32, values + (labels ? 9 + UiFont.width(caption, 9, false) : 0) + (box ? 14 : 2)));
			} finally { UiFont.face(face); UiFont.scale = old; }
		}
		public void draw(float x, float y, boolean box, int background, float scale) {
			float oldScale = UiFont.scale, oldPx = Gfx.px, oldAlpha = Gfx.alpha; String face = UiFont.face();
			// Size is measured before the font state changes; width() sets and restores the face
			// itself at scale 1.
			int w = width(box), h = height(box);
			try { UiFont.face("sans"); UiFont.scale = Gfx.px = pixels(scale); Gfx.alpha = Render.alpha;
				if (box) { Gfx.rect(x, y, w, h, 9, background); Gfx.rect(x + .8F, y + 4, .8F, h - 8, 0, 0xFFBBBBBB); }
				float tx = x + (box ? 7 : 1), ty = y + (h - UiFont.lineHeight(13)) / 2F;
				UiFont.draw(left, tx, ty, 13, true, WHITE, true);
				if (right != null) { float first = Math.max(14, UiFont.width(left, 13, true, true));
					Gfx.rect(tx + first + 3, y + 4, .6F, h - 8, 0, 0xFF606060);
					UiFont.draw(right, tx + first + 9, ty, 13, true, WHITE, true); }
				// The caption is right-aligned with the same 7 or 1 px inset used on the left.
				if (labels) UiFont.draw(caption, x + w - (box ? 7 : 1) - UiFont.width(caption, 9, false), y + (h - UiFont.lineHeight(9)) / 2F + .5F, 9, false, MUTED);
			} finally { UiFont.face(face); UiFont.scale = oldScale; Gfx.px = oldPx; Gfx.alpha = oldAlpha; }
		}
	}
}
