/*
 * Renders a browsable, filterable module list inside the menu and turns clicks and wheel input
 * into filter changes. Each draw reloads the current catalog, rebuilds the visible list through a
 * cached collect step, and then lays out a header, a sections column, an optional groups column, a
 * paged card grid and, when open, the settings panel. The selected section, group, scope, mode and
 * status are static, so they outlive a single browser instance, while page, scroll offsets and
 * column bounds belong to the instance. Scroll routing reads the column bounds that the last draw
 * stored, so it depends on draw having run first. Click handlers change the filters and usually
 * call reset, which forces the next collect to rebuild.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.NewModules;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.HudEditorScreen;
import de.dranetor.client.gui.PlayerProfileScreen;
import de.dranetor.client.module.ClientModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

final class ModuleBrowser {
    private final ModMenu menu;
    private final SettingsPanel panel;
    private ModuleCatalog catalog;

    /**
     * The defaults open a fixed section and group; a null id means that no section or group
     * narrows the list.
     */
    private static String sectionId = "bedwars";
    private static String groupId = "4";
    /**
     * Scope 0 shows every category, 1 drops TRAINING modules and 2 keeps only TRAINING modules.
     */
    private static int scope;
    /**
     * Mode 0 browses by section and group, 1 shows favorites and 2 shows modules that NewModules
     * knows. Modes 1 and 2 ignore the section and group.
     */
    private static int mode;
    /**
     * Status 0 ignores toggle state, 1 keeps enabled toggleable modules and 2 keeps disabled
     * toggleable modules, so both 1 and 2 drop modules that can't be toggled.
     */
    private static int status;

    private int page;
    /**
     * Scroll offsets stay within 0 and the matching overflow, which the column methods recompute
     * on every frame.
     */
    private float sectionScroll, groupScroll;
    /**
     * Column bounds are written during draw and read by scroll, so wheel routing uses the layout
     * of the last frame.
     */
    private float sectionsX, sectionsW, groupsX, groupsW, top, bodyH;
    private float sectionOverflow, groupOverflow, settingsX;
    private String lastQuery = "";
    private final List<Module> shown = new ArrayList<>();
    /**
     * Holds the setting search hits that passed the filters, in search order. It is filled only
     * while a query is active.
     */
    private final List<MenuModel.SettingHit> settings = new ArrayList<>();
    /**
     * Collects modules that were reached only through a setting hit. They are appended after the
     * direct hits, so direct hits come first in shown.
     */
    private final List<Module> matches = new ArrayList<>();
    private int pageCount = 1;

    /**
     * Together with collectedAt, this caches collect: an equal key within 250 ms skips the
     * rebuild.
     */
    private String collectedKey;
    private long collectedAt;

    ModuleBrowser(ModMenu menu, SettingsPanel panel) {
        this.menu = menu;
        this.panel = panel;
    }

    private static String tr(String de, String en) {
        return Lang.tr(de, en);
    }

    /**
     * Operator precedence groups each && pair before the ||, so each scope value picks exactly one
     * category rule.
     */
    private boolean allowed(Module module) {
        return scope == 0
                || scope == 1 && module.category != Category.TRAINING
                || scope == 2 && module.category == Category.TRAINING;
    }

    private int count(List<Module> modules) {
        int n = 0;
        for (Module module : modules) {
            if (allowed(module)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns null when no section is selected; otherwise the catalog looks up the stored id.
     */
    private ModuleCatalog.Section section() {
        return sectionId == null ? null : catalog.section(sectionId);
    }

    /**
     * Scans the groups of the current section linearly. It returns null when there is no section,
     * no group id, or no group with that id.
     */
    private ModuleCatalog.Group group() {
        ModuleCatalog.Section section = section();
        if (section == null || groupId == null) {
            return null;
        }
        for (ModuleCatalog.Group group : section.groups) {
            if (group.id.equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Zeroing collectedAt makes the next collect rebuild even if the key has not changed. The
     * method also moves back to the first page, clears the search field and closes the settings
     * panel.
     */
    private void reset() {
        page = 0;
        collectedAt = 0L;
        menu.columnClearSearch();
        panel.close();
    }

    /**
     * Only the ids are stored, so the selection survives a catalog reload as long as the ids still
     * exist. Choosing a section always returns to browse mode.
     */
    void select(ModuleCatalog.Section section, ModuleCatalog.Group group) {
        sectionId = section == null ? null : section.id;
        groupId = group == null ? null : group.id;
        groupScroll = 0f;
        sectionScroll = 0f;
        mode = 0;
        reset();
    }

    /**
     * Scope is forced to 0 so that the module's own category can't hide it. If the catalog has no
     * group for the module, nothing changes.
     */
    void locate(Module module) {
        catalog = ModuleCatalog.current();
        ModuleCatalog.Group group = catalog.group(module);
        if (group != null) {
            scope = 0;
            select(group.section, group);
        }
    }

    /**
     * The key covers every input that changes the result, including language, favorites and
     * seen-new state. For example, with an equal key collected at t=1000, a call at t=1200 reuses
     * the lists and a call at t=1300 rebuilds them. Enabled state is not part of the key, so
     * toggle zeroes collectedAt.
     */
    private void collect(String query) {
        String key = query + '|' + sectionId + '|' + groupId + '|' + scope + '|'
                + mode + '|' + status + '|' + Lang.english() + '|'
                + ClientModule.FAVORITES.get() + '|' + ClientModule.NEW_SEEN.get();
        long now = System.currentTimeMillis();
        // Reuse the previous result if nothing changed within the last 250 ms.
        if (key.equals(collectedKey) && now - collectedAt < 250L) {
            return;
        }
        collectedKey = key;
        collectedAt = now;

        // The page goes back to 0 only when the normalized query changes, so typing spaces around
        // the same text keeps the page.
        String q = MenuModel.norm(query.trim());
        if (!lastQuery.equals(q)) {
            page = 0;
            lastQuery = q;
        }
        shown.clear();
        settings.clear();
        matches.clear();
        ModuleCatalog.Group group = group();
        ModuleCatalog.Section section = section();

        for (Module module : catalog.modules) {
            // The same five filters run again for setting hits below; a module must pass all of
            // them to be listed.
            if (!allowed(module)
                    || status == 1 && (!module.isToggleable() || !module.isEnabled())
                    || status == 2 && (!module.isToggleable() || module.isEnabled())
                    || mode == 1 && !ClientModule.isFavorite(module.id)
                    || mode == 2 && NewModules.get(module.id) == null) {
                continue;
            }
            // Without a query, browse mode narrows the list to the selected group, or to the
            // section when no group is chosen. Favorites and new mode skip this step and list
            // across all sections.
            if (q.isEmpty()) {
                if (mode == 0 && group != null && !group.modules.contains(module)
                        || mode == 0 && group == null && section != null && !section.modules.contains(module)) {
                    continue;
                }
                shown.add(module);
            } else {
                // While searching, the section and group are ignored. A module matches when the
                // normalized query is a substring of its joined id, raw and translated name and
                // description, catalog path, section and group labels, and aliases.
                ModuleCatalog.Group navigation = catalog.group(module);
                String compact = navigation == null
                        ? ""
                        : navigation.section.label() + ' ' + navigation.label();
                boolean hit = MenuModel.norm(module.id + ' ' + module.name + ' '
                        + Lang.t(module.name) + ' ' + module.description + ' '
                        + Lang.t(module.description) + ' ' + catalog.path(module) + ' '
                        + compact + ' ' + catalog.aliases(module)).contains(q);
                if (hit) {
                    shown.add(module);
                }
            }
        }

        if (!q.isEmpty()) {
            // Settings are searched with the raw query and no result limit. Each module enters
            // matches at most once, and only if no direct hit already listed it.
            for (MenuModel.SettingHit hit : MenuModel.searchSettings(query, Integer.MAX_VALUE, true)) {
                Module module = hit.module;
                if (!allowed(module)
                        || status == 1 && (!module.isToggleable() || !module.isEnabled())
                        || status == 2 && (!module.isToggleable() || module.isEnabled())
                        || mode == 1 && !ClientModule.isFavorite(module.id)
                        || mode == 2 && NewModules.get(module.id) == null) {
                    continue;
                }
                settings.add(hit);
                if (!shown.contains(module) && !matches.contains(module)) {
                    matches.add(module);
                }
            }
        }
        // The contains check keeps shown free of duplicates, so direct hits keep their order and
        // setting-only modules follow them.
        for (Module module : matches) {
            if (!shown.contains(module)) {
                shown.add(module);
            }
        }
    }

    /**
     * Runs the same refresh and collect path as draw, which lets callers read the current list
     * without drawing.
     */
    List<Module> results() {
        catalog = ModuleCatalog.current();
        collect(menu.columnQuery());
        return shown;
    }

    /**
     * Returns null when no query is active or no setting matched.
     */
    MenuModel.SettingHit firstSetting() {
        return settings.isEmpty() ? null : settings.get(0);
    }

    void draw(float x, float y, float w, float h) {
        catalog = ModuleCatalog.current();
        collect(menu.columnQuery());
        header(x, y, w);

        float headerH = 76f;
        float footerH = 27f;
        top = y + headerH;
        bodyH = h - headerH - footerH;
        sectionsX = x;
        sectionsW = 232f;
        // Groups are hidden while searching, when all modules are selected, or in favorites or new
        // mode, because the group filter doesn't apply in those cases.
        boolean hideGroups = !menu.columnQuery().trim().isEmpty() || section() == null || mode != 0;
        groupsX = x + sectionsW;
        groupsW = hideGroups ? 0f : 224f;
        float listX = groupsX + groupsW;
        float listW = x + w - listX;
        Gfx.rect(x, top - 1f, w, 1f, 0f, MenuTheme.line);
        sectionColumn();
        if (!hideGroups) {
            groupColumn();
        }

        // The panel is 360 wide at the right edge, and the list is drawn only when at least 310
        // remain beside it. For example, with x=0, w=1000 and groups shown, listX is 456 and
        // settingsX is 640, leaving 184. The list is then skipped and the panel moves to 456 +
        // (544 − 360) / 2 = 548.
        if (panel.isOpen()) {
            settingsX = x + w - 360f;
            float remaining = settingsX - listX;
            if (remaining >= 310f) {
                list(listX, top, remaining, bodyH);
            } else {
                settingsX = listX + Math.max(0f, (listW - 360f) / 2f);
            }
            panel.draw(settingsX, top, bodyH, 1f);
        } else {
            // With the panel closed, settingsX marks the right edge of the browser.
            settingsX = x + w;
            list(listX, top, listW, bodyH);
        }

        float foot = y + h - footerH;
        Gfx.rect(x, foot, w, 1f, 0f, MenuTheme.line);
        UiFont.draw(catalog.modules.size() + tr(" Module · ", " modules · ")
                + catalog.sections.size() + tr(" Bereiche", " areas"),
                x + 18f, foot + 6f, 12f, false, MenuTheme.DESC);
        String version = "Ascend 9.47.319";
        UiFont.draw(version, x + w - 18f - UiFont.width(version, 12f, false), foot + 6f, 12f, false, MenuTheme.muted);
    }

    /**
     * Clicking the brand square selects all modules in browse mode.
     */
    private void header(float x, float y, float w) {
        Gfx.rect(x + 16f, y + 17f, 40f, 40f, 13f, MenuTheme.acc, MenuTheme.acc2, 1);
        Gfx.brand(x + 16f, y + 17f, 40f, MenuTheme.ON_ACC);
        Ui.hit(x + 16f, y + 17f, 40f, 40f, () -> select(null, null));
        UiFont.draw("Ascend", x + 68f, y + 25f, 20f, true, MenuTheme.TEXT);

        float sx = x + 164f;
        // The search field takes the width left after the logo and title on the left and 408
        // reserved for the buttons on the right.
        float sw = w - 164f - 408f;
        menu.columnSearch(sx, y + 11f, sw);
        float bx = sx + sw + 12f;
        String label = scope == 0 ? tr("Alle", "All") : scope == 1
                ? tr("Menü", "Menu") : tr("Üben", "Train");
        // The button shows the count of modules under the current scope. A click cycles 0 → 1 → 2
        // → 0 and then drops a section or group that would be empty under the new scope. The
        // section is checked first, because clearing its id also makes group() return null.
        Ui.button(label + ' ' + count(catalog.modules), bx, y + 17f, 128f, false, () -> {
            scope = (scope + 1) % 3;
            if (section() != null && count(section().modules) == 0) {
                sectionId = null;
                groupId = null;
            }
            if (group() != null && count(group().modules) == 0) {
                groupId = null;
            }
            reset();
        });
        bx += 137f;
        icon("profile", tr("Mein Profil · Rang und Vorteile", "My profile · rank and benefits"),
                bx, y + 17f, false, () -> PlayerProfileScreen.openOwn(menu));
        bx += 40f;
        icon("star", tr("Favoriten", "Favorites"), bx, y + 17f, mode == 1,
                () -> { mode = mode == 1 ? 0 : 1; reset(); });
        bx += 40f;
        icon("new", tr("Neuheiten", "What's new"), bx, y + 17f, mode == 2,
                () -> { mode = mode == 2 ? 0 : 2; reset(); });
        bx += 40f;
        icon("hud", tr("HUD bearbeiten", "Edit HUD"), bx, y + 17f, false,
                () -> Minecraft.func_71410_x().func_147108_a(new HudEditorScreen(menu)));
        bx += 40f;
        icon("palette", tr("Menü & Design", "Menu & design"), bx, y + 17f, false,
                menu::openDesign);
        bx += 40f;
        // The last icon slot opens the full details while the panel is open and goes home
        // otherwise.
        if (panel.isOpen()) {
            icon("list", tr("Modul verstehen", "Understand module"), bx, y + 17f, false,
                    menu::columnFullDetails);
        } else {
            icon("home", tr("Startseite", "Home"), bx, y + 17f, false, menu::columnHome);
        }
    }

    /**
     * Draws a 36×40 icon button. Its label is set as the hit tooltip and also passed to the menu
     * while hovered.
     */
    private void icon(String name, String label, float x, float y, boolean selected, Runnable action) {
        boolean hover = Ui.over(x, y, 36f, 40f);
        Gfx.rect(x, y, 36f, 40f, 11f, selected
                ? MenuTheme.mix(MenuTheme.bg1, MenuTheme.acc, .25f) : MenuTheme.bg1);
        Gfx.border(x, y, 36f, 40f, 11f, 1f, hover || selected ? MenuTheme.acc : MenuTheme.line);
        Ui.icon(name, x + 9f, y + 11f, 18f, selected ? MenuTheme.ACC_TEXT : MenuTheme.TEXT);
        Ui.Hit hit = Ui.hit(x, y, 36f, 40f, action);
        hit.tooltip = label;
        if (hover) {
            menu.columnTooltip(label);
        }
    }

    /**
     * Sections with no module allowed under the current scope are skipped. Clicking a section
     * selects its first group that has allowed modules, or no group if none does.
     */
    private void sectionColumn() {
        Gfx.rect(sectionsX, top, sectionsW, bodyH, 0f,
                ObsidianAurora.on() ? ObsidianAurora.navigation() : MenuTheme.bg0);
        Gfx.rect(sectionsX + sectionsW - 1f, top, 1f, bodyH, 0f, MenuTheme.line);
        Ui.eyebrow(tr("Bereiche", "Areas"), sectionsX + 18f, top + 17f, MenuTheme.muted);
        float viewY = top + 43f;
        float viewH = bodyH - 50f;
        float yy = viewY - sectionScroll;
        Gfx.pushClip(sectionsX, viewY, sectionsW, viewH);
        Ui.hitClip(sectionsX, viewY, sectionsW, viewH);
        yy = navigation(tr("Alle Module", "All modules"), "apps", count(catalog.modules),
                sectionId == null && mode == 0, sectionsX + 8f, yy, sectionsW - 16f,
                () -> select(null, null));
        for (ModuleCatalog.Section section : catalog.sections) {
            int count = count(section.modules);
            if (count == 0) {
                continue;
            }
            yy = navigation(section.label(), section.title(), section.icon, count,
                    section.id.equals(sectionId) && mode == 0, sectionsX + 8f, yy, sectionsW - 16f,
                    () -> {
                        ModuleCatalog.Group first = null;
                        for (ModuleCatalog.Group group : section.groups) {
                            if (count(group.modules) > 0) {
                                first = group;
                                break;
                            }
                        }
                        select(section, first);
                    });
        }
        // Adding the scroll back to yy gives the unscrolled bottom of the content. For example, if
        // the content ends 600 below viewY and viewH is 400, the overflow is 200. The scroll is
        // clamped so that a shrinking list can't leave it past the end.
        sectionOverflow = Math.max(0f, yy + sectionScroll - viewY - viewH);
        sectionScroll = Math.min(sectionScroll, sectionOverflow);
        Ui.clearHitClip();
        Gfx.popClip();
        scrollHint(sectionsX + sectionsW - 5f, viewY, viewH, sectionScroll, sectionOverflow);
    }

    /**
     * Called only when section() is non-null, because draw hides the groups column otherwise; the
     * section dereferences below rely on this.
     */
    private void groupColumn() {
        Gfx.rect(groupsX, top, groupsW, bodyH, 0f,
                ObsidianAurora.on()
                        ? ObsidianAurora.navigation()
                        : MenuTheme.mix(MenuTheme.bg0, MenuTheme.bg1, .45f));
        Gfx.rect(groupsX + groupsW - 1f, top, 1f, bodyH, 0f, MenuTheme.line);
        Ui.eyebrow(tr("Untergruppen", "Subgroups"), groupsX + 18f, top + 17f, MenuTheme.muted);
        float viewY = top + 43f;
        float viewH = bodyH - 50f;
        float yy = viewY - groupScroll;
        Gfx.pushClip(groupsX, viewY, groupsW, viewH);
        Ui.hitClip(groupsX, viewY, groupsW, viewH);
        ModuleCatalog.Section section = section();
        yy = navigation(tr("Alle", "All"), tr("Alle im Bereich", "All in area"), null,
                count(section.modules), groupId == null, groupsX + 9f, yy, groupsW - 18f,
                () -> { groupId = null; reset(); });
        for (ModuleCatalog.Group group : section.groups) {
            int count = count(group.modules);
            if (count == 0) {
                continue;
            }
            yy = navigation(group.label(), group.title(), null, count,
                    group.id.equals(groupId), groupsX + 9f, yy, groupsW - 18f,
                    () -> { groupId = group.id; reset(); });
        }
        groupOverflow = Math.max(0f, yy + groupScroll - viewY - viewH);
        groupScroll = Math.min(groupScroll, groupOverflow);
        Ui.clearHitClip();
        Gfx.popClip();
        scrollHint(groupsX + groupsW - 5f, viewY, viewH, groupScroll, groupOverflow);
    }

    /**
     * The thumb length scales with the visible share, with a minimum of 24. For h=400 and
     * overflow=200, the thumb is 160000/600 ≈ 267, and it slides across the remaining 133 as
     * scroll goes from 0 to 200.
     */
    private void scrollHint(float x, float y, float h, float scroll, float overflow) {
        if (overflow <= 0f) {
            return;
        }
        float thumb = Math.max(24f, h * h / (h + overflow));
        Gfx.rect(x, y + (h - thumb) * scroll / overflow, 3f, thumb, 1.5f, MenuTheme.muted);
    }

    private float navigation(String label, String icon, int count, boolean selected,
            float x, float y, float w, Runnable action) {
        return navigation(label, label, icon, count, selected, x, y, w, action);
    }

    /**
     * Draws one 38-high navigation row and returns the y of the next row. The hover and hit area
     * is 3 shorter, which leaves a gap between rows. The label is ellipsized to the width left
     * after the icon, the count and the padding.
     */
    private float navigation(String label, String tooltip, String icon, int count, boolean selected,
            float x, float y, float w, Runnable action) {
        float tx = x + (icon == null ? 12 : 34);
        float countW = UiFont.width(String.valueOf(count), 12f, false);
        float textW = w - (tx - x) - countW - 19f;
        float lineH = UiFont.lineHeight(14f);
        float h = 38f;
        boolean hover = Ui.over(x, y, w, h - 3f);
        if (selected || hover) {
            Gfx.rect(x, y, w, h - 3f, 10f, selected
                    ? MenuTheme.mix(MenuTheme.bg1, MenuTheme.acc, .25f) : MenuTheme.bg1);
        }
        if (selected) {
            Gfx.rect(x, y + 8f, 2f, h - 19f, 1f, MenuTheme.acc, MenuTheme.acc2, 1);
        }
        if (icon != null) {
            Ui.icon(icon, x + 10f, y + (h - 18f) / 2f, 16f, selected ? MenuTheme.ACC_TEXT : MenuTheme.muted);
        }
        UiFont.draw(UiFont.ellipsize(label, 14f, false, textW), tx,
                y + (h - 3f - lineH) / 2f, 14f, false, selected ? MenuTheme.TEXT : MenuTheme.DESC);
        UiFont.draw(String.valueOf(count), x + w - 7f - UiFont.width(String.valueOf(count), 12f, false),
                y + (h - UiFont.lineHeight(12f)) / 2f, 12f, false, MenuTheme.muted);
        Ui.Hit hit = Ui.hit(x, y, w, h - 3f, action);
        hit.tooltip = tooltip;
        if (hover) {
            menu.columnTooltip(tooltip);
        }
        return y + h;
    }

    /**
     * Precedence of the title: search, then favorites, then new, then group, then section, then
     * all modules.
     */
    private void list(float x, float y, float w, float h) {
        float px = x + 18f;
        float pw = w - 36f;
        float yy = y + 16f;
        ModuleCatalog.Group group = group();
        ModuleCatalog.Section section = section();
        boolean search = !menu.columnQuery().trim().isEmpty();
        String title = search ? tr("Suchergebnisse", "Search results")
                : mode == 1 ? tr("Favoriten", "Favorites")
                : mode == 2 ? tr("Neuheiten", "What's new")
                : group != null ? group.label()
                : section != null ? section.label() : tr("Alle Module", "All modules");
        UiFont.draw(UiFont.ellipsize(title, 24f, true, pw - 92f), px, yy, 24f, true, MenuTheme.ACC_TEXT);
        String state = status == 0 ? tr("Alle", "All")
                : status == 1 ? tr("Aktiv", "Active") : tr("Aus", "Off");
        // The status button changes only status and page and does not call reset, so the search
        // text and an open panel stay. The status value is part of the collect key, so the list
        // still rebuilds.
        Ui.button(state, px + pw - 80f, yy - 3f, 80f, false, () -> {
            status = (status + 1) % 3;
            page = 0;
        });
        yy += 38f;
        UiFont.draw(shown.size() + tr(" Module", " modules"), px, yy, 13f, false, MenuTheme.muted);
        yy += 30f;

        // A width of 590 or more gives two columns. Rows are 72 apart and fit above the 52-high
        // pager area, with at least 1 row. For example, 13 modules and 3 rows of 2 give a capacity
        // of 6 and 3 pages. The page is clamped here because the list may have shrunk since the
        // last frame.
        int cols = pw >= 590f ? 2 : 1;
        int rows = Math.max(1, (int) ((y + h - 52f - yy) / 72f));
        int capacity = rows * cols;
        pageCount = Math.max(1, (shown.size() + capacity - 1) / capacity);
        page = Math.max(0, Math.min(page, pageCount - 1));
        float gap = 10f;
        float cw = (pw - gap * (cols - 1)) / cols;
        // Cards fill row by row: index % cols picks the column and index / cols picks the row
        // within the page.
        for (int i = page * capacity; i < Math.min(shown.size(), (page + 1) * capacity); i++) {
            int index = i - page * capacity;
            row(shown.get(i), px + index % cols * (cw + gap), yy + index / cols * 72f, cw, 62f);
        }
        if (shown.isEmpty()) {
            UiFont.draw(tr("Keine passenden Module", "No matching modules"), px, yy + 18f,
                    16f, false, MenuTheme.DESC);
            if (mode == 1) {
                UiFont.draw(tr("Stern am Modul = Favorit", "Star a module to add a favorite"),
                        px, yy + 48f, 14f, false, MenuTheme.muted);
            }
        }

        // The pager appears only when there is more than one page; its buttons clamp the page to
        // the valid range.
        if (pageCount > 1) {
            float fy = y + h - 46f;
            Ui.button("<", px, fy, 40f, false, () -> page = Math.max(0, page - 1));
            UiFont.center((page + 1) + " / " + pageCount, px + pw / 2f, fy + 12f, 14f, false, MenuTheme.muted);
            Ui.button(">", px + pw - 40f, fy, 40f, false,
                    () -> page = Math.min(pageCount - 1, page + 1));
        }
    }

    /**
     * A left click opens the module and a right click toggles it. The toggle switch and the star
     * register their own hit areas on top of the card area.
     */
    private void row(Module module, float x, float y, float w, float h) {
        boolean hover = Ui.over(x, y, w, h);
        boolean on = module.isToggleable() && module.isEnabled();
        if (ObsidianAurora.on()) {
            ObsidianAurora.card(x, y, w, h, 14f, hover ? 1f : 0f, on ? 1f : 0f);
        } else {
            Gfx.rect(x, y, w, h, 14f, MenuTheme.bg1);
            Ui.surface(x, y, w, h, 14f, hover ? 1f : 0f, on ? 1f : 0f);
        }
        Ui.press(x, y, w, h, 14f);
        Ui.Hit hit = Ui.hit(x, y, w, h, () -> menu.columnOpen(module));
        hit.right = () -> toggle(module);
        hit.tooltip = Lang.t(module.name) + '\n' + Lang.t(module.description);
        if (hover) {
            menu.columnTooltip(hit.tooltip);
        }

        float right = x + w - 12f;
        if (module.isToggleable()) {
            right -= 46f;
            // The last two arguments are the enabled state and the negated ServerGuard block flag
            // for this module id.
            Ui.toggle("column." + module.id, right, y + (h - 26f) / 2f,
                    module.isEnabled(), !ServerGuard.blocked(module.id), 0);
            Ui.hit(right, y + (h - 30f) / 2f, 46f, 30f, () -> toggle(module));
            right -= 10f;
        } else {
            Ui.icon("chevron_r", right - 16f, y + (h - 16f) / 2f, 16f, MenuTheme.muted);
            right -= 25f;
        }
        boolean fav = ClientModule.isFavorite(module.id);
        Ui.star(right - 8f, y + h / 2f, 7f, fav, fav ? MenuTheme.ACC_TEXT : MenuTheme.muted);
        Ui.hit(right - 20f, y + (h - 28f) / 2f, 24f, 28f,
                () -> ClientModule.toggleFavorite(module.id));

        // The label keeps at least 40 of width even when the controls leave less room.
        String label = UiFont.ellipsize(catalog.label(module), 17f, true, Math.max(40f, right - x - 42f));
        UiFont.draw(label, x + 12f, y + (h - UiFont.lineHeight(17f)) / 2f, 17f, true, MenuTheme.TEXT);
    }

    /**
     * Modules that can't be toggled are still passed to MenuModel.touch. Zeroing collectedAt
     * forces a rebuild, because enabled state feeds the status filter but not the collect key.
     */
    private void toggle(Module module) {
        if (module.isToggleable()) {
            module.toggle();
        }
        MenuModel.touch(module);
        collectedAt = 0L;
    }

    /**
     * The checks run in order: the settings panel, the sections column, the groups column when
     * visible, and otherwise the list pages. One wheel unit moves 0.35, so a wheel of −120 scrolls
     * down by 42. On the list, any negative wheel moves one page forward.
     */
    void scroll(int wheel, float x, float y) {
        if (panel.isOpen() && x >= settingsX) {
            panel.scroll(wheel);
        } else if (x < sectionsX + sectionsW) {
            sectionScroll = Math.max(0f, Math.min(sectionOverflow, sectionScroll - wheel * .35f));
        } else if (groupsW > 0f && x < groupsX + groupsW) {
            groupScroll = Math.max(0f, Math.min(groupOverflow, groupScroll - wheel * .35f));
        } else {
            page = Math.max(0, Math.min(pageCount - 1, page + (wheel < 0 ? 1 : -1)));
        }
    }
}
