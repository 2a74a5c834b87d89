/*
 * Main menu of the client, with two modes: a themed home page of shortcuts, or a searchable,
 * filterable and paged list of modules with on/off toggles and settings. method_25426 picks the
 * mode and recreates all widgets; it is rerun through method_41843 whenever category, page or mode
 * changes. Typing in the search box only sets a flag, and method_25393 does the rebuild on the
 * next tick and puts focus and cursor back. A separate secrets helper is told about mouse and key
 * input and can take left clicks before the normal widgets get them.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.core.Category;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ThemeCatalog;
import de.dranetor.modern.core.ThemeHomePlan;
import de.dranetor.modern.training.TrainingRules;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7919;
import org.lwjgl.glfw.GLFW;

public class AscendScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    /**
     * Created once per screen and kept across rebuilds; it receives input, click and draw calls
     * from the handlers below.
     */
    private final AscyMenuSecrets secrets;
    private int page, rows, startX, startY, panelWidth, panelHeight;
    private class_342 searchBox;
    private String search = "";
    private Category category;
    /**
     * rebuildRequested is set by the search listener and consumed in method_25393; browseAll
     * forces the module list even when the themed home would otherwise show; themed records which
     * mode the last rebuild chose.
     */
    private boolean rebuildRequested, browseAll, themed;
    private ThemeHomePlan themePlan;
    private String homeTheme = "", homeSummary = "";
    private List<ModernModule> shown = List.of();

    public AscendScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Ascend"));
        this.client = client;
        this.back = back;
        this.secrets = new AscyMenuSecrets(client);
    }

    @Override
    protected void method_25426() {
        client.preferences().updatePalette();
        // Panel width is kept between 120 and 680 px; rows uses the 28 px module row step, e.g.
        // height 400 gives (400 - 125) / 28 = 9 rows.
        panelWidth = Math.min(680, Math.max(120, field_22789 - 24));
        rows = Math.max(1, (field_22790 - 125) / 28);
        panelHeight = field_22790 - 24;
        startX = (field_22789 - panelWidth) / 2;
        startY = 12;
        searchBox = method_37063(new class_342(field_22793, startX + 12, startY + 29, panelWidth - 150, 22,
                class_2561.method_43470("Module suchen")));
        searchBox.method_1880(100);
        searchBox.method_1852(search);
        searchBox.method_47404(class_2561.method_43470("Module suchen"));
        // Listener only records the text, resets to page 0 and sets the flag; the rebuild waits
        // for the next tick and does not happen inside the text box's own callback.
        searchBox.method_1863(value -> {
            search = value;
            page = 0;
            rebuildRequested = true;
            secrets.input();
            // The journal answer is checked against today's date in the Europe/Berlin zone, and
            // morse is granted only when solve returns true and morseSolved() also holds. An
            // IOException is ignored, so typing still works when that fails.
            try {
                if (client.ascy().journal.solve(value, LocalDate.now(ZoneId.of("Europe/Berlin")))
                        && client.ascy().journal.morseSolved()) client.ascy().state.grantMorse();
            } catch (IOException ignored) {
            }
        });
        method_37063(new AscendButton(startX + panelWidth - 132, startY + 29, 120, 22,
                class_2561.method_43470(category == null ? "Alle Bereiche" : category.title), button -> {
            List<Category> categories = new ArrayList<>();
            categories.add(null);
            for (ModernModule module : client.registry().all())
                if (!categories.contains(module.category())) categories.add(module.category());
            category = categories.get((categories.indexOf(category) + 1) % categories.size());
            page = 0;
            method_41843();
        }));
        // The themed home is used only when no filter is active and browseAll is off; any search
        // text or selected category falls back to the list.
        themed = !browseAll
                && category == null
                && search.isEmpty()
                && ThemeCatalog.redesign(client.preferences().palette.get(), client.preferences().themeMode.index());
        if (themed) {
            initThemeHome();
            // The themed path adds its own bottom row, so it returns before the module rows,
            // paging and action buttons are made.
            return;
        }
        shown = client.registry().search(search, category);
        // Page count is the ceiling of shown / rows and at least 1, e.g. 20 modules at 9 rows
        // gives 3 pages; page is then clamped, which also fixes a page left too high after a
        // search narrows the list.
        int pages = Math.max(1, (shown.size() + rows - 1) / rows);
        page = Math.max(0, Math.min(page, pages - 1));
        for (int i = 0; i < rows && page * rows + i < shown.size(); i++) {
            ModernModule module = shown.get(page * rows + i);
            AscendButton button = new AscendButton(startX + 12, startY + 61 + i * 28, panelWidth - 120, 24,
                    label(module), pressed -> {
                // Modules that cannot be toggled open their settings instead; toggleable ones flip
                // and relabel the same button, so no rebuild is needed.
                if (!module.toggleable()) {
                    field_22787.method_1507(new ModuleSettingsScreen(client, module, this));
                    return;
                }
                module.enabled.toggle();
                pressed.method_25355(label(module));
            });
            button.method_47400(class_7919.method_47407(class_2561.method_43470(module.description())));
            method_37063(button);
            method_37063(new AscendButton(startX + panelWidth - 100, startY + 61 + i * 28,
                    88, 24, class_2561.method_43470("Optionen"),
                    b -> field_22787.method_1507(new ModuleSettingsScreen(client, module, this))));
        }
        int bottom = startY + panelHeight - 31;
        // The HUD and wardrobe buttons share the space between the arrows and the done button,
        // each at least 38 px, e.g. panel 680 gives (680 - 234) / 2 = 223 px.
        int actionWidth = Math.max(38, (panelWidth - 234) / 2);
        method_37063(new AscendButton(startX + 106, bottom, actionWidth, 22,
                class_2561.method_43470("HUD"), b -> field_22787.method_1507(new HudEditorScreen(client, this))));
        method_37063(new AscendButton(startX + 110 + actionWidth, bottom, actionWidth, 22,
                class_2561.method_43470("Garderobe"), b -> field_22787.method_1507(new WardrobeScreen(client, this))));
        // Arrows appear only with more than one page and are disabled at the first and last page,
        // so page never leaves its range through them.
        if (pages > 1) {
            AscendButton prev = method_37063(new AscendButton(startX + 12, bottom, 40, 22,
                    class_2561.method_43470("←"), button -> { page--; method_41843(); }));
            prev.field_22763 = page > 0;
            AscendButton next = method_37063(new AscendButton(startX + 58, bottom, 40, 22,
                    class_2561.method_43470("→"), button -> { page++; method_41843(); }));
            next.field_22763 = page < pages - 1;
        }
        method_37063(new AscendButton(startX + panelWidth - 112, bottom, 100, 22,
                class_2561.method_43470(browseAll && client.preferences().themeMode.index() == 1 ? "Startseite" : "Fertig"), button -> {
            if (browseAll) {
                browseAll = false;
                method_41843();
            } else method_25419();
        }));
    }

    private class_2561 label(ModernModule module) {
        // Only toggleable modules get an An/Aus state after the name; the label is rebuilt from
        // the module each time it is set.
        return class_2561.method_43470(module.name() + (module.toggleable()
                ? "   " + (module.isEnabled() ? "An" : "Aus") : ""));
    }

    @Override
    public void method_25393() {
        // One rebuild per tick at most, however many search edits came in since the last tick.
        if (!rebuildRequested) return;
        rebuildRequested = false;
        // Focus and cursor are read before the rebuild replaces the box; the cursor is clamped to
        // the search length before it is put back on the new box.
        boolean focused = searchBox.method_25370();
        int cursor = searchBox.method_1881();
        method_41843();
        if (focused) {
            method_25395(searchBox);
            searchBox.method_25365(true);
            searchBox.method_1875(Math.min(cursor, search.length()));
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Palette is refreshed before the colours are read, so the panel, accent strip and text
        // follow a theme change on the same frame.
        client.preferences().updatePalette();
        graphics.method_25294(0, 0, field_22789, field_22790, 0xD00B1220);
        graphics.method_25294(startX, startY, startX + panelWidth, startY + panelHeight, MenuTheme.bg0);
        graphics.method_25294(startX, startY, startX + panelWidth, startY + 2, MenuTheme.acc);
        brand(graphics);
        graphics.method_51433(field_22793, "Ascend", startX + 34, startY + 12, MenuTheme.TEXT, false);
        // Themed home skips the status line and the empty-list message; both paths call super
        // before secrets.draw, so the secrets drawing is on top of the widgets.
        if (themed) {
            renderTheme(graphics, mouseX, mouseY, delta);
            return;
        }
        String status = client.config().writable()
                ? "1.21.11 · Entwicklungsversion" : "Einstellungen nicht speicherbar";
        graphics.method_51433(field_22793, status,
                startX + Math.max(70, panelWidth - field_22793.method_1727(status) - 12), startY + 12, MenuTheme.DESC, false);
        if (shown.isEmpty()) graphics.method_25300(field_22793, "Keine passenden Module", field_22789 / 2,
                startY + 70, MenuTheme.DESC);
        super.method_25394(graphics, mouseX, mouseY, delta);
        secrets.draw(graphics, this, field_22789, field_22790, mouseX, mouseY);
    }

    private void brand(class_332 graphics) {
        graphics.method_25302(class_10799.field_56883, class_2960.method_60655("bwclient", "brand/icon.png"),
                startX + 8, startY + 6, 0.0F, 0.0F, 22, 22, 256, 256, 256, 256);
    }

    /**
     * labels and actions are parallel arrays, and button i uses navigation box i from
     * ThemeHomePlan, so the plan must provide at least eight navigation boxes in this order.
     */
    private void initThemeHome() {
        homeTheme = client.preferences().palette.get();
        themePlan = new ThemeHomePlan(homeTheme, field_22789, field_22790);
        // Counts enabled modules against all registered ones at build time; the count changes only
        // on the next rebuild.
        homeSummary = client.registry().all().stream().filter(ModernModule::isEnabled).count()
                + " / " + client.registry().all().size() + " Module aktiv";
        String[] labels = {"Alle Module", "Ascy", "Training", "Replays",
            "Kampf-Coach", "Runden-Coach", "Freunde", "Fortschritt"};
        Runnable[] actions = {
            () -> { browseAll = true; method_41843(); },
            client::openAscy,
            () -> client.openTraining(TrainingRules.Drill.SPARRING),
            client::openReplays,
            client::openCoach,
            () -> client.strategy().open(),
            client::openFriends,
            client::openProgression
        };
        for (int i = 0; i < labels.length; i++) {
            ThemeHomePlan.Box box = themePlan.navigation.get(i);
            int at = i;
            method_37063(new AscendButton(box.x(), box.y(), box.width(), box.height(),
                    class_2561.method_43470(homeTheme.equals("Matrix") ? "> " + labels[i] : labels[i]),
                    b -> actions[at].run()));
        }
        String[] quick = {"fps", "cps", "coords", "replay"};
        for (int i = 0; i < themePlan.quick.size(); i++) {
            // Quick toggles look modules up by key; a missing module leaves its box empty instead
            // of failing. Each press flips the module and rewrites the [x]/[ ] marker in place.
            ModernModule module = client.registry().get(quick[i]);
            if (module == null) continue;
            ThemeHomePlan.Box box = themePlan.quick.get(i);
            method_37063(new AscendButton(box.x(), box.y(), box.width(), box.height(),
                    class_2561.method_43470((module.isEnabled() ? "[x] " : "[ ] ") + module.name()), b -> {
                module.enabled.toggle();
                b.method_25355(class_2561.method_43470((module.isEnabled() ? "[x] " : "[ ] ") + module.name()));
            }));
        }
        // Four equal bottom buttons with 4 px gaps, e.g. panel 680 gives (680 - 36) / 4 = 161 px
        // each, on a fixed row 36 px above the screen bottom.
        int bw = (panelWidth - 36) / 4, y = field_22790 - 36;
        String[] bottom = {"HUD", "Design", "Garderobe", "Zurück"};
        Runnable[] run = {
            () -> field_22787.method_1507(new HudEditorScreen(client, this)),
            () -> field_22787.method_1507(new ModuleSettingsScreen(client, client.preferences(), this)),
            () -> field_22787.method_1507(new WardrobeScreen(client, this)),
            this::method_25419
        };
        for (int i = 0; i < 4; i++) {
            int at = i;
            method_37063(new AscendButton(startX + 12 + i * (bw + 4), y, bw, 22,
                    class_2561.method_43470(bottom[i]), b -> run[at].run()));
        }
    }

    private void renderTheme(class_332 graphics, int mouseX, int mouseY, float delta) {
        ThemeBackground.draw(graphics, homeTheme, startX, startY, panelWidth, panelHeight,
                client.preferences().reducedMotion.on());
        // Matrix, Minimal and Arena get their own titles; any other theme name appears after
        // "Ascend · ".
        String title = homeTheme.equals("Matrix") ? "ascend@client:~$"
                : homeTheme.equals("Minimal") ? "ascend"
                : homeTheme.equals("Arena") ? "ASCEND ARENA" : "Ascend · " + homeTheme;
        brand(graphics);
        graphics.method_51433(field_22793, title, startX + 34, startY + 12, MenuTheme.TEXT, false);
        // Summary is trimmed to the panel width minus 175 px (at least 20) and placed
        // right-aligned but no further left than 175 px from the panel edge.
        graphics.method_51433(field_22793, field_22793.method_27523(homeSummary, Math.max(20, panelWidth - 175)),
                startX + Math.max(175, panelWidth - field_22793.method_1727(homeSummary) - 12),
                startY + 12, MenuTheme.DESC, false);
        super.method_25394(graphics, mouseX, mouseY, delta);
        secrets.draw(graphics, this, field_22789, field_22790, mouseX, mouseY);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean twice) {
        // Left clicks go to secrets first; when it takes one, the method returns at once, so
        // neither widgets nor secrets.input() see that click.
        if (event.method_74245() == 0
                && secrets.click(this, event.comp_4798(), event.comp_4799(), field_22789, field_22790)) return true;
        secrets.input();
        return super.method_25402(event, twice);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        secrets.input();
        // Enter with the search text "ascy", ignoring surrounding spaces and case, opens journal
        // page 5; the key is then still passed to super, and any IOException is ignored.
        if (event.comp_4795() == GLFW.GLFW_KEY_ENTER && search.strip().equalsIgnoreCase("ascy")) {
            try { client.ascy().journal.page(5); } catch (IOException ignored) {
            }
        }
        return super.method_25404(event);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(back);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
