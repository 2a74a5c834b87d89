/*
 * A full-screen client menu for browsing, searching, toggling and configuring modules. Each frame,
 * the draw method fixes the GUI scale and mouse position in menu units, paints the backdrop, then
 * chooses one of three surfaces: a themed page, the column browser, or the framed shell with
 * navigation, header, toolbar and scrolling content, with the module-detail overlay faded over it.
 * Drawing registers clickable regions through Ui.hit, and the mouse and key handlers resolve input
 * against them, so input always acts on the last drawn frame. View, group, tab and filter are
 * static and survive reopening. The static factory methods build instances already set to a
 * module, setting or page.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.ascy.AscyEvents;
import de.dranetor.client.ascy.AscyModule;
import de.dranetor.client.ascy.AscyScreen;
import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.ascy.AscyWeather;
import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.ascy.TourScreen;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.core.SettingsHistory;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.core.WorkflowShortcuts;
import de.dranetor.client.gui.ActionPaletteScreen;
import de.dranetor.client.gui.ClickGui;
import de.dranetor.client.gui.ConstellationView;
import de.dranetor.client.gui.MenuBlur;
import de.dranetor.client.gui.ModBrowserScreen;
import de.dranetor.client.gui.PlayerProfileScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SiegelScreen;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.HypixelSafe;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.Constellation;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.Geheim;
import de.dranetor.client.module.general.TrainingHub;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public final class ModMenu extends GuiScreen
{
	/** Laufzeit-Übersetzung. */
	private static String L(String s) { return Lang.t(s); }

	/** Seiten des Menüs */
	enum View { START, FAV, NEW, GROUP, SEARCH, DESIGN, BROWSE }

	/** aktuelle Ansicht, Gruppe und Reiter – über Menü-Aufrufe hinweg erhalten */
	private static View view = View.BROWSE;
	/**
	 * Static, like view, tab and filter, so the chosen group survives closing and reopening the
	 * menu; some of the factory methods at the end overwrite these shared fields before returning
	 * a new instance.
	 */
	private static MenuModel.Group group = MenuModel.Group.KAMPF;

	/** Reiter der Gruppe und Filter (0 = alle, 1 = aktiv, 2 = aus) */
	private static int tab, filter;

	/** Versionszeile */
	private static final String VERSION_LABEL = "Ascend 9.47.319";

	/** Module der Schnellschalter-Kachel */
	private static final String[] QUICK =
	{ "keystrokes", "cps", "fps", "tabstats", "zoom", "fullbright", "fpsboost", "hypixelsafe" };

	/**
	 * One settings panel is shared by the detail overlay and the column browser, which both get it
	 * with this menu, so opening or closing it through either one changes what the other sees.
	 */
	private final SettingsPanel panel = new SettingsPanel(this);
	private final ModuleDetail detail = new ModuleDetail(this, panel);
	private final ModuleBrowser browser = new ModuleBrowser(this, panel);
	/**
	 * When true, the column browser is not drawn and the detail overlay takes the whole shell;
	 * openPanel sets it, while closePanel, escape, typed and the column callbacks clear it.
	 */
	private boolean fullBrowserDetails;
	private final DesignPage design = new DesignPage(this);
	/**
	 * Kept after the panel closes, so the detail overlay can keep drawing the last module while
	 * panelT fades back to zero.
	 */
	private Module panelShown; // bleibt fürs Ein-/Ausblenden erhalten

	/**
	 * The view that was active before typing began; an emptied search returns to it, and
	 * columnActive reads it to keep the column browser during a search started from it.
	 */
	private View prevView = View.START; // Suche springt zurück

	/** Suchtext – leer = alles wie gehabt */
	private String search = "";
	/**
	 * While true, printable keys, paste and backspace edit the search text; a click on any hit
	 * region not marked as a field clears it.
	 */
	private boolean searchFocus;

	/** Scroll (animiert) und Inhalts-/Ansichtshöhe des aktuellen Frames */
	private float scroll, scrollTarget, contentH, viewH;

	/** Scroll der Icon-Leiste und ihre Gesamthöhe */
	private float railScroll, railTarget, railH;

	/** Start der Öffnungsanimation */
	private long openedAt;
	/** Zeitpunkt des Schließens; -1 solange offen. */
	private long closingAt = -1;
	/**
	 * Time of the last view change; viewFade measures 180 ms from here to fade and slide in the
	 * new title and content.
	 */
	private long viewAt; // Ansichtswechsel blendet den Inhalt neu ein

	/** Was soll nach dem Schließen kommen? null = aus ins Spiel, sonst der Vorgänger. */
	private GuiScreen back;

	/**
	 * The hit region whose drag callback gets the horizontal fraction on every mouse move until
	 * the button is released.
	 */
	private Ui.Hit dragging;

	/** Tooltip des gerade überfahrenen Elements, in jedem Frame neu */
	private String tooltip;

	/** zuletzt gezeigter Tooltip – liegt die Maus über 3 s darauf, kann ein Zusatzhinweis erscheinen */
	private String tooltipWas = "";
	/** Zusatzhinweis für diesen Hover, "" = keiner */
	private String tooltipExtra;
	/**
	 * When the current tooltip first appeared, used for the three-second wait before an extra hint
	 * is requested.
	 */
	private long tooltipSince;

	/** aktueller GUI-Maßstab */
	private float gpd = 0.5f;

	/** Rendergröße in GUI-Einheiten */
	private float W, H;

	/** Größe und Lage der Panel-Fläche */
	private float cx, cy, cw, ch;
	/**
	 * Left edge, top and width of the content column for this frame, after the 32-unit side
	 * margins and the scroll offset.
	 */
	private float contentX, contentY, contentW;

	/** 0 = Inhalt, 1 = Moduldetails */
	private float panelT;

	/** Abstand zwischen den Einträgen der Icon-Leiste */
	private float railGap = 8f;
	/**
	 * Counts drawn frames; the cost figures skip the first 30, and a pending design jump waits
	 * until more than two have been drawn.
	 */
	private int frames;

	/** Sternbild im Hintergrund */
	private Constellation stars;

	/**
	 * Summed nanoseconds and frame count of menu drawing, static so outside code can read an
	 * average as costNanos / costFrames.
	 */
	public static long costNanos, costFrames; // Frame-Kosten des Menüs (ab dem 31. Frame)

	/**
	 * Minecraft calls this setup hook when the screen is shown and again on every resize, so the
	 * openedAt check keeps the opening animation, sound and event to the first call only.
	 */
	public void func_73866_w_()
	{
		// Key repeat lets a held backspace or arrow fire repeatedly; the close hook turns it off
		// again.
		Keyboard.enableRepeatEvents(true);

		stars = Constellation.open();
		de.dranetor.client.gui.menu.MenuWallpaper.refreshArt();
		GagEffects.STATE.open(System.currentTimeMillis());
		// nur beim ersten Öffnen: Animation starten und Öffnen melden
		if(openedAt == 0)
		{
			openedAt = System.currentTimeMillis();
			viewAt = openedAt;
			GagEffects.STATE.open(openedAt);
			UiSound.preload();
			UiSound.play("menue_auf");
			AscyEvents.menuOpened();
		}
	}

	/**
	 * Returning false keeps the game running behind the menu instead of pausing it in
	 * singleplayer.
	 */
	public boolean func_73868_f()
	{
		return false;
	}


	/**
	 * Runs when the screen is replaced: it ends any pending settings gesture, stops the gag
	 * effects and blur, and saves custom themes and the client config, so changes survive even if
	 * the client stops afterwards.
	 */
	public void func_146281_b()
	{
		SettingsHistory.finishGesture();
		GagEffects.STATE.close();
		Keyboard.enableRepeatEvents(false);
		MenuBlur.stop();

		Gfx.resetClip();
		CustomThemes.save();
		ClientConfig.save();
	}

	private static boolean animations()
	{
		return Design.animations();
	}

	/** Ansicht in der Oberfläche tauschen und kurz einblenden. */
	private void setView(View v)
	{
		// Scroll and target are both zeroed so the new page starts at the top and does not glide
		// from the old page's position.
		if(v != view)
		{
			UiSound.play("tab_wechsel");
			view = v;
			viewAt = System.currentTimeMillis();
			scrollTarget = 0;
			scroll = 0;
		}
	}

	/** Aus der Übersicht heraus in eine Gruppe. */
	void openGroup(MenuModel.Group g)
	{
		// The tab resets only when switching to another group or arriving from another view;
		// reopening the same group keeps the chosen tab.
		if(g != group || view != View.GROUP) tab = 0;
		group = g;
		clearSearch();
		ModuleCatalog catalog = ModuleCatalog.current();
		// Maps the group to a catalog section id, e.g. HUD gives "hud"; any group not named in the
		// chain falls through to "client".
		String id = g == MenuModel.Group.KAMPF ? "combat" : g == MenuModel.Group.HUD ? "hud" : g == MenuModel.Group.OPTIK
				? "visuals" : g == MenuModel.Group.LEISTUNG ? "performance" : g == MenuModel.Group.SOZIAL ? "social" : "client";
		ModuleCatalog.Section section = catalog.section(id);
		// Selects the section's first group, or null when the section has none, so the browser can
		// show the section even if it is empty.
		browser.select(section, section.groups.isEmpty() ? null : section.groups.get(0));
		// Ends in BROWSE rather than GROUP, so clicking a group anywhere opens the column browser
		// on that section.
		setView(View.BROWSE);
	}

	/** Ins Design-Studio (Seite statt Panel). */
	void openDesign()
	{
		clearSearch();
		setView(View.DESIGN);
	}

	/** Moduldetails öffnen. */
	void openPanel(Module m)
	{
		// Opening the panel also marks full details, which hides the column browser in favour of
		// the detail overlay.
		panel.open(m);
		panelShown = m;
		fullBrowserDetails = true;
	}

	/**
	 * When the menu was opened from another screen (back is set), closing the details also closes
	 * the menu and returns there.
	 */
	void closePanel() { panel.close(); fullBrowserDetails = false; if(back != null) close(); }

	/** Suche leeren und Fokus lösen. */
	private void clearSearch() { search = ""; searchFocus = false; }

	private void setSearch(String s)
	{
		// Records whether a search was already running, so only the step from empty to non-empty
		// saves the previous view.
		boolean was = !search.isEmpty();
		search = s;
		GagEffects.search(s);
		// Codewörter in der Suchleiste
		if(!s.trim().isEmpty())
		{
			// Both checks are passed the raw text; a match in either branch triggers its
			// collectible effects, and the search keeps running normally.
			if(Geheim.checkMorse(s))
			{
				AscyState.grant("morsering");
				Geheim.findPage(11);
				Geheim.breakSeal(1);
				EasterMenu.pulseAntenna();
			}
			else if(Geheim.checkRueckwaerts(s))
			{
				Geheim.glowMoon();
				Geheim.breakSeal(3);
			}
		}
		if(!s.isEmpty() && !was)
		{
			// If the view is already SEARCH, the older prevView is kept, so emptying the search
			// never returns to the search page itself.
			prevView = view == View.SEARCH ? prevView : view;
			setView(View.SEARCH);
		}
		else if(s.isEmpty() && view == View.SEARCH) setView(prevView);
		// Every edit jumps back to the top, since the result list changes length.
		scrollTarget = 0;
		scroll = 0;
	}

	/** ESC – Panel zu, Suche leer, Textfeld zu, Menü zu – abgestuft. */
	private void escape()
	{
		// Each press undoes one level: details first, then the search text, then search focus,
		// then a non-start page, and only then the menu; BROWSE skips the start page and closes
		// directly.
		if(panel.isOpen())
		{
			panel.close();
			fullBrowserDetails = false;
			if(back != null) close();
		}
		else if(!search.isEmpty())
		{
			// Read before setView changes the view: a search begun from the column browser returns
			// there, any other goes to START.
			boolean browsing = columnActive();
			clearSearch();
			setView(browsing ? View.BROWSE : View.START);
		}
		else if(searchFocus) searchFocus = false;
		else if(view == View.BROWSE) close();
		else if(view != View.START) setView(View.START);
		else close();
	}

	private void close()
	{
		// Only the first call records the time and plays the sound; the screen is actually
		// replaced in the draw method once the fade has finished.
		if(closingAt < 0)
		{
			closingAt = System.currentTimeMillis();
			UiSound.play("menue_zu");
		}
	}

	/** feste Mausposition für Tests; < 0 = echte Maus */
	public static float debugMx = -1f, debugMy = -1f;

	/**
	 * Draw entry point: computes the scale and menu-space mouse, paints backdrop, stars, menu,
	 * Ascy, decorations and tooltip inside one matrix push, and restores global drawing state in
	 * finally even after an error.
	 */
	public void func_73863_a(int mouseX, int mouseY, float pt)
	{
		// A pending tour takes over only when this menu is the current screen, and the frame stops
		// there.
		if(TourScreen.pending()
				&& field_146297_k.field_71462_r == this)
		{
			field_146297_k.func_147108_a(new TourScreen(this));
			return;
		}

		EasterMenu.frameStart();

		long now = System.currentTimeMillis();
		// The game's GUI scale factor, needed to turn raw mouse pixels into menu units.
		int sf = new ScaledResolution(field_146297_k).func_78325_e();
		// GUI-Maßstab an Höhe und Breite anpassen
		float size = (float) ClientModule.SIZE.value() / 100f;
		// Example: a 960×540 GUI at size 100 gives min(0.5, 0.75, 0.75) = 0.5, and the second cap
		// min(0.906, 0.9) leaves 0.5, so W = 1920 and H = 1080 menu units.
		gpd = Math.min(0.5f, Math.min(field_146294_l / 1280f, field_146295_m / 720f)) * size;
		gpd = Math.min(gpd, Math.min(field_146294_l / 1060f, field_146295_m / 600f));
		W = field_146294_l / gpd;
		H = field_146295_m / gpd;

		// Physical pixels per menu unit; with gpd 0.5 and factor 2 this is 1, so one menu unit
		// equals one screen pixel.
		Gfx.px = UiFont.scale = gpd * sf;

		float spx = gpd * sf;
		// The raw mouse reports pixels from the bottom-left, so x is divided by the pixel scale
		// and y is flipped against the display height first.
		Ui.mx = Mouse.getX() / spx;
		Ui.my = (field_146297_k.field_71440_d - Mouse.getY() - 1) / spx;
		// A non-negative debugMx replaces the real mouse for both axes.
		if(debugMx >= 0f) { Ui.mx = debugMx; Ui.my = debugMy; }

		Design.sync(true);
		UiFont.menuFace = Design.redesign() ? ThemeList.face(Design.mood().base) : null;
		UiFont.face(null);

		// bewegt sich die Maus nach einer Tastaturnavigation deutlich, endet die Tastaturnavigation
		if(Ui.keyNav && (Math.abs(Ui.mx - keyMx) > 4 || Math.abs(Ui.my - keyMy) > 4) && keyMx >= 0)
			Ui.keyNav = false;
		Ui.frame();
		UiFont.frame();
		// Cleared each frame; whatever element the mouse is over sets it while drawing.
		tooltip = null;

		// The background blur only starts when a world is loaded.
		if(field_146297_k.field_71441_e != null) MenuBlur.start();

		float fade;
		// Closing fades linearly over 200 ms (100 ms after closing gives 0.5); opening eases in
		// over 300 ms. Without animations, closing drops straight to 0.
		if(closingAt >= 0)
		{
			fade = animations() ? 1f - Math.min(1f, (now - closingAt) / 200f) : 0f;
		}
		else
		{
			fade = animations() ? Ui.ease((now - openedAt) / 300f) : 1f;
		}

		// Start of the timed section whose cost is added in finally.
		long t0 = System.nanoTime();
		GlStateManager.func_179094_E();
		// Everything below draws in menu units, which the gpd scale maps to GUI units.
		GlStateManager.func_179152_a(gpd, gpd, 1f);
		Gfx.alpha = fade;
		// A RuntimeException is logged and the frame still completes; finally puts fonts, alpha,
		// clip, matrix and colour back so other screens are not left with the menu's state.
		try
		{
			boolean motion = animations() && ClientModule.MENU_BG_ANIM.on();

			// A drawn wallpaper only gets a light dark veil; without one the theme's base colour
			// is painted and the animated background may follow.
			if(MenuWallpaper.draw(W, H, motion))
			{
				Gfx.rect(0, 0, W, H, 0f, MenuTheme.alpha(0, 60));
			}
			else
			{
				Gfx.rect(0, 0, W, H, 0f, MenuTheme.alpha(MenuTheme.bg0, 189));

				if(Design.bgAnim()) MenuBackground.draw(W, H, 1f, animations());
			}

			boolean showStars = ConstellationView.visible(stars);
			float sky = H * MenuWallpaper.skyFraction();
			if(showStars)
			{
				// Scissor-Maßstab für das Sternbild vorübergehend auf den GUI-Maßstab setzen
				float scissorScale = Render.scissorScale;
				Render.scissorScale = gpd;
				try { ConstellationView.draw(stars, 0, 0, W, sky, motion, fade); }
				finally { Render.scissorScale = scissorScale; }
			}

			ObsidianAurora.backdrop(W, H);

			// Captured after the backdrop and before the shell, so glass surfaces blur what lies
			// behind the menu and not the menu itself.
			BlurPipeline.capture(Gfx.px);

			GagEffects.frame(Ui.mx, Ui.my, W, H);

			drawMenu(now);

			// Sternbild-Tooltip nur außerhalb der Panel-Fläche
			if(showStars && tooltip == null && (Ui.my < cy || Ui.mx < cx || Ui.mx >= cx + cw))
				tooltip = ConstellationView.hover(stars, 0, 0, W, sky, Ui.mx, Ui.my);

			if(showAscy())
			{
				// Ascy's size scales 125 units by the module's percent; e.g. 100 % puts the
				// 125-unit figure 77.5 units left of the shell's right edge, so it overlaps the
				// corner.
				float f = (float) AscyModule.SIZE.value() / 100f;
				float sz = 125f * f;
				float ax = GagEffects.ascyX(cx + cw - sz * 0.62f);
				float ay = GagEffects.ascyY(cy + ch - sz * 0.6f);
				ASCY.draw(ax, ay, sz, Ui.mx, Ui.my, animations());
				ascyBubble(ax, ay, sz);
				EasterMenu.drawVisitor(cx + cw - sz * 0.62f, cy + ch - sz * 0.6f, sz, animations());
			}

			GagEffects.confetti(W, H);

			ExclusiveThemes.moment(W, H);

			EasterMenu.draw(W, H, Ui.mx, Ui.my, Design.redesign(), Design.look().bg, animations());

			// Fokusrahmen zuletzt, über allem
			if(Ui.keyNav) Ui.drawFocus();

			// A tooltip is fresh when its text differs from last frame's; staying on the same text
			// past 3000 ms asks once for an extra hint.
			if(tooltip != null)
			{
				// liegt die Maus über 3 s auf demselben Element, kann ein Zusatzhinweis kommen
				if(!tooltip.equals(tooltipWas))
				{
					tooltipWas = tooltip; tooltipSince = now; tooltipExtra = null;
				}
				else if(tooltipExtra == null && now - tooltipSince > 3000)
				{
					String e = Geheim.maybeTodoTooltip();
					// A null answer is stored as "", so the hint is not requested again during the
					// same hover.
					tooltipExtra = e != null ? e : "";
				}
				drawTooltip(tooltip, tooltipExtra);
			}
			else tooltipWas = "";
		} catch(RuntimeException e)
		{
			BwLog.LOG.error("Menü-Fehler", e);
		} finally
		{
			UiFont.menuFace = null;
			UiFont.face(null);
			Gfx.alpha = 1f;
			Gfx.resetClip();
			GlStateManager.func_179121_F();
			GlStateManager.func_179131_c(1, 1, 1, 1);
			// Frame cost counts only from frame 31, so warm-up frames do not skew the average.
			if(++frames > 30) { costNanos += System.nanoTime() - t0; costFrames++; }
		}

		// erst nach dem Ausblenden wirklich schließen
		if(closingAt >= 0 && fade <= 0.001f) field_146297_k.func_147108_a(back);
	}

	/**
	 * Picks one surface: a themed page over the whole screen, the column browser inside the shell,
	 * or the classic shell with navigation and content, each followed by the shared accent stripe
	 * and grain.
	 */
	private void drawMenu(long now)
	{
		// --- Theme-Seiten: über die ganze Oberfläche, ohne Rahmen
		StartLayout page = themePage();
		if(page != null)
		{
			// Theme pages use the whole screen as their area, which is also the region the star
			// tooltip check treats as the panel.
			cx = 0; cy = 0; cw = W; ch = H;
			// Animating toward 0 keeps panelT consistent, since themePage refuses to show while
			// panelT is 0.01 or higher.
			panelT = Ui.anim("panel", 0f, 14f);
			if(MenuWallpaper.active())
			{
				Gfx.rect(0, 0, W, H, 0, MenuTheme.alpha(MenuTheme.mix(MenuTheme.bg0, 0xFF000000, 0.4f), 140));
			}
			else
			{
				Gfx.rect(0, 0, W, H, 0, MenuTheme.alpha(MenuTheme.bg0, 252));
				if(Design.bgAnim()) MenuBackground.inside(W, H, 0.8f, animations());
			}
			float oldA = Gfx.alpha;
			// The page fades with the view change, on top of the open/close fade already in alpha.
			Gfx.alpha = oldA * viewFade();
			drawPage(page);
			String version = VERSION_LABEL;
			UiFont.draw(version, 16, H - 26, 17, false, MenuTheme.DESC);
			GagEffects.versionHit(16, H - 28, UiFont.width(version, 17, false), 24);
			helpButton(46 + UiFont.width(version, 17, false), H - 29);
			profileButton(W - 24, H - 29);
			Gfx.alpha = oldA;
			return;
		}

		// --- Rahmenschale ---------------------------------------------------------
		cw = Math.min(panel.isOpen() ? 1560 : 1360, W - 56);
		// mit offenen Moduldetails darf die Fläche höher werden
		ch = panel.isOpen() ? Math.min(940, H - 40)
				: Math.max(Math.min(600, H - 16), Math.min(820, H - 56));
		cx = (W - cw) / 2f;
		cy = (H - ch) / 2f;

		Gfx.shadow(cx, cy, cw, ch, 24, 80, 30, MenuTheme.alpha(0, 140));
		// The aurora frame, a glass panel when the blur buffer exists, or a solid fill; the thin
		// border is drawn only without the aurora.
		if(ObsidianAurora.on())
		{
			ObsidianAurora.frame(cx, cy, cw, ch, 24);
		}
		// Glas: nur, wenn die Blur-Pipeline bereit ist
		else if(glass())
		{
			Gfx.glass(cx, cy, cw, ch, 24, BlurPipeline.fb18());
			Gfx.rect(cx, cy, cw, ch, 24, MenuTheme.alpha(MenuTheme.panel, glassAlpha(0.72f)));
		}
		else
		{
			Gfx.rect(cx, cy, cw, ch, 24, MenuTheme.panel);
		}
		if(!ObsidianAurora.on())
			Gfx.border(cx, cy, cw, ch, 24, 1, MenuTheme.line);

		// Each decoration layer is clipped to the shell so its effects cannot spill onto the
		// backdrop.
		if(Design.bgAnim() && !MenuWallpaper.active())
		{
			Gfx.pushClip(cx, cy, cw, ch);
			MenuBackground.inside(W, H, 0.55f, animations());
			Gfx.popClip();
		}

		if(HalloweenDeco.on())
		{
			Gfx.pushClip(cx, cy, cw, ch);
			HalloweenDeco.leaves(cx, cy, cw, ch, animations());
			Gfx.popClip();
		}

		if(EventDeco.ev() != null)
		{
			Gfx.pushClip(cx, cy, cw, ch);
			EventDeco.background(cx, cy, cw, ch, animations());
			Gfx.popClip();
		}

		AscyWeather.menuTick();
		Gfx.pushClip(cx, cy, cw, ch);
		WeatherDeco.background(cx, cy, cw, ch, animations());
		Gfx.popClip();

		// The column browser draws the full shell itself and returns early; open full details skip
		// it and fall through to the overlay below.
		if(columnActive() && !fullBrowserDetails)
		{
			Gfx.pushClip(cx, cy, cw, ch);
			browser.draw(cx, cy, cw, ch);
			Gfx.popClip();
			Gfx.rect(cx + 22, cy, cw - 44, 2, 1, MenuTheme.acc, MenuTheme.acc2, 2);
			if(Gfx.alpha >= 0.99f && Design.grain())
				Gfx.grain(cx, cy, cw, ch, 24, StyleTextures.noise(), 160f);
			return;
		}

		// --- Übergang zwischen Grundansicht und Moduldetails
		panelT = Ui.anim("panel", panel.isOpen() ? 1f : 0f, 14f);
		if(panel.isOpen()) panelShown = panel.module;

		float mainX1 = cx + cw;
		Gfx.pushClip(cx, cy, cw, ch);
		float oldA = Gfx.alpha;

		// die Grundansicht entfällt erst, wenn die Details ganz eingeblendet sind
		if(!(panelT > 0.99f) || panelShown == null)
		{
			// Top-navigation layout: bar, sidebar, header and content; otherwise the icon rail,
			// header, tab toolbar and content.
			if(navTop())
			{
				Gfx.alpha = oldA * (1f - panelT);
				topNav();
				float top = cy + NAV_H, sw = SIDE_W;
				sidebar(top, ch - NAV_H);
				float mainX0 = cx + sw;
				float y = header(mainX0, mainX1, top - 6);
				Gfx.rect(mainX0, y, mainX1 - mainX0, 1, 0, MenuTheme.line);
				content(mainX0, mainX1, y + 1, now);
			}
			else
			{
				Gfx.alpha = oldA * (1f - panelT);
				float mainX0 = cx + 88;
				rail(now);
				float y = header(mainX0, mainX1, cy);
				y = toolbar(mainX0, mainX1, y);
				content(mainX0, mainX1, y, now);
			}
		}

		Gfx.alpha = oldA;

		// Moduldetails über der Grundansicht
		if(panelT > 0.01f && panelShown != null)
		{
			// While the panel fades out its module is null, so panelShown is lent to it for this
			// draw and the original value is put back afterwards.
			Module keep = panel.module;
			if(keep == null) panel.module = panelShown;
			Gfx.alpha = oldA * panelT;
			// während des Übergangs die Grundansicht abdecken
			if(panelT < 0.99f)
				Gfx.rect(cx, cy, cw, ch, 24, MenuTheme.alpha(MenuTheme.panel, 235));
			detail.draw(panelShown, detailList(panelShown), cx, cy, cw, ch);
			Gfx.alpha = oldA;
			panel.module = keep;
		}

		Gfx.popClip();
		// Akzent-Streifen oben
		Gfx.rect(cx + 22, cy, cw - 44, 2, 1, MenuTheme.acc, MenuTheme.acc2, 2);
		// Grain is skipped while the menu is fading in or out.
		if(Gfx.alpha >= 0.99f && Design.grain())
			Gfx.grain(cx, cy, cw, ch, 24, StyleTextures.noise(), 160f);
	}

	/** Skalierung der zuletzt gezeichneten Theme-Seite */
	private static float pageS = 1f;

	/**
	 * Debug accessors pass through to the wallpaper, using the same animation condition as the
	 * draw method.
	 */
	public static int debugWallpaperTextures() { return MenuWallpaper.debugTextures(); }
	public static boolean debugWallpaperReady()
	{
		return MenuWallpaper.debugReady(animations() && ClientModule.MENU_BG_ANIM.on());
	}
	public static long debugWallpaperUploadNanos() { return MenuWallpaper.debugUploadNanos(); }

	/** Setzt die Test-Maus auf den Seitenpunkt (px, py) – mit derselben Abbildung wie die Seite. */
	public static void debugPagePoint(float px, float py)
	{
		// Inverse of drawPage's mapping, so a point given in 1280×720 page space lands on the same
		// screen spot.
		debugMx = pageOx + px * pageS;
		debugMy = pageOy + py * pageS;
	}

	/** Ursprung der zuletzt gezeichneten Theme-Seite */
	private static float pageOx, pageOy;

	/** Theme-Seite auf 1280×720 entwerfen und in die Fläche einpassen. */
	private void drawPage(StartLayout page)
	{
		// Fits the 1280×720 design into the area and centres it; e.g. 1920×1200 gives s = 1.5 and
		// a 60-unit top offset.
		float s = Math.min(cw / 1280f, ch / 720f);
		float ox = cx + (cw - 1280 * s) / 2f, oy = cy + (ch - 720 * s) / 2f;
		pageOx = ox; pageOy = oy; pageS = s;

		float oldPx = Gfx.px, oldScale = UiFont.scale;
		GlStateManager.func_179094_E();
		GlStateManager.func_179109_b(ox, oy, 0);
		GlStateManager.func_179152_a(s, s, 1);
		// Pixel scale, font scale and the hit-space origin all follow the page transform, so page
		// hit regions line up with the scaled drawing.
		Gfx.px = oldPx * s;
		UiFont.scale = oldScale * s;
		// Trefferraum wandert mit der Abbildung
		Ui.spX = ox; Ui.spY = oy; Ui.spS = s;
		try
		{
			// A layout that throws is added to BROKEN_LAYOUTS by theme name, and from the next
			// frame themePage returns null for it, so the standard shell takes over for the rest
			// of the session.
			try { page.page(host); }
			catch(RuntimeException | LinkageError e)
			{
				// fehlerhaftes Layout merken – danach gilt das Standard-Layout
				BROKEN_LAYOUTS.add(Design.mood().name);
				BwLog.LOG.error("Theme-Layout " + Design.mood().name + " fehlerhaft – Standard-Layout", e);
			}
			// Themes ohne eigene Navigation bekommen Eck-Links
			if(page != listPage && ThemeList.NO_NAV.contains(Design.mood().base))
			{
				UiFont.face(null);
				ThemeList.cornerLinks(host, MenuTheme.alpha(MenuTheme.TEXT, 170));
			}
		}
		finally
		{
			// Restored in finally so a failing page cannot leave the font, hit space, scales or
			// matrix altered.
			UiFont.face(null);
			Ui.spY = 0; Ui.spX = 0; Ui.spS = 1;
			Gfx.px = oldPx; UiFont.scale = oldScale;
			GlStateManager.func_179121_F();
		}
	}

	/** Glas nur, wenn die Blur-Pipeline einen Puffer liefert. */
	private static boolean glass() { return Design.glass() && BlurPipeline.ok() && BlurPipeline.fb18() != null; }

	/** Glas-Alpha – hebt sich mit der Pipeline-Helligkeit (Helligkeit > 0,6 → nahezu deckend). */
	private static int glassAlpha(float base)
	{
		float b = BlurPipeline.brightness;
		// Brightness above 0.6 pushes the alpha toward 0.94; e.g. base 0.72 and brightness 0.725
		// give 0.72 + 0.22 × 0.5 = 0.83, which rounds to 212.
		float a = b > 0.6f ? base + (0.94f - base) * Math.min(1f, (b - 0.6f) / 0.25f) : base;
		return Math.round(a * 255f);
	}

	/** Perspektivmatrix für Kippkarten */
	private static final FloatBuffer PERSP;
	static
	{
		PERSP = BufferUtils.createFloatBuffer(16);
		// OpenGL reads this column-major, so the entry at index 11 sets w to w − z/900: a
		// perspective with the eye 900 units away. flip makes the buffer readable from its start.
		PERSP.put(new float[]
		{ 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, -1f / 900f, 0, 0, 0, 1 });
		PERSP.flip();
	}

	/** Drehwinkel des Aurora-Rands – eine Umdrehung in 5 s, ohne Animationen 0. */
	private static float auroraRot()
	{
		// The time within a 5-second cycle as an angle; e.g. 2.5 s into the cycle gives π.
		return animations() ? (float) ((System.nanoTime() % 5_000_000_000L) / 5e9 * Math.PI * 2) : 0f;
	}

	/** Navigation oben (Index 0) statt Icon-Leiste links. */
	private static boolean navTop() { return ClientModule.MENU_NAV.index() == 0; }

	/**
	 * Height of the top bar and width of the sidebar below it, in menu units.
	 */
	private static final float NAV_H = 68, SIDE_W = 214;

	/**
	 * Top bar with logo, fixed pages, one pill per group and an optional seals pill; labels are
	 * shown only if every pill fits in the space beside the logo.
	 */
	private void topNav()
	{
		Gfx.rect(cx, cy, cw, NAV_H, 24, MenuTheme.bg0);
		// The second rect squares off the lower corners of the rounded bar.
		Gfx.rect(cx, cy + NAV_H - 24, cw, 24, 0, MenuTheme.bg0); // untere Ecken bleiben bündig
		Gfx.rect(cx, cy + NAV_H, cw, 1, 0, MenuTheme.line);
		float y = cy + 14, h = 40;
		Gfx.rect(cx + 20, y, h, h, 13, MenuTheme.acc, MenuTheme.acc2, 1);
		Gfx.brand(cx + 20, y, h, MenuTheme.ON_ACC);
		GagEffects.logo(cx + 20, y, h);
		HalloweenDeco.logo(cx + 20, y, h, s -> tooltip = s);
		EventDeco.logo(cx + 20, y, h, s -> tooltip = s);
		// Each entry is {label, tooltip, icon, active, badge count, action}, read back by index
		// and cast in the loops below.
		List<Object[]> items = new ArrayList<>();
		items.add(new Object[]
		{
		       L("Start"), L("Start"), "home", view == View.START, 0, (Runnable) () -> { clearSearch(); setView(View.START); }
		});
		items.add(new Object[]
		{
		       L("Favoriten"), L("Favoriten"), "star", view == View.FAV, 0, (Runnable) () -> { clearSearch(); setView(View.FAV); }
		});
		items.add(new Object[]
		{
		       L("Neu"), L("Neu seit dem letzten Update"), "sparkle", view == View.NEW, MenuModel.newModules().size(),
		       (Runnable) () -> { clearSearch(); setView(View.NEW); }
		});
		items.add(new Object[]
		{
		       L("Design"), L("Aufbau, Theme und Feinschliff"), "palette", view == View.DESIGN, 0, (Runnable) this::openDesign
		});
		for(MenuModel.Group g : MenuModel.Group.values())
			items.add(new Object[]
			{
			       L(g.rail), L(g.title), g.icon, view == View.GROUP && group == g, 0, (Runnable) () -> openGroup(g)
			});
		float x0 = cx + 20 + h + 20, avail = cx + cw - 20 - x0 - 17; // rechts neben dem Logo
		boolean sealsVisible = Geheim.anySealBroken();
		// The seals pill is icon-only, so it reserves a fixed 46 units when present.
		float full = sealsVisible ? 46 : 0;
		for (Object[] it : items) full += pillWidth((String) it[0], true, (Integer) it[4]) + 6;
		boolean labels = full <= avail;
		// passen die Beschriftungen nicht, nur Icons
		float x = x0;
		for(int i = 0; i < items.size(); i++)
		{
			// A separator line goes between the four fixed pages and the group pills.
			if(i == 4) { Gfx.rect(x + 2, y + 8, 1, 24, 0, MenuTheme.line); x += 11; }
			Object[] it = items.get(i);
			x = navPill((String) it[0], (String) it[1], (String) it[2], (Boolean) it[3], (Integer) it[4],
			            (Runnable) it[5], x, y, labels) + 6;
		}
		if(sealsVisible)
			navPill("", Lang.tr("Siegel", "Seals"), "lock", false, 0, this::openSeals, x, y, false);
	}

	private void openSeals() { field_146297_k.func_147108_a(new SiegelScreen(this)); }

	/**
	 * Width of a pill; e.g. a 50-wide label gives 40 + 50 + 16 = 106, and a badge adds max(18,
	 * digit width + 10) + 6, but only when labels are shown.
	 */
	private static float pillWidth(String label, boolean labels, int badge)
	{
		float w = labels ? 40 + UiFont.width(label, 14, true) + 16 : 40;
		if(badge > 0 && labels)
		{
			String b = String.valueOf(badge);
			w += Math.max(18, UiFont.width(b, 11, true) + 10) + 6;
		}
		return w;
	}

	private float navPill(String label, String tip, String icon, boolean active, int badge, Runnable click,
	                      float x, float y, boolean labels)
	{
		// Active and hover states animate separately per label; the hover wash is drawn only while
		// the pill is not fully active.
		float w = pillWidth(label, labels, badge), h = 40;
		boolean hov = Ui.over(x, y, w, h);
		float a = Ui.anim("nav" + label, active ? 1 : 0, 17);
		float hv = Ui.anim("navh" + label, hov ? 1 : 0, 17);
		if(hv > 0.01f && a < 0.99f)
			Gfx.rect(x, y, w, h, 12, MenuTheme.fade(MenuTheme.bg2, hv));
		if(a > 0.01f)
		{
			float old = Gfx.alpha; Gfx.alpha = old * a;
			Gfx.rect(x, y, w, h, 12, MenuTheme.acc, MenuTheme.acc2, 1);
			Gfx.alpha = old;
		}
		int ic = MenuTheme.mix(MenuTheme.muted, MenuTheme.TEXT, hv);
		// Icon and text colour go from muted to text with hover, then to the on-accent colour as
		// the pill becomes active.
		int col = MenuTheme.mix(ic, MenuTheme.ON_ACC, a);
		Ui.icon(icon, labels ? x + 14 : x + 11, y + 11, 18, col);
		if(labels)
		{
			float tx = x + 14 + 18 + 8;
			UiFont.draw(label, tx, y + (h - UiFont.lineHeight(14)) / 2f, 14, true, col);
			if(badge > 0)
			{
				String b = String.valueOf(badge);
				float bw = Math.max(18, UiFont.width(b, 11, true) + 10);
				float bx = tx + UiFont.width(label, 14, true) + 6;
				Gfx.rect(bx, y + 11, bw, 18, 9, MenuTheme.acc2);
				UiFont.center(b, bx + bw / 2f, y + 11 + (18 - UiFont.lineHeight(11)) / 2f, 11, true, MenuTheme.TEXT);
			}
		}
		else if(badge > 0)
		{
			// unbeschriftet: Punkt als Hinweis statt Zahl
			Gfx.circle(x + w - 7, y + 7, 5, MenuTheme.acc2);
		}
		Ui.Hit hh = Ui.hit(x, y, w, h, click);
		hh.tooltip = tip;
		// The tooltip appears only when it adds something: icon-only pills, or a tip that differs
		// from the label.
		if(hov && (!labels || !tip.equals(label))) tooltip = tip;
		return x + w;
	}

	/** linke Spalte unter der oberen Navigation: Reiter und Filter */
	private void sidebar(float top, float h)
	{
		// Fills the left column below the bar; extra rects square off the top-left and right
		// corners so it joins the bar and the content.
		float x = cx, w = SIDE_W;
		Gfx.rect(x, top, w, h, 24, MenuTheme.bg0);
		Gfx.rect(x, top, w, 24, 0, MenuTheme.bg0);
		Gfx.rect(x + w - 24, top, 24, h, 0, MenuTheme.bg0);
		Gfx.rect(x + w, top, 1, h, 0, MenuTheme.line);

		float px = x + 14, pw = w - 28, y = top + 24;
		Ui.eyebrow(L(view == View.GROUP ? "Kategorien" : view == View.DESIGN ? "Abschnitte" : "Ansicht"),
		           px + 6, y, MenuTheme.muted);
		y += 22;

		String[] tabs = tabLabels();
		// The tab index is clamped for groups, since a stored tab may exceed the current group's
		// tab count.
		int curTab = view == View.GROUP ? Math.min(tab, tabs.length - 1)
		           : view == View.DESIGN ? designSection() : 0;
		for(int i = 0; i < tabs.length; i++)
		{
			int idx = i;
			String count = null;
			if(view == View.GROUP)
			{
				// Tab 0 counts the whole group; a group with a single sub always counts the whole
				// group too.
				String sub = i == 0 || group.subs.length <= 1 ? null : group.subs[i - 1];
				List<Module> l = MenuModel.modules(group, sub);
				count = MenuModel.countActive(l) + "/" + MenuModel.countToggleable(l);
			}
			// Reiter: Akzentstreifen links
			y = sideItem(tabs[i], count, i == curTab, false, px, y, pw,
			             () -> { if(view == View.GROUP) { if(tab != idx) UiSound.play("tab_wechsel"); tab = idx; scrollTarget = 0; scroll = 0; } else if(view == View.DESIGN) jumpDesign(idx); }) + 4;
		}
		// The design page has sections only, without filters or summary.
		if(view == View.DESIGN) return; // Designseite: keine Filterliste

		y += 18;
		Ui.eyebrow(L("Filter"), px + 6, y, MenuTheme.muted);
		y += 22;
		String[] fl = { L("Alle"), L("Aktiv"), L("Aus") };
		for(int i = 0; i < fl.length; i++)
		{
			int idx = i;
			// Filter: gefüllt
			y = sideItem(fl[i], null, filter == i, true, px, y, pw,
			             () -> { filter = idx; scrollTarget = 0; scroll = 0; }) + 4;
		}

		// The summary counts the unfiltered list of the current tab, showing active out of
		// toggleable.
		List<Module> base = baseList();
		String sum = MenuModel.countActive(base) + " " + L("von") + " " + MenuModel.countToggleable(base) + " " + L("aktiv");
		UiFont.draw(sum, px + 6, y + 10, 13, false, MenuTheme.muted, true);
	}

	/** Eintrag in der linken Spalte; gibt die nächste Unterkante zurück. */
	private float sideItem(String label, String count, boolean active, boolean gradient,
	                       float x, float y, float w, Runnable click)
	{
		// The gradient flag is part of the animation keys, so a label such as "Alle" used as both
		// tab and filter animates independently.
		float h = 40;
		boolean hov = Ui.over(x, y, w, h);
		float a = Ui.anim("side" + gradient + label, active ? 1 : 0, 17);
		float hv = Ui.anim("sideh" + gradient + label, hov ? 1 : 0, 17);
		if(hv > 0.01f && a < 0.99f)
			Gfx.rect(x, y, w, h, 12, MenuTheme.fade(MenuTheme.bg1, hv));
		if(a > 0.01f)
		{
			float old = Gfx.alpha; Gfx.alpha = old * a;
			if(gradient)
				Gfx.rect(x, y, w, h, 12, MenuTheme.acc, MenuTheme.acc2, 1);
			else
			{
				Gfx.rect(x, y, w, h, 12, MenuTheme.bg2);
				Gfx.rect(x + 6, y + 10, 3, h - 20, 1.5f, MenuTheme.acc, MenuTheme.acc2, 1);
			}
			Gfx.alpha = old;
		}
		int col = active && gradient ? MenuTheme.mix(MenuTheme.TEXT, MenuTheme.ON_ACC, a)
				: !active && !hov ? MenuTheme.muted : MenuTheme.TEXT;
		UiFont.draw(label, x + 18, y + (h - UiFont.lineHeight(14)) / 2f, 14, active, col);
		if(count != null)
		{
			UiFont.draw(count, x + w - 12 - UiFont.width(count, 12, true, true),
			            y + (h - UiFont.lineHeight(12)) / 2f, 12, true,
			            active ? MenuTheme.soft : MenuTheme.muted, true);
		}
		Ui.hit(x, y, w, h, click);
		return y + h;
	}

	/** linke Icon-Leiste – das Zweispalten-Layout */
	private void rail(long now)
	{
		// The 88-unit rail is drawn square on its right side and separated from the content by a
		// line.
		Gfx.rect(cx, cy, 88, ch, 24, MenuTheme.bg0);
		Gfx.rect(cx + 64, cy, 24, ch, 0, MenuTheme.bg0); // rechte Ecken bleiben bündig
		Gfx.rect(cx + 88, cy, 1, ch, 0, MenuTheme.line);

		// die Leiste scrollt, wenn nicht alles passt
		railScroll += (railTarget - railScroll) * 0.35f;
		Gfx.pushClip(cx, cy, 88, ch);
		// Hits are clipped to the rail, so entries scrolled out of it cannot be clicked.
		Ui.hitClip(cx, cy, 88, ch);

		float itemH = 47 + UiFont.lineHeight(11);
		// Abstand der zehn festen Einträge an die Höhe anpassen, zwischen 2 und 8
		railGap = Math.max(2, Math.min(8, (ch - 18 - 58 - 12 - 10 * itemH - 12) / 10f));

		// start marks the logo's top, so railH measures the full rail content regardless of
		// scroll.
		float y = cy + 18 - railScroll, start = y;
		Gfx.rect(cx + 22, y, 44, 44, 14, MenuTheme.acc, MenuTheme.acc2, 1);
		Gfx.brand(cx + 22, y, 44, MenuTheme.ON_ACC);
		GagEffects.logo(cx + 22, y, 44);
		HalloweenDeco.logo(cx + 22, y, 44, s -> tooltip = s);
		EventDeco.logo(cx + 22, y, 44, s -> tooltip = s);
		y += 58;

		y = railItem("Start", "Start", "home", view == View.START, 0, y,
		             () -> { clearSearch(); setView(View.START); });
		y = railItem("Favoriten", "Favoriten", "star", view == View.FAV, 0, y,
		             () -> { clearSearch(); setView(View.FAV); });
		y = railItem("Neu", L("Neu seit dem letzten Update"), "sparkle", view == View.NEW, MenuModel.newModules().size(), y,
		             () -> { clearSearch(); setView(View.NEW); });
		y = railItem("Design", L("Aufbau, Theme und Feinschliff"), "palette", view == View.DESIGN, 0, y, this::openDesign);
		Gfx.rect(cx + 28, y + 3, 32, 1, 0, MenuTheme.line);
		y += 10;

		for(MenuModel.Group g : MenuModel.Group.values())
			y = railItem(g.rail, g.title, g.icon, view == View.GROUP && group == g, 0, y,
			             () -> openGroup(g));

		if(Geheim.anySealBroken())
		{
			navPill("", Lang.tr("Siegel", "Seals"), "lock", false, 0, this::openSeals, cx + 24, y, false);
			y += 40 + railGap;
		}

		railH = y - start + 12;
		Ui.clearHitClip();
		Gfx.popClip();
		// The target is clamped after measuring, so a taller window pulls the rail back into
		// range.
		railTarget = Math.max(0, Math.min(railTarget, railH - ch));
	}

	/** Eintrag der Icon-Leiste; gibt die nächste Y-Position zurück. */
	private float railItem(String label, String tip, String icon, boolean active, int badge,
	                       float y, Runnable click)
	{
		// Each entry is a 72-unit-wide hit area with a 42-unit icon tile centred in the rail and
		// the label below it.
		float x = cx + 8, w = 72, tile = 42, th = tile + 5 + UiFont.lineHeight(11);
		boolean hov = Ui.over(x, y, w, th);
		float a = Ui.anim("rail" + label, active ? 1 : 0, 17);
		float hv = Ui.anim("railh" + label, hov ? 1 : 0, 17);

		float tx = cx + 44 - tile / 2;
		if(a > 0.01f)
		{
			float old = Gfx.alpha; Gfx.alpha = old * a;
			Gfx.rect(tx, y, tile, tile, 12, MenuTheme.acc, MenuTheme.acc2, 1);
			Gfx.alpha = old;
		}
		int ic = MenuTheme.mix(MenuTheme.muted, MenuTheme.TEXT, hv);
		int col = MenuTheme.mix(ic, MenuTheme.ON_ACC, a);
		Ui.icon(icon, tx + 10, y + 10, 22, col);
		UiFont.center(L(label), cx + 44, y + tile + 5, 11, true, col);

		if(badge > 0)
		{
			String b = String.valueOf(badge);
			float bw = Math.max(18, UiFont.width(b, 11, true) + 10);
			// The badge sits over the tile's top-right corner.
			Gfx.rect(tx + tile - bw / 2f - 2, y - 6, bw, 18, 9, MenuTheme.acc2);
			UiFont.center(b, tx + tile - 2, y - 6 + (18 - UiFont.lineHeight(11)) / 2f,
			              11, true, MenuTheme.TEXT);
		}

		Ui.Hit h = Ui.hit(x, y, w, th, click);
		h.tooltip = L(tip);
		if(hov) tooltip = L(tip);
		return y + th + railGap;
	}

	/** Zugang zum eigenen Profil */
	private void profileButton(float right, float top)
	{
		// A small labelled button whose click opens the player's own profile with this menu as
		// parent.
		String profileLabel = Lang.tr("Mein Profil", "My profile");
		float profileW = UiFont.width(profileLabel, 12, true) + 24, profileX = right - profileW;
		boolean profileHover = Ui.over(profileX, top, profileW, 22);
		Gfx.rect(profileX, top, profileW, 22, 6, profileHover ? MenuTheme.bg2 : MenuTheme.bg1);
		UiFont.center(profileLabel, profileX + profileW / 2f, top + 4, 12, true,
		              profileHover ? MenuTheme.TEXT : MenuTheme.ACC_TEXT);
		Ui.hit(profileX, top, profileW, 22, () -> PlayerProfileScreen.openOwn(this));
	}

	/** Titel, Beschreibung, Theme-Schnellwahl und Suchfeld */
	private float header(float x0, float x1, float top)
	{
		// Help and profile buttons sit in the header's top-right corner.
		helpButton(x1 - 32, top);
		profileButton(x1 - 62, top);
		float hx = x0 + 32, hr = x1 - 32, hy = top + 28;

		String eyebrow, title;
		switch(view)
		{
			case FAV:
				eyebrow = MenuModel.favorites().size() + " " + L("Module");
				title = L("Favoriten");
				break;
			case NEW:
				eyebrow = L("Seit dem letzten Update");
				title = L("Neu");
				break;
			case GROUP:
				eyebrow = L("Bereich");
				title = L(group.title);
				break;
			case SEARCH:
				eyebrow = L("Suche in Modulen und Einstellungen");
				// Search hits count modules plus matching settings without a limit.
				title = searchResults().size() + MenuModel.searchSettings(search, Integer.MAX_VALUE).size()
				        + " " + L("Treffer");
				break;
			case DESIGN:
				eyebrow = L("Aufbau & Stimmung");
				title = L("Design");
				break;
			default:
				eyebrow = VERSION_LABEL;
				title = L("Start");
				break;
		}

		// Ansichtstitel: überblenden + leichte Versetzung beim Wechsel
		float vt = viewFade();
		float old = Gfx.alpha; Gfx.alpha = old * vt;
		Ui.eyebrow(eyebrow, hx, hy + (1f - vt) * 6, MenuTheme.ACC_TEXT);
		if(view == View.START)
		{
			GagEffects.versionHit(hx, hy - 2, Ui.eyebrowWidth(eyebrow), 16);
		}
		NeonTitle.draw(title, hx, hy + 18 + (1f - vt) * 6, 40, MenuTheme.acc, MenuTheme.glow);
		Gfx.alpha = old;

		float tbw = Math.max(Ui.eyebrowWidth(eyebrow), UiFont.width(title, 40, true));
		// Height of the eyebrow plus title block, used to decide how far the header reaches down.
		float blockH = 18 + UiFont.lineHeight(40) * 0.84f + 6;

		// Breite der Theme-Wahl aus der Zahl der Farbkreise
		int qn = Design.quickMoods().length;
		// Example with five quick themes: 5 × 28 + 4 × 8 + 8 + 40 = 220 units, including the "+N"
		// button.
		float swW = qn * 28 + (qn - 1) * 8 + 8 + 40;          // Kreise + „+N"-Knopf
		float sx = hr - swW;
		Ui.eyebrow(L("Theme"), sx, hy, MenuTheme.muted);
		// Link zur vollen Auswahl
		String more = L("Design") + " ›";
		float mw = UiFont.width(more, 11, true);
		boolean mh = Ui.over(hr - mw, hy - 2, mw, 16);
		UiFont.draw(more, hr - mw, hy, 11, true, mh ? MenuTheme.soft : MenuTheme.ACC_TEXT);
		Ui.hit(hr - mw, hy - 2, mw, 16, this::openDesign);
		swatches(sx, hy + 22);

		// Suchfeld neben dem Titel, wenn genug Platz ist, sonst darunter
		float avail = sx - 24 - (hx + tbw + 24), sw, sxx, sy, bottom;
		if(avail >= 360)
		{
			sw = Math.min(520, avail);
			sxx = sx - 24 - sw;
			sy = hy + 2;
			bottom = hy + Math.max(blockH, 56);
		}
		else
		{
			float infoBottom = hy + Math.max(blockH, 56);
			sw = Math.min(520, hr - hx);
			sxx = hx;
			sy = infoBottom + 8;
			bottom = sy + 52;
		}
		searchField(sxx, sy, sw);

		// The 20-unit gap below is part of the returned position, which is where the toolbar
		// starts.
		return bottom + 20;
	}

	/** Hilfe-Knopf */
	private void helpButton(float right, float top)
	{
		// A round 22-unit button that opens the help path in the browser.
		float s = 22, x = right - s, y = top;
		boolean hov = Ui.over(x, y, s, s);
		Gfx.rect(x, y, s, s, s / 2, hov ? MenuTheme.bg2 : MenuTheme.bg1);
		Gfx.border(x, y, s, s, s / 2, 1, hov ? MenuTheme.acc : MenuTheme.line);
		UiFont.center("?", x + s / 2, y + (s - UiFont.lineHeight(14)) / 2f, 14, true,
		              hov ? MenuTheme.TEXT : MenuTheme.muted);
		Ui.Hit h = Ui.hit(x, y, s, s, () -> AscendWeb.openPath("/hilfe"));
		h.tooltip = L("Hilfe");
		if(hov) tooltip = L("Hilfe");
	}

	/** Farbkreise der Schnellwahl; weitere Themes auf der Design-Seite */
	private void swatches(float x, float y)
	{
		Design.Mood cur = Design.mood();
		Design.Mood[] q = Design.quickMoods();
		for(int i = 0; i < q.length; i++)
		{
			Design.Mood t = q[i];
			// Swatches are 28 units wide at a 36-unit step.
			float sx = x + i * 36, c = sx + 14, cyy = y + 14;
			boolean hov = Ui.over(sx, y, 28, 28);
			boolean act = t == cur;
			// Hover scales the swatch up to 1.12 times.
			float s = 1 + 0.12f * Ui.anim("sw" + i, hov ? 1 : 0, 17);

			if(act)
			{
				Gfx.radial(c, cyy, 24, MenuTheme.glow);
				Gfx.circle(c, cyy, 16 * s, 0xFFFFFFFF);
			}
			float r = 14 * s;
			Gfx.rect(c - r, cyy - r, r * 2, r * 2, r, t.acc(), t.acc2(), 3);
			Ui.icon(t.icon, c - 7 * s, cyy - 7 * s, 14 * s, Design.onAccent(t.acc(), t.acc2()));

			String tip = Lang.tr(t.name, t.nameEn) + " – " + Lang.tr(t.desc, t.descEn);
			Ui.Hit h = Ui.hit(sx, y, 28, 28, () -> Design.applyMood(t));
			h.tooltip = tip;
			if(hov) tooltip = tip;
		}
		// Counts the built-in and custom themes not among the quick ones; the "+N" button appears
		// only when some remain.
		int more = Design.MOODS.length + CustomThemes.all().size() - q.length;
		if(more > 0)
		{
			float bx = x + q.length * 36, bw = 40;
			boolean hov = Ui.over(bx, y, bw, 28);
			Gfx.rect(bx, y, bw, 28, 14, hov ? MenuTheme.bg2 : MenuTheme.bg1);
			Gfx.border(bx, y, bw, 28, 14, 1, hov ? MenuTheme.acc : MenuTheme.line);
			String t = "+" + more;
			UiFont.center(t, bx + bw / 2, y + (28 - UiFont.lineHeight(12)) / 2f, 12, true,
			              hov ? MenuTheme.TEXT : MenuTheme.muted);
			Ui.Hit h = Ui.hit(bx, y, bw, 28, this::openDesign);
			h.tooltip = more + " " + L("weitere Themes auf der Design-Seite");
			if(hov) tooltip = h.tooltip;
		}
	}

	/** Suchfeld – lostippen genügt, Strg+F holt den Fokus */
	private void searchField(float x, float y, float w)
	{
		float h = 52;
		float f = Ui.anim("searchFocus", searchFocus ? 1 : 0, 17);
		if(f > 0.01f)
			Gfx.rect(x - 4, y - 4, w + 8, h + 8, 16, MenuTheme.fade(MenuTheme.wash, f));
		Gfx.rect(x, y, w, h, 12, MenuTheme.bg0);
		Gfx.border(x, y, w, h, 12, 1, MenuTheme.mix(MenuTheme.line, MenuTheme.acc, f));

		Ui.icon("search", x + 16, y + 16, 20, MenuTheme.muted);

		// Hinweis-Chip rechts
		String hint = search.isEmpty() ? L("Strg F") : L("Esc leert");
		float hw = UiFont.width(hint, 12, true) + 16;
		Gfx.rect(x + w - 14 - hw, y + 14, hw, 24, 8, MenuTheme.bg2);
		UiFont.center(hint, x + w - 14 - hw / 2, y + 14 + (24 - UiFont.lineHeight(12)) / 2f,
		              12, true, MenuTheme.muted);

		// Text rutscht nach links, damit das Ende sichtbar bleibt
		float tx = x + 48, tw = w - 48 - hw - 28;
		Gfx.pushClip(tx, y, tw, h);
		float ty = y + (h - UiFont.lineHeight(17)) / 2f;
		if(search.isEmpty())
		{
			UiFont.draw(L("Suchen – einfach lostippen"), tx, ty, 17, false, MenuTheme.muted);
			// The caret blinks on 500 ms, off 500 ms, only while focused.
			if(searchFocus && System.currentTimeMillis() / 500 % 2 == 0)
				Gfx.rect(tx, y + 15, 1.5f, 22, 0, MenuTheme.TEXT);
		}
		else
		{
			float sw = UiFont.width(search, 17, false);
			// Example: 400 units of text in a 300-unit area shift left by 104, keeping the end and
			// caret visible.
			float off = Math.max(0, sw - tw + 4); // auf das Ende schieben, sobald es überläuft
			UiFont.draw(search, tx - off, ty, 17, false, MenuTheme.TEXT);
			if(searchFocus && System.currentTimeMillis() / 500 % 2 == 0)
				Gfx.rect(tx - off + sw + 1, y + 15, 1.5f, 22, 0, MenuTheme.TEXT);
		}
		Gfx.popClip();

		// Marked as a field so clicking it keeps the focus; the panel's own text focus and key
		// capture are released.
		Ui.hit(x, y, w, h, () -> { searchFocus = true; panel.focus = null; panel.capturing = null; })
		  .field = true;
	}

	/** Breite einer Segmentleiste mit diesen Beschriftungen */
	private static float segWidth(String[] labels, float fs)
	{
		// Width of a segmented bar: 8 plus each label's width plus 32.
		float w = 8;
		for(String l : labels) w += UiFont.width(l, fs, false) + 32;
		return w;
	}

	/** Ansichtsschalter und Filter */
	private float toolbar(float x0, float x1, float y)
	{
		// Tabs on the left; for every page except Design, a filter bar and summary follow on the
		// right.
		float hx = x0 + 32, hr = x1 - 32;
		String[] tabs = tabLabels();
		boolean[] act = new boolean[tabs.length];
		int curTab = view == View.GROUP ? Math.min(tab, tabs.length - 1)
		           : view == View.DESIGN ? designSection() : 0;
		act[curTab] = true;
		float tw = Ui.segmented(tabs, act, hx, y, 0, 14, false,
		                        i -> { if(view == View.GROUP) { if(tab != i) UiSound.play("tab_wechsel"); tab = i; scrollTarget = 0; scroll = 0; } else if(view == View.DESIGN) jumpDesign(i); },
		                        "tabs" + view + group);

		if(view == View.DESIGN)
		{
			float bottom = y + Ui.segmentedHeight(14) + 16;
			Gfx.rect(x0, bottom, x1 - x0, 1, 0, MenuTheme.line);
			return bottom + 1;
		}

		// Filter rechts, Zusammenfassung davor
		List<Module> base = baseList();
		String sum = MenuModel.countActive(base) + " " + L("von") + " " + MenuModel.countToggleable(base) + " " + L("aktiv");
		String[] fl = { L("Alle"), L("Aktiv"), L("Aus") };
		float fw = segWidth(fl, 14), sw = UiFont.width(sum, 14, false, true);

		float fy = y, rowH = Ui.segmentedHeight(14);
		// When tabs, summary and filter cannot share a row, the filter and summary move down one
		// row.
		if(hx + tw + 24 + sw + 16 + fw > hr)
			fy = y + rowH + 10; // passt es nicht mehr: Filter in eine eigene Zeile

		boolean[] fa = { filter == 0, filter == 1, filter == 2 };
		Ui.segmented(fl, fa, hr - fw, fy, 0, 14, true,
		             i -> { filter = i; scrollTarget = 0; scroll = 0; }, "filter");
		UiFont.draw(sum, hr - fw - 16 - sw, fy + (rowH - UiFont.lineHeight(14)) / 2f,
		            14, false, MenuTheme.muted, true);

		float bottom = fy + rowH + 16;
		Gfx.rect(x0, bottom, x1 - x0, 1, 0, MenuTheme.line);
		return bottom + 1;
	}

	/**
	 * START and other single-page views get one label; a group gets "Alle" followed by one tab per
	 * sub, unless it has at most one sub.
	 */
	private String[] tabLabels()
	{
		switch(view)
		{
			case FAV: return new String[] { L("Favoriten") };
			case NEW: return new String[] { L("Neu") };
			case SEARCH: return new String[] { L("Suche") };
			case DESIGN: return new String[] { L("Aufbau"), L("Theme"), L("Feinschliff") };
			case GROUP:
				if(group.subs.length <= 1) return new String[] { L("Alle") };
				String[] t = new String[group.subs.length + 1];
				t[0] = L("Alle");
				for(int i = 0; i < group.subs.length; i++) t[i + 1] = L(group.subs[i]);
				return t;
			default: return new String[] { L("Übersicht") }; // Startseite
		}
	}

	// Suchergebnisse werden pro Suchtext zwischengespeichert.

	private String lastQuery;
	/**
	 * Search results are cached for the last query; the list is returned as is, so callers see the
	 * same list until the query changes.
	 */
	private List<Module> lastResults = new ArrayList<>();

	private List<Module> searchResults()
	{
		if(!search.equals(lastQuery))
		{
			lastQuery = search;
			lastResults = MenuModel.search(search);
		}
		return lastResults;
	}

	/** Liste, durch die die Moduldetails blättern; enthält immer das Modul selbst. */
	private List<Module> detailList(Module m)
	{
		// The detail list is the browser's results when they contain the module, then the training
		// list for training modules, then the current page's filtered list.
		if(columnActive())
		{
			List<Module> results = browser.results();
			if(results.contains(m)) return results;
		}
		if(TrainingHub.isTrainingModule(m))
			return TrainingHub.trainingModules();

		// Startansicht: die Gruppe des Moduls
		List<Module> l = view == View.START ? MenuModel.modules(MenuModel.group(m), null)
		                                    : filtered(baseList());
		// A search page that does not show the module falls back to the module's group.
		if(!l.contains(m) && view == View.SEARCH) l = MenuModel.modules(MenuModel.group(m), null);
		if(!l.contains(m))
		{
			// Copied before inserting, so the shared list is not changed; the module goes first so
			// paging can always start from it.
			l = new ArrayList<>(l);
			l.add(0, m);
		}
		return l;
	}

	/** Module der aktuellen Ansicht, vor dem Filter. */
	private List<Module> baseList()
	{
		switch(view)
		{
			case FAV: return MenuModel.favorites();
			case NEW: return MenuModel.newModules();
			case SEARCH: return searchResults();
			case GROUP:
				// Tab 0, an out-of-range tab, or a group with a single sub all select the whole
				// group.
				String sub = tab <= 0 || tab > group.subs.length ? null : group.subs.length > 1 ? group.subs[tab - 1] : null;
				return MenuModel.modules(group, sub);
			default: return listedModules();
		}
	}

	/** alle Module, die im Menü erscheinen */
	private static List<Module> listedModules()
	{
		// All modules the menu lists, in the manager's order.
		List<Module> out = new ArrayList<>();
		for(Module m : ModuleManager.all()) if(MenuModel.listed(m)) out.add(m);
		return out;
	}

	private static List<Module> filtered(List<Module> l)
	{
		if(filter == 0) return l;
		List<Module> out = new ArrayList<>();
		// Parses as (filter == 1) == active: filter 1 keeps active modules, filter 2 keeps
		// inactive ones.
		for(Module m : l) if(filter == 1 == MenuModel.active(m)) out.add(m);
		return out;
	}

	/** welcher Design-Abschnitt gerade oben angekommen ist */
	private int designSection()
	{
		// The last section whose offset is at most 40 units below the scroll position counts as
		// current.
		int s = 0;
		for(int i = 0; i < design.sections.length; i++)
			if(scroll + 40 >= design.sections[i]) s = i;
		return s;
	}

	private int pendingSection = -1;

	private void jumpDesign(int i)
	{
		// Clamped against the previous frame's content height, so the jump cannot pass the end of
		// the page.
		scrollTarget = Math.max(0, Math.min(design.sections[i], contentH - viewH));
	}

	/** Einblenden nach einem Ansichtswechsel */
	private float viewFade()
	{
		// Eases in over 180 ms after each view change; without animations it is fully shown at
		// once.
		return animations() ? Ui.ease((System.currentTimeMillis() - viewAt) / 180f) : 1f;
	}

	/** scrollbarer Inhaltsbereich unter den Leisten, 32 px Seitenrand */
	private void content(float x0, float x1, float y, long now)
	{
		// The content fills the shell below the header down to the shell's bottom.
		float top = y, bottom = cy + ch;
		viewH = bottom - top;
		contentX = x0 + 32;
		contentW = (x1 - x0) - 64;

		// Moves 30 % toward the target each frame and snaps within 0.3; e.g. 0 toward 100 goes 30,
		// 51, 65.7 and so on.
		scroll += (scrollTarget - scroll) * 0.3f;
		if(Math.abs(scrollTarget - scroll) < 0.3f) scroll = scrollTarget;

		Gfx.pushClip(x0, top, x1 - x0, viewH);
		Ui.hitClip(x0, top, x1 - x0, viewH); // Verborgenes lässt sich nicht anklicken
		float vt = viewFade();
		float old = Gfx.alpha; Gfx.alpha = old * vt;
		// The fade also slides the content up by up to 6 units.
		contentY = top + 24 - scroll + (1f - vt) * 6; // + leichtes Hochgleiten
		// Punktraster als Grund
		Gfx.tiled(x0, top, x1 - x0, viewH, 0, StyleTextures.dots(), 22, contentX, contentY, -1);

		float start = contentY;
		float end;
		if(view == View.START)
			end = startView(contentX, contentY, contentW);
		else if(view == View.DESIGN)
		{
			end = design.draw(contentX, contentY, contentW);
			// angeforderten Abschnitt anspringen, sobald die Seite gemessen ist
			if(pendingSection >= 0 && frames > 2)
			{
				contentH = end - start + 32;
				jumpDesign(pendingSection);
				scroll = scrollTarget; // ohne Hingleiten
				pendingSection = -1;
			}
		}
		else
		{
			List<Module> list = filtered(baseList());
			float gy = contentY;
			// in der Suche stehen Einstellungen vor den Modulen
			List<MenuModel.SettingHit> sh = view == View.SEARCH
				? MenuModel.searchSettings(search, Integer.MAX_VALUE) : null;
			if(sh != null && !sh.isEmpty()) gy = settingHits(sh, contentX, gy, contentW) + 24;

			// With no modules, setting hits alone end the page; only when both are empty does the
			// empty-state box appear.
			end = list.isEmpty()
					? (sh != null && !sh.isEmpty() ? gy : empty(contentX, gy, contentW))
					: grid(list, contentX, gy, contentW, top, bottom);
		}
		Gfx.alpha = old;

		// Measured height plus 32 units of bottom padding, also used by wheel and arrow scrolling.
		contentH = (end - start) + 32;
		Ui.clearHitClip();
		Gfx.popClip();
		scrollTarget = Math.max(0, Math.min(scrollTarget, contentH - viewH));

		// Scrollbalken
		if(contentH > viewH + 1)
		{
			// Thumb height is viewH²/contentH but at least 30; e.g. viewH 600 and contentH 1200
			// give a 300-unit thumb travelling over the remaining 300.
			float th = Math.max(30, viewH * viewH / contentH);
			float ty = top + (viewH - th) * (scroll / Math.max(1, contentH - viewH));
			Gfx.rect(x1 - 10, ty + 4, 6, th - 8, 3, MenuTheme.line);
		}
	}

	/** Einstellungstreffer der Suche als Zeilen; Klick öffnet das Modul an dieser Einstellung. */
	private float settingHits(List<MenuModel.SettingHit> hits, float x, float y, float w)
	{
		UiFont.draw(L("Einstellungen"), x, y, 18, true, MenuTheme.TEXT);
		String cnt = String.valueOf(hits.size());
		UiFont.draw(cnt, x + UiFont.width(L("Einstellungen"), 18, true) + 10, y + 3, 14, true, MenuTheme.muted, true);
		y += UiFont.lineHeight(18) + 10;

		// zweispaltig, wenn die Breite reicht
		int cols = w >= 772 ? 2 : 1;
		float cw = (w - 12 * (cols - 1)) / cols, rh = 58;
		for(int i = 0; i < hits.size(); i++)
		{
			MenuModel.SettingHit h = hits.get(i);
			float rx = x + (i % cols) * (cw + 12), ry = y + (i / cols) * (rh + 10);
			// Rows outside the shell are skipped entirely, so hidden rows register no hit region.
			if(ry + rh < cy || ry > cy + ch) continue; // außerhalb: weder zeichnen noch treffbar machen
			boolean hov = Ui.over(rx, ry, cw, rh);
			float hv = Ui.anim("shit" + h.module.id + h.setting.id, hov ? 1 : 0, 17);

			Gfx.rect(rx, ry, cw, rh, 14, MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg2, hv * 0.7f));
			Gfx.border(rx, ry, cw, rh, 14, 1, MenuTheme.mix(MenuTheme.line, MenuTheme.acc, hv * 0.6f));

			// Gruppen-Icon
			Gfx.rect(rx + 12, ry + 13, 32, 32, 10, MenuTheme.bg0);
			Ui.icon(MenuModel.group(h.module).icon, rx + 19, ry + 20, 18, MenuTheme.ACC_TEXT);

			// aktueller Wert rechts
			String val = ModuleDetail.value(h.setting);
			// The value takes at most 35 % of the row; the name and path share what remains.
			float vw = Math.min(cw * 0.35f, UiFont.width(val, 13, true, true));

			float tx = rx + 56, tw = cw - 56 - 16 - vw - 12;
			UiFont.draw(UiFont.ellipsize(L(h.setting.name), 15, true, tw), tx, ry + 11, 15, true, MenuTheme.TEXT);
			// „Modul › Reiter"
			String path = L(h.module.name) + " › " + Lang.t(h.tab);
			UiFont.draw(UiFont.ellipsize(path, 12, false, tw), tx, ry + 13 + UiFont.lineHeight(15), 12, false, MenuTheme.muted);

			UiFont.draw(UiFont.ellipsize(val, 13, true, vw), rx + cw - 16 - vw, ry + (rh - UiFont.lineHeight(13)) / 2f, 13, true, MenuTheme.ACC_TEXT, true);

			Ui.press(rx, ry, cw, rh, 14);
			Ui.hit(rx, ry, cw, rh, () -> openSetting(h)).tooltip = L(h.module.name) + " › " + Lang.t(h.tab) + " › " + L(h.setting.name);
		}
		// Rows are rounded up (e.g. 5 hits in 2 columns give 3 rows) and the trailing 10-unit gap
		// is dropped.
		int rows = (hits.size() + cols - 1) / cols;
		return y + rows * (rh + 10) - 10;
	}

	/** Zum Eintrag: Reiter wählen, Einstellung fokussieren, Moduldetails öffnen. */
	void openSetting(MenuModel.SettingHit h)
	{
		// The tab is chosen and the setting focused before the panel opens, so the panel shows the
		// setting from its first frame.
		SettingTabs.choose(h.module, h.tab);
		detail.focus(h.setting);
		openPanel(h.module);
		if(columnActive()) fullBrowserDetails = true;
	}

	/** gestrichelter Rahmen mit Hinweis, wenn nichts anzuzeigen ist */
	private float empty(float x, float y, float w)
	{
		// The dashes stop 20 units short of each corner; the last dash on each side is cut to fit.
		float h = 160, dash = 10, gap = 7;
		for(float px = x + 20; px < x + w - 20; px += dash + gap)
		{
			float l = Math.min(dash, x + w - 20 - px);
			Gfx.rect(px, y, l, 1, 0, MenuTheme.line);
			Gfx.rect(px, y + h - 1, l, 1, 0, MenuTheme.line);
		}
		for(float py = y + 20; py < y + h - 20; py += dash + gap)
		{
			float l = Math.min(dash, y + h - 20 - py);
			Gfx.rect(x, py, 1, l, 0, MenuTheme.line);
			Gfx.rect(x + w - 1, py, 1, l, 0, MenuTheme.line);
		}

		UiFont.center(L("Nichts gefunden"), x + w / 2f, y + 48, 20, true, MenuTheme.TEXT);
		String hint = view == View.SEARCH ? L("Prüfe die Schreibweise oder setze den Filter auf „Alle“.")
		            : view == View.FAV && filter == 0 ? L("Markiere Module mit dem Stern, dann erscheinen sie hier.")
		            : L("Für diesen Filter gibt es keine Module.");
		UiFont.center(hint, x + w / 2f, y + 84, 15, false, MenuTheme.muted);
		return y + h;
	}

	/** Kartenraster, liefert die Untergrenze */
	private float grid(List<Module> list, float x, float y, float w, float clipTop, float clipBottom)
	{
		// Cards are at least 270 wide with 14-unit gaps; e.g. w 1000 gives (1014 / 284) = 3
		// columns, each (1000 − 28) / 3 = 324 wide.
		int cols = Math.max(1, (int)((w + 14) / 284));
		float cardW = (w - 14 * (cols - 1)) / cols;

		for(int i = 0; i < list.size(); i += cols)
		{
			// die Karten einer Reihe folgen der höchsten Karte
			float rowH = 0;
			// A row is as tall as its tallest card, so all cards in it line up.
			for(int j = i; j < Math.min(list.size(), i + cols); j++)
				rowH = Math.max(rowH, cardHeight(list.get(j), cardW));

			// nur sichtbare Reihen zeichnen
			if(y + rowH >= clipTop - 10 && y <= clipBottom + 10)
			{
				for(int j = i; j < Math.min(list.size(), i + cols); j++)
					card(list.get(j), x + (j - i) * (cardW + 14), y, cardW, rowH);
			}
			y += rowH + 14;
		}
		return y - 14;
	}

	/** Kopfhöhe: so viel Platz, wie Titel und Kategoriezeile brauchen */
	private static float headHeight(Module m, float w)
	{
		// Room for the name after the 20-unit padding on each side, the icon, its gap and the star
		// area.
		float nameW = w - 40 - 46 - 12 - 32 - 8; // Breite, die der Name hat
		int lines = UiFont.wrap(L(m.name), 17, true, nameW).size();
		// At least the 46-unit icon height, or enough for the wrapped name lines plus the category
		// line.
		return Math.max(46, lines * UiFont.lineHeight(17) + 2 + UiFont.lineHeight(13));
	}

	/** Höhe einer Karte bei gegebener Breite (berechnet, nicht gemessen). */
	private static float cardHeight(Module m, float w)
	{
		int dl = UiFont.wrap(Lang.t(m.description), 15, false, w - 40).size();
		// Top padding 20, head, gap 14, description lines at 15 × 1.45, gap 14, footer 26 and
		// bottom padding 20, computed without drawing.
		return 20 + headHeight(m, w) + 14 + dl * 15 * 1.45f + 14 + 26 + 20;
	}

	/** Modulkarte mit Kippen zur Maus; Klick → Moduldetails */
	private void card(Module m, float x, float y, float w, float h)
	{
		boolean hov = Ui.over(x, y, w, h);
		float tx = 0, ty = 0;
		if(hov && animations())
		{
			float rx = (Ui.mx - x) / w, ry = (Ui.my - y) / h;
			// Tilt in degrees from the mouse's relative position; e.g. at the top edge tx is +3.5,
			// and the left/right edges give ±4.5 for ty.
			tx = (0.5f - ry) * 7f;                                     // Kippwinkel in Grad
			ty = (rx - 0.5f) * 9f;
		}
		// The tilt follows the mouse faster (12.5) than it settles back (7).
		float ax = Ui.anim("tiltx" + m.id, tx, hov ? 12.5f : 7f);      // unter der Maus schneller als beim Zurückschwingen
		float ay = Ui.anim("tilty" + m.id, ty, hov ? 12.5f : 7f);
		// Tiny residual angles skip the matrix work altogether.
		boolean tilt = Math.abs(ax) + Math.abs(ay) > 0.03f;
		if(tilt)
		{
			// um die Kartenmitte kippen, mit Perspektive
			float cx = x + w / 2f, cy = y + h / 2f;
			GlStateManager.func_179094_E();
			GlStateManager.func_179109_b(cx, cy, 0);
			GL11.glMultMatrix(PERSP);
			GlStateManager.func_179114_b(ax, 1, 0, 0);
			GlStateManager.func_179114_b(ay, 0, 1, 0);
			GlStateManager.func_179109_b(-cx, -cy, 0);
			GlStateManager.func_179097_i();
		}
		try
		{
			cardBody(m, x, y, w, h);
		}
		finally
		{
			// The matrix is popped only when it was pushed, even if drawing the body throws.
			if(tilt) GlStateManager.func_179121_F();
		}
	}

	private void cardBody(Module m, float x, float y, float w, float h)
	{
		// Modules that cannot be toggled never count as on, but their status dot still lights as
		// always-active.
		boolean tg = m.isToggleable();
		boolean on = tg && m.isEnabled();
		boolean hov = Ui.over(x, y, w, h);

		float lift = 3f * Ui.anim("cardh" + m.id, hov ? 1 : 0, 17);

		// An-Zustand blendet weich über
		float t = Ui.anim("cardon" + m.id, on ? 1 : 0, 15f);
		// Hover lifts the whole card by up to 3 units.
		y -= lift;

		boolean soft = Ui.softCards();
		if(t > 0.01f && soft) Gfx.shadow(x, y, w, h, 20, 30, 10, MenuTheme.fade(MenuTheme.glow, t));

		if(soft)
		{
			if(glass())
			{
				Gfx.glass(x, y, w, h, 20, BlurPipeline.fb10());
				Gfx.rect(x, y, w, h, 20, MenuTheme.alpha(MenuTheme.bg1, glassAlpha(0.6f)));
			}
			else Gfx.rect(x, y, w, h, 20, MenuTheme.bg1);
		}

		Ui.surface(x, y, w, h, 20, lift / 3f, t);

		Ui.press(x, y, w, h, 20);

		// Akzentschleier, wenn aktiv
		if(t > 0.01f)
			Gfx.rect(x, y, w, h, 20, MenuTheme.fade(MenuTheme.wash, t), MenuTheme.alpha(MenuTheme.wash, 0), 1);

		float axx = auroraRot();
		if(soft)
			Gfx.aurora(x, y, w, h, 20, 1.5f, axx, MenuTheme.acc, MenuTheme.acc2, t);

		// A left click anywhere opens details; a right click toggles where possible and records
		// the module as touched.
		Ui.Hit card = Ui.hit(x, y, w, h, () -> openPanel(m));
		card.right = () -> { if(m.isToggleable()) m.toggle(); MenuModel.touch(m); }; // Rechtsklick → an/aus, volle Fläche
		float ix = x + 20, iy = y + 20;

		Gfx.rect(ix, iy, 46, 46, 12, MenuTheme.bg0);
		Gfx.border(ix, iy, 46, 46, 12, 1, MenuTheme.fade(MenuTheme.line, 1 - t));
		if(t > 0.01f)
		{
			float old = Gfx.alpha; Gfx.alpha = old * t;
			Gfx.rect(ix, iy, 46, 46, 12, MenuTheme.acc, MenuTheme.acc2, 1);
			Gfx.alpha = old;
		}
		Ui.icon(MenuModel.group(m).icon, ix + 12, iy + 12, 22, MenuTheme.mix(0xFFFFFFFF, MenuTheme.ON_ACC, t));

		float nx = ix + 46 + 12;
		float nameW = w - 40 - 46 - 12 - 32 - 8; // vor dem Stern, sonst läuft der Titel darunter
		List<String> name = UiFont.wrap(L(m.name), 17, true, nameW);
		// Short heads centre the name and category block inside the 46-unit icon height; taller
		// ones start at the icon's top.
		float ny = iy + (headHeight(m, w) > 46 ? 0 : (46 - name.size() * UiFont.lineHeight(17) - 2 - UiFont.lineHeight(13)) / 2f);
		for(int i = 0; i < name.size(); i++)
		{
			UiFont.draw(name.get(i), nx, ny, 17, true, MenuTheme.TEXT);
			// Neu-Marke hinter die letzte Namenszeile, wenn sie noch passt
			if(i == name.size() - 1 && MenuModel.isNew(m))
			{
				float bx = nx + UiFont.width(name.get(i), 17, true) + 8;
				// The NEW badge is drawn only if its 44 units fit before the star area.
				if(bx + 44 <= nx + nameW + 32) newBadge(bx, ny + 2);
			}
			ny += UiFont.lineHeight(17);
		}
		UiFont.draw(L(MenuModel.group(m).title) + " · " + L(MenuModel.sub(m)), nx, ny + 2, 13, false, MenuTheme.muted);

		// Favoriten-Stern
		boolean fav = MenuModel.favorites().contains(m);
		// A 32-unit hit square in the top-right corner, larger than the 9-radius star drawn in it.
		float sx = x + w - 20 - 32 + 6, sy = y + 14; // 32px-Trefferfläche
		boolean sh = Ui.over(sx, sy, 32, 32);
		Ui.star(sx + 16, sy + 16, 9, fav, fav ? MenuTheme.acc : sh ? MenuTheme.soft : MenuTheme.muted);
		Ui.Hit star = Ui.hit(sx, sy, 32, 32, () -> { ClientModule.toggleFavorite(m.id); MenuModel.touch(m); });
		star.tooltip = fav ? L("Aus Favoriten entfernen") : L("Zu Favoriten");
		if(sh) tooltip = star.tooltip;

		float dy = y + 20 + headHeight(m, w) + 14;
		for(String l : UiFont.wrap(L(m.description), 15, false, w - 40))
		{
			UiFont.draw(l, x + 20, dy, 15, false, MenuTheme.DESC);
			dy += 15 * 1.45f;
		}

		// Fuß: Status + Schalter (rechts)
		float fy = y + h - 20 - 26;
		// immer aktive Module leuchten wie eingeschaltete
		boolean dotOn = on || !tg;
		if(dotOn) Gfx.circle(x + 24, fy + 13, 8, MenuTheme.wash);
		Gfx.circle(x + 24, fy + 13, 4, dotOn ? MenuTheme.acc : MenuTheme.off);
		String st = !tg ? L("Immer aktiv") : on ? L("Aktiv") : L("Aus");
		// A red-listed module is only marked locked on the server isHypixel detects; elsewhere it
		// is just flagged.
		boolean red = ServerGuard.red(m.id);
		boolean locked = red && ServerGuard.isHypixel(); // auf Hypixel gesperrt
		if(red)
		{
			st = "⚠ " + (locked ? Lang.tr("Auf Hypixel gesperrt", "Locked on Hypixel") : Lang.tr("Nicht auf Hypixel", "Not on Hypixel"));
			card.tooltip = Lang.tr(
				"Auf Hypixel nicht erlaubt, nur in Training, Simulator, Einzelspieler und Replay.",
				"Not allowed on Hypixel – only in training, simulator, singleplayer and replay.");
		}
		else if(ServerGuard.YELLOW.contains(m.id))
		{
			// Grauzone der Hypixel-Regeln
			boolean pausing = HypixelSafe.pausing();
			if(!on && pausing && ServerGuard.isHypixel()) st = "⚠ " + Lang.tr("Grauzone – auf Hypixel aus", "Grey area – off on Hypixel");
			card.tooltip = pausing
				? Lang.tr("Grauzone der Hypixel-Regeln: auf Hypixel pausiert („Hypixel-Regeln“ ist an). Schaltest du es dort selbst ein, bleibt es an – auf eigene Verantwortung.", "Grey area of Hypixel's rules: paused on Hypixel (“Hypixel rules” is on). If you turn it on there yourself, it stays on – at your own risk.")
				: Lang.tr("Grauzone der Hypixel-Regeln: auf Hypixel nutzbar, auf eigene Verantwortung.", "Grey area of Hypixel's rules: usable on Hypixel, at your own risk.");
		}
		UiFont.draw(st, x + 36, fy + (26 - UiFont.lineHeight(13)) / 2f, 13, false,
		            dotOn ? MenuTheme.soft : MenuTheme.muted);

		// Schalter rechts im Fuß – auf Hypixel gesperrt, wenn nicht erlaubt
		Ui.toggle("tog" + m.id, x + w - 20 - 46, fy, on || !tg, tg && !locked, 0);
		if(tg) Ui.hit(x + w - 20 - 46, fy, 46, 26, () -> { m.toggle(); MenuModel.touch(m); });
	}

	/** „NEU"-Chip */
	private static void newBadge(float x, float y)
	{
		String s = "NEU";
		float w = UiFont.trackedWidth(s, 10, 0.14f) + 14;
		Gfx.rect(x, y, w, 18, 9, MenuTheme.acc, MenuTheme.acc2, 2);
		UiFont.tracked(Lang.t(s), x + 7, y + (18 - UiFont.lineHeight(10)) / 2f, 10, MenuTheme.ON_ACC, 0.14f);
	}

	/** Schnittstelle der Theme-Seiten zum Menü */
	private final StartLayout.Host host = new StartLayout.Host()
	{
		// Adapter through which theme pages reach the menu: each call forwards to the menu's own
		// navigation, toggling, search and tooltip state.
		public List<Module> quick() { return ModMenu.quickModules(); }
		public void openGroup(MenuModel.Group g) { ModMenu.this.openGroup(g); }
		public void openPanel(Module m) { ModMenu.this.openPanel(m); }
		public void toggle(Module m) { m.toggle(); MenuModel.touch(m); }
		// Same effect as clicking the search field: search gets the focus and the panel releases
		// its own focus and key capture.
		public void focusSearch() { searchFocus = true; panel.focus = null; panel.capturing = null; }
		public void tooltip(String s) { tooltip = s; }
		public boolean animations() { return ModMenu.animations(); }
		/** Zur Design-Seite. */
		public void openDesign() { ModMenu.this.openDesign(); }
		/** Zu den Mods (ModBrowser). */
		public void openMods() { field_146297_k.func_147108_a(new ModBrowserScreen(ModMenu.this)); }
		/** aktueller Suchtext und Fokus des Suchfelds */
		public String search() { return search; }
		public boolean searchFocused() { return searchFocus; }
		/** Zurück zur Startseite. */
		public void home()
		{
			clearSearch();
			setView(View.START);
		}
	};

	/** Listenansicht für Favoriten, Neu, Gruppen und Suche auf Theme-Seiten */
	private final StartLayout listPage = new StartLayout()
	{
		public void page(StartLayout.Host h)
		{
			// Every themed list page goes through ThemeList with the current view's filtered
			// modules; only the title and subtitle differ per view.
			String base = Design.mood().base;
			List<Module> l = filtered(baseList());
			// Group pages pass their ordinal plus one as the nav index; other list views pass -1.
			int nav = view == View.GROUP ? group.ordinal() + 1 : -1;
			String title, sub;
			switch(view)
			{
				case FAV:
					title = L("Favoriten");
					sub = Lang.tr(l.size() + " markierte Module", l.size() + " starred modules");
					break;
				case NEW:
					title = L("Neu");
					sub = L("Neu seit dem letzten Update");
					break;
				case GROUP:
					title = StartLayouts.title(group.ordinal());
					sub = Lang.tr(l.size() + " Module · Klick: Einstellungen · Rechtsklick: umschalten",
						l.size() + " modules · click: settings · right-click: toggle");
					break;
				default:
					title = L("Suche");
					// Search subtitle quotes the query, with an underscore as caret while focused.
					sub = "„" + search + (searchFocus ? "_" : "") + "“ · "
						+ Lang.tr(l.size() + " Treffer", l.size() + " results");
					break;
			}
			ThemeList.page(h, base, l, nav, title, sub);
		}

		@Override public void preview(Design.Mood m, float x, float y, float w, float h) {}
	};

	/** Themes, deren Layout einen Fehler warf – sie nutzen das Standard-Layout. */
	private static final Set<String> BROKEN_LAYOUTS = new HashSet<>();

	/**
	 * The single Ascy widget shared with its menu instance; its brain also reacts to the Konami
	 * code below.
	 */
	static final AscyWidget ASCY = AscyWidget.MENU;

	/** Konami-Code: ↑ ↑ ↓ ↓ ← → ← → B A */
	private static final int[] KONAMI =
	{ Keyboard.KEY_UP, Keyboard.KEY_UP, Keyboard.KEY_DOWN, Keyboard.KEY_DOWN, Keyboard.KEY_LEFT, Keyboard.KEY_RIGHT,
	  Keyboard.KEY_LEFT, Keyboard.KEY_RIGHT, Keyboard.KEY_B, Keyboard.KEY_A };
	/**
	 * How many keys of the Konami sequence have matched so far.
	 */
	private int konami;

	/** Theme-Seite der aktuellen Ansicht; null = normale Menüfläche. */
	private StartLayout themePage()
	{
		// A theme page appears only outside the column browser, with no details open or fading,
		// and when a layout exists that has not failed before.
		if(columnActive()) return null;
		if(panel.isOpen() || panelT >= 0.01f) return null;
		if(StartLayouts.current() == null || BROKEN_LAYOUTS.contains(Design.mood().name)) return null;
		switch(view)
		{
			case FAV: case NEW: case GROUP: case SEARCH: return listPage;
			case START: return StartLayouts.current();
			default: return null; // Design-Seite
		}
	}

	// =========================== Startseite ===========================

	private float startView(float x, float y, float w)
	{
		// Seasonal banners report their height, which pushes the tiles down.
		y += HalloweenDeco.banner(x, y, w, s -> tooltip = s);
		y += EventDeco.banner(x, y, w, s -> tooltip = s);
		// Setup und Schnellschalter nebeneinander, wenn die Breite reicht
		int cols = w >= 616 ? 2 : 1;
		float tileW = (w - 16 * (cols - 1)) / cols;
		float h1 = setupHeight(), h2 = quickHeight(tileW);
		float rowH = cols == 2 ? Math.max(h1, h2) : 0;
		setupTile(x, y, tileW, cols == 2 ? rowH : h1);
		if(cols == 2)
		{
			quickTile(x + tileW + 16, y, tileW, rowH);
			y += rowH + 20;
		}
		else
		{
			y += h1 + 16;
			quickTile(x, y, tileW, h2);
			y += h2 + 20;
		}
		return favoritesView(x, y, w);
	}

	/** Favoriten plus bis zu sechs zuletzt benutzte Module */
	private float favoritesView(float x, float y, float w)
	{
		UiFont.draw(L("Favoriten & zuletzt benutzt"), x, y, 20, true, MenuTheme.TEXT);
		String link = L("Alle Favoriten") + " ›";
		float lw = UiFont.width(link, 14, true);
		boolean lh = Ui.over(x + w - lw, y, lw, 24);
		UiFont.draw(link, x + w - lw, y + 4, 14, true, lh ? MenuTheme.soft : MenuTheme.ACC_TEXT);
		Ui.hit(x + w - lw, y, lw, 24, () -> setView(View.FAV));
		y += UiFont.lineHeight(20) + 14;

		// Favourites come first; up to six recently used modules not already there are added from
		// the twelve most recent, all in order.
		Set<Module> set = new LinkedHashSet<>(MenuModel.favorites());
		int added = 0;
		for(Module m : MenuModel.recent(12))
			if(added < 6 && set.add(m)) added++;
		// The current filter also applies here; an empty result shows the empty-state box.
		List<Module> list = filtered(new ArrayList<>(set));
		if(list.isEmpty()) return empty(x, y, w);
		return grid(list, x, y, w, cy, cy + ch);
	}

	private float setupHeight()
	{
		// Matches setupTile: 144 units for the heading and big number, 30 per group row, 24 bottom
		// padding.
		return 144 + MenuModel.Group.values().length * 30 + 24;
	}

	/** Hintergrund einer Startseiten-Kachel */
	private void tileBox(float x, float y, float w, float h)
	{
		// Without soft cards, the plain surface is drawn; otherwise glass or a solid fill with a
		// border.
		if(!Ui.softCards())
		{
			Ui.surface(x, y, w, h, 22, 0, 0);
			return;
		}
		if(glass())
		{
			Gfx.glass(x, y, w, h, 22, BlurPipeline.fb10());
			Gfx.rect(x, y, w, h, 22, MenuTheme.alpha(MenuTheme.bg1, glassAlpha(0.6f)));
		}
		else Gfx.rect(x, y, w, h, 22, MenuTheme.bg1);
		Gfx.border(x, y, w, h, 22, 1, MenuTheme.line);
	}

	/** „Dein Setup": aktive Module gesamt und je Gruppe als Balken */
	private void setupTile(float x, float y, float w, float h)
	{
		tileBox(x, y, w, h);
		float px = x + 24, pw = w - 48, yy = y + 24;
		Ui.eyebrow(L("Dein Setup"), px, yy, MenuTheme.muted);
		yy += 18;

		List<Module> all = listedModules();
		String n = String.valueOf(MenuModel.countActive(all));
		UiFont.draw(n, px, yy, 84, true, MenuTheme.acc, MenuTheme.acc2, true);
		float nw = UiFont.width(n, 84, true, true);
		UiFont.draw(L("von") + " " + MenuModel.countToggleable(all) + " " + L("Modulen aktiv"), px + nw + 14,
		            yy + 58, 17, false, MenuTheme.DESC);
		yy += 102;

		// Beschriftungsspalte so breit wie der längste Gruppenname
		float labelW = 130;
		for(MenuModel.Group g : MenuModel.Group.values())
			labelW = Math.max(labelW, UiFont.width(L(g.title), 14, false) + 16);

		for(MenuModel.Group g : MenuModel.Group.values())
		{
			List<Module> l = MenuModel.modules(g, null);
			int a = MenuModel.countActive(l);
			// At least 1 to avoid dividing by zero; e.g. 3 of 6 toggleable gives a bar filled to
			// 0.5.
			int tot = Math.max(1, MenuModel.countToggleable(l));
			boolean hov = Ui.over(px, yy, pw, 26);
			UiFont.draw(L(g.title), px, yy + (26 - UiFont.lineHeight(14)) / 2f, 14, false,
			            hov ? MenuTheme.soft : MenuTheme.TEXT);

			// Bars fill the space after the label column and leave 48 units for the count, but are
			// never narrower than 20.
			float bx = px + labelW, bw = Math.max(20, pw - labelW - 48);
			float f = Ui.anim("bar" + g, (float) a / tot, 10);
			Gfx.rect(bx, yy + 9, bw, 8, 4, MenuTheme.bg0);
			if(f > 0.001f)
				Gfx.rect(bx, yy + 9, Math.max(8, bw * f), 8, 4, MenuTheme.acc, MenuTheme.acc2, 2);

			String cnt = a + "/" + MenuModel.countToggleable(l);
			UiFont.draw(cnt, px + pw - UiFont.width(cnt, 13, true, true),
			            yy + (26 - UiFont.lineHeight(13)) / 2f, 13, true, hov ? MenuTheme.soft : MenuTheme.muted,
			            true);
			Ui.hit(px, yy, pw, 26, () -> openGroup(g));
			yy += 30;
		}
	}

	private static int quickCols(float w)
	{
		// Columns of at least 120 units with 10-unit gaps; e.g. w 400 gives (400 − 48 + 10) / 130
		// = 2.
		return Math.max(1, (int) ((w - 48 + 10) / 130));
	}

	private float quickHeight(float w)
	{
		int n = quickModules().size();
		int cols = quickCols(w);
		int rows = (n + cols - 1) / cols;
		// Example: 8 modules in 2 columns give 4 rows, 56 + 448 + 30 + 24 = 558 units.
		return 56 + rows * 112 + Math.max(0, rows - 1) * 10 + 24;
	}

	/** vorhandene, umschaltbare Module aus QUICK */
	private static List<Module> quickModules()
	{
		// Ids not registered or not toggleable are skipped, so the tile shrinks instead of showing
		// gaps.
		List<Module> out = new ArrayList<>();
		for(String id : QUICK)
		{
			Module m = ModuleManager.byId(id);
			if(m != null && m.isToggleable()) out.add(m);
		}
		return out;
	}

	/** Schnellschalter: Klick schaltet um, Rechtsklick öffnet die Details */
	private void quickTile(float x, float y, float w, float h)
	{
		tileBox(x, y, w, h);
		float px = x + 24, pw = w - 48, yy = y + 24;
		Ui.eyebrow(L("Schnellschalter"), px, yy, MenuTheme.muted);
		String r = L("Ein Klick zum Umschalten");
		UiFont.draw(r, px + pw - UiFont.width(r, 13, false), yy - 1, 13, false, MenuTheme.muted);
		yy += 32;

		List<Module> qs = quickModules();
		int cols = quickCols(w);
		float tw = (pw - 10 * (cols - 1)) / cols;
		for(int i = 0; i < qs.size(); i++)
		{
			Module m = qs.get(i);
			// Tiles step 122 units per row: 112 tall plus a 10-unit gap.
			float tx = px + (i % cols) * (tw + 10), ty = yy + i / cols * 122;
			boolean on = m.isEnabled();
			boolean hov = Ui.over(tx, ty, tw, 112);
			boolean press = hov && Mouse.isButtonDown(0);
			// Pressed tiles sink 1 unit; hovered ones rise 2.
			float lift = Ui.anim("qh" + m.id, press ? -1 : hov ? 2 : 0, 21);
			float t = Ui.anim("qon" + m.id, on ? 1 : 0, 15);
			float yy2 = ty - lift;

			if(t > 0.01f) Gfx.shadow(tx, yy2, tw, 112, 18, 30, 10, MenuTheme.fade(MenuTheme.glow, t));
			Gfx.rect(tx, yy2, tw, 112, 18, MenuTheme.bg0);
			if(t > 0.01f)
			{
				float old = Gfx.alpha; Gfx.alpha = old * t;
				Gfx.rect(tx, yy2, tw, 112, 18, MenuTheme.acc, MenuTheme.acc2, 1);
				Gfx.alpha = old;
			}
			Gfx.border(tx, yy2, tw, 112, 18, 1, MenuTheme.mix(MenuTheme.line, MenuTheme.acc, t));

			int onc = MenuTheme.mix(MenuTheme.TEXT, MenuTheme.ON_ACC, t);
			Ui.icon(MenuModel.group(m).icon, tx + 14, yy2 + 14, 22, MenuTheme.mix(0xFFFFFFFF, MenuTheme.ON_ACC, t));
			String st = on ? L("AN") : L("AUS");
			UiFont.draw(st, tx + tw - 14 - UiFont.width(st, 11, true), yy2 + 16, 11, true,
			            on ? onc : MenuTheme.muted);

			// Name unten in der Kachel
			List<String> nl = UiFont.wrap(L(m.name), 15, true, tw - 28);
			float ny = yy2 + 112 - 14 - nl.size() * UiFont.lineHeight(15);
			for(String l : nl)
			{
				UiFont.drawFit(l, tx + 14, ny, 15, true, onc, tw - 28);
				ny += UiFont.lineHeight(15);
			}

			// Here left click toggles and right click opens details, the reverse of the module
			// cards.
			Ui.Hit hh = Ui.hit(tx, ty, tw, 112, () -> { m.toggle(); MenuModel.touch(m); });
			hh.right = () -> openPanel(m);
		}
	}

	/** Tooltip an der Maus, mit optionaler Zusatzzeile */
	private void drawTooltip(String s, String extra)
	{
		boolean hasExtra = extra != null && !extra.isEmpty();
		float w = Math.max(UiFont.width(s, 13, false), hasExtra ? UiFont.width(extra, 11, false) : 0) + 20;
		float h = 30 + (hasExtra ? 14 : 0);
		// The tooltip sits beside the mouse but is pushed back inside the screen with a 6-unit
		// margin.
		float x = Math.min(W - w - 6, Ui.mx + 14), y = Math.min(H - h - 6, Ui.my + 16);
		Gfx.rect(x, y, w, h, 10, MenuTheme.bg2);
		Gfx.border(x, y, w, h, 10, 1, MenuTheme.line);
		UiFont.draw(s, x + 10, y + (30 - UiFont.lineHeight(13)) / 2f, 13, false, MenuTheme.TEXT);
		if(hasExtra) UiFont.draw(extra, x + 10, y + 30, 11, false, MenuTheme.muted);
	}

	/** Mausposition des aktuellen Ereignisses in Menü-Einheiten */
	private float eventX()
	{
		// Uses the event's own coordinates, not the current mouse, so a queued click maps to where
		// it happened; the scale factor is recomputed each call.
		return Mouse.getEventX() / (gpd * new ScaledResolution(field_146297_k).func_78325_e());
	}

	private float eventY()
	{
		return (field_146297_k.field_71440_d - Mouse.getEventY() - 1)
				/ (gpd * new ScaledResolution(field_146297_k).func_78325_e());
	}

	@Override
	protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException
	{
		// Groups all settings changes made by this click into one history entry.
		SettingsHistory.begin();
		try
		{
			// The settings panel consumes clicks first; only unconsumed clicks reach the menu.
			if(panel.mouse(button)) return;
			comfortClick(mouseX, mouseY, button);
		}
		finally
		{
			SettingsHistory.end();
		}
	}

	private void comfortClick(int mouseX, int mouseY, int button) throws IOException
	{
		// Clicks during the closing fade are ignored.
		if(closingAt >= 0) return;
		float x = eventX(), y = eventY();
		// Logo gag, collectible and Ascy come before the regular hits; a right click on Ascy opens
		// its own screen.
		if(button == 0 && GagEffects.clickLogo(x, y)) return;
		if(button == 0 && EasterMenu.click(x, y, W, H)) return;
		if(button == 0 && showAscy() && ASCY.press(x, y)) return;
		if(button == 1 && showAscy() && ASCY.over(x, y))
		{
			field_146297_k.func_147108_a(new AscyScreen(this));
			return;
		}
		Ui.pressed(x, y);
		Ui.Hit h = Ui.top(x, y);
		// Klick außerhalb eines Textfelds nimmt den Fokus
		if(h == null || !h.field)
		{
			searchFocus = false;
			panel.focus = null;
			detail.searchFocus = false;
		}
		if(h == null) return;
		if(button == 0)
		{
			if(h.drag != null)
			{
				// A drag opens a settings gesture that stays open until the mouse is released.
				SettingsHistory.startGesture();
				dragging = h;
				// The fraction across the hit; e.g. x 150 on a hit at 100 with width 200 gives
				// 0.25, and the width is at least 1.
				h.drag.drag((x - h.x) / Math.max(1, h.w));
			}
			else if(h.left != null) UiSound.clickAround(h.left);
		}
		else if(button == 1 && h.right != null) h.right.run();
	}

	/** Sprechblase von Ascy, Wörter umgebrochen auf höchstens 230 breit */
	private void ascyBubble(float ax, float ay, float sz)
	{
		float a = ASCY.brain.bubbleAlpha();
		String text = ASCY.brain.bubble();
		// Nothing is drawn when nearly transparent or without text.
		if(a <= 0.01f || text.isEmpty()) return;

		float maxW = 230, size = 13;
		List<String> lines = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		// Greedy wrap at 230 units; a single word wider than that gets its own line and is not
		// split.
		for(String word : text.split(" "))
		{
			String next = cur.length() == 0 ? word : cur + " " + word;
			if(UiFont.width(next, size, false) > maxW && cur.length() > 0)
			{
				lines.add(cur.toString());
				cur = new StringBuilder(word);
			}
			else cur = new StringBuilder(next);
		}
		lines.add(cur.toString());

		float w = 0;
		for(String l : lines) w = Math.max(w, UiFont.width(l, size, false));
		w += 24;
		float lh = UiFont.lineHeight(size);
		float h = lines.size() * lh + 16;
		// The bubble sits above and left of Ascy, with its tail pointing down at the figure.
		float bx = ax - sz * 0.35f - w, by = ay - sz * 0.35f - h;

		float old = Gfx.alpha; Gfx.alpha = old * a;
		int fill = MenuTheme.mix(MenuTheme.bg2, 0xFFFFFFFF, 0.06f);
		Gfx.shadow(bx, by, w, h, 14, 18, 6, MenuTheme.alpha(0, 110));
		Gfx.rect(bx, by, w, h, 14, fill);
		Gfx.border(bx, by, w, h, 14, 1, MenuTheme.alpha(MenuTheme.acc, 120));
		// Zipfel unten rechts
		Gfx.quad(bx + w - 30, by + h - 1, fill, bx + w - 14, by + h - 1, fill,
		         bx + w - 6, by + h + 12, fill, bx + w - 6, by + h + 12, fill);
		for(int i = 0; i < lines.size(); i++)
			UiFont.draw(lines.get(i), bx + 12, by + 8 + i * lh, size, false, MenuTheme.TEXT);
		Gfx.alpha = old;
	}

	/** Ascy nur auf der normalen Menüfläche (oder auf dem leeren Kaffee-Theme), ohne offene Details */
	private boolean showAscy()
	{
		// Ascy appears only on the normal shell with no details open or fading, outside the column
		// browser and not while closing; the only themed page allowed is the empty coffee theme.
		return !columnActive() && AscyModule.inMenu()
				&& (themePage() == null || GagEffects.coffeeEmpty() && "Kaffee".equals(Design.mood().base))
				&& !panel.isOpen() && panelT < 0.01f && closingAt < 0;
	}

	@Override
	protected void func_146273_a(int mouseX, int mouseY, int button, long time)
	{
		SettingsHistory.begin();
		try
		{
			comfortDrag(mouseX, mouseY, button, time);
		}
		finally
		{
			SettingsHistory.end();
		}
	}

	private void comfortDrag(int mouseX, int mouseY, int button, long time)
	{
		// Dragging Ascy takes priority over any slider drag.
		if(ASCY.dragging())
		{
			ASCY.drag(eventX(), eventY());
			return;
		}
		if(dragging != null)
			dragging.drag.drag((eventX() - dragging.x) / Math.max(1, dragging.w));
	}

	@Override
	protected void func_146286_b(int mouseX, int mouseY, int state)
	{
		SettingsHistory.begin();
		try
		{
			comfortRelease(mouseX, mouseY, state);
		}
		finally
		{
			SettingsHistory.end();
			// Ends the gesture after the history scope, so the whole drag counts as one undo step.
			SettingsHistory.finishGesture();
		}
	}

	private void comfortRelease(int mouseX, int mouseY, int state)
	{
		if(ASCY.dragging()) ASCY.release();
		dragging = null;
	}

	@Override
	public void func_146274_d() throws IOException
	{
		// The base class runs first so click handling stays intact; only the wheel is handled
		// here.
		super.func_146274_d();
		int wheel = Mouse.getEventDWheel();
		if(wheel == 0) return;
		float x = eventX();
		// The wheel goes to the first match: column browser, detail overlay, themed page, rail
		// when the mouse is over it, else the content; one notch of 120 moves the content by 60.
		if(columnActive() && !fullBrowserDetails) browser.scroll(wheel, x, eventY());
		else if(panel.isOpen()) detail.scroll(wheel, x);
		else if(themePage() != null) ThemeList.wheel(wheel);
		else if(!navTop() && x < cx + 88)
			railTarget = Math.max(0, Math.min(Math.max(0, railH - ch), railTarget - wheel * 0.4f));
		else
			scrollTarget = Math.max(0, Math.min(Math.max(0, contentH - viewH), scrollTarget - wheel * 0.5f));
	}

	@Override
	protected void func_73869_a(char c, int code) throws IOException
	{
		SettingsHistory.begin();
		try
		{
			// Strg+Z außerhalb von Textfeldern: Einstellungsänderung rückgängig
			if(GuiScreen.func_146271_m() && code == Keyboard.KEY_Z && panel.capturing == null && panel.focus == null
					&& !searchFocus && !detail.searchFocus)
			{
				SettingsHistory.undoAndSave();
				return;
			}
			comfortKey(c, code);
		}
		finally
		{
			SettingsHistory.end();
		}
	}

	private void comfortKey(char c, int code) throws IOException
	{
		if(closingAt >= 0) return;
		EasterMenu.noteInput();
		// A wrong key resets the count, unless it is the first key of the sequence; e.g. a third
		// up-arrow restarts at 1.
		konami = code == KONAMI[konami] ? konami + 1 : code == KONAMI[0] ? 1 : 0;
		if(konami == KONAMI.length)
		{
			konami = 0;
			Erfolge.report("konami", 1.0);
			AscyWidget.MENU.brain.react("easter_egg");
		}
		// Key handling goes in order: settings panel, palette shortcut, detail overlay, Escape,
		// Ctrl+F, Tab, arrows, then typing.
		if(panel.key(c, code)) return;
		if(WorkflowShortcuts.paletteChord(code))
		{
			field_146297_k.func_147108_a(new ActionPaletteScreen(this));
			return;
		}
		if(panel.isOpen() && (!columnActive() || fullBrowserDetails) && detail.key(c, code)) return;
		if(code == Keyboard.KEY_ESCAPE)
		{
			escape();
			return;
		}
		if(GuiScreen.func_146271_m() && code == Keyboard.KEY_F) // Strg+F
		{
			searchFocus = true;
			return;
		}
		if(code == Keyboard.KEY_TAB) // Fokus weiterreichen
		{
			searchFocus = false;
			// Shift+Tab moves backwards; the mouse position is stored so small movements keep
			// keyboard mode.
			Ui.focusTab(GuiScreen.func_146272_n());
			mouseAtKey();
			return;
		}

		int dx = code == Keyboard.KEY_LEFT ? -1 : code == Keyboard.KEY_RIGHT ? 1 : 0;
		int dy = code == Keyboard.KEY_UP ? -1 : code == Keyboard.KEY_DOWN ? 1 : 0;
		if(dx == 0 && dy == 0)
		{
			// Enter/Leertaste löst das fokussierte Element aus
			if((code == Keyboard.KEY_RETURN || code == Keyboard.KEY_NUMPADENTER || code == Keyboard.KEY_SPACE) && Ui.keyNav && !searchFocus)
			{
				Ui.Hit h = Ui.focused();
				if(h != null && h.left != null)
				{
					Ui.pressed(h.x + h.w / 2f, h.y + h.h / 2f);
					UiSound.clickAround(h.left);
				}
				return;
			}
			if(searchFocus)
			{
				// Backspace removes one character; with Ctrl it clears the whole query.
				if(code == Keyboard.KEY_BACK) // mit Strg alles
				{
					if(!search.isEmpty())
						setSearch(GuiScreen.func_146271_m() ? "" : search.substring(0, search.length() - 1));
					return;
				}
				if(code != Keyboard.KEY_RETURN && code != Keyboard.KEY_NUMPADENTER)
				{
					if(GuiScreen.func_175279_e(code))
					{
						// Pasted text has its line breaks removed before it is appended.
						typed(GuiScreen.func_146277_j().replaceAll("[\\r\\n]", ""));
						return;
					}
					if(c >= ' ' && c != '\u007f') typed(String.valueOf(c));
					return;
				}
				// Enter: ersten Treffer öffnen, Einstellungen vor Modulen
				if(columnActive())
				{
					List<Module> results = browser.results();
					MenuModel.SettingHit hit = browser.firstSetting();
					if(hit != null) openSetting(hit);
					else if(!results.isEmpty()) columnOpen(results.get(0));
					return;
				}
				List<MenuModel.SettingHit> settings = MenuModel.searchSettings(search, Integer.MAX_VALUE);
				if(!settings.isEmpty()) openSetting(settings.get(0));
				else
				{
					List<Module> modules = searchResults();
					if(!modules.isEmpty()) openPanel(modules.get(0));
				}
				return;
			}
			// einfach lostippen startet die Suche
			if(c > ' ' && c != '\u007f' && !GuiScreen.func_146271_m())
			{
				searchFocus = true;
				typed(String.valueOf(c));
			}
			return;
		}

		// Pfeiltasten: Fokus bewegen, sonst senkrecht scrollen
		if(!Ui.focusMove(dx, dy) && dy != 0)
		{
			if(panel.isOpen())
			{
				if(columnActive() && !fullBrowserDetails) browser.scroll(dy > 0 ? -120 : 120, cx + cw, cy + ch / 2f);
				else detail.scroll(dy > 0 ? -280 : 280, cx + cw);
			}
			else if(columnActive()) browser.scroll(dy > 0 ? -120 : 120, Ui.mx, Ui.my);
			else scrollTarget = Math.max(0, Math.min(Math.max(0, contentH - viewH), scrollTarget + dy * 140));
		}
		// Every arrow press turns on keyboard mode and records the mouse position.
		Ui.keyNav = true;
		mouseAtKey();
	}

	/** Mausposition beim letzten Tastendruck; -1 = noch keiner */
	private float keyMx = -1f, keyMy = -1f;

	private void mouseAtKey()
	{
		keyMx = Ui.mx;
		keyMy = Ui.my;
	}

	/** Text an die Suche anhängen (höchstens 40 Zeichen); schließt offene Details. */
	private void typed(String s)
	{
		// Typing closes open details so the search results become visible.
		if(panel.isOpen())
		{
			panel.close();
			fullBrowserDetails = false;
		}
		// A text that would push the query past 40 characters is dropped whole, e.g. 35 + 10 adds
		// nothing.
		if(search.length() + s.length() <= 40) setSearch(search + s);
	}

	/** Menü nach gewähltem Layout: nur Layout 2 nutzt dieses Menü. */
	public static GuiScreen create()
	{
		// Any layout other than index 2 gets the ClickGui; this menu always starts in BROWSE.
		if(ClientModule.MENU_LAYOUT.index() != 2) return new ClickGui();
		view = View.BROWSE;
		return new ModMenu();
	}

	/** Spaltenansicht aktiv (auch in einer Suche, die aus ihr gestartet wurde) */
	private boolean columnActive()
	{
		// True in BROWSE, or in a search whose previous view was BROWSE.
		return view == View.BROWSE || view == View.SEARCH && prevView == View.BROWSE;
	}

	/**
	 * Callbacks for the column browser, which uses the menu's search field, query, tooltip and
	 * navigation.
	 */
	String columnQuery() { return search; }

	void columnSearch(float x, float y, float w) { searchField(x, y, w); }

	void columnTooltip(String value) { tooltip = value; }

	void columnClearSearch()
	{
		clearSearch();
		setView(View.BROWSE);
		fullBrowserDetails = false;
	}

	void columnOpen(Module module)
	{
		// Cleared before opening because openPanel sets full details; the column browser shows the
		// panel beside its list instead.
		fullBrowserDetails = false;
		openPanel(module);
		searchFocus = false;
	}

	void columnFullDetails() { fullBrowserDetails = true; }

	void columnHome()
	{
		clearSearch();
		panel.close();
		fullBrowserDetails = false;
		setView(View.START);
	}

	/** Spaltenansicht auf ein Modul, optional mit offenen Einstellungen. */
	public static ModMenu debugBrowser(String moduleId, boolean settings)
	{
		// openedAt is set one second back, so the opening animation has already finished; view is
		// static, so this changes every menu instance.
		ModMenu screen = new ModMenu();
		view = View.BROWSE;
		screen.openedAt = System.currentTimeMillis() - 1000;
		screen.viewAt = screen.openedAt;
		Module module = ModuleManager.byId(moduleId);
		if(module != null)
		{
			screen.browser.locate(module);
			if(settings) screen.columnOpen(module);
		}
		return screen;
	}

	public static GuiScreen forTraining(String id, GuiScreen back)
	{
		// Both entry points return the plain menu for other layouts and otherwise a browser opened
		// on the module, returning to back when closed.
		if(ClientModule.MENU_LAYOUT.index() != 2) return create();
		ModMenu m = debugBrowser(id, true);
		m.back = back;
		return m;
	}

	public static GuiScreen forModuleFrom(String id, GuiScreen back)
	{
		if(ClientModule.MENU_LAYOUT.index() != 2) return create();
		ModMenu m = debugBrowser(id, true);
		m.back = back;
		return m;
	}

	public static GuiScreen forModule(String id)
	{
		return ClientModule.MENU_LAYOUT.index() == 2 ? debugBrowser(id, true) : create();
	}

	public static GuiScreen forSetting(MenuModel.SettingHit hit, GuiScreen back)
	{
		ModMenu screen = new ModMenu();
		// View is set to BROWSE before openSetting, so columnActive is true and the full details
		// open.
		view = View.BROWSE;
		screen.back = back;
		screen.openSetting(hit);
		return screen;
	}

	public static GuiScreen forModuleSection(String id, String sectionId, GuiScreen back)
	{
		return forModuleSection(id, sectionId, null, back);
	}

	/** Modul öffnen, den Reiter des Abschnitts wählen und optional eine Einstellung fokussieren. */
	public static GuiScreen forModuleSection(String id, String sectionId, String settingId, GuiScreen back)
	{
		// The section's tab is found by its SectionSetting id and chosen by name; the optional
		// setting is then focused in the detail view.
		GuiScreen screen = forModuleFrom(id, back);
		Module module = ModuleManager.byId(id);
		if(screen instanceof ModMenu && module != null)
		{
			for(Setting<?> setting : module.settings())
			{
				if(setting instanceof SectionSetting && setting.id.equals(sectionId))
				{
					SettingTabs.choose(module, setting.name);
					((ModMenu) screen).fullBrowserDetails = true;
					break;
				}
			}
		}
		if(screen instanceof ModMenu && module != null && settingId != null)
		{
			for(Setting<?> setting : module.settings())
			{
				if(setting.id.equals(settingId))
				{
					((ModMenu) screen).detail.focus(setting);
					break;
				}
			}
		}
		return screen;
	}

	public static void debugKey(int code)
	{
		// Sends a key press to the menu when it is the current screen; the zero char makes typing
		// checks ignore it.
		GuiScreen s = Minecraft.func_71410_x().field_71462_r;
		if(s instanceof ModMenu)
		{
			try { ((ModMenu) s).func_73869_a('\0', code); }
			catch(IOException e) {}
		}
	}

	public static void debugScrollBy(float dy)
	{
		GuiScreen s = Minecraft.func_71410_x().field_71462_r;
		if(s instanceof ModMenu)
		{
			ModMenu m = (ModMenu) s;
			// Only the upper bound is clamped, and the scroll jumps without easing.
			m.scrollTarget = Math.min(m.scrollTarget + dy, Math.max(0, m.contentH - m.viewH));
			m.scroll = m.scrollTarget;
		}
	}

	public static void debugOpenFirstSetting()
	{
		GuiScreen s = Minecraft.func_71410_x().field_71462_r;
		if(s instanceof ModMenu)
		{
			// At most six settings are searched, and only the first is opened.
			List<MenuModel.SettingHit> h = MenuModel.searchSettings(((ModMenu) s).search, 6);
			if(!h.isEmpty()) ((ModMenu) s).openSetting(h.get(0));
		}
	}

	public static void debugTab(String moduleId, String tab)
	{
		Module m = ModuleManager.byId(moduleId);
		if(m != null) SettingTabs.choose(m, tab);
	}

	/** Übersicht der Reiter aller Module */
	public static String debugTabs()
	{
		// One line per module with its tab keys and counts; "Alle" shows an empty count.
		StringBuilder sb = new StringBuilder();
		int withTabs = 0, total = 0;
		for(Module m : ModuleManager.all())
		{
			List<SettingTabs.Tab> tabs = SettingTabs.of(m);
			total++;
			if(tabs.size() > 1) withTabs++;
			sb.append('\n').append(m.id).append(':');
			for(SettingTabs.Tab t : tabs)
				sb.append(' ').append(t.key).append('(').append(t.key.equals("Alle") ? "" : String.valueOf(t.count()))
				  .append(')');
		}
		return total + " Module, " + withTabs + " mit Reitern" + sb;
	}

	public static ModMenu debugDesign(int section)
	{
		// The requested design section is jumped to once the page has been measured.
		ModMenu m = debug("design", 0, null, null);
		m.pendingSection = section;
		return m;
	}

	/** Menü in einem bestimmten Zustand (Ansicht, Gruppe, Suche, offenes Modul). */
	public static ModMenu debug(String v, int groupIdx, String query, String panelModule)
	{
		ModMenu m = new ModMenu();
		m.openedAt = System.currentTimeMillis() - 1000;
		m.viewAt = m.openedAt;
		// Unknown view names fall back to START; the group index is clamped into range.
		view = "group".equals(v) ? View.GROUP : "design".equals(v) ? View.DESIGN : View.START;
		group = MenuModel.Group.values()[Math.max(0, Math.min(MenuModel.Group.values().length - 1, groupIdx))];
		tab = 0;
		filter = 0;
		// A non-empty query puts the menu in SEARCH and stores the requested view as the one to
		// return to.
		if(query != null && !query.isEmpty())
		{
			m.prevView = view;
			m.search = query;
			view = View.SEARCH;
		}
		if(panelModule != null)
		{
			Module pm = ModuleManager.byId(panelModule);
			if(pm != null) m.openPanel(pm);
		}
		return m;
	}
}
