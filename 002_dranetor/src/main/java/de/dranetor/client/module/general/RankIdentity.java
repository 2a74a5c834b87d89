/*
 * Draws rank-themed interface pieces from a RankAppearance.Profile: a patterned banner, a face
 * frame, text pills for profile details, and a timed welcome card. Each piece takes its colors
 * from the profile's rank color, mixed through Render and Theme so it fits the current card and
 * background colors. symbol is the shared icon helper that banner and welcome call. details and
 * welcome draw nothing unless the profile is non-null and current.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;

import net.minecraft.client.renderer.GlStateManager;

/** Rank visuals: banners, face frames, profile details and the welcome card. */
public final class RankIdentity {
	private RankIdentity() {
	}

	/** Draws a nametag icon scaled from its 9 px base to the given size. */
	public static void symbol(int icon, float x, float y, float size, int color) {
		// The finally block runs the closing state call even if the icon draw throws, so the
		// translate and scale can't affect later drawing. The scale is size/9, so a size of 24
		// gives about 2.67.
		GlStateManager.func_179094_E();
		try {
			GlStateManager.func_179109_b(x, y, 0f);
			GlStateManager.func_179152_a(size / 9f, size / 9f, 1f);
			NametagIcons.draw(icon, 0f, 0f, color, color, false, 0, 0f);
		} finally {
			GlStateManager.func_179121_F();
		}
	}

	static void banner(RankAppearance.Profile profile, float x, float y, float w, float h) {
		Theme.box(x, y, w, h, 6f, Render.mix(Theme.card(), profile.rank.color, 0.12f));
		Render.gradientH(x + 6f, y + 2f, w - 12f, h - 4f, Render.withAlpha(profile.rank.color, 0),
				Render.withAlpha(profile.rank.color, 42));
		// The pattern covers the area from 58% of the width to 8 px before the right edge, behind
		// the symbol.
		float left = x + w * 0.58f, right = x + w - 8f;
		float top = y + 5f, bottom = y + h - 5f;
		float cx = (left + right) / 2f, cy = y + h / 2f;
		int faint = Render.withAlpha(profile.rank.color, 62);
		int soft = Render.withAlpha(profile.rank.color, 32);
		// One of six background patterns, picked from rank level and variant.
		int motif = (profile.rank.level + profile.variant) % 6;
		if (motif == 0) {
			for (int i = 0; i < 5; i++) {
				float xx = left + (right - left) * i / 5f;
				Render.line(xx, top, xx + (h - 10f) * 0.5f, bottom, 0.7f, soft);
			}
		} else if (motif == 1) {
			for (int i = 0; i < 4; i++) {
				float xx = left + (right - left) * i / 4f;
				Render.line(xx, bottom, xx + (h - 10f) * 0.5f, top, 0.8f, faint);
			}
		} else if (motif == 2) {
			for (int i = 0; i < 3; i++) {
				float xx = left + (right - left) * (i + 0.5f) / 3f;
				float r = Math.min(9f, (h - 10f) / 2f);
				Render.line(xx - r, cy, xx, cy - r, 0.7f, faint);
				Render.line(xx, cy - r, xx + r, cy, 0.7f, faint);
				Render.line(xx + r, cy, xx, cy + r, 0.7f, soft);
				Render.line(xx, cy + r, xx - r, cy, 0.7f, soft);
			}
		} else if (motif == 3) {
			for (int i = 0; i < 6; i++) {
				float xx = left + (right - left) * i / 6f;
				Render.line(xx, bottom, cx, top, 0.7f, soft);
			}
		} else if (motif == 4) {
			// Twelve 30° segments trace an ellipse whose horizontal radius is twice its vertical
			// radius.
			for (int i = 0; i < 12; i++) {
				double a = i * Math.PI / 6, b = (i + 1) * Math.PI / 6;
				float r = (h - 10f) / 2f;
				Render.line(cx + (float) Math.cos(a) * r * 2f, cy + (float) Math.sin(a) * r,
						cx + (float) Math.cos(b) * r * 2f, cy + (float) Math.sin(b) * r, 0.7f, faint);
			}
		} else {
			for (int i = 0; i < 5; i++) {
				Render.circle(left + (right - left) * (i + 0.5f) / 5f, cy + (i % 2 == 0 ? -4f : 4f), 1f,
						Render.withAlpha(profile.rank.color, 95));
			}
		}
		// The icon is capped at 24 px and kept 4 px clear of the top and bottom, so h = 20 gives
		// 12. The icon index is the level plus one.
		float size = Math.min(24f, h - 8f);
		symbol(profile.rank.level + 1, x + w - size - 11f, y + (h - size) / 2f, size,
				Render.mix(profile.rank.color, 0xFFF4F6FB, 0.45f));
		Render.rect(x + 6f, y + h - 2f, w - 12f, 0.7f, Render.withAlpha(profile.rank.color, 70));
	}

	/** Rank-colored border and glow around a face. */
	static void frame(RankAppearance.Profile profile, float x, float y, float size) {
		// Animated profiles pulse toward near-white by up to 23% of pulse(); other profiles use
		// the flat rank color.
		int c = profile.animated ? Render.mix(profile.rank.color, 0xFFF4F6FB, RankAppearance.pulse() * 0.23f)
				: profile.rank.color;
		Theme.box(x - 2f, y - 2f, size + 4f, size + 4f, 5f, Render.withAlpha(c, 32));
		Render.rect(x - 1f, y - 1f, size + 2f, 1f, c);
		Render.rect(x - 1f, y + size, size + 2f, 1f, c);
		Render.rect(x - 1f, y, 1f, size, c);
		Render.rect(x + size, y, 1f, size, c);
		// Levels 2 and up add accent ticks at the top-left and bottom-right corners.
		if (profile.rank.level >= 2) {
			Render.rect(x - 2f, y - 2f, 5f, 1f, 0xFFF4F6FB);
			Render.rect(x + size - 3f, y + size + 1f, 5f, 1f, Render.withAlpha(c, 160));
		}
	}

	/**
	 * Returns the drawn width so callers can lay pills out. The 18 px covers the dot and padding,
	 * so the label is trimmed to max - 18 and the pill never exceeds max.
	 */
	private static float pill(String text, float x, float y, float max, int color) {
		String label = Render.trim(text, Math.max(0, (int) max - 18));
		float w = Math.min(max, Render.width(label) + 18);
		Theme.box(x, y, w, 14f, 4f, Render.mix(Theme.card(), color, 0.12f));
		Render.circle(x + 6f, y + 7f, 1.4f, color);
		Render.text(label, x + 11f, y + 3f, color, false);
		return w;
	}

	/** Draws bio, status, group and milestone of a current profile. */
	public static void details(RankAppearance.Profile profile, float x, float y, float w) {
		if (profile == null || !profile.current())
			return;
		// The status pill takes at most 44% of the width, and the bio is trimmed to what remains
		// minus an 8 px gap. With w = 200, status is capped at 88 and the bio at 104. A status of
		// 20 px or less is not drawn.
		float status = profile.status.isEmpty() ? 0f : Math.min(w * 0.44f, Render.width(profile.status) + 18);
		Render.text(Render.trim(profile.bio, Math.max(0, (int) (w - status - 8f))), x, y + 3f, 0xFFB3BFD1, false);
		if (status > 20f)
			pill(profile.status, x + w - status, y, status, profile.color);
		String milestone = RankAppearance.milestone(profile.months);
		float mw = milestone.isEmpty() ? 0f : Render.width(milestone) + 18;
		// The group pill fills the row to the left of the milestone but is never narrower than 20
		// px.
		if (!profile.group.isEmpty())
			pill(profile.group, x, y + 16f, Math.max(20f, w - mw - 8f), profile.color);
		if (mw > 0)
			pill(milestone, x + w - mw, y + 16f, mw, Render.mix(profile.rank.color, 0xFFF4F6FB, 0.4f));
	}

	public static void welcome(RankAppearance.Profile profile, String name, int width, double seconds,
			boolean reduced) {
		// Shown only for ranks that pass has(13), and only during the first 3.5 seconds.
		if (profile == null || !profile.current() || !profile.rank.has(13) || seconds < 0 || seconds > 3.5)
			return;
		float enter = (float) Math.max(0, Math.min(1, seconds / 0.45));
		// Cubic ease-out over 0.45 s: at 0.225 s the linear 0.5 becomes 0.875. The card slides
		// down from y = 2 to y = 16 unless reduced motion is on.
		enter = 1f - (1f - enter) * (1f - enter) * (1f - enter);
		// The card is centered, at most 320 px wide, and keeps 10 px margins on narrow screens.
		int w = Math.min(320, width - 20);
		float x = (width - w) / 2f;
		float y = reduced ? 16f : 16f - 14f * (1f - enter);
		Theme.box(x - 1f, y - 1f, w + 2, 62f, 9f, Render.withAlpha(profile.rank.color, 50));
		Theme.box(x, y, w, 60f, 8f, Theme.bg());
		Render.gradientH(x + 8f, y + 2f, w - 16, 1f, Render.withAlpha(profile.rank.color, 40), profile.rank.color);
		symbol(6, x + 12f, y + 17f, 26f, profile.rank.color);
		Render.text(Render.trim(Lang.tr("Willkommen zurück, ", "Welcome back, ") + name, w - 64), x + 50f, y + 16f,
				0xFFF4F6FB, false);
		Render.text(profile.rank.name + " · " + Lang.tr("dein Look ist bereit", "your look is ready"), x + 50f, y + 33f,
				profile.rank.color, false);
		// The bar shrinks from full to empty over the 3.5 s; with reduced motion it stays full.
		float progress = reduced ? 1f : (float) Math.max(0, 1 - seconds / 3.5);
		Render.rect(x + 10f, y + 55f, w - 20, 1f, Render.withAlpha(profile.rank.color, 35));
		Render.rect(x + 10f, y + 55f, (w - 20) * progress, 1f, profile.rank.color);
	}
}
