/*
 * Draws the client's module menu as one centered card in either of two layouts, chosen by
 * MENU_LAYOUT through v4(): a classic layout with a header, a scrollable tab strip and expandable
 * module rows, or a window layout with a sidebar, a card grid and a sliding settings panel for one
 * module. Each call of func_73863_a draws everything in virtual, zoom-scaled coordinates and
 * records click rectangles through hit/addHit into building, then publishes that list as hits in
 * its finally block. The click, drag, wheel and key handlers test against the hits of the last
 * frame, searching newest first, so controls drawn later sit on top. Static fields (lastView,
 * lastView4, lastFilter, EXPANDED, panelId, particles) carry state across screen instances, while
 * instance fields hold search text, keyboard focus, key listening, slider dragging, tooltip timing
 * and scroll targets. Every input handler wraps its work in SettingsHistory begin/end, so setting
 * changes made here can be undone.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.NewModules;
import de.dranetor.client.core.SettingsHistory;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.core.WorkflowShortcuts;
import de.dranetor.client.gui.menu.MenuModel;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.Changelog;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.module.general.SoundPacks;
import de.dranetor.client.setting.BlacklistSetting;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ColorSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ChatAllowedCharacters;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Das Hauptmenü des Clients: eine zentrierte Karte mit Modulen, Suche und Filtern.
 * Farben und Formen zieht das Menü aus {@link ClientModule} und {@link Theme}.
 */
public final class ClickGui extends GuiScreen {

    // --- Ansichten & Layout ----------------------------------------------------

    private static final int VIEW_ALL = -1;
    /**
     * View ids share one int range with Category ordinals: 0 and up index Category.values(), and
     * the negative constants are fixed pseudo-views, which is why the code tests view >= 0 to mean
     * a category view.
     */
    private static final int VIEW_FAV = -2;
    private static final int VIEW_NEW = -3;
    /** Startseite im Fenster-Menü. Keine Kategorie – darum negativ wie VIEW_FAV. */
    private static final int VIEW_HOME = -4;

    /** Farbe für neue Module. */
    private static final int NEW_COLOR = 0xFF22C55E;
    /**
     * The indices of these labels are the values stored in filter: 0 shows everything, 1 only
     * enabled toggleable modules, 2 only disabled toggleable modules, and 3 limits the All view
     * without search to ESSENTIAL; blocks() applies them.
     */
    private static final String[] FILTERS = {"Alle", "An", "Aus", "Wichtig"};
    /** Module, die der Filter „Wichtig" in der Ansicht „Alle" zeigt. */
    private static final Set<String> ESSENTIAL = new HashSet<>(Arrays.asList(
        "tabstats", "statsoverlay", "flags", "killfeed", "roundsummary", "anticheat",
        "coach", "aicoach", "comboholder", "combattiming", "voidwarn", "buildlimit",
        "bedguard", "bedcompass", "trapalarm", "bedtags", "finaltargets", "teams",
        "keystrokes", "fps", "cps", "ping", "armor", "potions", "utilcount", "resources",
        "compass", "killfx", "hitmarker", "crosshair", "blockoutline", "togglesprint",
        "zoom", "fpsboost", "teamopacity", "hypixelsafe", "network", "lagnotice",
        "client", "profiles", "hudprofiles", "texturepacks", "jarvis", "cheatmemory", "ironhud"));
    /** Reihenfolge der Schnellfilter. */
    private static final int[] FILTER_ORDER = {3, 0, 1, 2};

    private static final int FAV_COLOR = 0xFFFACC15;
    /**
     * DANGER colors armed buttons, text fields whose draft is invalid, and the hovered remove icon
     * of blacklist entries.
     */
    private static final int DANGER = 0xFFF87171;

    /**
     * Heights in virtual pixels for the classic layout; ROW_H is the height of a collapsed module
     * row, to which settingsHeight is added while the row is expanded.
     */
    private static final float HEADER_H = 36f;
    private static final float TABS_H = 24f;
    private static final float FOOTER_H = 18f;
    private static final float ROW_H = 34f;
    private static final float ROW_GAP = 4f;
    private static final float PANEL_HEAD = 22f;

    // --- Zustand (überlebt das Öffnen/Schließen) ------------------------------

    private static int lastView = VIEW_ALL;
    /** Eigene zuletzt gezeigte Ansicht für das Fenster-Menü. */
    private static int lastView4 = VIEW_HOME;
    /**
     * Starts at filter index 3, so the All view of a first open shows only ESSENTIAL modules until
     * another filter is picked.
     */
    private static int lastFilter = 3;
    /**
     * Ids of modules whose settings are expanded in the classic layout; because the set is static,
     * expanded rows stay open when the menu is reopened.
     */
    private static final Set<String> EXPANDED = new HashSet<>();

    /**
     * Field initializer reads the stored view of whichever layout is active at construction;
     * func_146281_b writes the view back to the matching static when the screen closes.
     */
    private int view = v4() ? lastView4 : lastView;
    private int filter = lastFilter;

    private String search = "";
    /**
     * At most one input owns the keyboard: searchFocused, focused (a text setting being edited) or
     * listening (a key setting waiting for a key); comfortClick clears all three before
     * dispatching, and the clicked hit may set one again.
     */
    private boolean searchFocused;
    private TextSetting focused;
    private KeySetting listening;

    // --- Animation -------------------------------------------------------------

    private final Anim anim = new Anim();
    /** Zeitpunkt des Öffnens für die Einblend-Animation. */
    private long openTime;

    /**
     * Targets that anim eases toward each frame, scrollTarget for the module list and tabTarget
     * for the tab strip; contentHeight and tabOverflow are measured while drawing and used to
     * clamp those targets on the following frame.
     */
    private float scrollTarget;
    private float tabTarget;
    private float contentHeight;
    private float tabOverflow;

    /** Zeichen-Grenzen der Slider dieses Frames – die Hit-Rechtecke sind breiter als der Balken. */
    private final Map<SliderSetting, float[]> sliderGeom = new IdentityHashMap<>();

    // --- ziehen ----------------------------------------------------------------

    private SliderSetting dragSlider;
    /**
     * Left edge and width of the slider bar being dragged, taken from sliderGeom when the drag
     * starts, so applyDrag can turn the mouse x into a fraction of the bar.
     */
    private float dragX;
    private float dragW;
    /** Beginn des Ziehens. */
    private long dragStart;

    // --- Tooltip ---------------------------------------------------------------

    private Object tipKey;
    /**
     * shownTip and tipSince remember which object was hovered and since when; the comparison with
     * tipKey is by reference, and a change restarts the tooltip delay.
     */
    private Object shownTip;
    private String[] tipLines;
    private long tipSince;

    // --- Fensterlayout dieses Frames (virtuelle Koordinaten) -------------------

    private float wx, wy, ww, wh;
    /**
     * zoom maps screen pixels to virtual pixels; vw and vh are the screen size divided by zoom,
     * the space in which the whole layout is computed.
     */
    private float zoom = 1f;
    private float vw, vh;

    /**
     * The scrollable content rectangle of the current layout; drawPanel temporarily swaps in the
     * panel's settings area so inList and the visibility tests apply there, then restores it.
     */
    private float listX, listY, listW, listH;
    private float tabsY;

    // --- Hintergrund-Partikel --------------------------------------------------

    private static final Random RAND = new Random();
    /**
     * Shared by all instances and rebuilt in drawBackground when the particle count setting or the
     * screen size changes; each entry uses the six-value layout documented at newParticle.
     */
    private static float[][] particles;
    private static int particleW, particleH;
    /**
     * Time of the previous background update; drawBackground derives the frame delta dt from it to
     * move the particles.
     */
    private long lastFrame = System.nanoTime();

    // --- Klick-Bereiche --------------------------------------------------------

    /** Ein Klickbereich in virtuellen Koordinaten; links und rechts in EINEM Rechteck. */
    private static final class Hit {
        final float x, y, w, h;
        final Runnable left, right;
        /**
         * Only slider tracks set slider; a left click on such a hit starts a drag instead of
         * running left.
         */
        final SliderSetting slider;

        Hit(float x, float y, float w, float h, Runnable left, Runnable right, SliderSetting slider) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.left = left;
            this.right = right;
            this.slider = slider;
        }

        /**
         * Half-open test: a point on the right or bottom edge lies outside, so two rectangles that
         * touch never both contain it.
         */
        boolean contains(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** Eine Gruppe von Modulen, mit Titel (Kategorie) oder ohne. */
    private static final class Block {
        /**
         * A null title marks an untitled block that holds a single module; blockHeight and
         * drawBlock then skip the header, the frame and the inset.
         */
        final String title;
        final String icon;
        final int color;
        final List<Module> mods = new ArrayList<>();

        Block(String title, String icon, int color) {
            this.title = title;
            this.icon = icon;
            this.color = color;
        }
    }

    /**
     * Double buffer for click areas: drawing fills building, and only the finally block of the
     * frame copies it into hits, so the input handlers always test the rectangles of the last
     * frame as a whole.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> building = new ArrayList<>();
    /** Aktiver Zeichen-Bereich (virtuell) für Klick-Begrenzung; null = nicht begrenzen. */
    private float[] clip;

    // --- Hilfen ----------------------------------------------------------------

    private static int accent() {
        return Theme.accent();
    }

    private static int accent2() {
        // Second end of the accent gradients; with GRADIENT off it equals accent(), so switches
        // and slider bars are drawn in a single flat color.
        return ClientModule.GRADIENT.on() ? Theme.accent2() : Theme.accent();
    }

    /** Kategoriefarbe des Moduls, wenn Kategoriefarben an sind, sonst der Akzent. */
    private static int color(Module m) {
        return ClientModule.CAT_COLORS.on() ? m.category.color : accent();
    }

    /** Weiß mit der gegebenen Deckkraft. */
    private static int tint(int alpha) {
        return Render.withAlpha(0xFFFFFFFF, alpha);
    }

    /**
     * Abgerundete Karte aus Rahmen und Füllung; im Glas-Stil übernimmt
     * {@link Render#glass} das Zeichnen.
     */
    private static void box(float x, float y, float w, float h, float r, int border, int fill) {
        if (ClientModule.GLASS.on()) {
            Render.glass(x, y, w, h, r, fill);
            return;
        }
        // Outside the glass style the border is the full rounded shape and the fill is inset by
        // one pixel on each side with a radius one smaller, never below zero, which leaves a
        // one-pixel outline.
        Render.rounded(x, y, w, h, r, border);
        Render.rounded(x + 1f, y + 1f, w - 2f, h - 2f, Math.max(0f, r - 1f), fill);
    }

    private void hit(float x, float y, float w, float h, Runnable left, Runnable right) {
        addHit(x, y, w, h, left, right, null);
    }

    /** Klickbereich merken, auf den aktiven Zeichen-Bereich beschnitten. */
    private void addHit(float x, float y, float w, float h, Runnable left, Runnable right, SliderSetting slider) {
        // Intersects the rectangle with clip. Example: clip {10, 50, 100, 40} and a hit at y 80
        // with height 20 give y2 = min(100, 90) = 90, so the height becomes 10; a hit wholly
        // outside ends with w or h at or below zero and is dropped, so content scrolled out of
        // view can't be clicked.
        if (clip != null) {
            float x2 = Math.min(x + w, clip[0] + clip[2]);
            float y2 = Math.min(y + h, clip[1] + clip[3]);
            x = Math.max(x, clip[0]);
            y = Math.max(y, clip[1]);
            w = x2 - x;
            h = y2 - y;
            if (w <= 0 || h <= 0) return;
        }
        building.add(new Hit(x, y, w, h, left, right, slider));
    }

    /** Tooltip eines Moduls: Name, Beschreibung, kurze Fakten und Bedienung. */
    private String[] explain(Module m, String... extra) {
        List<String> l = new ArrayList<>();
        l.add("\u00a7l" + Lang.t(m.name));
        // The description is wrapped at 240 virtual pixels into at most six lines and cached under
        // a tip. prefix, which keeps it apart from card descriptions cached under the bare module
        // id.
        for (String s : wrap("tip." + m.id, Lang.t(m.description), 240, 6)) l.add("\u00a77" + s);
        // Facts are gathered separately and joined with middle dots on one gray line; when none
        // applies, that line is left out.
        List<String> facts = new ArrayList<>();
        if (!m.hudElements().isEmpty()) facts.add(Lang.t("Anzeige im HUD \u2013 im HUD-Editor verschieben"));
        KeySetting k = m.keybind();
        if (k != null && k.key() != 0) facts.add(Lang.t("Taste: ") + k.keyName());
        // Counts what visibleSettings returns, so hidden settings and dropped section headings are
        // not counted, while headings that are kept are.
        int settings = visibleSettings(m).size();
        if (settings > 0) facts.add(settings + Lang.t(settings == 1 ? " Einstellung" : " Einstellungen"));
        if (Arrays.asList("capes", "wings", "halo", "hats", "trail", "pets", "aura", "killfx", "backsword",
            "tail", "orbit", "footprints").contains(m.id)) {
            facts.add(Lang.t("nur f\u00fcr dich sichtbar"));
        }
        if (!facts.isEmpty()) l.add("\u00a78" + String.join(" \u00b7 ", facts));
        // Extra lines follow the facts; null entries are skipped, so callers can pass an optional
        // line directly.
        for (String e : extra) if (e != null) l.add(e);
        l.add(m.isToggleable() ? "\u00a78" + Lang.t("Klick: an/aus \u00b7 Rechtsklick: Einstellungen")
            : "\u00a78" + Lang.t("Klick: \u00f6ffnen"));
        return l.toArray(new String[0]);
    }

    /**
     * Only records the request; since later-drawn elements call it again, the last caller in a
     * frame wins, and func_73863_a decides after drawing whether the tooltip appears.
     */
    private void tip(Object key, String... lines) {
        tipKey = key;
        tipLines = Lang.t(lines);
    }

    /**
     * Same half-open rule as Hit.contains, for rectangles that are tested before or without
     * registering a hit.
     */
    private static boolean in(int mx, int my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private boolean inList(int mx, int my) {
        return in(mx, my, listX, listY, listW, listH);
    }

    // --- Setup -----------------------------------------------------------------

    /** Öffnet das Menü direkt in einer Ansicht mit den angegebenen Modulen aufgeklappt. */
    public static void debugOpen(int view, String... expand) {
        // Writes both stored views so the chosen view applies in either layout, closes any panel
        // and replaces the expanded set before the new screen reads these statics in its field
        // initializers.
        lastView = view;
        lastView4 = view;
        panelId = null;
        EXPANDED.clear();
        for (String e : expand) EXPANDED.add(e);
        Minecraft.func_71410_x().func_147108_a(new ClickGui());
    }

    /** Öffnet das Fenster-Menü in einer Ansicht mit dem Fenster des angegebenen Moduls. */
    public static void debugOpen4(int view, String panel) {
        // Unlike debugOpen, this leaves lastView and the expanded set untouched and only chooses
        // the window layout's view and panel.
        lastView4 = view;
        panelId = panel;
        Minecraft.func_71410_x().func_147108_a(new ClickGui());
    }

    @Override
    public void func_73866_w_() {
        // Enables key repeat for typing, makes sure module icons are loaded and starts the menu
        // blur that func_146281_b stops again.
        Keyboard.enableRepeatEvents(true);
        ModuleIcons.ensureLoaded();
        MenuBlur.start();

        // openTime is set only once per instance, so a repeated call of this method doesn't
        // restart the opening animation.
        if (openTime == 0) openTime = System.currentTimeMillis();

        // Text-Entwürfe bei jedem Öffnen aus dem gespeicherten Wert füllen.
        for (Module m : ModuleManager.all()) {
            for (Setting<?> s : m.settings()) {
                // Only persisted text settings are reset from their stored value, which drops any
                // draft left unsaved when the menu was last closed.
                if (s instanceof TextSetting && s.persists()) ((TextSetting) s).syncDraft();
            }
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_146281_b() {
        // Finishes any open undo gesture before the view and filter are stored and the config is
        // saved.
        SettingsHistory.finishGesture();
        Keyboard.enableRepeatEvents(false);
        // Der Weichzeichner bleibt an, wenn der Coach-Bildschirm folgt.
        if (!(field_146297_k.field_71462_r instanceof CoachScreen)) MenuBlur.stop();
        // The view goes into the static of the layout active right now, so each layout remembers
        // its own last view.
        if (v4()) lastView4 = view; else lastView = view;
        lastFilter = filter;

        // A slider drag must not carry over: dragFrame would otherwise keep applying mouse
        // positions.
        dragSlider = null;

        // Globalen Zeichenzustand zurücksetzen.
        Render.resetScissor();
        Render.alpha = 1f;
        Render.defaultShadow = false;

        // Saves the configuration on every close, so all changes made in the menu are written out.
        ClientConfig.save();
    }

    // --- Zeichnen --------------------------------------------------------------

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        // Every frame rebuilds the click areas, slider geometry and tooltip request from scratch;
        // anything not drawn this frame can't be clicked until it is drawn again.
        anim.frame();
        building.clear();
        sliderGeom.clear();
        tipKey = null;
        tipLines = null;

        try {
            Render.defaultShadow = ClientModule.TEXT_SHADOW.on();
            int mode = ClientModule.OPEN_ANIM.index();
            // p runs from 0 to 1 over the first 200 ms after opening; open animation mode 3 sets
            // it to 1 at once.
            float p = mode == 3 ? 1f : Math.min(1f, (System.currentTimeMillis() - openTime) / 200f);

            Render.radiusScale = Theme.r(1f);

            // Cubic ease-out: p = 0.5 gives 1 - 0.125 = 0.875, so most of the movement happens
            // early in the animation.
            float ease = 1f - (1f - p) * (1f - p) * (1f - p);
            Render.alpha = 1f;
            drawBackground(ease, mx, my);
            // The background is drawn at full alpha and fades through its own use of ease;
            // everything drawn after this line fades in through Render.alpha.
            Render.alpha = ease;

            // Ab hier alles in virtuellen Koordinaten.
            zoom = zoom();
            // Mouse coordinates are divided by zoom here, so every in() test below compares
            // virtual coordinates, while the matrix scale below makes drawing match. Example: zoom
            // 1.5 on a screen 960 wide gives vw 640.
            vw = field_146294_l / zoom;
            vh = field_146295_m / zoom;
            mx /= zoom;
            my /= zoom;

            // pushed records that the matrix was pushed, so the finally block pops it exactly
            // once, and not at all if an exception happens before the push.
            GlStateManager.func_179094_E();
            pushed = true;
            GlStateManager.func_179152_a(zoom, zoom, 1f);
            Render.scissorScale = zoom;

            // Open animation mode 1 grows the window from 92 % to full size while ease goes from 0
            // to 1.
            float size = mode == 1 ? 0.92f + 0.08f * ease : 1f;

            boolean nu = v4();
            // Die Startseite gibt es nur im Fenster-Menü.
            if (!nu && view == VIEW_HOME) view = VIEW_ALL;
            // The window is 780 by 440 in the window layout and 620 by 370 in the classic layout,
            // shrunk so at least 10 pixels of margin stay on each side of the virtual screen.
            ww = Math.min((nu ? 780 : 620) * size, vw - 20);
            wh = Math.min((nu ? 440 : 370) * size, vh - 20);
            wx = (vw - ww) / 2f;
            // Open animation mode 0 slides the window up into the center from 12 pixels below.
            wy = (vh - wh) / 2f + (mode == 0 ? (1f - ease) * 12f : 0f);

            if (ClientModule.GLOW.on()) Render.glow(wx, wy, ww, wh, 6f, 12, accent(), 0x96);
            Render.shadow(wx, wy, ww, wh, 6f, 12, 0x8C);
            box(wx - 1f, wy - 1f, ww + 2f, wh + 2f, 6f, Theme.line(), Theme.bg());

            if (nu) {
                drawV4(mx, my);
            } else {
                drawHeader(mx, my);
                drawTabs(mx, my);
                drawFooter();
                drawContent(mx, my);
            }

            // Runs after drawing so the drag uses the same virtual mouse x as this frame's layout.
            dragFrame(mx);

            // Tooltip erst nach kurzer Verzögerung und nicht beim Ziehen. Erklärungen von
            // Modulen und Einstellungen warten länger; Module erklären sich auch dann,
            // wenn die Tooltips ausgeschaltet sind.
            if (tipKey != shownTip) {
                shownTip = tipKey;
                tipSince = System.currentTimeMillis();
            }
            boolean explains = tipKey instanceof Setting || tipKey instanceof Module;
            long delay = explains ? 500L : 150L;
            if (tipKey != null && tipLines != null && tipLines.length > 0
                && (ClientModule.TOOLTIPS.on() || tipKey instanceof Module)
                && System.currentTimeMillis() - tipSince > delay && dragSlider == null) {
                drawTooltip(tipLines, mx, my);
            }
        } catch (Throwable t) {
            // Ein Fehler beim Zeichnen darf das Spiel nicht beenden.
            BwLog.LOG.error("Fehler beim Zeichnen des Menüs", t);
        } finally {
            // Restores every piece of global render state changed above, in the finally block so a
            // failed frame can't leave scissor, alpha, radius scale, shadow, matrix or color
            // changed for whatever draws next.
            Render.resetScissor();
            Render.alpha = 1f;
            Render.radiusScale = 1f;
            Render.defaultShadow = false;
            if (pushed) {
                GlStateManager.func_179121_F();
                pushed = false;
            }
            Render.scissorScale = 1f;
            clip = null;
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);

            // Publishes this frame's click areas for the input handlers.
            hits.clear();
            hits.addAll(building);
        }
    }

    private boolean pushed;

    /**
     * Starts from the theme size and caps it so the virtual screen stays at least 460 by 280, with
     * the cap itself never below 0.5. Example: a 690 by 420 screen allows min(1.5, 1.5) = 1.5, so
     * a theme size of 2 becomes 1.5.
     */
    private float zoom() {
        float z = Theme.size();
        // Ein großes Menü darf nicht aus dem Bild laufen.
        z = Math.min(z, Math.max(0.5f, Math.min(field_146294_l / 460f, field_146295_m / 280f)));
        return Math.max(0.5f, z);
    }

    /**
     * Turns screen coordinates from input events into virtual ones, truncating toward zero.
     */
    private int virt(int v) {
        return (int) (v / zoom);
    }

    private void drawBackground(float ease, int mx, int my) {
        // A DIM value of 100 maps to alpha 255, and the darkening grows with ease while the menu
        // fades in.
        int dim = (int) (ClientModule.DIM.value() * 2.55 * ease);
        switch (ClientModule.BG_STYLE.index()) {
            case 1: // Verlauf: oben heller, unten dunkler
                // The gradient runs from a third of dim at the top to one and a half times dim at
                // the bottom, capped at 255.
                Render.gradientV(0, 0, field_146294_l, field_146295_m, Render.withAlpha(0x000000, dim / 3),
                    Render.withAlpha(0x000000, Math.min(255, dim * 3 / 2)));
                break;
            case 2: // Akzentschein unten
                Render.rect(0, 0, field_146294_l, field_146295_m, Render.withAlpha(0x000000, dim));
                Render.gradientV(0, field_146295_m * 0.35f, field_146294_l, field_146295_m * 0.65f,
                    Render.withAlpha(accent(), 0), Render.withAlpha(accent(), (int) (70f * ease)));
                break;
            default:
                Render.rect(0, 0, field_146294_l, field_146295_m, Render.withAlpha(0x000000, dim));
        }

        long now = System.nanoTime();
        // dt is capped at 50 ms, so a long pause between frames doesn't make the particles jump.
        float dt = Math.min(0.05f, (now - lastFrame) / 1e9f);
        lastFrame = now;

        int animMode = ClientModule.BG_ANIM.index();
        // Animation mode 2 shows no particles, so neither the rebuild nor the movement happens.
        if (animMode == 2) return;

        int n = (int) ClientModule.PARTICLES.value();
        // Rebuilt when the count or the screen size changes; every particle starts at a random
        // height (anywhere true), so rising ones don't all enter from the bottom at once.
        if (particles == null || particles.length != n || particleW != field_146294_l || particleH != field_146295_m) {
            particles = new float[n][];
            for (int i = 0; i < n; i++) particles[i] = newParticle(animMode == 1, true);
            particleW = field_146294_l;
            particleH = field_146295_m;
        }

        Render.alpha = ease;
        if (animMode == 0) drawNetwork(dt, mx, my);
        else drawRising(dt);
        Render.alpha = 1f;
    }

    /** x, y, dx, dy, Größe, Phase. */
    private float[] newParticle(boolean rising, boolean anywhere) {
        float x = RAND.nextFloat() * field_146294_l;
        // Rising particles spawn 5 pixels below the screen unless anywhere is set and climb at 8
        // to 30 pixels per second with up to 3 per second of sideways drift; network particles
        // move in any direction at up to 11 pixels per second per axis. Size ranges from 0.8 to
        // 2.2 and phase from 0 to about 2π.
        float y = rising && !anywhere ? field_146295_m + 5 : RAND.nextFloat() * field_146295_m;
        float vx = rising ? (RAND.nextFloat() - 0.5f) * 6f : (RAND.nextFloat() - 0.5f) * 22f;
        float vy = rising ? -(8f + RAND.nextFloat() * 22f) : (RAND.nextFloat() - 0.5f) * 22f;
        return new float[] {x, y, vx, vy, 0.8f + RAND.nextFloat() * 1.4f, RAND.nextFloat() * 6.28f};
    }

    private void drawNetwork(float dt, int mx, int my) {
        float link = 70f;
        float mouseLink = 110f;
        for (float[] p : particles) {
            // Nahe Punkte von der Maus wegschieben.
            float dx = p[0] - mx;
            float dy = p[1] - my;
            float d2 = dx * dx + dy * dy;
            // Within 60 pixels of the mouse, but not right on it, a point is pushed outward, more
            // strongly the closer it is: at 30 pixels f = (1 - 0.5) · 40 · dt = 20 · dt.
            if (d2 < 3600f && d2 > 1f) {
                float f = (1f - (float) Math.sqrt(d2) / 60f) * 40f * dt;
                p[0] += dx * f / 10f;
                p[1] += dy * f / 10f;
            }
            p[0] += p[2] * dt;
            p[1] += p[3] * dt;
            // Points that leave the screen by more than 10 pixels reappear on the opposite side.
            if (p[0] < -10) p[0] = field_146294_l + 10;
            if (p[0] > field_146294_l + 10) p[0] = -10;
            if (p[1] < -10) p[1] = field_146295_m + 10;
            if (p[1] > field_146295_m + 10) p[1] = -10;
        }

        // Verbindungslinien: jedes Paar einmal prüfen, alles in einem Durchgang zeichnen.
        int c = accent();
        // The accent is split into red, green and blue so each vertex can carry its own alpha.
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;

        // Render.alpha is read here and multiplied into the vertex alphas by hand, because these
        // lines are built directly with the tessellator.
        float alpha = Render.alpha;
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        // Blending with source alpha, textures off and smooth shading, so each line fades between
        // the alphas of its two ends; shading and texturing are restored after drawing.
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179103_j(7425);
        GL11.glLineWidth(1f);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();
        w.func_181668_a(1, DefaultVertexFormats.field_181706_f);
        // Each pair is checked once because j starts at i + 1, and the per-axis test rejects most
        // pairs before the square root. A pair 35 pixels apart gets alpha (1 - 35/70) · 70 = 35 at
        // full fade.
        for (int i = 0; i < particles.length; i++) {
            float[] p = particles[i];
            for (int j = i + 1; j < particles.length; j++) {
                float[] q = particles[j];
                float dx = p[0] - q[0];
                float dy = p[1] - q[1];
                if (Math.abs(dx) > link || Math.abs(dy) > link) continue;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d >= link) continue;
                int a = (int) ((1f - d / link) * 70f * alpha);
                w.func_181662_b(p[0], p[1], 0).func_181669_b(r, g, b, a).func_181675_d();
                w.func_181662_b(q[0], q[1], 0).func_181669_b(r, g, b, a).func_181675_d();
            }
            // Linie zur Maus.
            float dx = p[0] - mx;
            float dy = p[1] - my;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // A line to the cursor starts at up to 120 alpha at the particle and fades to 0 at the
            // mouse, for particles within 110 pixels.
            if (d < mouseLink) {
                int a = (int) ((1f - d / mouseLink) * 120f * alpha);
                w.func_181662_b(p[0], p[1], 0).func_181669_b(r, g, b, a).func_181675_d();
                w.func_181662_b(mx, my, 0).func_181669_b(r, g, b, 0).func_181675_d();
            }
        }
        t.func_78381_a();
        GlStateManager.func_179103_j(7424);
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();

        // Punkte.
        for (float[] p : particles) {
            Render.circle(p[0], p[1], p[4], Render.withAlpha(Render.mix(c, 0xFFFFFFFF, 0.3f), 0xAA));
        }
    }

    private void drawRising(float dt) {
        int c = accent();
        for (int i = 0; i < particles.length; i++) {
            float[] p = particles[i];
            // The phase advances 2 radians per second and adds a sine sway of up to 6 pixels per
            // second to the horizontal speed.
            p[5] += dt * 2f;
            p[0] += (p[2] + (float) Math.sin(p[5]) * 6f) * dt;
            p[1] += p[3] * dt;
            // Once a particle is more than 10 pixels above the top it is replaced by a new one
            // spawning below the bottom.
            if (p[1] < -10) {
                particles[i] = newParticle(true, false);
                continue;
            }
            // life is the fraction of the screen height still above the particle's position, so
            // particles fade as they rise; the sine term pulses the brightness between 80 and 200
            // before that factor.
            float life = Math.max(0f, Math.min(1f, p[1] / field_146295_m));
            int a = (int) (life * (140 + 60 * Math.sin(p[5] * 2)));
            // Weicher Hof um einen hellen Kern.
            Render.circle(p[0], p[1], p[4] + 2.5f, Render.withAlpha(c, a / 5));
            Render.circle(p[0], p[1], p[4], Render.withAlpha(Render.mix(c, 0xFFFFFFFF, 0.4f), a));
        }
    }

    private void drawHeader(int mx, int my) {
        float hh = HEADER_H + TABS_H;
        Render.rounded(wx, wy, ww, hh, 6f, Theme.sidebar());
        // The header has a rounded top but square bottom corners: a plain rect covers the lower 6
        // pixels of the rounded shape.
        Render.rect(wx, wy + hh - 6, ww, 6, Theme.sidebar());
        Render.rect(wx, wy + HEADER_H, ww, 1, Theme.line());
        Render.rect(wx, wy + hh, ww, 1, Theme.line());

        String title = ClientModule.TITLE.get() == null ? "" : ClientModule.TITLE.get().trim();
        // An empty title, or one equal to the literal tested here in any case, is shown as the
        // fallback name.
        if (title.isEmpty() || title.equalsIgnoreCase("Bedwars")) title = "Ascend";

        // Markenzeichen auf akzentgetöntem Grund.
        float lx = wx + 12, ly = wy + 9;
        box(lx, ly, 18, 18, 3f, Render.mix(Theme.line(), accent(), 0.5f),
            Render.mix(Theme.card(), accent(), 0.25f));
        BrandMark.draw(lx, ly, 20, 0xFFFFFFFF);
        Render.text("\u00a7l" + Render.trim(title, 110), lx + 25, ly + 1, 0xFFF4F6FB);
        Render.text("Client \u00a78v9.47.319", lx + 25, ly + 10, Render.mix(accent(), 0xFFFFFFFF, 0.3f));

        // Knöpfe rechts.
        float bx = wx + ww - 12 - 20;
        // Buttons are placed from the right edge leftward, 24 pixels apart, and bx ends at the
        // left edge of the last button for the search field.
        iconButton("btn.design", "palette", bx, wy + 8, 20, mx, my, this::openDesign, "Menü & Design",
            "\u00a77Farben, Layout, Animationen");
        bx -= 24;
        iconButton("btn.hud", "hud", bx, wy + 8, 20, mx, my,
            () -> field_146297_k.func_147108_a(new HudEditorScreen(this)),
            "HUD bearbeiten", "\u00a77Anzeigen im Spiel verschieben");
        bx -= 24;
        iconButton("btn.profile", "profile", bx, wy + 8, 20, mx, my,
            () -> PlayerProfileScreen.openOwn(this), "Mein Profil", "Rang und Vorteile ansehen");

        // Suchfeld.
        float sw = Math.max(90, Math.min(160, ww * 0.26f));
        // The search field takes 26 % of the window width, kept between 90 and 160 pixels, and
        // sits 8 pixels left of the buttons.
        bx -= 8 + sw;
        drawSearch(bx, wy + 8, sw, 20, mx, my);

        // Schnellfilter links von der Suche, nur wenn Platz ist.
        float fx = bx - 10;
        // First pass only measures: fx walks left by every filter width to find where the row
        // would start; the row is drawn only if that leaves more than 150 pixels after the logo,
        // and the second loop then moves fx rightward again from that start.
        for (int i = FILTERS.length - 1; i >= 0; i--) {
            fx -= Render.width(Lang.t(FILTERS[i])) + 14;
        }
        if (fx > lx + 150) {
            for (int o = 0; o < FILTER_ORDER.length; o++) {
                int i = FILTER_ORDER[o];
                final int idx = i;
                float fw = Render.width(Lang.t(FILTERS[i])) + 14;
                boolean hov = in(mx, my, fx, wy + 8, fw, 20);
                boolean sel = filter == i;
                if (sel) box(fx, wy + 8, fw, 20, 3f, Render.mix(Theme.line(), accent(), 0.6f),
                    Render.mix(Theme.card(), accent(), 0.18f));
                else if (hov) Render.rounded(fx, wy + 8, fw, 20, 3f, tint(8));
                Render.textCentered(Lang.t(FILTERS[i]), fx + fw / 2f, wy + 14,
                    sel ? 0xFFFFFFFF : hov ? 0xFFF4F6FB : 0xFFB4BCCB);
                // Picking a filter starts the shorter list at the top instead of leaving it
                // scrolled.
                hit(fx, wy + 8, fw, 20, () -> {
                    filter = idx;
                    scrollTarget = 0;
                }, null);
                fx += fw;
            }
        }
    }

    private void drawTabs(int mx, int my) {
        tabsY = wy + HEADER_H + 1;
        float x0 = wx + 8;
        float avail = ww - 16;
        float h = TABS_H - 1;

        // Innenabstand und Symbole stufenweise verkleinern, bis die Reiter passen;
        // reicht es nicht, lässt sich der Streifen scrollen.
        float[][] levels = {{7, 1}, {4, 1}, {5, 0}, {3, 0}};
        float total = 0;
        // Tries each padding and icon level in order and stops at the first whose total fits; if
        // none fits, the last level stays in effect and the rest becomes tabOverflow. The tabPad
        // and tabIcons set here are read by tabW both in this loop and when the tabs are drawn
        // below.
        for (float[] lv : levels) {
            tabPad = lv[0];
            tabIcons = lv[1] > 0;
            // The badge width is added apart from the New tab because tab() adds it to that tab's
            // own width.
            total = tabW("Alle") + tabW("Favoriten") + tabW("Neu") + newBadgeW();
            for (Category c : Category.values()) {
                // Training und Kosmetik erscheinen nicht als Reiter.
                if (c == Category.TRAINING || c == Category.KOSMETIK) continue;
                total += tabW(c.title);
            }
            if (total <= avail) break;
        }
        tabOverflow = Math.max(0, total - avail);
        // Clamping the stored target pulls the strip back when the overflow shrinks.
        tabTarget = Math.max(0, Math.min(tabOverflow, tabTarget));
        float scroll = anim.to("tabscroll", tabTarget, 18);

        Render.pushScissor(x0, tabsY, avail, h);
        // clip mirrors the scissor, so tabs scrolled outside the strip register no clickable area.
        clip = new float[] {x0, tabsY, avail, h};
        float x = x0 - scroll;
        x = tab(VIEW_ALL, "Alle", "apps", accent(), x, h, mx, my);
        x = tab(VIEW_FAV, "Favoriten", "star", FAV_COLOR, x, h, mx, my);
        x = tab(VIEW_NEW, "Neu", "new", NEW_COLOR, x, h, mx, my);
        for (Category c : Category.values()) {
            if (c == Category.TRAINING || c == Category.KOSMETIK) continue;
            x = tab(c.ordinal(), c.title, c.icon, ClientModule.CAT_COLORS.on() ? c.color : accent(), x, h, mx, my);
        }
        clip = null;
        Render.popScissor();

        // Ränder weich ausblenden wenn weitergescrollt werden kann.
        if (scroll > 1) Render.gradientH(x0, tabsY, 14, h, Theme.sidebar(), Render.withAlpha(Theme.sidebar(), 0));
        if (scroll < tabOverflow - 1) Render.gradientH(x0 + avail - 14, tabsY, 14, h, Render.withAlpha(Theme.sidebar(), 0), Theme.sidebar());
        if (tabOverflow > 0) {
            if (scroll > 1) {
                boolean lh = in(mx, my, x0, tabsY, 12, h);
                Render.rounded(x0, tabsY + 3, 12, h - 6, 3f, lh ? accent() : Render.withAlpha(Theme.sidebar(), 240));
                Icons.draw("back", x0 + 1, tabsY + (h - 10) / 2, 10, 0xFFFFFFFF);
                // The arrow buttons move the target by 140 pixels, kept between 0 and tabOverflow;
                // anim then eases the strip there.
                hit(x0, tabsY, 12, h, () -> tabTarget = Math.max(0, tabTarget - 140), null);
            }
            if (scroll < tabOverflow - 1) {
                float ax = x0 + avail - 12;
                boolean rh = in(mx, my, ax, tabsY, 12, h);
                Render.rounded(ax, tabsY + 3, 12, h - 6, 3f, rh ? accent() : Render.withAlpha(Theme.sidebar(), 240));
                Icons.draw("chevron_r", ax + 1, tabsY + (h - 10) / 2, 10, 0xFFFFFFFF);
                hit(ax, tabsY, 12, h, () -> tabTarget = Math.min(tabOverflow, tabTarget + 140), null);
            }
        }
    }

    /**
     * Set by drawTabs each frame before any tab is measured or drawn.
     */
    private float tabPad = 7;
    private boolean tabIcons = true;

    /** Der gesehene Neuigkeiten-Stand vor diesem Öffnen; Neueres gilt als neu. */
    private String newsBefore;

    /**
     * Example: a label 30 wide with icons on and padding 7 gives 30 + 14 + 14 = 58.
     */
    private float tabW(String name) {
        return Render.width(Lang.t(name)) + (tabIcons ? 14 : 0) + 2 * tabPad;
    }

    /**
     * The badge width is the count's text width plus 10, or 0 when nothing is unseen.
     */
    private static float newBadgeW() {
        int n = NewModules.unseenCount();
        return n > 0 ? Render.width(String.valueOf(n)) + 10 : 0;
    }

    private float tab(int id, String name, String icon, int col, float x, float h, int mx, int my) {
        // Only the New tab carries a badge, and its width is part of the tab, so hover, highlight
        // and hit cover it.
        float badge = id == VIEW_NEW ? newBadgeW() : 0;
        float w = tabW(name) + badge;
        // Hover nur innerhalb des sichtbaren Reiterstreifens.
        boolean hover = in(mx, my, x, tabsY, w, h) && in(mx, my, wx + 8, tabsY, ww - 16, h);
        // A tab counts as selected only while the search is empty, because a search lists matches
        // from all modules whatever the view.
        boolean sel = id == view && search.trim().isEmpty();
        float hv = anim.to("tab.h." + id, hover ? 1f : 0f, 18);
        float sv = anim.to("tab.s." + id, sel ? 1f : 0f, 16);

        if (sv > 0.01f || hv > 0.01f) Render.rect(x, tabsY, w, h, tint((int) (5 * hv + 7 * sv)));
        // Unterstrich nur am gewählten Reiter.
        if (sv > 0.01f) {
            // The underline grows from the center of the tab as sv rises.
            float uw = w * sv;
            Render.rect(x + (w - uw) / 2, tabsY + h - 2, uw, 2, col);
        }

        float tx = x + tabPad;
        if (tabIcons) {
            Icons.draw(icon, tx, tabsY + (h - 10) / 2, 10,
                Render.mix(Render.mix(0xFFA3ACBC, col, 0.6f), 0xFFFFFFFF, sv));
            tx += 14;
        }
        Render.text(Lang.t(name), tx, tabsY + (h - 8) / 2f + 0.5f,
            Render.mix(Render.mix(0xFFB4BCCB, 0xFFF4F6FB, hv), 0xFFFFFFFF, sv));

        // Zähler der ungesehenen Neuigkeiten neben „Neu".
        if (badge > 0) {
            String n = String.valueOf(NewModules.unseenCount());
            // The pill starts 4 pixels after the label and is badge - 4 wide, the count's text
            // width plus 6, with the count centered in it.
            float nw = Render.width(Lang.t(name)) + 4;
            float bx = tx + nw, by = tabsY + (h - 10) / 2f;
            Render.rounded(bx, by, badge - 4, 10, 5, NEW_COLOR);
            Render.text(n, bx + (badge - 4 - Render.width(n)) / 2f, by + 1.5f, 0xFFFFFFFF);
        }
        // Returns the right edge, which is the left edge of the next tab.
        hit(x, tabsY, w, h, () -> selectView(id), null);
        return x + w;
    }

    private void drawFooter() {
        float y = wy + wh - FOOTER_H;
        Render.rect(wx + 10, y, ww - 20, 1, Theme.line());

        // Zähler links: wie viele Module aktiv sind.
        int on = 0;
        int all = 0;
        for (Module m : ModuleManager.all()) {
            // Only toggleable modules count toward both numbers.
            if (m.isToggleable()) {
                all++;
                if (m.isEnabled()) on++;
            }
        }
        Render.text("\u00a7f" + on + " \u00a77/ " + all + Lang.t(" aktiv"), wx + 12, y + 5, 0xFFB4BCCB);

        // Bedienungshinweis rechts.
        String hint = Lang.t("\u00a77Klick \u00a78an/aus   \u00a77Rechtsklick/Pfeil \u00a78Einstellungen   \u00a77Tasten-Feld \u00a78Taste belegen");
        // The hint takes at most 72 % of the window width, is trimmed to that and right-aligned 12
        // pixels from the edge.
        float hw = Math.min(Render.width(hint), ww * 0.72f);
        Render.text(Render.trim(hint, (int) hw), wx + ww - 12 - hw, y + 5, 0xFFA3ACBC);
    }

    private void drawContent(int mx, int my) {
        listX = wx + 10;
        listY = wy + HEADER_H + TABS_H + 9;
        listW = ww - 20;
        // The list fills the space between the tab strip and the footer, with 5 pixels of margin
        // above the footer.
        listH = (wy + wh - FOOTER_H - 5) - listY;

        String q = search.trim().toLowerCase(Locale.ROOT);
        List<Block> blocks = blocks(q);

        // contentHeight comes from the previous frame, so this clamp uses last frame's layout; it
        // is measured again below.
        float maxScroll = Math.max(0, contentHeight - listH);
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        float scroll = anim.to("scroll", scrollTarget, 18);

        float gap = 8;
        // Spaltenzahl aus der Mindestbreite der Kacheln; im Listen-Layout eine Spalte.
        float min = new float[] {150, 180, 215}[ClientModule.TILE_SIZE.index()];
        // TILE_SIZE index 0 to 2 picks a minimum column width of 150, 180 or 215, and the list
        // layout forces one column. Example: listW 600 with minimum 180 and gap 8 gives (600 + 8)
        // / (180 + 8) = 3 columns, each (600 - 16) / 3 ≈ 194.7 wide.
        int cols = ClientModule.LAYOUT.index() == 1 ? 1 : Math.max(1, (int) ((listW + gap) / (min + gap)));
        float colW = (listW - gap * (cols - 1)) / cols;

        Render.pushScissor(listX - 4, listY, listW + 8, listH);
        clip = new float[] {listX - 4, listY, listW + 8, listH};
        // The empty message is drawn inside the clipped area, and the layout below still runs so
        // contentHeight stays consistent.
        if (blocks.isEmpty()) drawEmpty(q);

        float[] colY = new float[cols];
        for (int i = 0; i < cols; i++) colY[i] = listY - scroll;
        // The news panel sits above all columns, so every column starts below it.
        if (view == VIEW_NEW && q.isEmpty()) {
            float ph = newsPanel(listX, listY - scroll, listW);
            for (int i = 0; i < cols; i++) colY[i] += ph + gap;
        }
        for (Block b : blocks) {
            float h = blockHeight(b);
            int ci = 0;
            // Masonry placement: each block goes into the shortest column; the 0.5 tolerance keeps
            // near-ties on the leftmost column, so equal columns fill from left to right.
            for (int i = 1; i < cols; i++) if (colY[i] < colY[ci] - 0.5f) ci = i;
            float x = listX + ci * (colW + gap);
            float y = colY[ci];
            // Nur sichtbare Blöcke zeichnen, die übrigen nur einrechnen.
            if (y + h > listY - 2 && y < listY + listH) drawBlock(b, q, x, y, colW, mx, my);
            // Blocks outside the visible band are not drawn but still advance their column,
            // keeping later positions and contentHeight correct.
            colY[ci] += h + gap;
        }
        float end = listY - scroll;
        for (float v : colY) end = Math.max(end, v);
        // Content height is the lowest column bottom measured from the unscrolled top.
        contentHeight = end - (listY - scroll);
        clip = null;
        Render.popScissor();

        // Scrollbalken nur bei Überlauf.
        if (contentHeight > listH + 1) {
            // Ränder weich ausblenden wenn weitergescrollt werden kann.
            if (scroll > 1) Render.gradientV(listX - 4, listY, listW + 8, 8, Theme.bg(), Render.withAlpha(Theme.bg(), 0));
            if (scroll < maxScroll - 1) Render.gradientV(listX - 4, listY + listH - 12, listW + 8, 12, Render.withAlpha(Theme.bg(), 0), Theme.bg());
            // The thumb is as tall as the visible fraction of the content, at least 18 pixels:
            // listH 200 with content 400 gives 100, placed by the scroll fraction.
            float thumbH = Math.max(18, listH * listH / contentHeight);
            float thumbY = listY + (listH - thumbH) * (maxScroll <= 0 ? 0 : scroll / maxScroll);
            Render.rect(wx + ww - 5, thumbY, 2, thumbH, Render.withAlpha(accent(), 170));
        }
    }

    private void drawEmpty(String q) {
        float cx = listX + listW / 2f;
        float cy = listY + listH / 2f - 26;
        Icons.draw(view == VIEW_FAV && q.isEmpty() ? "star" : view == VIEW_NEW && q.isEmpty() ? "new" : "search",
            cx - 10, cy, 20, 0xFFA3ACBC);
        String a, b;
        // Three cases: a search without hits, an empty Favorites view with filter All, and
        // everything else, whose second line depends on the On or Off filter.
        if (!q.isEmpty()) {
            a = Lang.t("Nichts gefunden für „") + search.trim() + (Lang.english() ? "\"" : "“");
            b = Lang.t("Suche nach Modulen, Einstellungen oder Kategorien");
        } else if (view == VIEW_FAV && filter == 0) {
            a = Lang.t("Noch keine Favoriten");
            b = Lang.t("Fahre über eine Modul-Zeile und klicke auf den Stern");
        } else {
            a = Lang.t("Keine Module");
            b = filter == 1 ? "Hier ist gerade nichts eingeschaltet" : filter == 2 ? "Hier ist alles eingeschaltet" : "";
        }
        Render.textCentered("\u00a7l" + a, cx, cy + 28, 0xFFF4F6FB);
        Render.textCentered(b, cx, cy + 40, 0xFFB4BCCB);
    }

    // --- Daten -----------------------------------------------------------------

    private List<Block> blocks(String q) {
        List<Module> mods = new ArrayList<>();
        // Source list: without search, the New view uses NewModules and a category view that
        // category's modules; a search, and the All, Favorites and Home views, start from every
        // module.
        List<Module> base =
            q.isEmpty() && view == VIEW_NEW ? NewModules.modules()
                : q.isEmpty() && view >= 0 ? ModuleManager.byCategory(Category.values()[view])
                : ModuleManager.all();
        for (Module m : base) {
            // A module must pass every check in turn; the Favorites restriction applies only
            // without search, and filters 1 and 2 always drop modules that can't be toggled.
            if (!MenuModel.listed(m)) continue;
            if (q.isEmpty() && view == VIEW_FAV && !ClientModule.isFavorite(m.id)) continue;
            if (filter == 1 && !(m.isToggleable() && m.isEnabled())) continue;
            // „Wichtig" wirkt nur in der Ansicht „Alle" ohne Suche.
            if (filter == 3 && q.isEmpty() && view == VIEW_ALL && !ESSENTIAL.contains(m.id)) continue;
            if (filter == 2 && !(m.isToggleable() && !m.isEnabled())) continue;
            // A search matches the module itself, one of its settings found by MenuModel, or, in
            // the English UI, a translated text.
            if (!q.isEmpty()
                && !m.matchesSelf(q) && !settingsMatch(m, q) && !translatedMatch(m, q)) continue;
            mods.add(m);
        }
        List<Block> out = new ArrayList<>();
        // Grouping by category happens only when GROUPS is on and either a pseudo-view other than
        // New or a search is active; otherwise each module gets its own untitled block in list
        // order.
        boolean groups = ClientModule.GROUPS.on() && (view < 0 && view != VIEW_NEW || !q.isEmpty());
        if (!groups) {
            for (Module m : mods) {
                Block b = new Block(null, null, 0);
                b.mods.add(m);
                out.add(b);
            }
            return out;
        }
        // Blocks follow Category order and empty categories are left out, so each module lands in
        // the block of its own category.
        for (Category c : Category.values()) {
            Block b = new Block(c.title, c.icon, ClientModule.CAT_COLORS.on() ? c.color : accent());
            for (Module m : mods) if (m.category == c) b.mods.add(m);
            if (!b.mods.isEmpty()) out.add(b);
        }
        return out;
    }

    /** Sucht im englischen Menü auch in den übersetzten Texten. */
    private static boolean translatedMatch(Module m, String q) {
        // Compares q, already lower-cased, with the translated name, description, category title
        // and visible setting names, and only when the English UI is active.
        if (!Lang.english()) return false;
        if (Lang.t(m.name).toLowerCase(Locale.ROOT).contains(q)
            || Lang.t(m.description).toLowerCase(Locale.ROOT).contains(q)
            || Lang.t(m.category.title).toLowerCase(Locale.ROOT).contains(q)) return true;
        for (Setting<?> s : m.settings()) {
            if (s.isVisible() && Lang.t(s.name).toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    /** Trifft die Einstellungssuche aus {@link MenuModel} eine Einstellung dieses Moduls? */
    private static boolean settingsMatch(Module m, String q) {
        // Asks MenuModel for every setting hit, without a limit, and looks for one whose module is
        // m by reference.
        for (MenuModel.SettingHit hit : MenuModel.searchSettings(q, Integer.MAX_VALUE)) {
            if (hit.module == m) return true;
        }
        return false;
    }

    /** Sichtbare Einstellungen ohne leere Abschnittsüberschriften. */
    private static List<Setting<?>> visibleSettings(Module m) {
        List<Setting<?>> out = new ArrayList<>();
        for (Setting<?> s : m.settings()) if (s.isVisible()) out.add(s);
        // Walks backward so removals don't shift entries still to visit; a heading goes when it is
        // last or directly followed by another heading. Example: [S1, A, S2, S3] first loses S3 as
        // last, then S2 as now last, leaving [S1, A].
        for (int i = out.size() - 1; i >= 0; i--) {
            if (out.get(i) instanceof SectionSetting
                && (i == out.size() - 1 || out.get(i + 1) instanceof SectionSetting)) {
                out.remove(i);
            }
        }
        return out;
    }

    private static float settingsHeight(Module m) {
        // 6 pixels of top padding, 16 per section heading and rowHeight for each other setting,
        // plus 4 at the bottom, the same steps drawRow uses to place the settings.
        float h = 6;
        for (Setting<?> s : visibleSettings(m)) h += s instanceof SectionSetting ? 16 : rowHeight(s);
        return h + 4;
    }

    /** Ausklappfortschritt einer Zeile; ohne sichtbare Einstellungen bleibt sie zu. */
    private float expansion(Module m) {
        // Advances the per-module animation toward its target, so it has to be called for each
        // listed module every frame to keep moving; drawBlock calls it even for rows it doesn't
        // draw.
        boolean open = EXPANDED.contains(m.id) && !visibleSettings(m).isEmpty();
        return anim.to("exp." + m.id, open ? 1f : 0f, 16);
    }

    private float rowTotal(Module m) {
        // Reads the animation value without advancing it, falling back to the expanded state for
        // modules not yet animated, so measuring a block doesn't change its timing.
        float e = anim.get("exp." + m.id, EXPANDED.contains(m.id) ? 1f : 0f);
        return ROW_H + (e > 0.001f ? settingsHeight(m) * e : 0);
    }

    /** „Was ist neu" – oben in der Neu-Ansicht. */
    private float newsPanel(float x, float y, float w) {
        // newsBefore is captured once per instance, before NEWS_SEEN is overwritten, so the
        // versions counted as new keep their badge until the menu is opened again.
        if (newsBefore == null) {
            // Den bisher gesehenen Stand merken und den aktuellen als gesehen speichern.
            newsBefore = ClientModule.NEWS_SEEN.get();
            if (!"9.47.319".equals(newsBefore)) {
                ClientModule.NEWS_SEEN.set("9.47.319");
                ClientConfig.save();
            }
        }
        // news runs twice: once only to measure the height so the background box can be drawn
        // first, then again to draw the text over it.
        float h = news(x, y, w, false);
        box(x, y, w, h, 4f, Theme.line(), Render.mix(Theme.bg(), Theme.card(), 0.45f));
        news(x, y, w, true);
        return h;
    }

    /** Misst den Neuigkeiten-Block und zeichnet ihn, wenn {@code draw} gesetzt ist. */
    private float news(float x, float y, float w, boolean draw) {
        List<Map.Entry<String, String[]>> list = Changelog.recent(3);
        // Entries whose index is below fresh get the NEU badge.
        int fresh = Changelog.unseenVersions(newsBefore);
        // Height steps: 16 for the title line, 12 per version heading, 10 per wrapped line plus 2
        // per item, 5 after each version and 2 at the end; both passes share this arithmetic, so
        // measuring and drawing agree.
        float cy = y + 8;
        if (draw) {
            Icons.draw("new", x + 9, cy - 1, 10, Render.mix(NEW_COLOR, 0xFFFFFFFF, 0.35f));
            Render.text("\u00a7l" + Lang.t("Was ist neu"), x + 25, cy, 0xFFF4F6FB);
            String hint = Lang.t("Alle Versionen: Launcher \u2192 Neuigkeiten");
            Render.text(hint, x + w - 9 - Render.width(hint), cy, 0xFFA3ACBC);
        }
        cy += 16;
        for (int i = 0; i < list.size(); i++) {
            Map.Entry<String, String[]> e = list.get(i);
            if (draw) {
                String head = "\u00a7l" + e.getKey();
                Render.text(head, x + 10, cy, Render.mix(NEW_COLOR, 0xFFFFFFFF, 0.25f));
                if (i < fresh) {
                    float bx = x + 10 + Render.width(head) + 6;
                    Render.rounded(bx, cy - 2, Render.width("NEU") + 8, 11, 3f, NEW_COLOR);
                    Render.text("\u00a7l" + Lang.t("NEU"), bx + 4, cy, 0xFFFFFFFF);
                }
            }
            cy += 12;
            for (String line : e.getValue()) {
                boolean first = true;
                // Items wrap at w - 34 so the text fits right of the bullet; only the first
                // wrapped line of an item gets the bullet.
                for (String part : wrapText(Lang.t(line), w - 34)) {
                    if (draw) {
                        if (first) Render.text("\u00a77\u2022", x + 14, cy, 0xFFA3ACBC);
                        Render.text(part, x + 24, cy, 0xFFB4BCCB);
                    }
                    first = false;
                    cy += 10;
                }
                cy += 2;
            }
            cy += 5;
        }
        return cy - y + 2;
    }

    private static List<String> wrapText(String s, float maxW) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Greedy word wrap on single spaces: a word wider than maxW stays alone on its line
        // instead of being split.
        for (String word : s.split(" ")) {
            String next = cur.length() == 0 ? word : cur + " " + word;
            if (cur.length() > 0 && Render.width(next) > maxW) {
                out.add(cur.toString());
                cur = new StringBuilder(word);
            } else {
                cur = new StringBuilder(next);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    private float blockHeight(Block b) {
        // Titled blocks add a 27-pixel header (22 for the head, 5 of spacing) and 2 at the bottom;
        // untitled blocks take away the gap after their last row. Example: a titled block with two
        // collapsed rows is 27 + 2 · (34 + 4) + 2 = 105.
        float h = b.title != null ? 27 : 0;
        for (Module m : b.mods) h += rowTotal(m) + ROW_GAP;
        return h + (b.title != null ? 2 : -ROW_GAP);
    }

    private void drawBlock(Block b, String q, float x, float y, float w, int mx, int my) {
        float ry = y;
        float rx = x;
        float rw = w;
        if (b.title != null) {
            // The frame uses the same height that drawContent used for placement.
            float h = blockHeight(b);
            box(x, y, w, h, 4f, Theme.line(), Render.mix(Theme.bg(), Theme.card(), 0.45f));
            Render.rounded(x + 1, y + 1, w - 2, 21, 3f, Theme.sidebar());
            Render.rect(x + 1, y + 22, w - 2, 1, Theme.line());
            Icons.draw(b.icon, x + 9, y + 6, 10, Render.mix(b.color, 0xFFFFFFFF, 0.35f));
            Render.text("\u00a7l" + Lang.t(b.title), x + 25, y + 7, 0xFFF4F6FB);

            // Zähler rechts: „3/7" – wie viele davon an sind.
            int on = 0, all = 0;
            for (Module m : b.mods) {
                if (m.isToggleable()) {
                    all++;
                    if (m.isEnabled()) on++;
                }
            }
            if (all > 0) {
                String c = on + "/" + all;
                Render.text(c, x + w - 9 - Render.width(c), y + 7, 0xFFA3ACBC);
            }
            // Rows in a titled block start below the 27-pixel header and are inset 5 pixels on
            // each side.
            ry = y + 22 + 5;
            rx = x + 5;
            rw = w - 10;
        }
        for (Module m : b.mods) {
            float th = rowTotal(m);
            // Rows outside the visible band are not drawn but still tick expansion, so their
            // height keeps converging; the block's measured height depends on it.
            if (ry + th > listY - 2 && ry < listY + listH) drawRow(m, q, rx, ry, rw, mx, my);
            else expansion(m);   // Weitertakten ohne Zeichnen
            ry += th + ROW_GAP;
        }
    }

    private void drawRow(Module m, String q, float x, float y, float w, int mx, int my) {
        float e = expansion(m);
        // total grows from ROW_H to ROW_H plus the settings height as the row expands.
        float total = ROW_H + (e > 0.001f ? settingsHeight(m) * e : 0);

        // Hover also requires the mouse inside the list rectangle, so a row partly scrolled under
        // the header doesn't react there.
        boolean hover = inList(mx, my) && in(mx, my, x, y, w, ROW_H);
        float hv = anim.to("row.h." + m.id, hover ? 1f : 0f, 18);
        boolean toggle = m.isToggleable();
        float onv = anim.to("row.on." + m.id, toggle && m.isEnabled() ? 1f : 0f, 14);
        boolean hasSettings = !visibleSettings(m).isEmpty();

        // expand flips membership: remove returns false when the id is absent, and the id is added
        // then.
        final Runnable expand = () -> {
            NewModules.markSeen(m.id);
            if (!EXPANDED.remove(m.id)) EXPANDED.add(m.id);
        };
        final Runnable toggleSeen = () -> {
            NewModules.markSeen(m.id);
            m.toggle();
        };

        // The border blends toward the accent by up to 35 % while the row is on or expanded,
        // whichever is larger.
        box(x, y, w, total, 3f, Render.mix(Render.mix(Theme.line(), Render.mix(Theme.line(), 0xFFFFFFFF, 0.1f), hv), accent(), 0.35f * Math.max(onv, e)),
            Render.mix(Theme.card(), Theme.cardHover(), hv * 0.8f));

        // Eingeschaltete Zeilen: farbiger Streifen links und leichter Schein.
        if (onv > 0.01f) {
            Render.rect(x + 1, y + 3, 2, 28, Render.withAlpha(color(m), (int) (255 * onv)));
            Render.gradientH(x + 1, y + 1, w * 0.5f, ROW_H - 2, Render.withAlpha(color(m), (int) (22 * onv)), Render.withAlpha(color(m), 0));
        }

        // The whole row is registered first; the arrow, key field and star are added later and win
        // in comfortClick, which searches from the end. A left click toggles toggleable modules
        // and expands others; a right click expands only when there are settings.
        hit(x, y, w, ROW_H, toggle ? toggleSeen : expand, hasSettings ? expand : null);

        NewModules.Entry news = NewModules.get(m.id);
        if (hover) {
            if (news != null && (view == VIEW_NEW || NewModules.unseen(m.id))) {
                tip(m, explain(m,
                    (news.added ? "\u00a7aNeu" : "\u00a7bÜberarbeitet") + " \u00a78in " + news.version + "\u00a77: " + Lang.t(news.note)));
            } else {
                tip(m, explain(m));
            }
        }

        // right is a cursor moving leftward as controls are placed from the right edge; the name
        // and description are trimmed to the width left over.
        float right = x + w - 6;

        // Pfeil für Einstellungen.
        if (hasSettings) {
            boolean ch = hover && in(mx, my, right - 14, y, 16, ROW_H);
            // Um die Mitte des Symbols drehen: nach rechts wenn zu, nach unten wenn offen.
            GlStateManager.func_179094_E();
            float cx = right - 7, cy = y + ROW_H / 2f;
            GlStateManager.func_179109_b(cx, cy, 0);
            GlStateManager.func_179114_b(90f * e, 0, 0, 1);
            GlStateManager.func_179109_b(-cx, -cy, 0);
            Icons.draw("chevron_r", cx - 5, cy - 5, 10, ch ? 0xFFFFFFFF : Render.mix(0xFFA3ACBC, 0xFFB4BCCB, hv));
            GlStateManager.func_179121_F();
            // Both buttons expand on the arrow, so a right click there behaves like a left click.
            hit(right - 16, y, 18, ROW_H, expand, expand);
            right -= 18;
        }

        // Tastenfeld – wenn eine Taste belegt ist, die Maus darüber ist oder gerade gelauscht wird.
        KeySetting key = m.keybind();
        if (key != null && (key.key() != 0 || hover || listening == key)) {
            boolean listen = listening == key;
            String kt = listen ? "..." : key.key() != 0 ? key.keyName() : Lang.t("Taste");
            float kw = Math.max(26, Render.width(kt) + 10);
            float kx = right - kw;
            float ky = y + (ROW_H - 12) / 2;
            boolean kh = hover && in(mx, my, kx, ky, kw, 12);
            box(kx, ky, kw, 12, 2f, listen ? accent() : kh ? Render.mix(Theme.line(), 0xFFFFFFFF, 0.2f) : Theme.line(), Theme.field());
            Render.textCentered(kt, kx + kw / 2f, ky + 2.5f, key.key() == 0 && !listen ? 0xFFA3ACBC : 0xFFF4F6FB);
            // A left click starts listening for a key; a right click clears the binding to 0.
            hit(kx, ky, kw, 12, () -> listening = key, () -> key.set(0));
            if (kh) tip("key." + m.id, "Tastenkürzel", "\u00a77Klicken, dann Taste drücken", "\u00a77Rechtsklick/Entf = entfernen");
            right = kx - 5;
        }

        boolean fav = ClientModule.isFavorite(m.id);
        if (fav || hover) {
            boolean sh = hover && in(mx, my, right - 12, y, 13, ROW_H);
            Icons.draw(fav ? "star" : "star_o", right - 11, y + (ROW_H - 10) / 2, 10, fav ? FAV_COLOR : sh ? 0xFFFFFFFF : 0xFFA3ACBC);
            hit(right - 13, y, 14, ROW_H, () -> ClientModule.toggleFavorite(m.id), null);
            right -= 15;
        }

        // Pille: „Neu" für neue Module, „Update" für überarbeitete.
        if (news != null && (view == VIEW_NEW || NewModules.unseen(m.id))) {
            String label = news.added ? Lang.t("NEU") : "UPDATE";
            boolean fresh = NewModules.unseen(m.id);
            int bc = news.added ? NEW_COLOR : 0xFF3B82F6;
            // The pill text is drawn at 0.75 scale, so its width is the scaled text width plus 6.
            float bw = Render.width(label) * 0.75f + 6;
            float bx = right - bw - 1;
            float by = y + (ROW_H - 9) / 2;
            Render.rounded(bx, by, bw, 9, 2f, fresh ? bc : Render.withAlpha(bc, 90));
            Render.textScaled(label, bx + 3, by + 2, 0.75f, 0xFFFFFFFF, false);
            right = bx - 3;
        }

        // Symbol in Modulfarbe, Name links, darunter kleine Beschreibung.
        int iconCol = Render.mix(Render.mix(0xFFA3ACBC, color(m), 0.55f + 0.45f * onv), 0xFFFFFFFF, 0.25f * Math.max(hv, onv));
        Icons.draw(ModuleIcons.of(m), x + 8, y + (ROW_H - 10) / 2, 10, iconCol);
        int nameCol = Render.mix(Render.mix(0xFFB4BCCB, 0xFFF4F6FB, hv), 0xFFFFFFFF, onv);
        Render.text(Render.trim(Lang.t(m.name), (int) (right - x - 26)), x + 23, y + 7, nameCol);
        // The description is drawn at 0.8 scale, so its pixel budget is divided by 0.8 to get the
        // unscaled width to trim to.
        Render.textScaled(Render.trim(Lang.t(m.description), (int) ((right - x - 28) / 0.8f)), x + 23, y + 20, 0.8f,
            Render.mix(0xFFB4BCCB, 0xFFFFFFFF, 0.15f * hv), false);

        // Einstellungen darunter – mit Höhe skaliert beim Klappen.
        if (e > 0.01f) {
            float sy = y + ROW_H;
            Render.rect(x + 6, sy, w - 12, 1, Theme.line());
            // Zeichnen und Klicken auf den aufgeklappten Bereich begrenzen.
            Render.pushScissor(x, sy, w, total - ROW_H);
            float[] savedClip = clip;
            // The new clip is the expanded area narrowed vertically to the enclosing list clip, so
            // settings scrolled out of the list can't be clicked; the outer clip is restored after
            // the loop.
            float cy0 = Math.max(sy, savedClip == null ? sy : savedClip[1]);
            float cy1 = Math.min(y + total, savedClip == null ? y + total : savedClip[1] + savedClip[3]);
            clip = new float[] {x, cy0, w, Math.max(0, cy1 - cy0)};
            float ry = sy + 6;
            for (Setting<?> s : visibleSettings(m)) {
                if (s instanceof SectionSetting) {
                    Render.text(Lang.t(s.name).toUpperCase(Locale.ROOT), x + 9, ry + 5, Render.mix(accent(), 0xFFB4BCCB, 0.4f));
                    ry += 16;
                    continue;
                }
                float rh = rowHeight(s);
                if (ry + rh > listY && ry < listY + listH) {
                    // Settings react to hover only once the row is more than 90 % open.
                    boolean sHover = e > 0.9f && inList(mx, my) && in(mx, my, x + 3, ry, w - 6, rh);
                    if (sHover && s.description().length > 0) tip(s, s.description());
                    // Suchtreffer hervorheben.
                    if (!q.isEmpty() && s.matches(q)) Render.rect(x + 3, ry, w - 6, rh, Render.withAlpha(accent(), 34));
                    else if (sHover) Render.rect(x + 3, ry, w - 6, rh, tint(5));

                    // Sub-settings are indented 10 pixels and marked with an accent guide line.
                    float ind = s.isSub() ? 10 : 0;
                    if (s.isSub()) Render.rect(x + 12, ry + 3, 1, rh - 6, Render.withAlpha(accent(), 120));
                    if (e > 0.9f) {
                        drawSetting(m, s, x + 9 + ind, ry, w - 18 - ind, rh, mx, my, sHover);
                    } else {
                        // Während des Aufklappens nur zeichnen; die Klickbereiche werden verworfen.
                        List<Hit> keep = new ArrayList<>(building);
                        drawSetting(m, s, x + 9 + ind, ry, w - 18 - ind, rh, mx, my, false);
                        building.clear();
                        building.addAll(keep);
                    }
                }
                ry += rh;
            }
            clip = savedClip;
            Render.popScissor();
        }
    }

    // ---------------------------------------------------------------------------
    // Fenster-Menü: Seitenleiste, Kartenraster und ein Modulfenster für Einstellungen.
    // ---------------------------------------------------------------------------

    /** Fenster-Menü statt klassischem Menü. */
    static boolean v4() {
        // Index 0 of MENU_LAYOUT selects the window layout; the classic button switches back by
        // setting options[1].
        return ClientModule.MENU_LAYOUT.index() == 0;
    }

    // --- Zustand des Fenster-Menüs --------------------------------------------

    /** Das Modul dessen Fenster gerade offen ist – ein Fenster, nicht mehrere übereinander. */
    private static String panelId;
    /** Bleibt nach dem Schließen stehen, damit die Animation zurücklaufen kann. */
    private Module panelShown;
    /**
     * Scroll target and measured content height of the panel's settings list, handled like
     * scrollTarget and contentHeight of the main list.
     */
    private float panelScrollTarget;
    private float panelContent;
    /**
     * The panel rectangle of the last drawPanel call; the wheel handler uses it to decide whether
     * to scroll the panel.
     */
    private float px4_x, py4_y, pw4_w, ph4_h;

    // --- schlanke Zeilen / Karten ----------------------------------------------

    /** Umbrochene Texte nach Schlüssel, Breite, Zeilenzahl und Sprache. */
    private final Map<String, String[]> descCache = new HashMap<>();

    /**
     * Window layout sizes: sidebar width, top bar height, card height and minimum card width.
     */
    private static final float SIDE_W = 142, TOP_H = 40, CARD_H = 58, CARD_MIN = 172;

    private Module panelModule() {
        // The module is looked up by id each frame, so it returns null when no module has that id,
        // and drawV4 then closes the panel.
        if (panelId == null) return null;
        for (Module m : ModuleManager.all()) if (m.id.equals(panelId)) return m;
        return null;
    }

    private void openPanel(Module m) {
        NewModules.markSeen(m.id);
        // Ein erneuter Klick schließt das Fenster.
        if (m.id.equals(panelId)) panelId = null;
        else {
            panelId = m.id;
            // Switching modules resets both the target and the current animated scroll, so the new
            // panel starts at the top without scrolling up.
            panelScrollTarget = 0;
            anim.set("pscroll", 0);
        }
    }

    /** Höchstens {@code n} Zeilen, letzte mit Auslassung – damit kein Text aus dem Rand läuft. */
    private String[] wrap(String key, String text, float w, int n) {
        // The text itself is not part of the cache key, so callers use keys that identify the
        // text, such as the module id or the tip. and p. prefixes.
        String ck = key + "|" + (int) w + "|" + n + "|" + Lang.english();
        String[] c = descCache.get(ck);
        if (c != null) return c;
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String t = line.length() == 0 ? word : line + " " + word;
            // When a word doesn't fit, the current line is written out; once n lines are written
            // the loop stops, leaving the word that didn't fit in line.
            if (Render.width(t) > w && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
                if (out.size() == n) break;
            } else line = new StringBuilder(t);
        }
        if (out.size() < n && line.length() > 0) out.add(line.toString());
        else if (out.size() == n && line.length() > 0) {
            String last = out.get(n - 1);
            while (last.length() > 1 && Render.width(last + "\u2026") > w) last = last.substring(0, last.length() - 1);
            out.set(n - 1, last.trim() + "\u2026");
        }
        c = out.toArray(new String[0]);
        descCache.put(ck, c);
        return c;
    }

    // --- zeichnen ----------------------------------------------------------------

    private void drawV4(int mx, int my) {
        drawSidebar(mx, my);

        float cx = wx + SIDE_W + 1;
        float cw = ww - SIDE_W - 1;

        // Fenster öffnet und schließt sich weich.
        Module pm = panelModule();
        // panelShown keeps the last opened module while the panel animates closed, so its content
        // stays visible until it has shrunk away.
        if (pm != null) panelShown = pm;
        float pv = anim.to("panel", pm != null ? 1f : 0f, 16);
        // The panel is up to 260 pixels or 48 % of the content width, scaled by its animation, and
        // the card list narrows by that width plus 4.
        float pw = Math.min(260, cw * 0.48f) * pv;

        String q = search.trim().toLowerCase(Locale.ROOT);
        listX = cx + 12;
        listY = wy + TOP_H + 6;
        listW = cw - 24 - (pw > 0 ? pw + 4 : 0);
        listH = (wy + wh - 6) - listY;

        drawTopBar(cx, cw, pw, mx, my);

        float maxScroll = Math.max(0, contentHeight - listH);
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        float scroll = anim.to("scroll", scrollTarget, 18);

        Render.pushScissor(listX - 4, listY, listW + 8, listH);
        clip = new float[] {listX - 4, listY, listW + 8, listH};
        float top = listY - scroll;
        // Home shows only while the search is empty; typing switches to cards for all modules.
        float end = view == VIEW_HOME && q.isEmpty() ? drawHome(top, mx, my) : drawCards(q, top, mx, my);
        contentHeight = end - top;
        clip = null;
        Render.popScissor();
        if (contentHeight > listH + 1) {
            // Ränder weich ausblenden wenn weitergescrollt werden kann.
            if (scroll > 1) Render.gradientV(listX - 4, listY, listW + 8, 8, Theme.bg(), Render.withAlpha(Theme.bg(), 0));
            if (scroll < maxScroll - 1) Render.gradientV(listX - 4, listY + listH - 12, listW + 8, 12, Render.withAlpha(Theme.bg(), 0), Theme.bg());
            float thumbH = Math.max(18, listH * listH / contentHeight);
            float thumbY = listY + (listH - thumbH) * (maxScroll <= 0 ? 0 : scroll / maxScroll);
            Render.rect(listX + listW + 5, thumbY, 2, thumbH, Render.withAlpha(accent(), 170));
        }

        // Once the animation falls to 0.01 or below, panelShown is dropped.
        if (pv > 0.01f && panelShown != null) drawPanel(panelShown, cx + cw - pw - 6, wy + 6, pw, wh - 12, mx, my, pv);
        else panelShown = null;
    }

    private void drawSidebar(int mx, int my) {
        Render.rounded(wx, wy, SIDE_W, wh, 6f, Theme.sidebar());
        // Same corner trick as the classic header, on the right: a rect squares off the sidebar's
        // right corners, followed by a one-pixel divider.
        Render.rect(wx + SIDE_W - 6, wy, 6, wh, Theme.sidebar());
        Render.rect(wx + SIDE_W, wy, 1, wh, Theme.line());

        String title = ClientModule.TITLE.get() == null ? "" : ClientModule.TITLE.get().trim();
        if (title.isEmpty() || title.equalsIgnoreCase("Bedwars")) title = "Ascend";
        float lx = wx + 12, ly = wy + 11;
        box(lx, ly, 20, 20, 5f, Render.mix(Theme.line(), accent(), 0.5f), Render.mix(Theme.card(), accent(), 0.3f));
        BrandMark.draw(lx, ly, 20, 0xFFFFFFFF);
        Render.text("\u00a7l" + Render.trim(title, (int) SIDE_W - 46), lx + 7 + 20, ly + 2, 0xFFF4F6FB);
        Render.text("Client \u00a78v9.47.319", lx + 7 + 20, ly + 11, Render.mix(accent(), 0xFFFFFFFF, 0.3f));

        // Die freie Höhe wird auf alle Zeilen verteilt, begrenzt auf 12 bis 18 px.
        Category[] cats = Category.values();
        float bottomH = 34;
        // The height left after header, spacing and bottom buttons is split over four fixed rows
        // plus one per category value, counting the two that are skipped, and clamped to 12 to 18
        // pixels.
        float avail = wh - 44 - 14 - bottomH - 8;
        float ih = Math.max(12, Math.min(18, avail / (4 + cats.length)));
        float y = wy + TOP_H + 2;
        y = sideItem(VIEW_HOME, "Start", "home", accent(), y, ih, mx, my, null);
        y = sideItem(VIEW_ALL, "Alle Module", "apps", accent(), y, ih, mx, my, null);
        y = sideItem(VIEW_FAV, "Favoriten", "star", FAV_COLOR, y, ih, mx, my, null);
        int unseen = NewModules.unseenCount();
        // A leading section sign in extra asks sideItem for a green count pill instead of plain
        // text.
        y = sideItem(VIEW_NEW, "Neu", "new", NEW_COLOR, y, ih, mx, my, unseen > 0 ? "\u00a7" + unseen : null);
        y += 4;

        Render.textScaled(Lang.t("KATEGORIEN"), wx + 14, y + 2, 0.75f, 0xFFA3ACBC, false);
        y += 10;
        for (Category c : cats) {
            // Training und Kosmetik stehen nicht in der Seitenleiste.
            if (c == Category.KOSMETIK || c == Category.TRAINING) continue;
            int on = 0, all = 0;
            for (Module m : ModuleManager.byCategory(c)) {
                if (m.isToggleable()) {
                    all++;
                    if (m.isEnabled()) on++;
                }
            }
            y = sideItem(c.ordinal(), c.title, c.icon, ClientModule.CAT_COLORS.on() ? c.color : accent(), y, ih,
                mx, my, all > 0 ? on + "/" + all : null);
        }

        // Knöpfe unten: Rundenzentrale, HUD-Editor, Design, klassisches Menü.
        float by = wy + wh - bottomH + 6;
        float bs = 22;
        // Four 22-pixel buttons with equal gaps across the sidebar width minus 16: with SIDE_W 142
        // each gap is (126 - 88) / 3 ≈ 12.7.
        float gap = (SIDE_W - 16 - 4 * bs) / 3f;
        float bx = wx + 8;
        Render.rect(wx + 8, by - 7, SIDE_W - 16, 1, Theme.line());
        iconButton("btn4.rounds", "clock", bx, by, bs, mx, my,
            () -> field_146297_k.func_147108_a(new RoundCenterScreen(this)), "Rundenzentrale",
            "\u00a77Alle Runden mit Karte, Replay und Analyse");
        bx += bs + gap;
        iconButton("btn4.hud", "hud", bx, by, bs, mx, my, () -> field_146297_k.func_147108_a(new HudEditorScreen(this)),
            "HUD bearbeiten", "\u00a77Anzeigen im Spiel verschieben");
        bx += bs + gap;
        iconButton("btn4.design", "palette", bx, by, bs, mx, my, this::openDesign, "Menü & Design",
            "\u00a77Farben, Schrift, Animationen");
        bx += bs + gap;
        iconButton("btn4.classic", "list", bx, by, bs, mx, my, () -> {
            // Switches the layout setting, closes any panel, leaves the Home view, which the
            // classic layout lacks, and saves at once.
            ClientModule.MENU_LAYOUT.set(ClientModule.MENU_LAYOUT.options[1]);
            panelId = null;
            if (view == VIEW_HOME) view = VIEW_ALL;
            ClientConfig.save();
        }, "Klassisches Menü", "\u00a77Zurück zum alten Aufbau", "\u00a78(umstellbar unter Client → Menü-Design)");
    }

    private float sideItem(int id, String name, String icon, int col, float y, float h, int mx, int my, String extra) {
        float x = wx + 6;
        float w = SIDE_W - 12;
        boolean hover = in(mx, my, x, y, w, h);
        boolean sel = id == view && search.trim().isEmpty();
        float hv = anim.to("side.h." + id, hover ? 1f : 0f, 18);
        float sv = anim.to("side.s." + id, sel ? 1f : 0f, 16);

        if (sv > 0.01f || hv > 0.01f) {
            // A selected row keeps at least half opacity while its animation fades in.
            Render.rounded(x, y, w, h - 1, 4f, sel
                ? Render.withAlpha(Render.mix(Theme.card(), col, 0.25f), (int) (255 * Math.max(sv, 0.5f)))
                : tint((int) (8 * hv)));
        }
        // The colored bar grows downward with the selection animation.
        if (sv > 0.01f) Render.rounded(x, y + 3, 2.5f, (h - 7) * sv, 1, col);

        // Zeilen sind 1 px niedriger als ihr Abstand.
        float iy = y + (h - 1 - 10) / 2;
        Icons.draw(icon, x + 8, iy, 10, Render.mix(Render.mix(0xFFA3ACBC, col, 0.65f), 0xFFFFFFFF, sv * 0.6f));
        Render.text(Lang.t(name), x + 24, y + (h - 1 - 8) / 2f + 0.5f, Render.mix(Render.mix(0xFFB4BCCB, 0xFFF4F6FB, hv), 0xFFFFFFFF, sv));

        if (extra != null) {
            // Mit „§" beginnend: Zähler als grüne Pille, sonst schlichter Text.
            if (extra.startsWith("\u00a7")) {
                String n = extra.substring(1);
                float bw = Render.width(n) + 8;
                float bx = x + w - 4 - bw;
                float by = y + (h - 1 - 10) / 2;
                Render.rounded(bx, by, bw, 10, 5f, NEW_COLOR);
                Render.text(n, bx + 4, by + 1.5f, 0xFFFFFFFF);
            } else {
                Render.text(extra, x + w - 5 - Render.width(extra), y + (h - 1 - 8) / 2f + 0.5f, 0xFFA3ACBC);
            }
        }
        // The hit is one pixel shorter than the spacing, matching the drawn background, so
        // neighboring rows don't share a pixel.
        hit(x, y, w, h - 1, () -> selectView(id), null);
        return y + h;
    }

    private void drawTopBar(float cx, float cw, float pw, int mx, int my) {
        float y = wy + 10;
        float h = 22;

        // Schnellfilter nicht auf der Startseite ohne Suche, und nur wenn die Suche breit genug bleibt.
        boolean filters = view != VIEW_HOME || !search.trim().isEmpty();
        float fw = 0;
        if (filters) for (int i : FILTER_ORDER) fw += Render.width(Lang.t(FILTERS[i])) + 14;

        float right = cx + cw - 12 - (pw > 0 ? pw + 4 : 0);
        // The search takes whatever width remains after the filters; under 120 pixels the filters
        // are hidden and the search spans the full width.
        float sw = right - (cx + 12) - (filters ? fw + 10 : 0);
        if (sw < 120) {
            filters = false;
            sw = right - (cx + 12);
        }
        drawSearch(cx + 12, y, sw, h, mx, my);

        if (filters) {
            // The filters are right-aligned on one shared box against the panel's edge.
            float fx = right - fw;
            box(fx - 2, y, fw + 4, h, 5f, Theme.line(), Theme.field());
            for (int i : FILTER_ORDER) {
                final int idx = i;
                float w = Render.width(Lang.t(FILTERS[i])) + 14;
                boolean hov = in(mx, my, fx, y, w, h);
                boolean sel = filter == i;
                if (sel) Render.rounded(fx + 1, y + 3, w - 2, h - 6, 4f, Render.mix(Theme.card(), accent(), 0.45f));
                else if (hov) Render.rounded(fx + 1, y + 3, w - 2, h - 6, 4f, tint(10));
                Render.textCentered(Lang.t(FILTERS[i]), fx + w / 2f, y + 7, sel ? 0xFFFFFFFF : hov ? 0xFFF4F6FB : 0xFFB4BCCB);
                hit(fx, y, w, h, () -> {
                    filter = idx;
                    scrollTarget = 0;
                }, null);
                fx += w;
            }
        }
    }

    // --- Start -----------------------------------------------------------------

    /** Begrüßung, Schnellzugriff, Favoriten, Neuerungen. */
    private float drawHome(float y, int mx, int my) {
        // When the lookup of the current user returns null, the greeting omits the name and the
        // comma.
        String name = field_146297_k.func_110432_I() == null ? "" : field_146297_k.func_110432_I().func_111285_a();
        int on = 0, all = 0;
        for (Module m : ModuleManager.all()) {
            if (m.isToggleable()) {
                all++;
                if (m.isEnabled()) on++;
            }
        }

        Render.textScaled(
            "\u00a7l" + Lang.t("Willkommen zurück") + (name.isEmpty() ? "" : ", " + name),
            listX, y + 4, 1.35f, 0xFFF4F6FB, false);
        Render.text("\u00a77" + on + Lang.t(" von ") + all + Lang.t(" Modulen aktiv \u00b7 Rechtsklick auf eine Karte öffnet die Einstellungen"),
            listX, y + 20, 0xFFB4BCCB);
        y += 36;

        // Schnellzugriff: vier Kacheln, Titel hell, Erklärung grau.
        List<RoundArchive.Entry> rounds = RoundArchive.list();
        // With no rounds stored the subtitle says so; otherwise it shows the count and the grade
        // of the first listed round in its color.
        String roundSub = rounds.isEmpty() ? Lang.t("Noch keine Runde gespeichert")
            : rounds.size() + Lang.t(" Runden · letzte Note ") + AiCoach.gradeColor(AiCoach.grade(rounds.get(0).score))
                + AiCoach.grade(rounds.get(0).score);
        int unseen = NewModules.unseenCount();
        // Each tile holds icon, title, subtitle, color and action in that order; titles are
        // translated when drawn, subtitles here.
        Object[][] tiles = {
            {"clock", "Rundenzentrale", roundSub, 0xFF3B82F6, (Runnable) () -> field_146297_k.func_147108_a(new RoundCenterScreen(this))},
            {"hud", "HUD bearbeiten", Lang.t("Anzeigen verschieben"), 0xFF8B5CF6, (Runnable) () -> field_146297_k.func_147108_a(new HudEditorScreen(this))},
            {"new", "Neuheiten", unseen > 0 ? unseen + Lang.t(" ungesehen") : Lang.t("Alles angeschaut"), NEW_COLOR, (Runnable) () -> selectView(VIEW_NEW)},
            {"palette", "Design", Lang.t("Farben, Schrift, Menü"), 0xFFEC4899, (Runnable) this::openDesign},
        };
        // Four tiles per row when the list is at least 640 wide, else two; each tile gets the row
        // width minus its 8-pixel gaps.
        int tc = listW >= 640 ? 4 : 2;
        float gap = 8, tw = (listW - gap * (tc - 1)) / tc, th = 40;
        for (int i = 0; i < tiles.length; i++) {
            float tx = listX + (i % tc) * (tw + gap);
            float ty = y + (i / tc) * (th + gap);
            Object[] t = tiles[i];
            boolean hov = inList(mx, my) && in(mx, my, tx, ty, tw, th);
            float hv = anim.to("tile.h." + i, hov ? 1f : 0f, 18);
            int col = (Integer) t[3];
            box(tx, ty, tw, th, 6f, Render.mix(Theme.line(), col, 0.25f + 0.4f * hv),
                Render.mix(Theme.card(), col, 0.08f + 0.08f * hv));
            Render.rounded(tx + 8, ty + 10, 20, 20, 5f, Render.withAlpha(col, 70));
            Icons.draw((String) t[0], tx + 13, ty + 15, 10, Render.mix(col, 0xFFFFFFFF, 0.5f));
            Render.text("\u00a7l" + Render.trim(Lang.t((String) t[1]), (int) tw - 40), tx + 34, ty + 10, 0xFFF4F6FB);
            Render.text(Render.trim((String) t[2], (int) tw - 40), tx + 34, ty + 22, 0xFFB4BCCB);
            hit(tx, ty, tw, th, (Runnable) t[4], null);
        }
        // Advances by the number of tile rows: four tiles at two per row take two rows of 48 each,
        // plus 6, so 102.
        y += ((tiles.length + tc - 1) / tc) * (th + gap) + 6;

        // Favoriten
        List<Module> favs = new ArrayList<>();
        for (Module m : ModuleManager.all()) if (ClientModule.isFavorite(m.id)) favs.add(m);
        // Ohne Favoriten: wichtige Module zeigen und erklären, wie man Favoriten setzt.
        boolean none = favs.isEmpty();
        // Without favorites, up to six ESSENTIAL modules in ModuleManager order stand in, and the
        // heading and hint change to match.
        if (none) for (Module m : ModuleManager.all()) {
            if (ESSENTIAL.contains(m.id) && favs.size() < 6) favs.add(m);
        }
        y = section(none ? "Wichtige Module" : "Deine Favoriten", "star", FAV_COLOR,
            none ? Lang.t("Tipp: Stern auf einer Karte = Favorit") : null, y);
        y = grid(favs, "", y, mx, my);

        // Neuerungen
        List<Module> news = new ArrayList<>();
        // At most six modules from NewModules, in their order; the section is left out when there
        // are none.
        for (Module m : NewModules.modules()) if (news.size() < 6) news.add(m);
        if (!news.isEmpty()) {
            y += 4;
            y = section("Neu & überarbeitet", "new", NEW_COLOR, null, y);
            y = grid(news, "", y, mx, my);
        }
        return y;
    }

    private float section(String title, String icon, int col, String hint, float y) {
        Icons.draw(icon, listX, y + 3, 10, Render.mix(col, 0xFFFFFFFF, 0.3f));
        Render.text("\u00a7l" + Lang.t(title), listX + 15, y + 4, 0xFFF4F6FB);
        if (hint != null) Render.text(hint, listX + 15 + Render.width("\u00a7l" + Lang.t(title)) + 8, y + 4, 0xFFA3ACBC);
        return y + 18;
    }

    private float drawCards(String q, float y, int mx, int my) {
        // „Was ist neu" auch im Fenster-Menü oben in der Neu-Ansicht.
        if (view == VIEW_NEW && q.isEmpty()) y += newsPanel(listX, y, listW) + 8;
        List<Block> blocks = blocks(q);
        if (blocks.isEmpty()) {
            drawEmpty(q);
            return y;
        }
        // Ungruppierte Module in einem Raster, in einer Kategorie-Ansicht mit deren Überschrift;
        // sonst je Gruppe eine Überschrift mit Raster darunter.
        List<Module> loose = new ArrayList<>();
        // Untitled blocks appear only without grouping and hold one module each, so they are
        // merged back into one grid.
        for (Block b : blocks) if (b.title == null) loose.addAll(b.mods);
        if (!loose.isEmpty()) {
            // Only a category view without search gets that category's heading above the grid.
            if (view >= 0 && q.isEmpty()) {
                Category c = Category.values()[view];
                y = section(c.title, c.icon, ClientModule.CAT_COLORS.on() ? c.color : accent(), null, y);
            }
            return grid(loose, q, y, mx, my);
        }
        // Grouped mode: one heading per category with its on/all count, and a grid with 6 pixels
        // of spacing after it.
        for (Block b : blocks) {
            int on = 0, all = 0;
            for (Module m : b.mods) {
                if (m.isToggleable()) {
                    all++;
                    if (m.isEnabled()) on++;
                }
            }
            y = section(b.title, b.icon, b.color, all > 0 ? on + "/" + all : null, y);
            y = grid(b.mods, q, y, mx, my) + 6;
        }
        return y;
    }

    private float grid(List<Module> mods, String q, float y, int mx, int my) {
        float gap = 7;
        // Row-major placement: index i goes to column i % cols and row i / cols. With listW 500,
        // CARD_MIN 172 and gap 7, (500 + 7) / (172 + 7) gives 2 columns of (500 - 7) / 2 = 246.5.
        int cols = Math.max(1, (int) ((listW + gap) / (CARD_MIN + gap)));
        float cw = (listW - gap * (cols - 1)) / cols;
        for (int i = 0; i < mods.size(); i++) {
            float cx = listX + (i % cols) * (cw + gap);
            float cy = y + (i / cols) * (CARD_H + gap);
            if (cy + CARD_H > listY - 2 && cy < listY + listH) drawCard(mods.get(i), q, cx, cy, cw, CARD_H, mx, my);
        }
        // Returns the y below the last row; the rows are counted by rounding up, so 5 cards in 2
        // columns take 3 rows.
        return y + ((mods.size() + cols - 1) / cols) * (CARD_H + gap);
    }

    private void drawCard(Module m, String q, float x, float y, float w, float h, int mx, int my) {
        boolean hover = inList(mx, my) && in(mx, my, x, y, w, h);
        float hv = anim.to("card.h." + m.id, hover ? 1f : 0f, 18);
        boolean toggle = m.isToggleable();
        // Shares the row.on key with drawRow and drawPanel, so the on state animates continuously
        // wherever the module is shown.
        float onv = anim.to("row.on." + m.id, toggle && m.isEnabled() ? 1f : 0f, 14);
        boolean sel = m.id.equals(panelId);
        boolean hasSettings = !visibleSettings(m).isEmpty();
        int col = color(m);

        box(x, y, w, h, 6f, sel ? accent() : Render.mix(Render.mix(Theme.line(), Render.mix(Theme.line(), 0xFFFFFFFF, 0.12f), hv), col, 0.35f * onv),
            Render.mix(Theme.card(), Theme.cardHover(), hv * 0.8f));
        if (onv > 0.01f) Render.gradientV(x + 1, y + 1, w - 2, h * 0.6f, Render.withAlpha(col, (int) (26 * onv)), Render.withAlpha(col, 0));

        // Klick auf die Karte schaltet um; Rechtsklick oder Zahnrad öffnet die Einstellungen.
        final Runnable panel = () -> openPanel(m);
        final Runnable toggleSeen = () -> {
            NewModules.markSeen(m.id);
            m.toggle();
        };
        // The card is registered first; the switch, gear, key field and star are added later and
        // take priority.
        hit(x, y, w, h, toggle ? toggleSeen : panel, panel);
        if (hover) tip(m, explain(m));

        // Symbol in Modulfarbe auf getöntem Grund.
        Render.rounded(x + 8, y + 8, 20, 20, 5f, Render.withAlpha(col, (int) (45 + 70 * onv)));
        Icons.draw(ModuleIcons.of(m), x + 13, y + 13, 10, Render.mix(Render.mix(0xFFB4BCCB, col, 0.5f), 0xFFFFFFFF, 0.3f + 0.7f * onv));

        float right = x + w - 8;
        if (toggle) {
            float sx = right - 20, sy = y + 10;
            drawSwitch(sx, sy, 20, 11, onv);
            // The switch's hit is 3 pixels larger on each side than the switch; a right click
            // there opens the panel.
            hit(sx - 3, sy - 3, 26, 17, toggleSeen, panel);
            right = sx - 5;
        }

        // Pille: „Neu" für neue Module, „Update" für überarbeitete.
        NewModules.Entry news = NewModules.get(m.id);
        if (news != null && (view == VIEW_NEW || NewModules.unseen(m.id))) {
            String label = news.added ? Lang.t("NEU") : "UPDATE";
            int bc = news.added ? NEW_COLOR : 0xFF3B82F6;
            float bw = Render.width(label) * 0.75f + 6;
            float bx = right - bw, by = y + 11;
            Render.rounded(bx, by, bw, 9, 3f, NewModules.unseen(m.id) ? bc : Render.withAlpha(bc, 90));
            Render.textScaled(label, bx + 3, by + 2, 0.75f, 0xFFFFFFFF, false);
            right = bx - 4;
            // This tip replaces the plain one set above because it is requested later in the same
            // frame.
            if (hover) tip(m, explain(m,
                (news.added ? "\u00a7aNeu" : "\u00a7bÜberarbeitet") + " \u00a78in " + news.version + "\u00a77: " + Lang.t(news.note)));
        }

        int nameCol = Render.mix(Render.mix(0xFFB4BCCB, 0xFFF4F6FB, Math.max(hv, 0.6f)), 0xFFFFFFFF, onv);
        Render.text("\u00a7l" + Render.trim(Lang.t(m.name), (int) (right - x - 36)), x + 34, y + 9, nameCol);
        String status = toggle ? (m.isEnabled() ? "\u00a7a" + Lang.t("Aktiv") : Lang.t("Aus")) : Lang.t(m.category.title);
        Render.textScaled(status, x + 34, y + 19.5f, 0.75f, toggle && m.isEnabled() ? 0xFFFFFFFF : 0xFFA3ACBC, false);

        // Beschreibung in höchstens zwei Zeilen.
        String[] d = wrap(m.id, Lang.t(m.description), w - 16, 2);
        // The description takes at most two lines at 0.85 scale, 8.5 pixels apart, wrapped under
        // the bare module id.
        for (int i = 0; i < d.length; i++)
            Render.textScaled(d[i], x + 8, y + 32 + i * 8.5f, 0.85f, 0xFFA3ACBC, false);

        // Trifft nur eine Einstellung die Suche, wird sie auf der Karte genannt.
        if (!q.isEmpty() && !m.matchesSelf(q)) {
            for (Setting<?> s : m.settings()) {
                if (s.isVisible() && s.matches(q)) {
                    String t = "↳ " + Lang.t(s.name);
                    Render.rounded(x + 7, y + h - 12, Render.width(t) * 0.8f + 6, 9, 3f, Render.withAlpha(accent(), 60));
                    Render.textScaled(t, x + 10, y + h - 10, 0.8f, 0xFFFFFFFF, false);
                    // Only the first matching setting is shown.
                    break;
                }
            }
        }

        // Unten rechts: Zahnrad, Tastenfeld, Stern.
        float br = x + w - 6, by = y + h - 13;
        if (hasSettings) {
            boolean gh = hover && in(mx, my, br - 12, by - 2, 13, 13);
            Icons.draw("gear", br - 10, by, 9, gh || sel ? 0xFFFFFFFF : Render.mix(0xFFA3ACBC, 0xFFB4BCCB, hv));
            hit(br - 13, by - 3, 15, 15, panel, panel);
            if (gh) tip("gear." + m.id, "Einstellungen", "\u00a77Rechtsklick auf die Karte geht auch");
            br -= 15;
        }
        // Tastenfeld – kleiner als in der Zeilenansicht.
        KeySetting key = m.keybind();
        if (key != null && (key.key() != 0 || hover || listening == key)) {
            boolean listen = listening == key;
            String kt = listen ? "..." : key.key() != 0 ? key.keyName() : Lang.t("Taste");
            // The key text is drawn at 0.8 scale, so the field is the scaled width plus 8, at
            // least 22.
            float kw = Math.max(22, Render.width(kt) * 0.8f + 8);
            float kx = br - kw;
            float ky = by - 1;
            boolean kh = hover && in(mx, my, kx, ky, kw, 11);
            box(kx, ky, kw, 11, 3f, listen ? accent() : kh ? Render.mix(Theme.line(), 0xFFFFFFFF, 0.2f) : Theme.line(), Theme.field());
            Render.textScaled(kt, kx + (kw - Render.width(kt) * 0.8f) / 2f, ky + 2.5f, 0.8f, key.key() == 0 && !listen ? 0xFFA3ACBC : 0xFFF4F6FB, false);
            hit(kx, ky, kw, 11, () -> listening = key, () -> key.set(0));
            if (kh) tip("key." + m.id, "Tastenkürzel", "\u00a77Klicken, dann Taste drücken", "\u00a77Rechtsklick/Entf = entfernen");
            br = kx - 4;
        }

        boolean fav = ClientModule.isFavorite(m.id);
        if (fav || hover) {
            boolean sh = hover && in(mx, my, br - 11, by - 2, 12, 13);
            Icons.draw(fav ? "star" : "star_o", br - 10, by, 9, fav ? FAV_COLOR : sh ? 0xFFFFFFFF : 0xFFA3ACBC);
            hit(br - 12, by - 3, 14, 15, () -> ClientModule.toggleFavorite(m.id), null);
        }
    }

    private void drawPanel(Module m, float x, float y, float w, float h, int mx, int my, float pv) {
        // The rectangle is stored first, even while the panel is still animating, so the wheel
        // handler sees the current size.
        px4_x = x;
        py4_y = y;
        pw4_w = w;
        ph4_h = h;

        Render.shadow(x, y, w, h, 6f, 8, 110);
        box(x, y, w, h, 6f, Render.mix(Theme.line(), accent(), 0.35f), Render.mix(Theme.sidebar(), Theme.bg(), 0.3f));
        // Only the frame is drawn until the panel is 90 % open and at least 120 wide, so no
        // controls and no hits exist during the animation.
        if (pv < 0.9f || w < 120) return; // noch zu klein zum Zeichnen

        int col = color(m);
        boolean toggle = m.isToggleable();
        float onv = anim.to("row.on." + m.id, toggle && m.isEnabled() ? 1f : 0f, 14);

        // Kopf.
        Render.rounded(x + 10, y + 10, 24, 24, 6f, Render.withAlpha(col, (int) (60 + 70 * onv)));
        Icons.draw(ModuleIcons.of(m), x + 17, y + 17, 10, Render.mix(col, 0xFFFFFFFF, 0.5f + 0.5f * onv));

        float closeX = x + w - 20;
        boolean ch = in(mx, my, closeX - 3, y + 8, 16, 16);
        Icons.draw("x", closeX, y + 11, 10, ch ? 0xFFFFFFFF : 0xFFB4BCCB);
        // Closing only clears panelId; drawV4 then animates the panel out using panelShown.
        hit(closeX - 3, y + 8, 16, 16, () -> panelId = null, null);

        float nameR = closeX - 8;
        if (toggle) {
            drawSwitch(closeX - 30, y + 11, 22, 12, onv);
            hit(closeX - 33, y + 8, 28, 18, () -> {
                NewModules.markSeen(m.id);
                m.toggle();
            }, null);
            nameR = closeX - 36;
        }
        Render.text("\u00a7l" + Render.trim(Lang.t(m.name), (int) (nameR - x - 42)), x + 40, y + 11, 0xFFF4F6FB);
        Render.textScaled(Lang.t(m.category.title), x + 40, y + 22, 0.8f, Render.mix(col, 0xFFB4BCCB, 0.4f), false);

        // Beschreibung in höchstens drei Zeilen.
        float ty = y + 40;
        for (String l : wrap("p." + m.id, Lang.t(m.description), w - 20, 3)) {
            Render.text(l, x + 10, ty, 0xFFB4BCCB);
            ty += 10;
        }

        // Taste.
        KeySetting key = m.keybind();
        if (key != null) {
            ty += 2;
            boolean listen = listening == key;
            // An unbound key shows the plain label None here instead of the translated hint used
            // on cards.
            String kt = listen ? "..." : key.key() != 0 ? key.keyName() : "None";
            float kw = Math.max(30, Render.width(kt) + 10);
            float kx = x + w - 10 - kw;
            Render.text(Lang.t("Tastenkürzel"), x + 10, ty + 2, 0xFFE2E6EE);
            boolean kh = in(mx, my, kx, ty, kw, 12);
            box(kx, ty, kw, 12, 3f, listen ? accent() : kh ? Render.mix(Theme.line(), 0xFFFFFFFF, 0.2f) : Theme.line(), Theme.field());
            Render.textCentered(kt, kx + kw / 2f, ty + 2.5f, key.key() == 0 && !listen ? 0xFFA3ACBC : 0xFFF4F6FB);
            hit(kx, ty, kw, 12, () -> listening = key, () -> key.set(0));
            ty += 16;
        }
        ty += 3;
        Render.rect(x + 8, ty, w - 16, 1, Theme.line());
        ty += 3;

        // Einstellungen – der Bereich darunter scrollt bei Bedarf.
        float sx = x + 4, sw = w - 8, sy = ty, sh = y + h - 6 - ty;
        // visibleSettings builds a new list, so removing the keybind, already shown above, affects
        // no other caller.
        List<Setting<?>> list = visibleSettings(m);
        // Die Taste steht schon oben.
        if (key != null) list.remove(key);
        if (list.isEmpty()) {
            Render.textCentered(Lang.t("Keine Einstellungen"), x + w / 2f, sy + 14, 0xFFA3ACBC);
            // With no settings the measured height is 0, so the scroll clamps to the top next
            // time.
            panelContent = 0;
            return;
        }

        // The clamp uses panelContent from the previous frame, as the main list does with
        // contentHeight.
        float max = Math.max(0, panelContent - sh);
        panelScrollTarget = Math.max(0, Math.min(max, panelScrollTarget));
        float scroll = anim.to("pscroll", panelScrollTarget, 18);
        // Listenbereich vorübergehend auf das Fenster setzen, damit Hover und Sichtbarkeit stimmen.
        float oldX = listX, oldY = listY, oldW = listW, oldH = listH;
        listX = sx;
        listY = sy;
        listW = sw;
        listH = sh;
        Render.pushScissor(sx, sy, sw, sh);
        clip = new float[] {sx, sy, sw, sh};

        String q = search.trim().toLowerCase(Locale.ROOT);
        float ry = sy + 4 - scroll;
        for (Setting<?> s : list) {
            if (s instanceof SectionSetting) {
                Render.text(Lang.t(s.name).toUpperCase(Locale.ROOT), sx + 6, ry + 6, Render.mix(accent(), 0xFFB4BCCB, 0.4f));
                ry += 17;
                continue;
            }
            float rh = rowHeight(s);
            if (ry + rh > sy && ry < sy + sh) {
                boolean sHover = inList(mx, my) && in(mx, my, sx + 2, ry, sw - 4, rh);
                if (sHover && s.description().length > 0) tip(s, s.description());
                if (!q.isEmpty() && s.matches(q)) Render.rounded(sx + 2, ry, sw - 4, rh, 3f, Render.withAlpha(accent(), 34));
                else if (sHover) Render.rounded(sx + 2, ry, sw - 4, rh, 3f, tint(6));

                float ind = s.isSub() ? 10 : 0;
                if (s.isSub()) Render.rect(sx + 9, ry + 3, 1, rh - 6, Render.withAlpha(accent(), 120));
                drawSetting(m, s, sx + 6 + ind, ry, sw - 12 - ind, rh, mx, my, sHover);
            }
            ry += rh;
        }
        // Content height is measured without scroll, plus 4 of bottom padding, for the next
        // frame's clamp and the thumb.
        panelContent = ry + scroll - sy + 4;
        clip = null;
        Render.popScissor();

        if (panelContent > sh + 1) {
            float thumbH = Math.max(14, sh * sh / panelContent);
            Render.rect(x + w - 4, sy + (sh - thumbH) * (max <= 0 ? 0 : scroll / max), 2, thumbH, Render.withAlpha(accent(), 160));
        }
        // Restores the main list rectangle so later hover tests, including the tooltip's, use it
        // again.
        listX = oldX;
        listY = oldY;
        listW = oldW;
        listH = oldH;
    }

    /** Quadratischer Icon-Knopf mit Tooltip. */
    private void iconButton(String key, String icon, float x, float y, float s, int mx, int my, Runnable action,
                            String... tip) {
        boolean hover = in(mx, my, x, y, s, s);
        // Each button animates under its own key plus .h, so the key strings must be unique per
        // button.
        float hv = anim.to(key + ".h", hover ? 1f : 0f, 18);
        box(x, y, s, s, 3f, Render.mix(Theme.line(), accent(), 0.5f * hv), Render.mix(Theme.field(), Theme.cardHover(), hv));
        Icons.draw(icon, x + (s - 10) / 2, y + (s - 10) / 2, 10, Render.mix(0xFFB4BCCB, 0xFFFFFFFF, hv));
        hit(x, y, s, s, action, null);
        if (hover && tip.length > 0) tip(key, tip);
    }

    private void drawSearch(float x, float y, float w, float h, int mx, int my) {
        float fv = anim.to("search.f", searchFocused ? 1f : 0f, 18);
        box(x, y, w, h, 3f, Render.mix(Theme.line(), accent(), fv), Theme.field());
        Icons.draw("search", x + 6, y + (h - 9) / 2f, 9, Render.mix(0xFFA3ACBC, accent(), fv));
        boolean empty = search.isEmpty() && !searchFocused;
        // The placeholder shows only while empty and unfocused; typed text is trimmed by trimLeft
        // to fit the field.
        String shown = empty ? Render.trim(Lang.t(v4() ? "Module, Einstellungen und Kategorien durchsuchen …" : "Suchen..."), (int) w - 34) : trimLeft(search, (int) w - 34);
        Render.text(shown + (searchFocused && blink() ? "\u00a77_" : ""), x + 20, y + (h - 8) / 2f, empty ? 0xFFA3ACBC : 0xFFF4F6FB);
        // Clicking the field focuses the search and unfocuses any text setting.
        hit(x, y, w, h, () -> {
            searchFocused = true;
            focused = null;
        }, null);
        if (!search.isEmpty()) {
            Icons.draw("x", x + w - 14, y + (h - 9) / 2f, 9, 0xFFB4BCCB);
            // The clear button is registered after the field's hit, so it wins in the overlap.
            hit(x + w - 17, y, 17, h, () -> {
                search = "";
                scrollTarget = 0;
            }, null);
        }
    }

    // --- Einstellungen ---------------------------------------------------------

    private static float rowHeight(Setting<?> s) {
        // Blacklist height: 16 for the heading, 12 per entry with at least one for the empty line,
        // 4 of spacing, 20 for the input fields, 22 for the button and 11 for a message. Example:
        // three entries and no message give 16 + 36 + 4 + 20 + 22 = 98.
        if (s instanceof BlacklistSetting) {
            BlacklistSetting b = (BlacklistSetting) s;
            int n = Math.max(1, b.entries().size());
            return 16 + n * 12 + 4 + 20 + 22 + (b.message.isEmpty() ? 0 : 11);
        }
        if (s instanceof ButtonSetting) return 24;
        if (s instanceof InfoSetting) {
            InfoSetting i = (InfoSetting) s;
            // Info rows are 10 per line plus 8, or plus 16 when drawn in a box.
            return i.lines().size() * 10 + (i.isBoxed() ? 16 : 8);
        }
        if (s instanceof SliderSetting) return 28;
        if (s instanceof TextSetting) return 36;
        return 20;
    }

    private static void drawSwitch(float x, float y, float w, float h, float t) {
        // t from 0 to 1 slides the knob by w - h from the left end to the right end and blends the
        // track from the off color to the accent gradient.
        Render.rounded(x, y, w, h, h / 2f, Render.mix(Theme.off(), accent(), t), Render.mix(Theme.off(), accent2(), t));
        float r = h / 2f - 1.5f;
        Render.circle(x + h / 2f + t * (w - h), y + h / 2f, r, Render.mix(0xFFB8C2D3, 0xFFFFFFFF, t));
    }

    private void drawSetting(Module m, Setting<?> s, float x, float y, float w, float h, int mx, int my, boolean hover) {
        // Animation keys are prefixed with the module and setting ids, so each setting animates on
        // its own.
        String key = m.id + "." + s.id;
        int label = hover ? 0xFFF4F6FB : 0xFFE2E6EE;
        float ty = y + 6;

        if (s instanceof BlacklistSetting) {
            drawBlacklist((BlacklistSetting) s, key, x, y, w, mx, my);

        } else if (s instanceof ButtonSetting) {
            ButtonSetting b = (ButtonSetting) s;
            float bh = 17;
            float by = y + 3;
            boolean bhov = hover && in(mx, my, x, by, w, bh);
            // An armed button draws red with a dark red fill; press() on the hit does the rest.
            if (b.isArmed()) {
                box(x, by, w, bh, 3f, DANGER, 0xFF3A1D22);
            } else {
                box(x, by, w, bh, 3f, bhov ? Render.mix(Theme.line(), accent(), 0.7f) : Theme.line(),
                    bhov ? Render.mix(Theme.field(), accent(), 0.2f) : Theme.field());
            }
            Render.textCentered(Lang.t(b.label()), x + w / 2f, by + 4.5f, b.isArmed() ? DANGER : 0xFFF4F6FB);
            // A click calls press() on every click; the button's own state decides what happens.
            hit(x, by, w, bh, b::press, null);

        } else if (s instanceof InfoSetting) {
            InfoSetting i = (InfoSetting) s;
            float iy = y + 4;
            if (i.isBoxed()) {
                box(x, y + 2, w, h - 5, 3f, Theme.line(), Theme.field());
                iy = y + 7;
            }
            for (String line : i.lines()) {
                Render.text(Render.trim(Lang.t(line), (int) w - 14), x + (i.isBoxed() ? 7 : 0), iy, 0xFFB4BCCB);
                iy += 10;
            }

        } else if (s instanceof BoolSetting) {
            BoolSetting b = (BoolSetting) s;
            Render.text(Render.trim(Lang.t(s.name), (int) w - 30), x, ty, label);
            drawSwitch(x + w - 20, y + 5, 20, 10, anim.to(key + ".sw", b.on() ? 1f : 0f, 16));
            hit(x, y, w, h, () -> {
                // Gesperrte Schalter erklären per Hinweis, warum sie sich nicht umschalten lassen.
                if (b.locked()) ToastHud.notice(Lang.t(b.lockHint()), 0xFFFFE08A);
                else b.toggle();
            }, null);

        } else if (s instanceof SliderSetting) {
            SliderSetting sl = (SliderSetting) s;
            Render.text(Render.trim(Lang.t(s.name), (int) w - 50), x, y + 3, label);
            String v = sl.display();
            boolean drag = dragSlider == sl;
            Render.text(v, x + w - Render.width(v), y + 3, drag || hover ? 0xFFFFFFFF : 0xFFB4BCCB);

            float by = y + 18;
            float bh = 3;
            // While dragging, the bar shows the exact value and the animation is pinned to it, so
            // releasing doesn't animate back from an older position.
            float f = drag ? (float) sl.fraction() : anim.to(key + ".f", (float) sl.fraction(), 24);
            if (drag) anim.set(key + ".f", f);   // Ziehen ohne Nachziehen
            Render.rounded(x, by, w, bh, 1.5f, Theme.off());
            Render.rounded(x, by, Math.max(bh, w * f), bh, 1.5f, accent(), accent2());
            // Knopf mit hellem Hof beim Ziehen und Überfahren.
            float kx = x + Math.max(3, Math.min(w - 3, w * f));
            // The knob is kept 3 pixels inside the bar ends and grows slightly on hover and more
            // while dragging.
            float kr = anim.to(key + ".k", drag ? 4.5f : hover ? 4 : 3.5f, 20);
            if (drag || hover) Render.circle(kx, by + 1.5f, kr + 3, Render.withAlpha(accent(), drag ? 70 : 35));
            Render.circle(kx, by + 1.5f, kr, 0xFFFFFFFF);

            // Stores the real bar x and width; comfortClick uses them to map the drag, because the
            // hit is 4 pixels wider on each side.
            sliderGeom.put(sl, new float[] {x, w});
            // Die anklickbare Fläche ist breiter als der Balken.
            addHit(x - 4, y, w + 8, h, null, null, sl);

        } else if (s instanceof ModeSetting) {
            drawMode((ModeSetting) s, key, x, y, w, h, mx, my, hover, label);

        } else if (s instanceof TextSetting) {
            Render.text(Lang.t(s.name), x, y + 3, label);
            drawField((TextSetting) s, key, x, y + 15, w, 16);

        } else if (s instanceof KeySetting) {
            KeySetting k = (KeySetting) s;
            Render.text(Lang.t(s.name), x, ty, label);
            boolean listen = listening == k;
            String v = listen ? Lang.t("Taste drücken ...") : k.key() != 0 ? k.keyName() : "None";
            float cw = Math.max(30, Render.width(v) + 12);
            float cx = x + w - cw;
            box(cx, y + 3, cw, 14, 2f, listen ? accent() : Theme.line(), Theme.field());
            Render.textCentered(v, cx + cw / 2f, y + 6, k.key() == 0 && !listen ? 0xFFA3ACBC : 0xFFF4F6FB);
            // Linksklick lauscht, Rechtsklick entfernt die Belegung.
            hit(x, y, w, h, () -> listening = k, () -> k.set(0));

        } else if (s instanceof ColorSetting) {
            ColorSetting c = (ColorSetting) s;
            Render.text(Lang.t(s.name), x, ty, label);
            int n = c.presets.length;
            // Swatch spacing is at most 13 and shrinks so all n swatches fit beside the label;
            // they are right-aligned with their centers half a step in.
            float step = Math.min(13, (w - Render.width(Lang.t(s.name)) - 10) / n);
            float dx = x + w - n * step + step / 2f;
            int sel = c.presetIndex();
            for (int i = 0; i < n; i++) {
                int colr = c.presets[i];
                float px = dx + i * step;
                float py = y + 10;
                if (i == sel) {
                    Render.circle(px, py, 5.5f, 0xFFFFFFFF);
                    Render.circle(px, py, 4.5f, Theme.card());
                }
                Render.circle(px, py, 3.5f, colr);
                hit(px - step / 2, py - 6, step, 12, () -> c.set(colr), null);
                // A tooltip shows only when a name exists at that swatch's index.
                if (in(mx, my, px - step / 2, py - 6, step, 12) && i < c.names.length) {
                    tip(key + ".c" + i, c.names[i]);
                }
            }
        }
    }

    private void drawMode(ModeSetting md, String key, float x, float y, float w, float h, int mx, int my, boolean hover, int label) {
        float ty = y + 6;
        Render.text(Lang.t(md.name), x, ty, label);
        int n = md.options.length;
        float segW = 0;
        for (String o : md.options) segW += Render.width(Lang.t(o)) + 12;
        // Wenige kurze Optionen als Segmentleiste, sonst als Auswahl mit Pfeilen.
        if (n <= 4 && segW + 2 <= w - Render.width(Lang.t(md.name)) - 12) {
            // Segment mode is used when there are at most 4 options and all segments plus 2 fit
            // beside the label; the bar is right-aligned.
            float sx = x + w - segW - 2;
            float sy = y + 2;
            box(sx, sy, segW + 2, 16, 2f, Theme.line(), Theme.field());
            int idx = md.index();
            float ox = sx + 1;
            float selX = 0, selW = 0;
            for (int i = 0; i < n; i++) {
                float ow = Render.width(Lang.t(md.options[i])) + 12;
                if (i == idx) {
                    selX = ox - sx;
                    selW = ow;
                }
                ox += ow;
            }
            // The highlight animates its offset and width toward the selected segment, so it
            // slides between options.
            float ax = anim.to(key + ".segx", selX, 20);
            float aw = anim.to(key + ".segw", selW, 20);
            Render.rounded(sx + ax, sy + 1, aw, 14, 2f, Render.mix(Theme.field(), accent(), 0.55f));
            ox = sx + 1;
            for (int i = 0; i < n; i++) {
                String o = md.options[i];
                float ow = Render.width(Lang.t(o)) + 12;
                boolean oh = in(mx, my, ox, sy, ow, 16);
                Render.textCentered(Lang.t(o), ox + ow / 2f, sy + 4, i == idx ? 0xFFFFFFFF : oh ? 0xFFF4F6FB : 0xFFB4BCCB);
                hit(ox, sy, ow, 16, () -> md.set(o), null);
                ox += ow;
            }
        } else {
            String v = Lang.t(md.get());
            float cw = Render.width(v) + 32;
            float cx = x + w - cw;
            box(cx, y + 2, cw, 16, 2f, hover ? Render.mix(Theme.line(), accent(), 0.5f) : Theme.line(), Theme.field());
            Icons.draw("chevron_r", cx + cw - 13, y + 5, 10, 0xFFB4BCCB);
            // The same chevron rotated 180 degrees around its center gives the left arrow.
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(cx + 8, y + 10, 0);
            GlStateManager.func_179114_b(180, 0, 0, 1);
            GlStateManager.func_179109_b(-(cx + 8), -(y + 10), 0);
            Icons.draw("chevron_r", cx + 3, y + 5, 10, 0xFFB4BCCB);
            GlStateManager.func_179121_F();
            Render.textCentered(v, cx + cw / 2f, ty, 0xFFF4F6FB);
            // The whole row cycles forward on a left click and back on a right click; the second
            // hit over the left half of the value box is added later, wins there, and cycles back
            // on either button.
            hit(x, y, w, h, () -> md.cycle(1), () -> md.cycle(-1));
            hit(cx, y, cw / 2f, h, () -> md.cycle(-1), () -> md.cycle(-1));
        }
    }

    private void drawField(TextSetting t, String key, float x, float y, float w, float h) {
        boolean foc = focused == t;
        float fv = anim.to(key + ".foc", foc ? 1f : 0f, 18);
        // A nonempty draft that fails validation turns the border red.
        boolean invalid = !t.isDraftValid() && t.draft != null && !t.draft.isEmpty();
        box(x, y, w, h, 2f, invalid ? DANGER : Render.mix(Theme.line(), accent(), fv), Theme.field());
        String d = t.draft == null ? "" : t.draft;
        String shown;
        int col = 0xFFF4F6FB;
        if (d.isEmpty() && !foc) {
            shown = t.placeholder();
            col = 0xFFA3ACBC;
        } else if (t.isMasked() && !foc) {
            // Masked values show up to 24 asterisks, and only while the field is unfocused, so the
            // real text is visible while typing.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.min(d.length(), 24); i++) sb.append('*');
            shown = sb.toString();
        } else {
            shown = d;
        }
        shown = trimLeft(shown, (int) w - 14);
        Render.text(shown + (foc && blink() ? "\u00a77_" : ""), x + 5, y + (h - 8) / 2f, col);
        hit(x, y, w, h, () -> {
            focused = t;
            searchFocused = false;
        }, null);
    }

    private void drawBlacklist(BlacklistSetting b, String key, float x, float y, float w, int mx, int my) {
        Map<String, String> entries = b.entries();
        Render.text(Lang.t(b.name) + "  \u00a78" + entries.size(), x, y + 5, 0xFFE2E6EE);
        float ey = y + 17;
        if (entries.isEmpty()) {
            Render.text(Lang.t("Keine Einträge"), x, ey + 1, 0xFFA3ACBC);
            ey += 12;
        }
        for (Map.Entry<String, String> en : entries.entrySet()) {
            String name = en.getKey();
            boolean hov = in(mx, my, x, ey - 1, w, 12);
            if (hov) Render.rect(x - 3, ey - 1, w + 6, 12, tint(8));
            Render.text(Render.trim("\u00a7c" + name + " \u00a78\u2013 \u00a77" + en.getValue(), (int) w - 18), x, ey + 1, 0xFFF4F6FB);
            Icons.draw("x", x + w - 10, ey + 0.5f, 9, hov ? DANGER : 0xFFA3ACBC);
            // Removal goes by entry name, captured for each row.
            hit(x + w - 14, ey - 1, 14, 12, () -> b.remove(name), null);
            ey += 12;
        }
        ey += 4;
        // The name field takes 40 % of the width left after a 6-pixel gap, the reason field the
        // rest.
        float nw = (w - 6) * 0.4f;
        drawField(b.nameField, key + ".n", x, ey, nw, 16);
        drawField(b.reasonField, key + ".r", x + nw + 6, ey, w - nw - 6, 16);
        ey += 20;
        boolean hov = in(mx, my, x, ey, w, 17);
        box(x, ey, w, 17, 3f, Render.mix(Theme.line(), accent(), hov ? 0.8f : 0.4f), Render.mix(Theme.field(), accent(), hov ? 0.3f : 0.15f));
        Render.textCentered(Lang.t("+  Zur Blacklist hinzufügen"), x + w / 2f, ey + 5, 0xFFFFFFFF);
        hit(x, ey, w, 17, b::add, null);
        ey += 22;
        if (!b.message.isEmpty()) Render.text(b.message, x, ey, 0xFFB4BCCB);
    }

    // --- Tooltips ----------------------------------------------------------------

    private void drawTooltip(String[] lines, int mx, int my) {
        int w = 0;
        for (String l : lines) w = Math.max(w, Render.width(l));
        float tw = w + 12;
        float th = lines.length * 10 + 8;
        // Placed 12 pixels below and right of the cursor, then pulled back to stay 4 pixels inside
        // the virtual screen.
        float tx = Math.min(mx + 12, vw - tw - 4);
        float ty = Math.min(my + 12, vh - th - 4);
        Render.shadow(tx, ty, tw, th, 3f, 5, 100);
        box(tx - 1, ty - 1, tw + 2, th + 2, 3f, Render.mix(Theme.line(), accent(), 0.4f), Render.withAlpha(Theme.sidebar(), 250));
        for (int i = 0; i < lines.length; i++) {
            Render.text(lines[i], tx + 6, ty + 4.5f + i * 10, i == 0 ? 0xFFF4F6FB : 0xFFB4BCCB);
        }
    }

    // --- Klicks ----------------------------------------------------------------

    private void applyDrag(int mx) {
        // Maps the mouse x to a fraction of the bar, clamped to 0 to 1, and sets min + f · (max -
        // min). Example: a bar at x 100 and width 200 with the mouse at 150 gives 0.25, so a range
        // of 0 to 20 yields 5, passed on to setClamped.
        if (dragSlider == null || dragW <= 0) return;
        double f = Math.max(0, Math.min(1, (mx - dragX) / dragW));
        dragSlider.setClamped(dragSlider.min + f * (dragSlider.max - dragSlider.min));
    }

    private void dragFrame(int mx) {
        if (dragSlider == null) return;
        // While button 0 is down, the drag follows the cursor each frame inside a SettingsHistory
        // action; with the button up, the drag ends once 250 ms have passed since it started.
        if (Mouse.isButtonDown(0)) SettingsHistory.action(() -> applyDrag(mx));
        // Ist die Maustaste nicht gedrückt, endet das Ziehen nach kurzer Frist.
        else if (System.currentTimeMillis() - dragStart > 250) dragSlider = null;
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long time) {
        // Drag callbacks convert only x, since applyDrag needs nothing else, inside a history
        // begin and end pair.
        SettingsHistory.begin();
        try {
            comfortDrag(mx, my, button, time);
        } finally {
            SettingsHistory.end();
        }
    }

    private void comfortDrag(int mx, int my, int button, long time) {
        mx = virt(mx);
        if (dragSlider != null && button == 0) applyDrag(mx);
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        // A release applies the final position and ends the drag, then finishGesture closes the
        // gesture that comfortClick opened when the drag started.
        SettingsHistory.begin();
        try {
            comfortRelease(mx, my, state);
        } finally {
            SettingsHistory.end();
            SettingsHistory.finishGesture();
        }
    }

    private void comfortRelease(int mx, int my, int state) {
        mx = virt(mx);
        if (dragSlider != null) {
            applyDrag(mx);
            dragSlider = null;
        }
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        SettingsHistory.begin();
        try {
            // Beim Lauschen auf eine Taste können auch Maustasten belegt werden.
            if (listening != null && listening.supportsMouse() && button >= 2) {
                // Buttons 2 and up, beyond left and right, become the binding when the listening
                // setting supports mouse binds; the click does nothing else.
                listening.set(KeySetting.mouseCode(button));
                listening = null;
                return;
            }
            comfortClick(mx, my, button);
        } finally {
            SettingsHistory.end();
        }
    }

    private void comfortClick(int mx, int my, int button) throws IOException {
        mx = virt(mx);
        my = virt(my);

        // All focus is cleared before dispatch; the hit's action may set it again, and a click on
        // nothing leaves everything unfocused.
        boolean wasFocused = focused != null || searchFocused;
        TextSetting before = focused;
        focused = null;
        searchFocused = false;

        KeySetting wasListening = listening;
        listening = null;

        // Der zuletzt gezeichnete Bereich liegt vorn – nur der löst die Aktion aus.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (!h.contains(mx, my)) continue;
            try {
                // Remembers the menu sound counter, so a change afterward shows that the action
                // played its own sound.
                int previousSound = UiSound.menuActions();
                // A left click on a slider's hit starts a drag, opens an undo gesture and jumps
                // the value to the click position at once.
                if (h.slider != null && button == 0) {
                    float[] g = sliderGeom.get(h.slider);
                    dragSlider = h.slider;
                    SettingsHistory.startGesture();
                    // Without stored geometry the bar is taken as the hit minus its 4-pixel
                    // margins on each side.
                    dragX = g != null ? g[0] : h.x + 4;
                    dragW = g != null ? g[1] : h.w - 8;
                    dragStart = System.currentTimeMillis();
                    applyDrag(mx);
                } else if (button == 0 && h.left != null) {
                    h.left.run();
                } else if (button == 1 && h.right != null) {
                    h.right.run();
                } else {
                    // A hit with no action for this button is skipped and the search goes on to
                    // hits beneath it.
                    continue;
                }
                // Hat die Aktion mit Sound-Paket schon einen Menü-Klang ausgelöst, entfällt der Klick.
                if (SoundPacks.configured() && previousSound != UiSound.menuActions()) break;
                playClick();
                break;
            } catch (RuntimeException e) {
                // A failing action is logged, and the break after the catch still ends the search,
                // so no hit beneath runs too.
                BwLog.LOG.error("Fehler bei Menü-Aktion", e);
            }
            break;
        }

        // Ein erneuter Klick auf dasselbe Tastenfeld beendet das Lauschen.
        if (wasListening != null && listening == wasListening) listening = null;
        // Leaving a focused text field by clicking elsewhere commits its draft through
        // onDraftChanged, unless the click focused the same field again.
        if (before != null && focused != before && wasFocused) before.onDraftChanged();
    }

    private void playClick() {
        // Prefers the sound pack's click, falls back to the gui.button.press sound, and ignores
        // runtime errors from playing it.
        if (!ClientModule.CLICK_SOUND.on()) return;
        if (UiSound.playPack(SoundPacks.Cue.CLICK)) return;
        try {
            field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("gui.button.press"), 1.6F));
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        // The event position is in display pixels with y counted from the bottom; it is scaled to
        // screen size, flipped, then turned into virtual coordinates.
        int mx = virt(Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c);
        int my = virt(field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1);

        // Strg + Rad am Regler: in Schritten verstellen.
        if (func_146272_n()) {
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (h.slider != null && h.contains(mx, my)) {
                    SliderSetting s = h.slider;
                    // The step is the setting's own step or, without one, a twentieth of the
                    // range: 0 to 100 gives 5 per notch.
                    double step = s.step > 0 ? s.step : (s.max - s.min) / 20;
                    // signum makes every wheel event exactly one step, whatever the raw delta.
                    s.setClamped(s.value() + Math.signum(wheel) * step);
                    return;
                }
            }
        }
        // Über dem geöffneten Fenster scrollen die Einstellungen, nicht die Liste dahinter.
        if (v4() && panelId != null && in(mx, my, px4_x, py4_y, pw4_w, ph4_h)) {
            // 30 pixels per notch; the target is clamped in drawPanel on the next frame.
            panelScrollTarget -= Math.signum(wheel) * 30;
            return;
        }
        // Über dem Reiterstreifen wandert der Streifen, nicht die Liste.
        if (!v4() && my >= tabsY && my < tabsY + TABS_H && tabOverflow > 0) {
            // 40 pixels per notch on the tab strip, clamped in drawTabs; elsewhere the list moves
            // 30 pixels, clamped when the list is drawn.
            tabTarget -= Math.signum(wheel) * 40;
        } else {
            scrollTarget -= Math.signum(wheel) * 30;
        }
    }

    private static boolean blink() {
        // Toggles every 500 ms, for the text cursor.
        return (System.currentTimeMillis() / 500) % 2 == 0;
    }

    private static String trimLeft(String s, int max) {
        // Returns s unchanged when it fits, otherwise the font's trimmed form at max width with
        // the flag set.
        if (Render.width(s) <= max) return s;
        return Render.font().func_78262_a(s, max, true);
    }

    private void selectView(int v) {
        // Changing view clears the search and jumps the scroll to the top at once, setting the
        // animation as well so it doesn't scroll up.
        view = v;
        search = "";
        searchFocused = false;
        scrollTarget = 0;
        anim.set("scroll", 0);
    }

    private void openDesign() {
        // Im Fenster-Menü öffnet sich das Client-Modul im Modulfenster.
        if (v4()) {
            // panelId is cleared first so openPanel always opens the client module's panel instead
            // of toggling it closed.
            for (Module m : ModuleManager.all()) if (m.id.equals("client")) { panelId = null; openPanel(m); }
            return;
        }
        // In the classic layout the design button shows the client category with the client row
        // expanded.
        selectView(Category.CLIENT.ordinal());
        EXPANDED.add("client");
    }

    // --- Tastatur --------------------------------------------------------------

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        SettingsHistory.begin();
        try {
            // Strg+Z macht die letzte Änderung rückgängig.
            if (GuiScreen.func_146271_m() && key == Keyboard.KEY_Z && listening == null && focused == null && !searchFocused) {
                // Undo runs only when no input owns the keyboard, so Ctrl+Z inside a field never
                // undoes settings.
                SettingsHistory.undoAndSave();
                return;
            }
            comfortKey(c, key);
        } finally {
            SettingsHistory.end();
        }
    }

    private void comfortKey(char c, int key) throws IOException {
        // Befehlspalette.
        if (listening == null && focused == null && WorkflowShortcuts.paletteChord(key)) {
            field_146297_k.func_147108_a(new ActionPaletteScreen(this));
            return;
        }
        if (listening != null) {
            // While listening: Delete or Backspace clear the binding, Escape cancels without
            // change, and any other positive key code becomes the binding; listening ends in every
            // case.
            if (key == Keyboard.KEY_DELETE || key == Keyboard.KEY_BACK) listening.set(0);
            else if (key != Keyboard.KEY_ESCAPE && key > 0) listening.set(key);
            listening = null;
            return;
        }
        if (focused != null) {
            editField(c, key);
            return;
        }
        if (searchFocused) {
            // Enter öffnet den ersten Einstellungstreffer.
            if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
                // Enter asks MenuModel for the setting hits of the current search and opens the
                // menu for the first one.
                List<MenuModel.SettingHit> hits = MenuModel.searchSettings(search, Integer.MAX_VALUE);
                if (!hits.isEmpty()) {
                    field_146297_k.func_147108_a(ModMenu.forSetting(hits.get(0), this));
                    return;
                }
            }
            // Escape und Enter verlassen das Feld, Escape leert es dabei; alles andere tippt.
            if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_RETURN) {
                searchFocused = false;
                if (key == Keyboard.KEY_ESCAPE) search = "";
                return;
            }
            // Any other key edits the search, capped at 30 characters, and restarts the list at
            // the top.
            search = edit(search, c, key, 30);
            scrollTarget = 0;
            return;
        }
        if (key == Keyboard.KEY_ESCAPE) {
            // Im Fenster-Menü schließt Escape zuerst das geöffnete Modulfenster.
            if (v4() && panelId != null) { panelId = null; return; }
            // Passing null closes this screen, which runs func_146281_b.
            field_146297_k.func_147108_a(null);
            return;
        }
        // The key that opens the menu also closes it.
        if (key == MenuOpener.MENU_KEY.func_151463_i()) {
            field_146297_k.func_147108_a(null);
            return;
        }
        // Tippen beginnt direkt eine Suche.
        if (ChatAllowedCharacters.func_71566_a(c) && c != ' ') {
            // Typing an allowed character other than space focuses the search and starts it with
            // that character.
            searchFocused = true;
            search = edit(search, c, key, 30);
            scrollTarget = 0;
        }
    }

    private void editField(char c, int key) {
        TextSetting t = focused;
        if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_TAB) {
            // Escape and Tab commit the draft; unlike Enter they don't call enter().
            t.onDraftChanged();   // Entwurf übernehmen und Feld verlassen
            focused = null;
            return;
        }
        if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            // Enter hands over to the setting's enter() and leaves the field.
            t.enter();
            focused = null;
            return;
        }
        String d = t.draft == null ? "" : t.draft;
        String nd = edit(d, c, key, t.maxLength());
        // Only a real change triggers onDraftChanged, so keys that edit ignores cause no update.
        if (!nd.equals(d)) {
            t.draft = nd;
            t.onDraftChanged();
        }
    }

    /** Backspace / Einfügen / Zeichen – kleine einzeilige Texteingabe. */
    private static String edit(String s, char c, int key, int max) {
        if (key == Keyboard.KEY_BACK) {
            if (s.isEmpty()) return s;
            // With Ctrl held, the same check the undo shortcut uses, Backspace clears the whole
            // text.
            if (func_146271_m()) return "";
            return s.substring(0, s.length() - 1);
        }
        if (GuiScreen.func_175279_e(key)) {
            // Pasted text is filtered to allowed characters and trimmed, then the combined text is
            // cut to max: with 25 characters typed and max 30, only the first 5 pasted characters
            // remain.
            String paste = ChatAllowedCharacters.func_71565_a(func_146277_j()).trim();
            return (s + paste).length() > max ? (s + paste).substring(0, max) : s + paste;
        }
        // Other allowed characters are appended one at a time while the text is shorter than max;
        // anything else leaves s unchanged.
        if (ChatAllowedCharacters.func_71566_a(c) && s.length() < max) return s + c;
        return s;
    }
}
