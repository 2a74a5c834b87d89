package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SettingsHistory;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.Geheim;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

import static de.dranetor.client.gui.menu.Gfx.border;
import static de.dranetor.client.gui.menu.Gfx.circle;
import static de.dranetor.client.gui.menu.Gfx.popClip;
import static de.dranetor.client.gui.menu.Gfx.pushClip;
import static de.dranetor.client.gui.menu.Gfx.rect;
import static de.dranetor.client.gui.menu.Gfx.shadow;
import static de.dranetor.client.gui.menu.ModulePreviews.check;

/**
 * The settings page for the open module: a module list on the left, and on the
 * right the title, the settings grouped into cards and a footer with the way
 * out. Every setting renders through {@link #row} as a name, what it does and
 * the control that belongs to its type.
 */
public final class ModuleDetail {

    /** Width of the module list on the left. */
    static final float LIST_W = 250f;

    private final ModMenu menu;
    private final SettingsPanel panel;

    String search = "";
    boolean searchFocus;

    private float listScroll, listTarget, listH;
    private float bodyScroll, bodyTarget, bodyH, bodyViewH;
    /** Left edge of the topic list. */
    private float topicsX;
    private float topicsW;
    private float topicsScroll, topicsTarget, topicsOverflow;
    /** Centre the open module in the list once, not on every frame. */
    private boolean jumpList = true;
    private float lx;
    /** Item under the pointer in the last frame (setting or preset). */
    private Object hover;
    private Object hoverNext;
    private Setting<?> tipOpen;
    /** Module the panel was last drawn for - to know when it was reopened. */
    private Module shownFor;

    /** Test aids: force a hovered setting by id and a body scroll position. */
    public static String debugHover;
    public static float debugScroll;

    ModuleDetail(ModMenu menu, SettingsPanel panel) {
        this.menu = menu;
        this.panel = panel;
    }

    /** Translates a German text through {@link Lang}. */
    private static String L(String german) {
        return Lang.t(german);
    }

    /**
     * Singular only for exactly 1, so 0 reads as plural.
     */
    private static String units(int n) {
        return Lang.english() ? (n == 1 ? "setting" : "settings")
                : (n == 1 ? "Einstellung" : "Einstellungen");
    }

    /** Whether expert mode is switched on. */
    static boolean expert() {
        return ClientModule.MENU_EXPERT.on();
    }

    /** The topic a setting is filed under. */
    static String group(Module m, Setting<?> s) {
        if (s.group() != null) return s.group();
        // These types have no compact control and always land in "adv" unless they carry an
        // explicit group.
        if (s instanceof InfoSetting || s instanceof ButtonSetting
                || s instanceof TextSetting || s instanceof BlacklistSetting) {
            return "adv";
        }
        int basic = 0;
        boolean anyExplained = false;
        for (Setting<?> o : rows(m)) {
            anyExplained |= o.group() != null;
            if (o == s) {
                // A setting is "basic" only if no setting up to and including it in rows() has an
                // explicit group, and fewer than three simple, non-sub settings come before it.
                // Example: bool, slider, mode, bool gives basic, basic, basic, beh.
                return (!anyExplained && basic < 3 && !s.isSub()) ? "basic" : "beh";
            }
            if (o.group() == null && simple(o) && !o.isSub()) {
                basic++;
            }
        }
        // Reached when the setting is not among rows(m), for example a hidden one.
        return "beh";
    }

    /** Whether the setting has a compact control (toggle, slider, modes, colour or key). */
    private static boolean simple(Setting<?> s) {
        return s instanceof BoolSetting || s instanceof SliderSetting
                || s instanceof ModeSetting || s instanceof ColorSetting
                || s instanceof KeySetting;
    }

    /** Impact tags of a setting; without its own they follow the module's category. */
    static String[] impact(Module m, Setting<?> s) {
        // Explicit tags win. Otherwise each call returns a new array.
        if (s.impact().length > 0) return s.impact();
        Category c = m.category;
        switch (c) {
            case KAMPF:
            case TRAINING:
            case ANTICHEAT:
                return new String[]{"KAMPF"};
            case OPTIK:
            case KOSMETIK:
            case HUD:
            case WELT:
                return new String[]{"OPTIK"};
            case LEISTUNG:
                return new String[]{"LEISTUNG"};
            default:
                return new String[]{"KOMFORT"};
        }
    }

    /** Background and text colour of an impact tag. */
    private static int[] tagColors(String tag) {
        // Unknown tags get the comfort colours. The first value is the background at 16 % opacity,
        // the second the text colour.
        switch (tag) {
            case "KAMPF":
                return new int[]{MenuTheme.rgba(255, 107, 154, 0.16), 0xffffb3c9};
            case "OPTIK":
                return new int[]{MenuTheme.rgba(63, 180, 255, 0.16), 0xffa8dcff};
            case "LEISTUNG":
                return new int[]{MenuTheme.rgba(155, 225, 93, 0.16), 0xffc6f19e};
            default:
                return new int[]{MenuTheme.rgba(255, 201, 60, 0.16), 0xffffe08a};
        }
    }

    /** The settings the card shows: visible or requirement-bound ones, without hidden ones and readout scale/background. */
    static List<Setting<?>> rows(Module m) {
        List<Setting<?>> out = new ArrayList<>();
        boolean explained = false;
        // A first pass over all settings, hidden ones included. As soon as any setting names a
        // group, section headings are dropped, because the groups take their place.
        for (Setting<?> s : m.settings()) explained |= s.group() != null;
        for (Setting<?> s : m.settings()) {
            if (s.isHidden() || isScale(m, s)) continue;
            if (explained && s instanceof SectionSetting) continue;
            // An invisible setting stays when it has a requirement, so it can be shown dimmed with
            // the "Benötigt" hint.
            if (!s.isVisible() && s.requirement() == null) continue;
            out.add(s);
        }
        return out;
    }

    private static boolean isScale(Module m, Setting<?> s) {
        for (HudElement h : m.hudElements())
            if (h.scaleSetting == s || h.backgroundSetting == s) return true;
        return false;
    }

    /** How many of a module's settings are shown to the user - setting list plus visibility toggles and the size of a readout. */
    static int countSettings(Module m) {
        // The 2 stands for the visibility row and the size row that hudRows adds. Sections and
        // info readouts are not counted.
        int n = MenuModel.hasHud(m) ? 2 : 0;
        for (Setting<?> s : rows(m)) n += (s instanceof SectionSetting || s instanceof InfoSetting) ? 0 : 1;
        return n;
    }

    /** Paints the module list and the detail page into the given area. */
    void draw(Module m, List<Module> list, float x, float y, float w, float h) {
        // A different module resets scroll, tip, hover and list centring.
        if (m != shownFor) {
            shownFor = m;
            bodyTarget = 0;
            bodyScroll = 0;
            topicsTarget = 0;
            topicsScroll = 0;
            tipOpen = null;
            hover = null;
            jumpList = true;
        }
        // Hover is double-buffered. Rows and presets report into hoverNext while drawing, and that
        // value becomes hover on the next frame, so hover always lags by one frame.
        hover = hoverNext;
        hoverNext = null;
        if (debugHover != null) {
            for (Setting<?> s : m.settings())
                if (s.id.equals(debugHover)) hover = s;
        }
        if (debugScroll > 0) bodyTarget = debugScroll;
        // Kept so scroll() can tell the module list from the rest by the pointer's X.
        lx = x;
        moduleList(m, list, x, y, LIST_W, h);
        float dx = x + LIST_W;
        float dw = w - LIST_W;
        pushClip(dx, y, dw, h);
        float hy = header(m, dx, y, dw);
        rect(dx, hy, dw, 1, 0, MenuTheme.line);
        float footH = 76;
        // The body spans from below the header's 1 px line down to the footer.
        body(m, dx, hy + 1, dw, (y + h - footH) - hy - 1);
        footer(m, dx, y + h - footH, dw, footH);
        popClip();
    }

    // --- module list ----------------------------------------------------------

    private void moduleList(Module cur, List<Module> list, float x, float y, float w, float h) {
        rect(x, y, w, h, 0, MenuTheme.bg0);
        rect(x + w - 1, y, 1, h, 0, MenuTheme.line);

        float px = x + 14, pw = w - 28;
        float yy = y + 22;
        Ui.eyebrow(L("Module"), px + 4, yy, MenuTheme.muted);
        yy += 22;

        boolean f = searchFocus;
        rect(px, yy, pw, 40, 12, MenuTheme.bg1);
        border(px, yy, pw, 40, 12, 1, f ? MenuTheme.acc : MenuTheme.line);
        Ui.icon("search", px + 12, yy + 11, 18, MenuTheme.muted);
        String txt = search.isEmpty() && !f ? L("Modul suchen") : search;
        UiFont.draw(txt, px + 38, yy + (40 - UiFont.lineHeight(14)) / 2f, 14, false,
                search.isEmpty() ? MenuTheme.muted : MenuTheme.TEXT);
        // The caret blinks: it is shown during even half-second intervals.
        if (f && System.currentTimeMillis() / 500 % 2 == 0)
            rect(px + 38 + UiFont.width(search, 14, false) + 1, yy + 11, 1.5f, 18, 0, MenuTheme.TEXT);
        Ui.hit(px, yy, pw, 40, () -> searchFocus = true).field = true;
        yy += 52;

        List<Module> shown = search.isEmpty() ? list : MenuModel.search(search);
        float top = yy, viewH = (y + h) - top - 10;
        float step = entryHeight() + 4;
        if (jumpList) {
            jumpList = false;
            int idx = shown.indexOf(cur);
            if (idx >= 0) {
                // Offset that centres the entry. Example: step 58, index 10 and viewH 400 give 580
                // - 200 + 29 = 409. The result is clamped to [0, content height - viewH] and
                // assigned to both target and scroll, so the jump is not animated.
                float want = idx * step - viewH / 2 + step / 2;
                if (want < listScroll || idx * step + step > listScroll + viewH)
                    listTarget = listScroll = Math.max(0, Math.min(Math.max(0, shown.size() * step - viewH), want));
            }
        }
        // Each frame closes 35 % of the remaining gap to the target.
        listScroll += (listTarget - listScroll) * 0.35f;

        pushClip(x, top, w, viewH);
        Ui.hitClip(x, top, w, viewH);
        float ey = top - listScroll;
        for (Module m : shown) {
            // Only entries intersecting the viewport are drawn, but ey still advances past every
            // entry, so listH becomes the full content height.
            if (ey + step > top && ey < top + viewH)
                entry(m, m == cur, px - 4, ey, pw + 8);
            ey += step;
        }
        if (shown.isEmpty()) UiFont.draw(L("Nichts gefunden"), px + 4, ey + 8, 13, false, MenuTheme.muted);
        Ui.clearHitClip();
        popClip();
        listH = ey + listScroll - top;
        // scroll() only clamps the list at 0. The upper bound is applied here, once the content
        // height is known.
        listTarget = Math.max(0, Math.min(Math.max(0, listH - viewH), listTarget));
    }

    private static float entryHeight() {
        // The minimum of 54 is the 36 px icon tile with 9 px above and below.
        return Math.max(54f, 18f + UiFont.lineHeight(15) + UiFont.lineHeight(12));
    }

    private void entry(Module m, boolean active, float x, float y, float w) {
        float h = entryHeight();
        boolean hov = Ui.over(x, y, w, h);
        float ht = Ui.anim("dle" + m.id, hov || active ? 1 : 0, 17);
        if (ht > .01f) rect(x, y, w, h, 14, MenuTheme.alpha(MenuTheme.bg2, Math.round(255 * ht)));
        if (active) rect(x + 9, y + 9, 36, 36, 11, MenuTheme.acc, MenuTheme.acc2, 1);
        else rect(x + 9, y + 9, 36, 36, 11, MenuTheme.bg1);
        Ui.icon(MenuModel.group(m).icon, x + 18, y + 18, 18, active ? MenuTheme.ON_ACC : MenuTheme.soft);

        float tx = x + 55, tw = w - 55 - 22;
        String name = L(m.name);
        // The first pass cuts two characters and appends "…". Later passes cut the previous "…"
        // plus one character, so each shortens by one. Example: "Nametags" becomes "Nameta…", then
        // "Namet…", and so on. It stops at three characters.
        while (UiFont.width(name, 15, true) > tw && name.length() > 3) {
            name = name.substring(0, name.length() - 2) + "…";
            name = name.replace("……", "…");
        }
        UiFont.draw(name, tx, y + 9, 15, true, MenuTheme.TEXT);
        int n = countSettings(m);
        UiFont.draw(UiFont.ellipsize(n + " " + units(n), 12, false, tw),
                tx, y + 9 + UiFont.lineHeight(15), 12, false, MenuTheme.muted);
        circle(x + w - 14, y + h / 2, 4f, MenuModel.active(m) ? MenuTheme.acc : MenuTheme.off);
        Ui.hit(x, y, w, h, () -> menu.openPanel(m)).tooltip = L(m.name) + " · " + n + " " + units(n);
    }

    // --- header, sticky list, footer ---------------------------------------------

    /**
     * Header of the detail page: a small icon tile, eyebrow, title and description
     * on the left, status and master switch on the right. Returns the bottom edge
     * plus spacing.
     *
     * @param m      the shown module
     * @param x      left edge
     * @param y      top edge
     * @param w      width of the detail
     */
    private float header(Module m, float x, float y, float w) {
        float px = x + 28, top = y + 26, avail = w - 56;
        boolean on = m.isEnabled(), tg = m.isToggleable();

        // Status switch: state plus the master switch as an inset pill.
        float segW = -12;
        String st = !tg ? L("Immer aktiv") : (on ? L("Modul ist an") : L("Modul ist aus"));
        // Pill width: 16 left padding + text + 2 gap + 46 toggle + 16 right padding, which is why
        // 80 is added to the text width.
        float swW = UiFont.width(st, 14, true) + 16 + 46 + 18;
        float ctrlW = segW + 12 + swW;
        // The 56 px icon tile plus its 18 px gap come off the available width, and text never
        // grows past 560.
        float textW = Math.min(560, avail - 56 - 18);
        // The controls move below the description when fewer than 280 px would remain for text
        // beside them. Example: avail 700 and ctrlW 200 leave 700 - 74 - 200 - 24 = 402, so they
        // stay beside it and textW becomes 402.
        boolean below = avail - 56 - 18 - ctrlW - 24 < 280;
        if (!below) textW = Math.min(560, avail - 56 - 18 - ctrlW - 24);

        // Icon tile: plain, and accent-filled and glowing while the module runs.
        if (on) {
            shadow(px, top, 56, 56, 16, 24, 6, MenuTheme.glow);
            rect(px, top, 56, 56, 16, MenuTheme.acc, MenuTheme.acc2, 1);
        }
        else rect(px, top, 56, 56, 16, MenuTheme.bg2);
        Ui.icon(MenuModel.group(m).icon, px + 15, top + 15, 26,
                on ? MenuTheme.ON_ACC : -1);

        float tx = px + 56 + 18, ty = top - 2;
        Ui.eyebrow(MenuModel.group(m).title + " · " + MenuModel.sub(m), tx, ty, MenuTheme.ACC_TEXT);
        ty += 20;
        for (String line : UiFont.wrap(L(m.name), 28, true, textW)) {
            UiFont.draw(line, tx, ty, 28, true, MenuTheme.TEXT);
            ty += UiFont.lineHeight(28);
        }
        ty += 2;
        // Two lines of description are shown; anything cut off sits in a hover box.
        List<String> dl = UiFont.wrap(L(m.plainText()), 15, false, textW);
        float dTop = ty;
        for (int i = 0; i < Math.min(2, dl.size()); i++) {
            String l = (i == 1 && dl.size() > 2) ? UiFont.ellipsize(dl.get(i) + " …", 15, false, textW) : dl.get(i);
            UiFont.draw(l, tx, ty, 15, false, MenuTheme.DESC);
            ty += UiFont.lineHeight(15) * 1.12f;
        }
        // The hover box exists only when the description was cut.
        if (dl.size() > 2) Ui.hit(tx, dTop, textW, ty - dTop, null).tooltip = L(m.plainText());

        float cxR = x + w - 28 - ctrlW, cyR = top;
        if (below) {
            cxR = tx;
            cyR = ty + 10;
        }
        // Status switch: the state text, then the master switch; the pill fills with the accent while on.
        float sx = cxR + segW + 12, sh = 46;
        float t = Ui.anim("dstat" + m.id, on ? 1 : 0, 15);
        rect(sx, cyR, swW, sh, 14, MenuTheme.bg1);
        border(sx, cyR, swW, sh, 14, 1, MenuTheme.line);
        if (t > .01f) {
            // The saved alpha is multiplied and restored, so fading nests inside other dimming.
            float old = Gfx.alpha;
            Gfx.alpha = old * t;
            rect(sx, cyR, swW, sh, 14, MenuTheme.acc, MenuTheme.acc2, 1);
            Gfx.alpha = old;
        }
        UiFont.draw(st, sx + 16, cyR + (sh - UiFont.lineHeight(14)) / 2,
                14, true, MenuTheme.mix(MenuTheme.TEXT, MenuTheme.ON_ACC, t));
        Ui.toggle("dtog" + m.id, sx + swW - 16 - 46, cyR + (sh - 26) / 2,
                on, tg, on ? MenuTheme.alpha(16777215, 77) : 0);
        // Only toggleable modules react to clicks; the others show "Immer aktiv".
        if (tg) Ui.hit(sx, cyR, swW, sh, () -> {
            m.toggle();
            MenuModel.touch(m);
        });

        // The header is at least as tall as the icon tile, or as the controls when they sit below.
        float end = Math.max(ty, top + 56);
        if (below) end = Math.max(end, cyR + sh);
        return end + 20;
    }

    // --- Topic pages and cards ------------------------------------------------

    /** The setting to flash and scroll into view. */
    Setting<?> focusSetting;
    private long focusAt;
    private boolean focusScrolled;
    /** The body's top edge this frame, to scroll a target to a fixed position. */
    private float bodyTopY;

    /** Marks a tile for the highlight flash and scrolls it into a fixed place. */
    void focus(Setting<?> s) {
        focusSetting = s;
        focusAt = System.currentTimeMillis();
        focusScrolled = false;
    }

    /** Settings page: quick start and settings grouped into cards, each with a change flag and reset. */
    private void body(Module m, float x, float y, float w, float h) {
        float px = x + 28, pw = w - 56;
        List<SettingTabs.Tab> tabs = SettingTabs.of(m);
        String current = SettingTabs.chosen(m, tabs);
        // With more than four topics and at least 860 px of width, the topics move into a 190 px
        // list. A topicsW of 0 tells scroll() that no list exists.
        topicsW = tabs.size() > 4 && w >= 860 ? 190 : 0;
        if (topicsW > 0) {
            // With many topics they move into a list at the left edge of the body.
            topicsX = x;
            topicList(m, tabs, current, x, y, topicsW, h);
            x += topicsW;
            w -= topicsW;
            px = x + 22;
            pw = w - 44;
        } else if (tabs.size() > 1) {
            float end = tabBar(m, tabs, current, px, y + 16, pw) + 16;
            // The tab bar's height comes out of the body, so the clip and scroll area begin below
            // it.
            h -= end - y;
            y = end;
        }
        float top = y + 16;
        // Recorded for row(), which needs the body's top edge to scroll a focused setting into
        // place.
        bodyTopY = y;
        bodyScroll += (bodyTarget - bodyScroll) * 0.35f;
        bodyViewH = h;
        pushClip(x, y, w, h);
        Ui.hitClip(x, y, w, h);
        float yy = top - bodyScroll;
        if (!m.presets().isEmpty()) yy = presetBar(m, px, yy, pw) + 18;
        // settings() returns a scrolled coordinate. Adding bodyScroll back gives the unscrolled
        // content end.
        float end = settings(m, tabs, current, px, yy, pw) + bodyScroll;
        Ui.clearHitClip();
        popClip();
        bodyH = (end - top) + 28;
        bodyTarget = Math.max(0, Math.min(Math.max(0, bodyH - h), bodyTarget));
        if (bodyH > h && h > 0) {
            // Thumb length is proportional to the visible share, at least 24 px. Example: h 400
            // and bodyH 1000 give 160.
            float sh = Math.max(24, h * h / bodyH), off = Math.max(0, Math.min(1, bodyScroll / (bodyH - h)));
            rect(x + w - 7, y + (h - sh) * off, 3, sh, 1.5f, MenuTheme.muted);
        }
    }

    /** Scrollable list of topics, with the "Alle" entry pinned to the bottom. */
    private void topicList(Module m, List<SettingTabs.Tab> tabs, String current,
                           float x, float y, float w, float h) {
        rect(x + w - 1, y, 1, h, 0, MenuTheme.line);
        Ui.eyebrow(Lang.tr("Themen", "Topics"), x + 18, y + 20, MenuTheme.muted);
        // 108 px are held back: 48 at the top for the heading, and at the bottom the separator
        // plus the pinned "Alle" entry.
        float top = y + 48, viewH = h - 108;
        // One row fewer is counted for the entry pinned below. Rows are 42 apart: 38 px tile plus
        // 4 gap.
        topicsOverflow = Math.max(0, (tabs.size() - 1) * 42 - viewH);
        // Clamped again each frame because the overflow changes with the tab count and height.
        topicsTarget = Math.max(0, Math.min(topicsOverflow, topicsTarget));
        topicsScroll += (topicsTarget - topicsScroll) * 0.35f;
        pushClip(x, top, w, viewH);
        Ui.hitClip(x, top, w, viewH);
        float yy = top - topicsScroll;
        SettingTabs.Tab all = null;
        for (SettingTabs.Tab tab : tabs) {
            if ("Alle".equals(tab.key)) {
                all = tab;
                continue;
            }
            topic(m, tab, current, tab.count(), x + 10, yy, w - 20);
            yy += 42;
        }
        Ui.clearHitClip();
        popClip();
        if (topicsOverflow > 0) {
            float sh = Math.max(24, viewH * viewH / (viewH + topicsOverflow));
            rect(x + w - 5, top + (viewH - sh) * topicsScroll / topicsOverflow, 3, sh, 1.5f, MenuTheme.muted);
        }
        rect(x + 18, y + h - 53, w - 36, 1, 0, MenuTheme.line);
        // "Alle" shows the sum of all other topics' counts.
        if (all != null) topic(m, all, current, total(tabs), x + 10, y + h - 45, w - 20);
    }

    private void topic(Module m, SettingTabs.Tab tab, String current,
                       int items, float x, float y, float w) {
        boolean selected = tab.key.equals(current), over = Ui.over(x, y, w, 38);
        if (selected || over)
            rect(x, y, w, 38, 10, selected ? MenuTheme.wash : MenuTheme.bg2);
        if (selected) rect(x, y + 8, 3, 22, 1.5f, MenuTheme.acc);
        String count = String.valueOf(items);
        float countW = UiFont.width(count, 12, false, true);
        String label = UiFont.ellipsize(tab.title(), 14, selected, w - 32 - countW);
        UiFont.draw(label, x + 12, y + (38 - UiFont.lineHeight(14)) / 2, 14, selected,
                selected ? MenuTheme.TEXT : MenuTheme.DESC);
        UiFont.draw(count, x + w - 10 - countW, y + (38 - UiFont.lineHeight(12)) / 2,
                12, false, MenuTheme.muted, true);
        Ui.hit(x, y, w, 38, () -> {
            SettingTabs.choose(m, tab.key);
            // Choosing a topic jumps to the top at once. The tab bar only resets the target and
            // lets it ease.
            bodyTarget = 0;
            bodyScroll = 0;
        }).tooltip = "Alle".equals(tab.key) ? L("Alle Einstellungen auf einen Blick")
                : tab.title() + " · " + tab.count() + " " + units(tab.count());
    }

    private float presetBar(Module m, float x, float y, float w) {
        String head = Lang.english() ? "Quick start" : "Schnellstart";
        Ui.eyebrow(head, x, y + 12, MenuTheme.muted);
        float cx = x + Ui.eyebrowWidth(head) + 16, cyy = y, h = 36;
        for (Module.Preset p : m.presets()) {
            String lab = L(p.name);
            boolean act = p.active();
            boolean hov = Ui.over(cx, cyy, 0, 0);
            // Width: 14 px padding on each side plus the label, plus 18 px for the check mark when
            // active.
            float tw = 14 + UiFont.width(lab, 13, true) + 14 + (act ? 18 : 0);
            // A chip that would overflow wraps to a new line, unless it already starts the line;
            // an over-wide chip then stays alone.
            if (cx + tw > x + w && cx > x + Ui.eyebrowWidth(head) + 16) {
                cx = x + Ui.eyebrowWidth(head) + 16;
                cyy += h + 8;
            }
            hov = Ui.over(cx, cyy, tw, h);
            if (hov) hoverNext = p;
            rect(cx, cyy, tw, h, 12, act ? MenuTheme.wash : (hov ? MenuTheme.bg2 : MenuTheme.bg1));
            border(cx, cyy, tw, h, 12, 1, act ? MenuTheme.acc : (hov ? MenuTheme.mix(MenuTheme.line, MenuTheme.acc, .5f) : MenuTheme.line));
            float lx = cx + 14;
            if (act) {
                check(lx, cyy + (h - 12) / 2, 12, MenuTheme.ACC_TEXT);
                lx += 18;
            }
            UiFont.draw(lab, lx, cyy + (h - UiFont.lineHeight(13)) / 2, 13, true, act ? MenuTheme.TEXT : MenuTheme.DESC);
            Ui.press(cx, cyy, tw, h, 12);
            Ui.Hit hh = Ui.hit(cx, cyy, tw, h, () -> {
                p.apply();
                MenuModel.touch(m);
            });
            hh.tooltip = L(p.desc);
            cx += tw + 8;
        }
        return cyy + h;
    }

    private float left(Module m, float x, float y, float w) {
        return m.presets().isEmpty()
                ? (y - 20) : presetCard(m, x, y, w);
    }

    void startTest() {
    }

    private float presetCard(Module m, float x, float y, float w) {
        List<Module.Preset> ps = m.presets();
        float pad = 18, gap = 10;
        // Tiles sit side by side when each would be at least 170 px wide, otherwise they stack at
        // full width. Example: w 600 with three presets gives (600 - 36 - 20) / 3 ≈ 181, so they
        // form a row.
        boolean row = (w - pad * 2 - gap * (ps.size() - 1)) / ps.size() >= 170;
        float tileW = row ? (w - pad * 2 - gap * (ps.size() - 1)) / ps.size() : w - pad * 2;
        float tileH = 0;
        for (Module.Preset p : ps)
            tileH = Math.max(tileH, 14 + UiFont.lineHeight(15) + 4
                    + UiFont.wrap(L(p.desc), 13, false, tileW - 28).size() * UiFont.lineHeight(13) + 14);
        float cardH = 52 + (row ? tileH : ps.size() * (tileH + gap) - gap) + 18;
        rect(x, y, w, cardH, 22, MenuTheme.bg1);
        border(x, y, w, cardH, 22, 1, MenuTheme.line);
        Ui.eyebrow(Lang.english() ? "Quick start" : "Schnellstart", x + pad, y + 20, MenuTheme.muted);
        float tx = x + pad, ty = y + 46;
        for (Module.Preset p : ps) {
            boolean act = p.active();
            boolean hov = Ui.over(tx, ty, tileW, tileH);
            if (hov) hoverNext = p;
            rect(tx, ty, tileW, tileH, 16, act ? MenuTheme.wash : MenuTheme.bg0);
            border(tx, ty, tileW, tileH, 16, act ? 1.5f : 1, act ? MenuTheme.acc : (hov ? MenuTheme.mix(MenuTheme.line, MenuTheme.acc, .5f) : MenuTheme.line));
            UiFont.draw(L(p.name), tx + 14, ty + 14, 15, true, MenuTheme.TEXT);
            if (act && UiFont.width(L(p.name), 15, true) + 50 < tileW)
                check(tx + tileW - 30, ty + 14, 14, MenuTheme.acc);
            float dy = ty + 14 + UiFont.lineHeight(15) + 4;
            for (String l : UiFont.wrap(L(p.desc), 13, false, tileW - 28)) {
                UiFont.draw(l, tx + 14, dy, 13, false, MenuTheme.muted);
                dy += UiFont.lineHeight(13);
            }
            Ui.hit(tx, ty, tileW, tileH, () -> {
                p.apply();
                MenuModel.touch(m);
            });
            if (row) tx += tileW + gap;
            else ty += tileH + gap;
        }
        return y + cardH;
    }

    private float settings(Module m, List<SettingTabs.Tab> tabs, String cur,
                           float x, float y, float w) {
        if (tabs.size() == 1) {
            SettingTabs.Tab t = tabs.get(0);
            // With a single tab the card is always titled "Einstellungen", not by the tab.
            return groupCard(m, L("Einstellungen"), t.settings, t.hud, t.count(), changed(m, t), x, y, w) + 20;
        }
        for (SettingTabs.Tab t : tabs) {
            // "Alle" has no card of its own. When it is chosen, every other tab's card is drawn;
            // otherwise only the chosen tab's card.
            if (t.key.equals("Alle") || (!cur.equals("Alle") && !cur.equals(t.key))) continue;
            y = groupCard(m, t.title(), t.settings, t.hud, t.count(), changed(m, t), x, y, w) + 20;
        }
        return y;
    }

    private static int changed(Module m, SettingTabs.Tab t) {
        int c = 0;
        for (Setting<?> s : t.settings)
            if (!(s instanceof SectionSetting) && !(s instanceof InfoSetting) && s.changed()) c++;
        // Only the first readout's scale counts, since the size slider sets every readout to the
        // same value.
        if (t.hud && !m.hudElements().isEmpty()) {
            HudElement el = m.hudElements().get(0);
            if (el.scaleSetting.changed()) c++;
        }
        return c;
    }

    private float tabBar(Module m, List<SettingTabs.Tab> tabs, String cur,
                         float x, float y, float w) {
        float h = 38, gap = 6, cx = x, cyy = y;
        for (SettingTabs.Tab t : tabs) {
            boolean all = t.key.equals("Alle");
            String label = t.title();
            int items = all ? total(tabs) : t.count();
            // Each topic has its icon, visible settings and a dot for changes.
            // A topic with nothing but information shows no count.
            String num = items == 0 ? "" : String.valueOf(items);
            // Width: 12 padding + 16 icon + 7 gap + label, optional 7 + count, then 12 padding.
            float tw = 12 + 16 + 7 + UiFont.width(label, 13, true)
                    + (num.isEmpty() ? 0 : 7 + UiFont.width(num, 12, true, true)) + 12;
            if (cx + tw > x + w && cx > x) {
                cx = x;
                cyy += h + gap;
            }
            boolean act = t.key.equals(cur), hov = Ui.over(cx, cyy, tw, h);
            float a = Ui.anim("dtab" + m.id + t.key, act ? 1 : 0, 17);
            float hv = Ui.anim("dtabh" + m.id + t.key, hov ? 1 : 0, 17);
            rect(cx, cyy, tw, h, 12, MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg2, hv * 0.7f));
            if (a > .01f) {
                float old = Gfx.alpha;
                Gfx.alpha = old * a;
                rect(cx, cyy, tw, h, 12, MenuTheme.acc, MenuTheme.acc2, 1);
                Gfx.alpha = old;
            }
            border(cx, cyy, tw, h, 12, 1, act ? MenuTheme.alpha(16777215, 40) : MenuTheme.line);
            int col = act ? MenuTheme.ON_ACC : MenuTheme.mix(MenuTheme.DESC, MenuTheme.TEXT, hv);
            Ui.icon(t.icon(), cx + 12, cyy + (h - 16) / 2, 16, col);
            float lx2 = cx + 12 + 16 + 7;
            UiFont.draw(label, lx2, cyy + (h - UiFont.lineHeight(13)) / 2, 13, true, col);
            if (!num.isEmpty())
                UiFont.draw(num, lx2 + UiFont.width(label, 13, true) + 7,
                        cyy + (h - UiFont.lineHeight(12)) / 2, 12, true,
                        act ? MenuTheme.alpha(MenuTheme.ON_ACC, 190) : MenuTheme.muted, true);
            // "Alle" never gets the change dot.
            if (!all && changed(m, t) > 0)
                circle(cx + tw - 7, cyy + 7, 3.5f, act ? MenuTheme.ON_ACC : MenuTheme.acc);
            Ui.Hit hh = Ui.hit(cx, cyy, tw, h, () -> {
                SettingTabs.choose(m, t.key);
                // bodyTarget is never negative, so this sets it to 0. bodyScroll is left alone and
                // eases up.
                bodyTarget = Math.min(bodyTarget, 0);
            });
            hh.tooltip = all ? L("Alle Einstellungen auf einen Blick")
                    : t.count() == 0 ? L("Information")
                    : (t.count() + " " + units(t.count()))
                    + (changed(m, t) > 0 ? " · " + changed(m, t) + " " + L("geändert") : "");
            cx += tw + gap;
        }
        return cyy + h;
    }

    private static int total(List<SettingTabs.Tab> tabs) {
        int n = 0;
        for (SettingTabs.Tab t : tabs) if (!t.key.equals("Alle")) n += t.count();
        return n;
    }

    /** One card: title, count, a reset button and the settings as labelled rows; returns the bottom edge. */
    private float groupCard(Module m, String title, List<Setting<?>> l, boolean hud, int count, int changed, float x, float y, float w) {
        // The background is drawn before the content, so it uses the height measured last frame,
        // or 200 on the first frame. The key is module id plus title, so two cards with the same
        // title in one module share an entry.
        Float last = HEIGHTS.get(m.id + title);
        float h = last != null ? last : 200;
        if (Ui.softCards()) {
            rect(x, y, w, h, 22, MenuTheme.bg1);
            border(x, y, w, h, 22, 1, MenuTheme.line);
        } else Ui.surface(x, y, w, h, 22, 0, 0);
        float px = x + 10, pw = w - 20;
        float yy = y + 18;
        String meta = count == 0 ? L("Information") : (count + " " + units(count));
        // 40 px are kept free for the reset button when something has changed.
        float metaX = x + w - 18 - (changed > 0 ? 40 : 0) - UiFont.width(meta, 12, false);
        float titleEnd = yy;
        for (String line : UiFont.wrap(title, 17, true, metaX - x - 36)) {
            UiFont.draw(line, x + 18, titleEnd, 17, true, MenuTheme.TEXT);
            titleEnd += UiFont.lineHeight(17);
        }
        if (changed > 0) {
            List<Setting<?>> list = l;
            boolean withHud = hud;
            float rx = x + w - 48;
            boolean rh = Ui.over(rx, yy - 4, 30, 30);
            if (rh) rect(rx, yy - 4, 30, 30, 8, MenuTheme.bg2);
            Ui.icon("reset", rx + 7, yy + 3, 16, rh ? MenuTheme.soft : MenuTheme.ACC_TEXT);
            Ui.hit(rx, yy - 4, 30, 30, () -> {
                // Buttons are not reset: pressing is their only action.
                for (Setting<?> s : list)
                    if (!(s instanceof SectionSetting) && !(s instanceof InfoSetting)
                            && !(s instanceof ButtonSetting)) s.reset();
                if (withHud)
                    for (HudElement he : m.hudElements()) he.scaleSetting.reset();
                MenuModel.touch(m);
            }).tooltip = L("Nur diese Einstellungen auf Standard");
        }
        UiFont.draw(meta, metaX, yy + 4, 12, false, changed > 0 ? MenuTheme.soft : MenuTheme.muted);
        // Settings begin at least 24 px below the title row's top.
        yy = Math.max(titleEnd, yy + 24) + 10;
        if (hud) yy = hudRows(m, px, yy, pw) + 4;
        for (Setting<?> s : l) yy = row(m, s, px, yy, pw) + 4;
        float real = yy + 8 - y;
        HEIGHTS.put(m.id + title, real);
        return y + real;
    }

    /** Heights of cards and rows measured in the last frame, used for backgrounds drawn before their content. */
    private static final Map<String, Float> HEIGHTS = new HashMap<>();

    /** Width of one segmented choice, wide enough for its bold (selected) form. */
    private static float choiceWidth(String label) {
        // Sized for the bold form so selecting a choice does not change its width.
        return Math.max(UiFont.width(label, 13, false), UiFont.width(label, 13, true)) + 32;
    }

    private static float choicesWidth(String[] labels) {
        // 8 px gap between choices. Example: two labels 40 and 50 px wide give 72 + 82 + 8 = 162.
        float width = Math.max(0, labels.length - 1) * 8;
        for (String label : labels) width += choiceWidth(label);
        return width;
    }

    /** Segmented choices that wrap onto further rows when they don't fit; returns the bottom edge. */
    private float choices(String[] labels, boolean[] active, float x, float y,
                          float w, boolean gradient, IntConsumer action) {
        float px = x, h = Ui.segmentedHeight(13);
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            // A single choice is never wider than the row.
            float bw = Math.min(w, choiceWidth(labels[i]));
            // The 0.1 tolerance keeps a row sized exactly by choicesWidth from wrapping through
            // float rounding. A button already at the row start never wraps.
            if (px > x && px + bw > x + w + .1f) {
                px = x;
                y += h + 8;
            }
            boolean selected = active[i];
            boolean over = Ui.over(px, y, bw, h);
            rect(px, y, bw, h, 12, selected ? MenuTheme.bg2 : MenuTheme.bg1);
            if (selected && gradient) rect(px, y, bw, h, 12, MenuTheme.acc, MenuTheme.acc2, 1);
            border(px, y, bw, h, 12, 1, selected || over ? MenuTheme.acc : MenuTheme.line);
            String shown = UiFont.ellipsize(labels[i], 13, selected, bw - 24);
            UiFont.center(shown, px + bw / 2, y + (h - UiFont.lineHeight(13)) / 2, 13, selected,
                    selected && gradient ? MenuTheme.ON_ACC
                            : (selected || over ? MenuTheme.TEXT : MenuTheme.muted));
            Ui.press(px, y, bw, h, 12);
            Ui.hit(px, y, bw, h, () -> action.accept(index)).tooltip = labels[i];
            px += bw + 8;
        }
        return y + h;
    }

    /** Readout rows: where the readout is visible, its size slider with a value badge, and a link back to the default. */
    private float hudRows(Module m, float x, float y, float w) {
        float top = y, ix = x + 12, iw = w - 24, cw = Math.min(320, iw * 0.48f);
        float cx = ix + iw - cw;
        String[] contexts = {L("Lobby"), L("Im Spiel"), L("Zuschauer")};
        float contextsW = choicesWidth(contexts);
        boolean below = contextsW + UiFont.width(L("Sichtbar in"), 15, true) + 24 > iw;
        float labelH = UiFont.lineHeight(15);
        float sh = Ui.segmentedHeight(13);
        float controlsY = y + 12 + (below ? labelH + 8 : 0);
        float rowH = 24 + (below ? labelH + 8 : 0) + sh;
        if (Ui.over(x, top, w, rowH)) rect(x, top, w, rowH, 10, MenuTheme.bg2);
        UiFont.draw(L("Sichtbar in"), ix, below ? y + 12 : y + (rowH - labelH) / 2,
                15, true, MenuTheme.TEXT);
        // One bit per context, in the order of contexts, as passed to MenuModel.
        int[] bits = {1, 2, 4};
        boolean[] act = new boolean[3];
        for (int i = 0; i < 3; i++) act[i] = MenuModel.visibleIn(m, bits[i]);
        float controlsEnd = choices(contexts, act, below ? ix : ix + iw - contextsW,
                controlsY, below ? iw : contextsW, true, i -> {
                    MenuModel.toggleVisible(m, bits[i]);
                    MenuModel.touch(m);
                });
        y = Math.max(y + rowH, controlsEnd + 12) + 4;
        rect(ix, y - 2, iw, 1, 0, MenuTheme.line);
        // The first readout's scale stands for all of them. The slider writes to every readout.
        // Requires at least one HUD element.
        SliderSetting sc = m.hudElements().get(0).scaleSetting;
        float rt = y;
        if (Ui.over(x, rt, w, 76)) {
            hoverNext = sc;
            rect(x, rt, w, 76, 10, MenuTheme.bg2);
        }
        y += 12;
        UiFont.draw(L("Größe der Anzeige"), ix, y, 15, true, MenuTheme.TEXT);
        String val = Math.round(sc.value()) + " %";
        y += UiFont.lineHeight(15) + 2;
        for (String line : UiFont.wrap(L("Wie groß die Anzeige im Spiel ist."), 13, false, iw - cw - 24)) {
            UiFont.draw(line, ix, y, 13, false, MenuTheme.muted);
            y += UiFont.lineHeight(13);
        }
        float valueW = Math.max(64, UiFont.width(val, 13, true, true) + 22);
        float valueX = ix + iw - valueW;
        float controlY = rt + 16;
        // Fraction f in 0..1 maps linearly onto the range. Example: min 50, max 200 and f 0.5 give
        // 125.
        panel.slider("dscale" + m.id, (float) sc.fraction(), cx, controlY + 7,
                cw - valueW - 16, f -> {
                    for (HudElement he : m.hudElements())
                        he.scaleSetting.setClamped(sc.min + (sc.max - sc.min) * f);
                    MenuModel.touch(m);
                });
        rect(valueX, controlY, valueW, 30, 8, MenuTheme.bg0);
        border(valueX, controlY, valueW, 30, 8, 1, MenuTheme.line);
        UiFont.center(val, valueX + valueW / 2, controlY + (30 - UiFont.lineHeight(13)) / 2,
                13, true, MenuTheme.TEXT);
        Ui.hit(valueX, controlY, valueW, 30, null).tooltip = sc.display(sc.min) + " – " + sc.display(sc.max);
        y = Math.max(y, controlY + 30) + 12;
        // Readout scale is a real setting; its default must be reachable here,
        // not only by dragging.
        if (sc.changed()) y = resetLink(sc, m, ix, y, iw);
        rect(ix, y + 2, iw, 1, 0, MenuTheme.line);
        return y + 8;
    }

    // --- one setting row -------------------------------------------------------

    /** A setting's current value as display text. */
    static String value(Setting<?> s) {
        if (s instanceof SliderSetting) return ((SliderSetting) s).display();
        if (s instanceof BoolSetting) return L(((BoolSetting) s).on() ? "an" : "aus");
        if (s instanceof ModeSetting) return L(((ModeSetting) s).get());
        if (s instanceof ColorSetting) return L(((ColorSetting) s).display(((ColorSetting) s).get()));
        if (s instanceof KeySetting) {
            KeySetting k = (KeySetting) s;
            // Key code 0 means no key is bound.
            return k.key() == 0 ? L("keine") : k.keyName();
        }
        return "";
    }

    /** A setting's default value as display text. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String defaultText(Setting<?> s) {
        Object d = s.getDefault();
        if (d instanceof Boolean) return L(((Boolean) d) ? "an" : "aus");
        if (s instanceof KeySetting) {
            // A non-numeric default counts as 0, and any key code of 0 or less reads as "keine".
            int k = d instanceof Number ? ((Number) d).intValue() : 0;
            return k <= 0 ? L("keine") : Keyboard.getKeyName(k);
        }
        // Raw cast so display can take the default as a plain Object.
        return L(((Setting) s).display(d));
    }

    /** How a setting works: its authored detail first, then description. Settings without an explanation say so directly. */
    private static String how(Setting<?> s) {
        if (s.how() != null) return L(s.how());
        if (s.explainText() != null) return L(s.explainText());
        if (s.description().length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String d : s.description()) sb.append(sb.length() > 0 ? " " : "").append(L(d));
            return sb.toString();
        }
        return L("Die Wirkung siehst du direkt im Spiel.");
    }

    /** One setting row: name, optional description, control, and hints below; returns the bottom edge. */
    private float row(Module m, Setting<?> s, float x, float y, float w) {
        if (s instanceof SectionSetting) {
            Ui.eyebrow(L(s.name), x + 12, y + 10, MenuTheme.muted);
            return y + 26;
        }
        boolean ok = s.requirementMet();
        float top = y;
        float ix = x + 12, iw = w - 24;
        // The tile background, hover area and whole-row toggle all use last frame's height for
        // this row, or 60 before it has been measured once.
        Float last = HEIGHTS.get("row" + m.id + s.id);
        float rh = last != null ? last : 60;
        // A focused row flashes and is scrolled into view once.
        if (s == focusSetting) {
            long age = System.currentTimeMillis() - focusAt;
            if (!focusScrolled && age > 60) {
                // Scroll so the tile sits a little below the top of the visible area.
                bodyTarget = Math.max(0, bodyScroll + (top - bodyTopY) - 60);
                focusScrolled = true;
            }
            // The flash stays at full strength for the first 400 ms and then fades linearly over
            // 1600 ms. At 1200 ms f is 0.5, and at 2000 ms it reaches 0, which clears
            // focusSetting. The fill uses f * 2.5 capped at 1, so it stays solid until f drops
            // below 0.4, about 1360 ms in.
            float f = age < 400 ? 1 : Math.max(0, 1 - (age - 400) / 1600f);
            if (f > 0) {
                rect(x, top, w, rh, 10, MenuTheme.fade(MenuTheme.wash, Math.min(1, f * 2.5f)));
                border(x, top, w, rh, 10, 1.5f, MenuTheme.fade(MenuTheme.acc, f));
            } else focusSetting = null;
        }
        // The hover flash marks the whole tile, explanation included.
        boolean hov = Ui.over(x, top, w, rh);
        // Info readouts never become the hovered item.
        if (hov && !(s instanceof InfoSetting)) hoverNext = s;
        float ht = Ui.anim("drow" + m.id + s.id, hov ? 1 : 0, 17);
        if (ht > .01f) rect(x, top, w, rh, 10, MenuTheme.alpha(MenuTheme.bg2, Math.round(150 * ht)));

        float cw = Math.min(320, iw * 0.42f);
        float lw = iw - cw - 24;
        float old = Gfx.alpha;
        // Settings whose requirement is not met draw at 55 % of the current global alpha. The
        // finally block restores it, so a control that throws does not leave later drawing dimmed.
        if (!ok) Gfx.alpha = old * 0.55f;
        try {
            y += 12;
            if (s instanceof InfoSetting) {
                // Readout: label heading, full width under it.
                UiFont.draw(L(s.name), ix, y, 15, true, MenuTheme.TEXT);
                y = info((InfoSetting) s, ix, y + UiFont.lineHeight(15) + 6, iw);
            } else if (s instanceof ButtonSetting) {
                y = titleLine(m, s, ix, y, iw, 0);
                y = descLine(s, ix, y, iw, 0) + 8;
                ButtonSetting bs = (ButtonSetting) s;
                Ui.button(L(bs.label()), ix, y, 0, false, ok ? () -> {
                    bs.press();
                    MenuModel.touch(m);
                } : null);
                y += 40;
            } else if (s instanceof BoolSetting) {
                // The whole row is the toggle: one action, one hover area.
                BoolSetting b = (BoolSetting) s;
                // The whole-row toggle exists only while the requirement is met.
                if (ok) Ui.hit(x, top, w, rh, () -> {
                    b.toggle();
                    MenuModel.touch(m);
                });
                float tStart = y;
                y = textBlock(m, s, ix, y, iw - 70);
                // Centre the switch on the text block, otherwise it hangs detached in the corner.
                float cy0 = tStart + (y - tStart - 26) / 2f;
                Ui.toggle(b, ix + iw - 46, cy0, b.on(), ok, 0);
            } else if (s instanceof SliderSetting) {
                SliderSetting sl = (SliderSetting) s;
                float tStart = y;
                y = textBlock(m, s, ix, y, lw);
                // The slider sits to the right of the text block, vertically
                // centred on it. The value gets its own badge, so the knob stays
                // clear of it and the number keeps one fixed position across rows.
                String val = sl.display();
                float vbW = Math.max(64, UiFont.width(val, 13, true, true) + 22), vbH = 30;
                float sw = cw - vbW - 16, sx = ix + iw - cw;
                // Centred on the text block, but never above its top.
                float cy0 = tStart + (y - tStart - vbH) / 2;
                cy0 = Math.max(tStart, cy0);
                // A disabled slider is drawn as a static track with a fill of at least 6 px.
                if (ok) panel.slider(sl, (float) sl.fraction(), sx, cy0 + vbH / 2 - 8, sw, f -> {
                    sl.setClamped(sl.min + (sl.max - sl.min) * f);
                    MenuModel.touch(m);
                });
                else {
                    rect(sx, cy0 + vbH / 2 - 3, sw, 6, 3, MenuTheme.bg2);
                    rect(sx, cy0 + vbH / 2 - 3, Math.max(6, sw * (float) sl.fraction()), 6, 3, MenuTheme.off);
                }
                float vx = ix + iw - vbW;
                rect(vx, cy0, vbW, vbH, 8, MenuTheme.bg0);
                border(vx, cy0, vbW, vbH, 8, 1, MenuTheme.line);
                UiFont.center(val, vx + vbW / 2, cy0 + (vbH - UiFont.lineHeight(13)) / 2, 13, true, MenuTheme.TEXT);
                Ui.hit(vx, cy0, vbW, vbH, null).tooltip = sl.display(sl.min) + " – " + sl.display(sl.max);
                y = Math.max(y, cy0 + vbH);
            } else if (s instanceof ModeSetting) {
                ModeSetting md = (ModeSetting) s;
                String[] labs = new String[md.options.length];
                for (int i = 0; i < labs.length; i++) labs[i] = L(md.options[i]);
                float segW = choicesWidth(labs);
                // Segmented only for at most four options whose total width fits within the
                // control column plus 40 px.
                if (segW <= cw + 40 && labs.length <= 4) {
                    // Text block first, then the segmented control centred on it, never above tStart; the tile grows to whichever is taller.
                    float tStart = y;
                    y = textBlock(m, s, ix, y, iw - segW - 20);
                    boolean[] act = new boolean[labs.length];
                    // Precondition: md.index() lies within options.
                    act[md.index()] = true;
                    float sh = Ui.segmentedHeight(13);
                    float controlY = Math.max(tStart, tStart + (y - tStart - sh) / 2);
                    float end = choices(labs, act, ix + iw - segW, controlY, segW, false, i -> {
                        // The requirement is checked again on click, since choices() draws without
                        // an enabled flag.
                        if (md.requirementMet()) {
                            md.set(md.options[i]);
                            MenuModel.touch(m);
                        }
                    });
                    y = Math.max(y, end);
                } else {
                    // Many or long modes can't share a row with the text; they go into chips below it.
                    y = textBlock(m, s, ix, y, iw) + 8;
                    y = panel.chips(md.options, md.index(), ix, y, iw, i -> {
                        if (md.requirementMet()) {
                            md.set(md.options[i]);
                            MenuModel.touch(m);
                        }
                    }, md);
                }
            } else if (s instanceof ColorSetting) {
                y = titleLine(m, s, ix, y, iw, 0);
                y = descLine(s, ix, y, iw, 0) + 8;
                y = swatches(m, (ColorSetting) s, ix, y, iw, ok);
            } else if (s instanceof KeySetting) {
                float tStart = y;
                y = textBlock(m, s, ix, y, lw);
                float ky = panel.keycap((KeySetting) s, m, ix + iw - cw, tStart, cw, false);
                y = Math.max(y, ky);
            } else if (s instanceof TextSetting) {
                y = titleLine(m, s, ix, y, iw, 0);
                y = descLine(s, ix, y, iw, 0) + 8;
                y = panel.textField((TextSetting) s, ix, y, iw);
            } else if (s instanceof BlacklistSetting) {
                y = panel.blacklist((BlacklistSetting) s, ix, y, iw);
            } else y = titleLine(m, s, ix, y, iw, 0);
        } finally {
            Gfx.alpha = old;
        }

        // Why it is locked or unavailable, in full.
        if (!ok && s.locked()) {
            UiFont.draw(L(s.lockHint()), ix, y + 6, 13, false, 0xffffe08a);
            y += 6 + UiFont.lineHeight(13);
        } else if (!ok && s.requirement() != null) {
            String need = L("Benötigt") + " ‚" + L(s.requirement().name) + "‘.";
            UiFont.draw(need, ix, y + 6, 13, false, 0xffffe08a);
            y += 6 + UiFont.lineHeight(13);
        }

        // The tip opens below the tile on request and can be closed again.
        if (tipOpen == s && s.tip() != null) y = tipBox(s, ix, y + 8, iw);

        y += 12;
        // The stored height includes the lock or requirement hint and an open tip. The next frame
        // sizes the background and hit area from it.
        HEIGHTS.put("row" + m.id + s.id, y - top);
        rect(x + 12, y + 1.5f, w - 24, 1, 0, MenuTheme.alpha(MenuTheme.line, 150));
        return y + 4;
    }

    /**
     * A stacked name-and-description block for rows with a control beside it,
     * so the control can be centred on the text. {@code w} is the width left for
     * the text. The description shows at most two lines. Returns the bottom edge
     * of the whole block.
     */
    private float textBlock(Module m, Setting<?> s, float x, float y, float w) {
        y = titleLine(m, s, x, y, w, 0);
        // explainText wins over the first description line.
        String d = s.explainText() != null ? L(s.explainText())
                : (s.description().length > 0 ? L(s.description()[0]) : null);
        if (d != null) {
            y += 2;
            List<String> lines = UiFont.wrap(d, 13, false, w);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                String l = lines.get(i);
                if (i == 1 && lines.size() > 2) l = UiFont.ellipsize(l + " …", 13, false, w);
                UiFont.draw(l, x, y, 13, false, MenuTheme.muted);
                y += UiFont.lineHeight(13);
            }
        }
        return y;
    }

    /**
     * Draws the wrapped setting name, followed by a reset button when the
     * setting was changed and a tip toggle when it has a tip. Returns the
     * bottom edge of the name.
     */
    private float titleLine(Module m, Setting<?> s, float x, float y, float w, float reserve) {
        // 52 px stay free behind the last name line for the reset and tip buttons, each 22 px
        // wide.
        List<String> nl = UiFont.wrap(L(s.name), 15, true, w - reserve - 52);
        float ty = y, lastW = 0;
        for (String l : nl) {
            UiFont.draw(l, x, ty, 15, true, MenuTheme.TEXT);
            lastW = UiFont.width(l, 15, true);
            ty += UiFont.lineHeight(15);
        }
        // The buttons sit right behind the last line of the title.
        float ax = x + lastW + 8, ay = ty - UiFont.lineHeight(15);
        // Only settings that survive a restart get the reset button.
        if (s.changed() && s.persists()) {
            boolean rh = Ui.over(ax - 2, ay - 2, 22, 22);
            rect(ax - 2, ay - 2, 22, 22, 11, rh ? MenuTheme.wash : MenuTheme.alpha(MenuTheme.acc, 40));
            Ui.icon("reset", ax + 2, ay + 2, 14, MenuTheme.ACC_TEXT);
            Ui.Hit rhit = Ui.hit(ax - 2, ay - 2, 22, 22, () -> {
                // A readout scale is reset on every HUD element of the module.
                if (isScale(m, s))
                    for (HudElement he : m.hudElements()) he.scaleSetting.reset();
                else s.reset();
                // The text draft is synced after reset so the field shows the default.
                if (s instanceof TextSetting) ((TextSetting) s).syncDraft();
                MenuModel.touch(m);
            });
            rhit.tooltip = L("Zurücksetzen auf") + " " + defaultText(s);
            ax += 26;
        }
        if (s.tip() != null) {
            boolean open = tipOpen == s, hov = Ui.over(ax, ay - 2, 22, 22);
            border(ax, ay - 2, 22, 22, 11, 1, open || hov ? MenuTheme.acc : MenuTheme.line);
            UiFont.center("?", ax + 11, ay - 2 + (22 - UiFont.lineHeight(13)) / 2,
                    13, true, open || hov ? MenuTheme.soft : MenuTheme.muted);
            // Only one tip is open at a time. Clicking the open one closes it.
            Ui.hit(ax, ay - 2, 22, 22, () -> tipOpen = (tipOpen == s) ? null : s);
        }
        return ty;
    }

    /** The setting's short description under the title, shown whenever it exists. */
    private float descLine(Setting<?> s, float x, float y, float w, float reserve) {
        String d = s.explainText() != null ? L(s.explainText()) : null;
        if (d == null && s.description().length > 0) d = L(s.description()[0]);
        if (d == null) return y;
        y += 2;
        for (String l : UiFont.wrap(d, 14, false, w - reserve)) {
            UiFont.draw(l, x, y, 14, false, MenuTheme.muted);
            y += UiFont.lineHeight(14);
        }
        return y;
    }

    /**
     * Prints the "standard" line at the tile's right edge, which is clickable and
     * resets the setting back to its default.
     *
     * @param s the shown setting
     * @param m the setting's module (for marking it touched)
     * @param x left edge
     * @param y top edge
     * @param w available width
     * @return the new Y offset
     */
    private float resetLink(Setting<?> s, Module m, float x, float y, float w) {
        String r = L("Standard") + ": " + defaultText(s) + "  ↺";
        float rw = UiFont.width(r, 12, true);
        boolean hov = Ui.over(x + w - rw - 4, y, rw + 4, 20);
        UiFont.draw(r, x + w - rw, y + (20 - UiFont.lineHeight(12)) / 2, 12, true,
                hov ? MenuTheme.TEXT : MenuTheme.soft);
        Ui.hit(x + w - rw - 4, y, rw + 4, 20, () -> {
            if (isScale(m, s)) {
                // Readout scale is reset on every HUD element of the module.
                for (HudElement he : m.hudElements()) he.scaleSetting.reset();
            } else s.reset();
            if (s instanceof TextSetting) ((TextSetting) s).syncDraft();
            MenuModel.touch(m);
        });
        return y + 20;
    }

    /** The revealed help box under a setting row: a "Tipp" label and the full tip text. */
    private float tipBox(Setting<?> s, float x, float y, float w) {
        String body = L(s.tip());
        List<String> lines = UiFont.wrap(body, 14, false,
                w - 28 - UiFont.width(L("Tipp") + "  ", 14, true));
        // The box is at least one line tall. Text is indented by the width of the "Tipp" label.
        float h = Math.max(1, lines.size()) * UiFont.lineHeight(14) + 20;
        rect(x, y, w, h, 12, MenuTheme.wash);
        float lw = UiFont.width(L("Tipp") + "  ", 14, true);
        UiFont.draw(L("Tipp"), x + 14, y + 10, 14, true, MenuTheme.soft);
        float ly = y + 10;
        for (String l : lines) {
            UiFont.draw(l, x + 14 + lw, ly, 14, false, MenuTheme.TEXT);
            ly += UiFont.lineHeight(14);
        }
        return y + h;
    }

    /**
     * The preset swatches of a colour setting, each carrying its name as a hover
     * tip and marking the active one with a surrounding ring.
     *
     * @param m  the colour setting's module
     * @param cs the colour setting
     * @param x  left edge
     * @param y  top edge
     * @param w  available width
     * @param ok whether the setting is currently enabled
     * @return the new Y offset
     */
    private float swatches(Module m, ColorSetting cs, float x, float y, float w, boolean ok) {
        float sx = x;
        for (int i = 0; i < cs.presets.length; i++) {
            int idx = i;
            // Wraps when a 26 px swatch no longer fits. Swatches are 34 px apart, leaving 8 px
            // between them.
            if (sx + 26 > x + w) {
                sx = x;
                y += 34;
            }
            // The white disc, 2 px larger in radius, shows as a ring around the active swatch.
            if (cs.presetIndex() == i) circle(sx + 13, y + 13, 15f, 0xffffffff);
            // Presets are drawn fully opaque whatever their alpha bits.
            circle(sx + 13, y + 13, 13f, 0xff000000 | cs.presets[i]);
            if (ok) {
                Ui.Hit h = Ui.hit(sx, y, 26, 26, () -> {
                    cs.set(cs.presets[idx]);
                    MenuModel.touch(m);
                });
                // Names may be fewer than presets; the extra swatches get no tooltip.
                h.tooltip = i < cs.names.length ? cs.names[i] : null;
            }
            sx += 34;
        }
        return y + 26;
    }

    private float info(InfoSetting is, float x, float y, float w) {
        List<String> lines;
        try {
            // A failing readout shows only its heading.
            lines = is.lines();
        } catch (RuntimeException e) {
            return y;
        }
        // An empty readout returns 12 px above the given edge and draws nothing.
        if (lines == null || lines.isEmpty()) return y - 12;
        float hgt = 0;
        // Measured first so the box can be drawn behind the text.
        for (String l : lines) hgt += UiFont.wrap(l, 13, false, w - 24).size() * UiFont.lineHeight(13);
        rect(x, y, w, hgt + 24, 12, MenuTheme.bg0);
        float ty = y + 12;
        for (String l : lines)
            for (String wl : UiFont.wrap(l, 13, false, w - 24)) {
                UiFont.draw(wl, x + 12, ty, 13, false, MenuTheme.DESC);
                ty += UiFont.lineHeight(13);
            }
        return y + hgt + 24;
    }

    // --- footer ----------------------------------------------------------------

    private void footer(Module m, float x, float y, float w, float h) {
        rect(x, y, w, 1, 0, MenuTheme.line);
        float bh2 = 44, yy = y + (h - bh2) / 2;
        String done = L("Fertig"), reset = L("Alles auf Standard");
        float dw = UiFont.width(done, 14, true) + 48, rw = UiFont.width(reset, 14, true) + 36;
        float dx = x + w - 28 - dw, rx = dx - 10 - rw;

        boolean hr = Ui.over(rx, yy, rw, bh2);
        rect(rx, yy, rw, bh2, 12, MenuTheme.bg1);
        border(rx, yy, rw, bh2, 12, 1, hr ? MenuTheme.acc : MenuTheme.line);
        UiFont.center(reset, rx + rw / 2, yy + (bh2 - UiFont.lineHeight(14)) / 2, 14, true, MenuTheme.TEXT);
        Ui.hit(rx, yy, rw, bh2, () -> {
            // A full reset also covers readout scale and visibility, which resetSettings alone
            // leaves out here.
            m.resetSettings();
            for (HudElement he : m.hudElements()) he.scaleSetting.reset();
            MenuModel.resetVisibility(m);
            MenuModel.touch(m);
        });

        boolean hd = Ui.over(dx, yy, dw, bh2);
        rect(dx, yy, dw, bh2, 12, MenuTheme.acc, MenuTheme.acc2, 1);
        if (hd) rect(dx, yy, dw, bh2, 12, MenuTheme.alpha(16777215, 20));
        UiFont.center(done, dx + dw / 2, yy + (bh2 - UiFont.lineHeight(14)) / 2, 14, true, MenuTheme.ON_ACC);
        Ui.hit(dx, yy, dw, bh2, menu::closePanel);
        // The tab only matters for the module "anticheat". On its "Server" or "Alle" tab the
        // confirmation hint is shown instead.
        String currentTab = "anticheat".equals(m.id) ? SettingTabs.chosen(m, SettingTabs.of(m)) : "";
        String hint = L(!"Server".equals(currentTab) && !"Alle".equals(currentTab)
                ? "Änderungen wirken sofort und werden gespeichert."
                : "Server: Übernehmen wartet auf Bestätigung.");
        // The undo button needs at least 150 px left of the reset button. Otherwise the hint shows
        // if it fits.
        if (SettingsHistory.canUndo() && rx - x - 56 >= 150) {
            Ui.button(L("Rückgängig"), x + 28, yy, 140, false, SettingsHistory::undoAndSave);
            // (x + 98, yy + 20) is the centre of the 140 × 44 undo button, used to fetch the hit
            // it just registered.
            Ui.Hit undo = Ui.top(x + 98, yy + 20);
            if (undo != null) undo.tooltip = L(SettingsHistory.lastName()) + " · Strg/Cmd+Z";
        } else if (rx - x - 56 > UiFont.width(hint, 13, false))
            UiFont.draw(hint, x + 28, yy + (bh2 - UiFont.lineHeight(13)) / 2, 13, false, MenuTheme.muted);
    }

    /**
     * The wheel scrolls whichever region the pointer is over - the module list,
     * the topic list or the settings column - clamped to that region's content.
     *
     * @param wheel the wheel delta
     * @param mx    mouse X, to route between the regions
     */
    void scroll(int wheel, float mx) {
        if (mx < lx + LIST_W)
            listTarget = Math.max(0, listTarget - wheel * 0.45f);
        else if (topicsW > 0 && mx >= topicsX && mx < topicsX + topicsW)
            topicsTarget = Math.max(0, Math.min(topicsOverflow, topicsTarget - wheel * 0.45f));
        else
            bodyTarget = Math.max(0, Math.min(Math.max(0, bodyH - bodyViewH), bodyTarget - wheel * 0.45f));
    }

    /**
     * Routes a key into the module search.
     *
     * @param c    character from LWJGL
     * @param code key code
     * @return true if the key was consumed
     */
    boolean key(char c, int code) {
        if (code == Keyboard.KEY_ESCAPE) {
            // Escape is consumed only when the search has focus or text; the menu handles it
            // otherwise.
            if (!searchFocus && search.isEmpty()) return false;
            search = "";
            searchFocus = false;
            return true;
        }
        // While unfocused, control characters, space, DEL and keys with GuiScreen.func_146271_m()
        // set pass through. Any other printable key focuses the search and is typed into it.
        if (!searchFocus && (c <= 32 || c == 127 || GuiScreen.func_146271_m())) return false;
        searchFocus = true;
        switch (code) {
            case Keyboard.KEY_BACK:
                // With GuiScreen.func_146271_m() true, Backspace clears the whole query.
                if (!search.isEmpty()) search = GuiScreen.func_146271_m() ? "" : search.substring(0, search.length() - 1);
                break;
            case Keyboard.KEY_RETURN:
            case Keyboard.KEY_NUMPADENTER:
                // The search word "ascy" also reveals a hidden page on Enter.
                if ("ascy".equalsIgnoreCase(search.trim())) Geheim.findPage(5);
                List<Module> r = MenuModel.search(search);
                // Enter opens the first match and drops focus.
                if (!r.isEmpty()) menu.openPanel(r.get(0));
                searchFocus = false;
                break;
            default:
                // The query is capped at 40 characters. Typing moves the list back to its top.
                if (c >= 32 && c != 127 && search.length() < 40) {
                    search += c;
                    listTarget = 0;
                }
        }
        return true;
    }
}
