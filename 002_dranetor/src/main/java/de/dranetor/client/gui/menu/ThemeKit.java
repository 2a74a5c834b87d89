package de.dranetor.client.gui.menu;

import de.dranetor.client.gui.Render;
import de.dranetor.client.module.ClientModule;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;

/**
 * A theme as a drawable kit: every themed surface of the menu (window, cards,
 * nav items, big buttons, headers, pills, dialogs) draws through these methods,
 * and the per-theme looks are routed here by theme name or by the look's
 * {@code card} / {@code title} style. Themes without a case of their own fall
 * through to {@link ExclusiveThemes}.
 * <p>
 * {@link #on()} tells whether a themed look is active at all; the drawing
 * methods do the theme routing inside.
 */
public final class ThemeKit {
	private ThemeKit() {}

	/** Design mode exists and the active theme is a real one (not the classic menu). */
	public static boolean on() {
		// MOODS[0] is the classic menu, so a redesign with that look still counts as off; compared
		// by reference, not by name.
		return Design.redesign() && Design.look() != Design.MOODS[0];
	}

	/** Canvas state saved by begin() and restored by end(). */
	private static float oldPx;
	private static float oldAlpha;

	/** Syncs the design and sets the canvas pixel size and alpha for one themed draw. */
	private static void begin() {
		// Sync first so the theme colors and look read below are current for this draw.
		Design.sync(true);
		oldPx = Gfx.px;
		oldAlpha = Gfx.alpha;
		// Canvas pixel size follows the GUI scale, so themed shapes line up with the game's pixel
		// grid.
		Gfx.px = scale();
		Gfx.alpha = Render.alpha;
	}

	private static int sw = -1;
	private static int sh = -1;
	private static int sc = 1;
	/**
	 * Starts at -1, which no real GUI scale setting matches, so the first call always builds a
	 * ScaledResolution.
	 */
	private static int sg = -1;

	/** GUI scale factor, cached until the window size or GUI scale setting changes. */
	private static int scale() {
		Minecraft mc = Minecraft.func_71410_x();
		// Rebuilding ScaledResolution on every draw is avoided; any of these three values changing
		// invalidates the cached factor.
		if (mc.field_71443_c != sw || mc.field_71440_d != sh || mc.field_71474_y.field_74335_Z != sg) {
			sw = mc.field_71443_c;
			sh = mc.field_71440_d;
			sg = mc.field_71474_y.field_74335_Z;
			sc = new ScaledResolution(mc).func_78325_e();
		}
		return sc;
	}

	private static void end() {
		Gfx.px = oldPx;
		Gfx.alpha = oldAlpha;
	}

	private static String name() {
		return Design.look().name;
	}

	/** Living-background motion: only when Animations is on AND the menu's
	 *  motion value is above a small threshold. */
	static boolean moving() {
		return ClientModule.ANIMATIONS.on() && Design.motion() > 0.01f;
	}

	// --- BACKDROP ---

	/** Draw the active theme's living backdrop for a root screen. */
	public static void backdrop(float w, float h) {
		begin();
		try {
			MenuBackground.inside(w, h, 0.45f, moving());
		} finally {
			end();
		}
	}

	// --- FRAME ---

	/** Window chrome: shadow, panel, clipped backdrop, optional header, edge and decoration. */
	public static void frame(float x, float y, float w, float h, float headH) {
		begin();
		try {
			float r = 12;
			// Shadow and panel are drawn before the scissor so they are not clipped to the window
			// rectangle.
			Render.shadow(x, y, w, h, r, 14, 140);
			Gfx.rect(x, y, w, h, r, MenuTheme.alpha(MenuTheme.panel, 250));
			Render.pushScissor(x, y, w, h);
			GlStateManager.func_179094_E();
			GlStateManager.func_179109_b(x, y, 0);
			try {
				MenuBackground.inside(w, h, 0.35f, moving());
			} finally {
				GlStateManager.func_179121_F();
				Render.popScissor();
			}
			// The header band and its divider come after the backdrop so they sit on top of it;
			// headH <= 0 means no header.
			if (headH > 0) {
				Gfx.rect(x, y, w, headH, r, MenuTheme.alpha(MenuTheme.bg0, 200));
				Gfx.rect(x, y + headH - 1, w, 1, 0, MenuTheme.alpha(MenuTheme.line, 200));
			}
			// Edge and decoration are drawn last so flourishes overlap everything else in the
			// frame.
			edge(x, y, w, h, r, 0, 0, true);
			decoration(x, y, w, h, 1f);
		} finally {
			end();
		}
	}

	/** Frame chrome without begin()/end(); clips with Gfx.pushClip instead of the
	 *  real scissor. u = drawn scale. */
	static void frameIn(float x, float y, float w, float h, float r, float u) {
		Gfx.pushClip(x, y, w, h);
		GlStateManager.func_179094_E();
		GlStateManager.func_179109_b(x, y, 0);
		try {
			MenuBackground.inside(w, h, 0.35f, moving());
		} finally {
			GlStateManager.func_179121_F();
			Gfx.popClip();
		}
		edge(x, y, w, h, r, 0, 0, true);
		decoration(x, y, w, h, u);
	}

	/** The surface edge: a flat border tinted towards the accent on soft-card
	 * themes (fixed tint on windows, hover-driven on cards), the shared
	 * surface rim otherwise. */
	private static void edge(float x, float y, float w, float h, float r, float hover, float active, boolean window) {
		if (Ui.softCards()) {
			Gfx.border(x, y, w, h, r, 1, MenuTheme.mix(MenuTheme.line, MenuTheme.acc, window ? 0.15f : hover));
		} else {
			Ui.surface(x, y, w, h, r, hover, active);
		}
	}

	/** Theme-specific flourishes on the frame. u = window scale. */
	private static void decoration(float x, float y, float w, float h, float u) {
		switch (name()) {
			case "Kaffee":
				// All offsets are multiplied by u, so the inset border keeps its shape at any
				// window scale.
				Gfx.border(x + 5 * u, y + 5 * u, w - 10 * u, h - 10 * u, 8 * u, u, MenuTheme.alpha(MenuTheme.acc, 150));
				break;
			case "Gold": {
				Gfx.border(x + 5 * u, y + 5 * u, w - 10 * u, h - 10 * u, 6 * u, u, MenuTheme.alpha(MenuTheme.acc, 170));
				int c = MenuTheme.alpha(MenuTheme.acc, 230);
				// Diamonds sit at the same 5u inset as the border, one on each corner.
				float d = 5 * u;
				diamond(x + d, y + d, c, u);
				diamond(x + w - d, y + d, c, u);
				diamond(x + d, y + h - d, c, u);
				diamond(x + w - d, y + h - d, c, u);
				break;
			}
			case "Natur":
				Gfx.rect(x + 12 * u, y, w - 24 * u, 3 * u, 1.5f * u, MenuTheme.mix(0xFF7A5230, MenuTheme.acc, 0.25f));
				break;
			case "Frost":
				Gfx.rect(x + 14 * u, y + u, w - 28 * u, 1.5f * u, 0.75f * u, MenuTheme.alpha(0xFFFFFFFF, 150));
				break;
			case "Arena": {
				int c = MenuTheme.acc;
				// by lies 3u above the top edge, so the banner sticks out of the frame.
				float bx = x + 14 * u, by = y - 3 * u;
				// The banner is capped at a quarter of the width; for example w = 200, u = 1 gives
				// min(90, 50) = 50.
				float bw = Math.min(90 * u, w * 0.25f);
				float s = 6 * u;
				// Two triangles form a parallelogram slanted by s.
				Render.triangle(bx + s, by, bx + bw + s, by, bx + bw, by + s, c);
				Render.triangle(bx + s, by, bx + bw, by + s, bx, by + s, c);
				break;
			}
			case "Lava":
				Gfx.rect(x + 12 * u, y + h - 2 * u, w - 24 * u, 2 * u, u, MenuTheme.acc, MenuTheme.acc2, 2);
				break;
			case "Synthwave":
			case "Tiefsee":
				Gfx.rect(x + 12 * u, y, w - 24 * u, 2 * u, u, MenuTheme.acc, MenuTheme.acc2, 2);
				break;
			case "Sakura":
				Gfx.rect(x + w - 22 * u, y + 8 * u, 6 * u, 6 * u, 3 * u, MenuTheme.alpha(MenuTheme.acc, 200));
				Gfx.rect(x + w - 14 * u, y + 12 * u, 4 * u, 4 * u, 2 * u, MenuTheme.alpha(MenuTheme.acc2, 200));
				Gfx.rect(x + w - 19 * u, y + 16 * u, 3 * u, 3 * u, 1.5f * u, MenuTheme.alpha(MenuTheme.acc, 160));
				break;
			default:
				// All other themes: decoration comes from ExclusiveThemes.
				ExclusiveThemes.decorate(name(), x, y, w, h, u);
				break;
		}
	}

	private static void diamond(float cx, float cy, int c, float u) {
		float d = 3 * u;
		Render.triangle(cx, cy - d, cx - d, cy, cx + d, cy, c);
		Render.triangle(cx - d, cy, cx, cy + d, cx + d, cy, c);
	}

	// --- CARD ---

	/** A container card at scale 1. */
	public static void card(float x, float y, float w, float h, float r, float hover) {
		begin();
		try {
			cardIn(x, y, w, h, r, hover, 1f);
		} finally {
			end();
		}
	}

	/** Card drawer without begin()/end(); u = drawn scale for the physical sizes. */
	static void cardIn(float x, float y, float w, float h, float r, float hover, float u) {
		if (Ui.softCards()) {
			// hover is expected in 0..1; soft cards shift at most 60% from bg1 towards bg2.
			Gfx.rect(x, y, w, h, r, MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg2, hover * 0.6f));
		} else if (Design.look().card == 2) {
			// Flat fill with an accent rule along the bottom instead of a frame.
			Gfx.rect(x, y, w, h, r, MenuTheme.mix(MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg2, 0.6f), 0xFFFFFFFF, 0.04f + 0.05f * hover));
			// The rule is inset by r on both sides to clear the rounded corners; its alpha runs
			// from 90 at hover 0 to 210 at hover 1.
			Gfx.rect(x + r, y + h - 1.5f * u, w - 2 * r, 1.5f * u, 0, MenuTheme.alpha(MenuTheme.acc, Math.round(90 + 120 * hover)));
		} else {
			edge(x, y, w, h, r, hover, 0, false);
		}
	}

	// --- NAV ITEM (left navigation) ---

	/** The active theme name. */
	public static String theme() {
		return name();
	}

	/** Draw a nav item backdrop; returns the (possibly decorated) label to draw. */
	public static String nav(float x, float y, float w, float h, String label, boolean sel, boolean hov) {
		begin();
		try {
			String n = name();
			int card = Design.look().card;
			int acc = MenuTheme.acc;
			int acc2 = MenuTheme.acc2;
			// Theme names are checked before card styles, so Matrix, Arena and Gold override
			// whatever card style they carry.
			if ("Matrix".equals(n)) {
				if (sel) {
					Gfx.rect(x, y, w, h, 0, MenuTheme.alpha(acc, 40));
					Gfx.rect(x, y, 2, h, 0, acc);
				}
				// Selected item gets a prompt and a blinking cursor.
				return (sel ? "> " : "  ") + label.toLowerCase(Locale.ROOT) + ((sel && (System.currentTimeMillis() / 500) % 2 == 0) ? "_" : "");
			} else if ("Arena".equals(n)) {
				if (sel || hov) {
					int c = sel ? acc : MenuTheme.alpha(acc, 110);
					Render.triangle(x + 6, y, x + w, y, x + w - 6, y + h, c);
					Render.triangle(x + 6, y, x + w - 6, y + h, x, y + h, c);
				}
				return label.toUpperCase(Locale.ROOT);
			} else if ("Gold".equals(n)) {
				if (sel) {
					Gfx.rect(x + w / 2 - 18, y + h - 3, 36, 1.5f, 0, acc);
					Render.triangle(x + w / 2, y + h - 5.5f, x + w / 2 - 2.5f, y + h - 2.5f, x + w / 2 + 2.5f, y + h - 2.5f, acc);
				} else if (hov) {
					Gfx.rect(x + w / 2 - 10, y + h - 3, 20, 1, 0, MenuTheme.alpha(acc, 120));
				}
				return label.toUpperCase(Locale.ROOT);
			} else if (card == 3) {
				if (!sel && !hov) return label;
				Gfx.shadow(x, y, w, h, 7, 12, 0, MenuTheme.alpha(acc, sel ? 90 : 40));
				Gfx.rect(x, y, w, h, 7, MenuTheme.alpha(MenuTheme.bg0, 200));
				Gfx.border(x, y, w, h, 7, 1.5f, MenuTheme.alpha(acc, sel ? 255 : 130));
				return label;
			} else if (card == 2 || card == 1) {
				// Accent wash on hover/selection, plus a side bar when selected.
				if (sel || hov) {
					Gfx.rect(x, y, w, h, 4, MenuTheme.alpha(acc, sel ? 70 : 30));
				}
				if (sel) {
					Gfx.rect(x, y + 4, 3, h - 8, 1.5f, acc);
				}
				return label;
			} else {
				if (sel || hov) {
					Gfx.rect(x, y, w, h, h / 2f, MenuTheme.alpha(acc, sel ? 255 : 110), MenuTheme.alpha(acc2, sel ? 255 : 110), 2);
				}
				return label;
			}
		} finally {
			end();
		}
	}

	/** Nav label color matching this theme's item backdrop. */
	public static int navText(boolean sel, boolean hov) {
		int card = Design.look().card;
		String n = name();
		if ("Matrix".equals(n) || card == 3) return sel ? MenuTheme.mix(MenuTheme.acc, 0xFFFFFFFF, 0.35f) : (hov ? MenuTheme.acc : MenuTheme.alpha(MenuTheme.acc, 170));
		if ("Gold".equals(n)) return sel ? MenuTheme.acc : (hov ? 0xFFFFFFFF : MenuTheme.muted);
		// These items get a solid accent fill when selected, so the label uses the on-accent
		// color.
		if (card == 0 || "Arena".equals(n)) return sel ? MenuTheme.ON_ACC : (hov ? 0xFFFFFFFF : MenuTheme.muted);
		return (sel || hov) ? 0xFFFFFFFF : MenuTheme.muted;
	}

	// --- TITLE (card headers / big menu titles) ---

	/** Draw a scaled title with the theme's header decoration. */
	public static void title(String text, float x, float y, float scale) {
		begin();
		try {
			int acc = MenuTheme.acc;
			int acc2 = MenuTheme.acc2;
			switch (Design.look().title) {
				case 0: { // accent glow behind the title
					float w = Render.width("§l" + text) * scale;
					Gfx.shadow(x, y + 1, w, 8 * scale, 6, 16, 0, MenuTheme.alpha(acc2, 90));
					Render.textScaled("§l" + text, x, y, scale, 0xFFFFFFFF);
					break;
				}
				case 2: { // uppercase, slightly smaller, short gradient rule below
					String u = text.toUpperCase(Locale.ROOT);
					float s2 = scale * 0.85f;
					Render.textScaled("§l" + u, x, y, s2, 0xFFFFFFFF);
					// The rule's width follows the smaller title but stops at 48 px.
					Gfx.rect(x, y + 7 * s2 + 4, Math.min(Render.width("§l" + u) * s2, 48), 1.5f, 0.75f, acc, acc2, 2);
					break;
				}
				case 3:
					Render.textScaled("§l" + text, x, y, scale, MenuTheme.mix(acc, 0xFFFFFFFF, 0.35f));
					break;
				default:
					Render.textScaled("§l" + text, x, y, scale, 0xFFFFFFFF);
					break;
			}
		} finally {
			end();
		}
	}

	/** A large themed button with a bold, centered label. */
	public static void bigButton(float x, float y, float w, float h, String label, boolean hov) {
		begin();
		try {
			String s = label;
			// Unlike nav(), the blink swaps "_" for a space so the centered label width stays the
			// same between frames.
			if ("Matrix".equals(name())) s = "> " + label.toLowerCase(Locale.ROOT) + ((System.currentTimeMillis() / 500) % 2 == 0 ? "_" : " ");
			int tc = bigIn(x, y, w, h, hov, 1f);
			float sw = Render.width("§l" + s) * 1.3f;
			// Minus 5 centers the 1.3-scaled 8 px glyph height (about 10.4 px).
			Render.textScaled("§l" + s, x + w / 2 - sw / 2, y + h / 2 - 5, 1.3f, tc);
		} finally {
			end();
		}
	}

	// --- BUTTON SURFACE ---

	/** Themed interactive fill for menu buttons, drawn before the caller's text.
	 *  Returns the label color to use. */
	public static int buttonSurface(float x, float y, float w, float h, float hover, boolean enabled) {
		begin();
		try {
			// Short buttons become capsules; anything 12 px or taller is capped at radius 6.
			float r = Math.min(h / 2f, 6f);
			int card = Design.look().card;
			if (card == 0) {
				// Flat fill with a one-pixel border.
				Gfx.rect(x, y, w, h, r, enabled ? MenuTheme.mix(MenuTheme.bg2, MenuTheme.acc, 0.25f + 0.35f * hover) : MenuTheme.alpha(MenuTheme.bg2, 140));
				Gfx.border(x, y, w, h, r, 1, MenuTheme.mix(MenuTheme.line, MenuTheme.acc, hover));
			} else if (card == 2) {
				// Stronger accent wash, no border.
				Gfx.rect(x, y, w, h, r, MenuTheme.mix(MenuTheme.bg2, MenuTheme.acc, 0.22f + 0.4f * hover));
			} else {
				Ui.surface(x, y, w, h, r, hover, 0);
			}
			// Exclusive theme extras go over the base surface for every card style.
			ExclusiveThemes.button(x, y, w, h, hover);
			// Disabled is always grey; card styles 3 and 4 tint the label towards the accent
			// instead of white.
			return !enabled ? 0xFF6B7280 : (card != 4 && card != 3) ? Render.mix(0xFFE5E7EB, 0xFFFFFFFF, hover) : MenuTheme.mix(MenuTheme.acc, 0xFFFFFFFF, 0.4f * hover);
		} finally {
			end();
		}
	}

	/** Themed labeled button at text scale 1. */
	public static void button(float x, float y, float w, float h, String label, float hover, boolean enabled) {
		button(x, y, w, h, label, hover, enabled, 1f);
	}

	/** Themed labeled button drawer: surface plus the theme's label decoration. */
	public static void button(float x, float y, float w, float h, String label, float hover, boolean enabled, float textScale) {
		// The surface runs its own begin()/end() and finishes before this begin(), so the saved
		// state is not nested.
		int col = buttonSurface(x, y, w, h, hover, enabled);
		begin();
		try {
			int card = Design.look().card;
			String s = label;
			String n = name();
			// Brackets are added only if they still fit inside the 3 px padding on each side.
			if (card == 4 && Render.width("[ " + label + " ]") * textScale <= w - 6) {
				s = "[ " + label + " ]";
			} else if ("Arena".equals(n) || "Gold".equals(n)) {
				s = label.toUpperCase(Locale.ROOT);
			}
			// Trim works in unscaled width, so the available width is divided by textScale.
			s = Render.trim(s, (int) ((w - 6) / textScale));
			float tx = x + (w - Render.width(s) * textScale) / 2, ty = y + (h - 8 * textScale) / 2 + 0.5f;
			if (textScale == 1f) Render.text(s, tx, ty, col, false);
			else { // Snap scaled text to whole pixels unless smooth text is on.
				if (!Render.smooth()) { tx = Math.round(tx); ty = Math.round(ty); }
				Render.textScaled(s, tx, ty, textScale, col, false);
			}
		} finally {
			end();
		}
	}

	/** A labeled action button on the big-button surface, theme-mapped label. */
	public static void action(float x, float y, float w, float h, String label, boolean hov) {
		begin();
		try {
			String s = label;
			String n = name();
			if ("Matrix".equals(n)) { s = label.toLowerCase(Locale.ROOT); if (Render.width("> " + s) <= w - 6) s = "> " + s; }
			else if ("Arena".equals(n) || "Gold".equals(n)) s = label.toUpperCase(Locale.ROOT);
			int tc = bigIn(x, y, w, h, hov, 1f);
			s = Render.trim(s, (int) w - 6);
			Render.text(s, x + (w - Render.width(s)) / 2, y + (h - 8) / 2 + 0.5f, tc, false);
		} finally {
			end();
		}
	}

	/** The width a {@link #title} draw occupies. */
	public static float titleWidth(String text, float scale) {
		if (Design.look().title == 2) return Render.width("§l" + text.toUpperCase(Locale.ROOT)) * scale * 0.85f;
		return Render.width("§l" + text) * scale;
	}

	/** Centered header line using the same theme width accounting as the drawer. */
	public static void titleCentered(String text, float cx, float y, float scale) {
		title(text, cx - titleWidth(text, scale) / 2f, y, scale);
	}

	public static void pill(float x, float y, float w, float h) {
		begin();
		try {
			// Generic themed pill: dark wash + accent rim/bar.
			int card = Design.look().card;
			// Square for card style 4 and Arena, radius 3 for styles 1 and 2, a full capsule
			// otherwise.
			float r = (card == 4 || "Arena".equals(name())) ? 0 : (card == 2 || card == 1) ? 3 : h / 2f;
			Gfx.rect(x, y, w, h, r, MenuTheme.alpha(MenuTheme.bg0, 200));
			if (card == 3 || card == 4) Gfx.border(x, y, w, h, r, 1, MenuTheme.alpha(MenuTheme.acc, 150));
			else if (card == 2) Gfx.rect(x + r, y + h - 1, w - 2 * r, 1, 0, MenuTheme.alpha(MenuTheme.acc, 160));
			else Gfx.border(x, y, w, h, r, 1, MenuTheme.alpha(MenuTheme.line, 200));
		} finally {
			end();
		}
	}

	/** Themed modal surface: shadow, panel, edge and decoration. */
	public static void dialog(float x, float y, float w, float h) {
		begin();
		try {
			float r = 10;
			Render.shadow(x, y, w, h, r, 12, 140);
			Gfx.rect(x, y, w, h, r, MenuTheme.alpha(MenuTheme.panel, 246));
			edge(x, y, w, h, r, 0, 0, true);
			decoration(x, y, w, h, 1);
		} finally {
			end();
		}
	}

	/** Big-button surface for the active theme; returns the label color. */
	static int bigIn(float x, float y, float w, float h, boolean hov, float u) {
		String n = name();
		int card = Design.look().card;
		int acc = MenuTheme.acc;
		int acc2 = MenuTheme.acc2;
		// Branches that don't set tc keep the on-accent label color.
		int tc = MenuTheme.ON_ACC;
		if ("Matrix".equals(n)) {
			Gfx.rect(x, y, w, h, 0, MenuTheme.alpha(acc, hov ? 60 : 30));
			Ui.surface(x, y, w, h, 0, hov ? 1 : 0.4f, 0);
			tc = MenuTheme.mix(acc, 0xFFFFFFFF, 0.3f);
		} else if ("Arena".equals(n)) {
			int c1 = hov ? MenuTheme.mix(acc, 0xFFFFFFFF, 0.15f) : acc;
			// The slant never exceeds half the height; h = 16, u = 1 gives s = 8.
			float s = Math.min(10 * u, h * 0.5f);
			Render.triangle(x + s, y, x + w, y, x + w - s, y + h, c1);
			Render.triangle(x + s, y, x + w - s, y + h, x, y + h, c1);
			// A translucent second accent over the right part of the parallelogram.
			Render.triangle(x + w * 0.55f, y, x + w, y, x + w - s, y + h, MenuTheme.alpha(acc2, 120));
		} else if (card == 3) {
			Gfx.shadow(x, y, w, h, 10 * u, 20 * u, 0, MenuTheme.alpha(acc, hov ? 150 : 90));
			Gfx.rect(x, y, w, h, 10 * u, MenuTheme.alpha(MenuTheme.bg0, 230));
			Gfx.border(x, y, w, h, 10 * u, 2 * u, acc);
			tc = MenuTheme.mix(acc, 0xFFFFFFFF, 0.45f);
		} else if ("Gold".equals(n) || "Kaffee".equals(n)) {
			Gfx.rect(x, y, w, h, 4 * u, hov ? MenuTheme.mix(acc, 0xFFFFFFFF, 0.12f) : acc);
			Gfx.border(x + 3 * u, y + 3 * u, w - 6 * u, h - 6 * u, 2 * u, u, MenuTheme.alpha(MenuTheme.ON_ACC, 140));
		} else if (card == 2) {
			Gfx.rect(x, y, w, h, 6 * u, hov ? MenuTheme.mix(acc, 0xFFFFFFFF, 0.12f) : acc);
		} else {
			Gfx.shadow(x, y + 3 * u, w, h, 12 * u, 14 * u, 0, MenuTheme.alpha(acc2, hov ? 120 : 70));
			Gfx.rect(x, y, w, h, Math.min(h / 2f, 14 * u), acc, acc2, 2);
		}
		return tc;
	}
}
