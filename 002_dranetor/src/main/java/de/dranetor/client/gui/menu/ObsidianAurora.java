/*
 * Draws one menu look: a drifting glow backdrop, a framed panel with two wavy light ribbons, and
 * hover-aware cards, each step also shaped by accessibility high contrast, module toggles and blur
 * availability. on() checks layout index 2 plus the look's own toggle; only backdrop checks it
 * itself, while frame, card and navigation rely on the caller. phase() gives one shared drift
 * angle, so the backdrop glows and the ribbons move in step. frame and card put a blurred glass
 * copy under a translucent fill when the matching framebuffer exists, and otherwise draw a fully
 * opaque fill.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

/**
 * Rendering for the Obsidian Aurora menu look: backdrop glows, framed panel with ribbons and cards.
 */
final class ObsidianAurora {
	/**
	 * Edge offsets, in units of spread, of the three stacked strips in each ribbon; LIGHT is the
	 * brightness at each edge, so the middle strip is solid and the outer strips fade to nothing
	 * at the ribbon's rims.
	 */
	private static final float[] BAND = { -1F, -0.3F, 0.3F, 1F };
	private static final float[] LIGHT = { 0F, 1F, 1F, 0F };

	private ObsidianAurora() {
	}

	static boolean on() {
		return ClientModule.MENU_LAYOUT.index() == 2 && ClientModule.OBSIDIAN_AURORA.on();
	}

	/** Slow time-based drift phase in radians, or 0 when background animation is off. */
	static float phase() {
		// nanoTime modulo 24e9 ns is mapped onto 0 to 2π, one full cycle every 24 seconds; 6 s
		// into a cycle gives π/2.
		return Design.animations() && ClientModule.MENU_BG_ANIM.on()
				? (float) (System.nanoTime() % 24_000_000_000L / 24_000_000_000D * Math.PI * 2D) : 0F;
	}

	private static int accent(boolean second) {
		// The reliable design ignores the theme accents and blends a fixed colour toward bg2,
		// keeping 45% of it for the first accent and 65% for the second.
		if (Design.reliable()) {
			return MenuTheme.mix(MenuTheme.bg2, 0xFF57B870, second ? 0.35F : 0.55F);
		}
		return second ? MenuTheme.acc2 : MenuTheme.acc;
	}

	static void backdrop(float w, float h) {
		if (!on() || Accessibility.HIGH_CONTRAST.on()) return;
		// dx sways the two main glows by up to 6% of the width, in opposite directions.
		float p = phase(); float dx = (float) Math.sin(p) * w * 0.06F;
		Gfx.radial(w * .28F + dx, h * .26F, w * .48F, MenuTheme.alpha(accent(false), 65));
		Gfx.radial(w * .79F - dx, h * .69F, w * .42F, MenuTheme.alpha(accent(true), 52));
		Gfx.radial(w * .53F, h * .48F, w * .27F, MenuTheme.alpha(MenuTheme.soft, 15));
	}

	private static boolean blurred(boolean card) {
		// Cards use fb10 and the frame uses fb18; a null buffer disables glass, so the fill is
		// drawn opaque instead.
		return !Accessibility.HIGH_CONTRAST.on() && ClientModule.GLASS.on() && BlurPipeline.ok() && (card ? BlurPipeline.fb10() : BlurPipeline.fb18()) != null;
	}

	private static int opacity(int base) {
		if (Accessibility.HIGH_CONTRAST.on()) return 255;
		// Brightness from 0.45 to 0.85 is clamped to 0..1 and lifts the alpha from base toward
		// 247; base 208 at brightness 0.65 gives 208 + 39 × 0.5 = 227.5, rounded to 228.
		float bright = Math.max(0F, Math.min(1F, (BlurPipeline.brightness - 0.45F) / 0.40F));
		return Math.round(base + (247 - base) * bright);
	}

	static void frame(float x, float y, float w, float h, float r) {
		boolean blur = blurred(false);
		if (blur) Gfx.glass(x, y, w, h, r, BlurPipeline.fb18());
		Gfx.rect(x, y, w, h, r, MenuTheme.alpha(MenuTheme.panel, blur ? opacity(208) : 255));
		Gfx.rect(x, y, w, h, r, MenuTheme.alpha(accent(false), 20), MenuTheme.alpha(MenuTheme.bg0, 20), 3);
		// Ribbons are inset 24 px on every side so they stay inside the rounded border.
		if (!Accessibility.HIGH_CONTRAST.on()) ribbons(x + 24, y + 24, w - 48, h - 48);
		Gfx.border(x, y, w, h, r, Ui.bw(1), MenuTheme.mix(MenuTheme.line, MenuTheme.soft, .35F));
		if (ClientModule.GLASS_SHINE.on())
			Gfx.rect(x + 26, y + 1, w - 52, 1, 0, MenuTheme.alpha(MenuTheme.soft, 120), MenuTheme.alpha(accent(true), 35), 2);
	}

	private static void ribbons(float x, float y, float w, float h) {
		// spread is each ribbon's half-thickness, 13% of the height; ribbon centres sit at 30% and
		// 60% of the height and swing by 12% as one sine period across the width, with the second
		// ribbon shifted by 2 rad.
		float p = phase(); float spread = h * .13F;
		Gfx.begin();
		Tessellator tess = Tessellator.func_178181_a();
		WorldRenderer wr = tess.func_178180_c();
		// Mode 7 is GL_QUADS, so every four vertex calls below form one quad.
		wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
		// 2 ribbons × 48 segments × 3 strips = 288 quads per frame.
		for (int ribbon = 0; ribbon < 2; ribbon++) for (int i = 0; i < 48; i++) {
			float ta = i / 48F, tb = (i + 1) / 48F;
			float ya = y + h * (.30F + ribbon * .30F + .12F * (float) Math.sin(ta * 6.28F + p + ribbon * 2));
			float yb = y + h * (.30F + ribbon * .30F + .12F * (float) Math.sin(tb * 6.28F + p + ribbon * 2));
			// sin(πt) is zero at t = 0 and t = 1, so each ribbon fades out at both ends.
			float la = (float) Math.sin(ta * Math.PI), lb = (float) Math.sin(tb * Math.PI);
			// Colour drifts toward soft by up to 18% along the ribbon's length.
			int ca = MenuTheme.mix(accent(ribbon != 0), MenuTheme.soft, ta * .18F), cb = MenuTheme.mix(accent(ribbon != 0), MenuTheme.soft, tb * .18F);
			for (int band = 0; band < 3; band++) {
				vertex(wr, x + ta * w, ya + BAND[band] * spread, ca, la * LIGHT[band]);
				vertex(wr, x + ta * w, ya + BAND[band + 1] * spread, ca, la * LIGHT[band + 1]);
				vertex(wr, x + tb * w, yb + BAND[band + 1] * spread, cb, lb * LIGHT[band + 1]);
				vertex(wr, x + tb * w, yb + BAND[band] * spread, cb, lb * LIGHT[band]);
			}
		}
		tess.func_78381_a(); Gfx.end();
	}

	private static void vertex(WorldRenderer wr, float x, float y, int color, float light) {
		// Alpha peaks at 38, scaled by the strip light and Gfx.alpha; light 0.5 with Gfx.alpha 1
		// gives 19.
		wr.func_181662_b(x, y, 0).func_181669_b(color >> 16 & 255, color >> 8 & 255, color & 255, Math.round(38 * light * Gfx.alpha)).func_181675_d();
	}

	static int navigation() {
		return MenuTheme.alpha(MenuTheme.bg0, Accessibility.HIGH_CONTRAST.on() ? 255 : 168);
	}

	static void card(float x, float y, float w, float h, float r, float hover, float active) {
		boolean blur = blurred(true); if (blur) Gfx.glass(x, y, w, h, r, BlurPipeline.fb10());
		// hover raises the bg2 share from 25% to 65% at hover 1.
		int fill = MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg2, .25F + hover * .40F);
		Gfx.rect(x, y, w, h, r, MenuTheme.alpha(fill, blur ? opacity(221) : 255));
		int edge = MenuTheme.mix(MenuTheme.line, MenuTheme.soft, .20F + hover * .30F);
		// active tints the border toward the accent by up to 35%.
		Gfx.border(x, y, w, h, r, Ui.bw(1), MenuTheme.mix(edge, accent(false), active * .35F));
		if (ClientModule.GLASS_SHINE.on()) Gfx.rect(x + 12, y + 1, w - 24, 1, 0,
				MenuTheme.alpha(MenuTheme.soft, 68), MenuTheme.alpha(MenuTheme.soft, 0), 2);
		// Card look 4 adds 12 px L-shaped accent brackets at the top-left and bottom-right
		// corners.
		if (Design.look().card == 4) {
			Gfx.rect(x, y, 12, 1.5F, 0, MenuTheme.acc); Gfx.rect(x, y, 1.5F, 12, 0, MenuTheme.acc);
			Gfx.rect(x + w - 12, y + h - 1.5F, 12, 1.5F, 0, MenuTheme.acc); Gfx.rect(x + w - 1.5F, y + h - 12, 1.5F, 12, 0, MenuTheme.acc);
		}
	}
}
