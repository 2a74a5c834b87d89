/*
 * Provides an editor in which HUD modules are dragged, nudged, scaled and hidden over a dimmed
 * view, with an optional side list for per-module on/off, scale, background and visibility flags.
 * Every module box comes from bounds(), which scales the module's editor size and asks its layout
 * for a screen position; hit tests, outlines, snapping and arrow-key moves all use it. A left
 * press stores the grab offset, each drag move snaps against the screen and the other modules
 * unless Shift is held and writes through layout.moveTo, and release saves the config. Init
 * rebuilds the list from listShown, page and selected.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.HudSnapper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;

public final class HudEditorScreen extends class_437 {
    private final AscendClient client;
    private final class_437 parent;
    /**
     * Module whose sliders and visibility buttons are shown, and which the arrow keys move.
     */
    private HudModule selected;
    /**
     * Non-null only between a left press on a module and the matching release.
     */
    private HudModule dragging;
    /**
     * Offset from the box corner to the cursor at press time, so the box does not jump to the
     * cursor.
     */
    private float grabX;
    private float grabY;
    /**
     * NaN means no snap guide is drawn; otherwise it is the guide line position.
     */
    private float guideX = Float.NaN;
    private float guideY = Float.NaN;
    private boolean listShown;
    private int page;
    private int rows;
    /**
     * Width of the side list; when the list is shown, clicks and wheel turns left of it belong to
     * the list.
     */
    private static final int PANEL = 152;

    /**
     * Refreshes each module once; a module that throws is reported to the registry and does not
     * stop the rest.
     */
    public HudEditorScreen(AscendClient client, class_437 parent) {
        super(class_2561.method_43470("HUD bearbeiten"));
        this.client = client;
        this.parent = parent;
        for (HudModule module : client.modules()) {
            try {
                module.refresh();
            } catch (RuntimeException error) {
                client.registry().failed(module, error);
            }
        }
    }

    @Override
    protected void method_25426() {
        int bottom = field_22790 - 30;
        method_37063(new AscendButton(8, bottom, 94, 22, class_2561.method_43470(listShown ? "Liste aus" : "Anzeigen"), b -> {
            listShown = !listShown;
            method_41843();
        }));
        method_37063(new AscendButton(108, bottom, 100, 22, class_2561.method_43470("Positionen reset"), b -> {
            client.modules().forEach(m -> m.layout.reset());
            client.config().save();
        }));
        method_37063(new AscendButton(field_22789 - 96, bottom, 88, 22, class_2561.method_43470("Fertig"), b -> method_25419()));
        // The profiles button is added only at widths of 420 or more, where it fits between the
        // other bottom buttons.
        if (field_22789 >= 420) {
            method_37063(new AscendButton(214, bottom, 110, 22, class_2561.method_43470("HUD-Profile"), b -> client.openHudProfiles()));
        }
        // The side list, pager and selected-module controls exist only while listShown is set.
        if (!listShown) return;
        // Uses 22-pixel rows with 186 pixels reserved. For example, height 300 gives 114/22 = 5
        // rows.
        rows = Math.max(1, (field_22790 - 186) / 22);
        // Ceiling division with a minimum of 1: 13 modules at 5 rows give 3 pages, and an empty
        // list still gives 1.
        int pages = Math.max(1, (client.modules().size() + rows - 1) / rows);
        // Clamps page, which the arrows and wheel change without bounds checks.
        page = Math.max(0, Math.min(pages - 1, page));
        for (int i = 0; i < rows && page * rows + i < client.modules().size(); i++) {
            HudModule module = client.modules().get(page * rows + i);
            method_37063(new AscendButton(8, 30 + i * 22, 100, 20, class_2561.method_43470(module.name()), b -> {
                selected = module;
                method_41843();
            }));
            AscendButton toggle = method_37063(new AscendButton(112, 30 + i * 22, 32, 20,
                class_2561.method_43470(module.isEnabled() ? "An" : "Aus"),
                b -> {
                module.enabled.toggle();
                method_41843();
            }));
            toggle.method_47400(class_7919.method_47407(class_2561.method_43470(module.name() + " ein-/ausblenden")));
        }
        // Places the pager 4 pixels below the last list row; the sliders and flag buttons stack
        // under it.
        int controls = 34 + rows * 22;
        AscendButton prev = method_37063(new AscendButton(8, controls, 32, 20, class_2561.method_43470("←"), b -> {
            page--;
            method_41843();
        }));
        prev.field_22763 = page > 0;
        AscendButton next = method_37063(new AscendButton(44, controls, 32, 20, class_2561.method_43470("→"), b -> {
            page++;
            method_41843();
        }));
        next.field_22763 = page < pages - 1;
        if (selected != null) {
            method_37063(new SettingSlider(8, controls + 25, 136, selected.scale));
            method_37063(new SettingSlider(8, controls + 49, 136, selected.background));
            // Each bit of layout.visibility stands for one context shown in tips; XOR flips only
            // the clicked bit, and the label shows + when set.
            int[] bits = {1, 2, 4, 8};
            String[] labels = {"L", "S", "T", "F"};
            String[] tips = {"Lobby", "Im Spiel", "Tot / Zuschauer", "Fokusmodus"};
            for (int i = 0; i < bits.length; i++) {
                int bit = bits[i];
                AscendButton visibility = method_37063(new AscendButton(8 + i * 35, controls + 74, 31, 20,
                    class_2561.method_43470(labels[i] + ((selected.layout.visibility & bit) != 0 ? "+" : "−")),
                    b -> {
                    selected.layout.visibility ^= bit;
                    client.config().save();
                    method_41843();
                }));
                visibility.method_47400(class_7919.method_47407(class_2561.method_43470(tips[i])));
            }
        }
    }

    /**
     * Uses the editor-mode width and height times the module scale, then lets the layout turn its
     * stored position into left/top for the current screen size.
     */
    public HudSnapper.Bounds bounds(HudModule module) {
        float w = ModernHud.width(module, true) * module.scale();
        float h = ModernHud.height(module, true) * module.scale();
        return new HudSnapper.Bounds(module.layout.left(field_22789, w), module.layout.top(field_22790, h), w, h);
    }

    /**
     * Walks backwards because render draws modules in list order, so the last one drawn is on top
     * and should win the hit test.
     */
    private HudModule at(double x, double y) {
        List<HudModule> modules = client.modules();
        for (int i = modules.size() - 1; i >= 0; i--) {
            if (bounds(modules.get(i)).contains(x, y)) return modules.get(i);
        }
        return null;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Widgets get the click first; the bottom 35-pixel bar and, when the list is shown, the
        // panel area are not used for picking modules.
        if (super.method_25402(event, doubleClick)) return true;
        if (event.comp_4799() >= field_22790 - 35 || (listShown && dragging == null && event.comp_4798() < PANEL)) return false;
        HudModule module = at(event.comp_4798(), event.comp_4799());
        if (module == null) return false;
        selected = module;
        method_41843();
        // Clears widget focus so the arrow-key handler, which requires no focused widget, acts on
        // the selection.
        method_25395(null);
        // A right click only resets the layout and saves, without starting a drag.
        if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            module.layout.reset();
            client.config().save();
            return true;
        }
        if (event.method_74245() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        HudSnapper.Bounds box = bounds(module);
        // Stores the cursor offset inside the box, which the drag handler subtracts.
        grabX = (float) event.comp_4798() - box.x();
        grabY = (float) event.comp_4799() - box.y();
        dragging = module;
        method_25398(true);
        return true;
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        // Without an active module drag, the event goes to the default handling.
        if (dragging == null) return super.method_25403(event, dx, dy);
        HudSnapper.Bounds current = bounds(dragging);
        float x = (float) event.comp_4798() - grabX;
        float y = (float) event.comp_4799() - grabY;
        // Guides are cleared on every move and set again only if snapping produces them.
        guideX = guideY = Float.NaN;
        // Holding Shift skips snapping for free placement.
        if ((event.comp_4797() & GLFW.GLFW_MOD_SHIFT) == 0) {
            List<HudSnapper.Bounds> others = new ArrayList<>();
            for (HudModule module : client.modules()) if (module != dragging) others.add(bounds(module));
            // Snaps against the screen and every other module's box, excluding the dragged one,
            // within 4 pixels.
            HudSnapper.Result snapped = HudSnapper.snap(new HudSnapper.Bounds(x, y, current.width(), current.height()), field_22789, field_22790, others, 4f);
            x = snapped.x();
            y = snapped.y();
            guideX = snapped.guideX();
            guideY = snapped.guideY();
        }
        // The position is stored on each move, but config is saved only on release.
        dragging.layout.moveTo(field_22789, field_22790, x, y, current.width(), current.height());
        return true;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Saves once at the end of the drag and rebuilds so the list reflects the change.
        if (dragging == null) return super.method_25406(event);
        dragging = null;
        method_25398(false);
        guideX = guideY = Float.NaN;
        client.config().save();
        method_41843();
        return true;
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Over the panel the wheel pages the list: scrolling up (positive vertical) goes back one
        // page; init clamps the result.
        if (listShown && x < PANEL) {
            page -= (int) Math.signum(vertical);
            method_41843();
            return true;
        }
        HudModule module = at(x, y);
        if (module == null) return super.method_25401(x, y, horizontal, vertical);
        // Each wheel notch changes the scale by 5, kept within the setting's range by setClamped.
        module.scale.setClamped(module.scale.value() + vertical * 5.0);
        selected = module;
        method_41843();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (event.comp_4795() == GLFW.GLFW_KEY_F1) {
            listShown = !listShown;
            method_41843();
            return true;
        }
        if (selected != null && method_25399() == null) {
            // Arrows move the selected box by 1 pixel, or by 10 with Shift; for example,
            // Shift+Left moves it 10 pixels left through the same moveTo path as dragging.
            int step = (event.comp_4797() & GLFW.GLFW_MOD_SHIFT) != 0 ? 10 : 1;
            int dx = event.comp_4795() == GLFW.GLFW_KEY_LEFT ? -step : event.comp_4795() == GLFW.GLFW_KEY_RIGHT ? step : 0;
            int dy = event.comp_4795() == GLFW.GLFW_KEY_UP ? -step : event.comp_4795() == GLFW.GLFW_KEY_DOWN ? step : 0;
            if (dx != 0 || dy != 0) {
                HudSnapper.Bounds box = bounds(selected);
                selected.layout.moveTo(field_22789, field_22790, box.x() + dx, box.y() + dy, box.width(), box.height());
                return true;
            }
            // Home resets the selected module's position.
            if (event.comp_4795() == GLFW.GLFW_KEY_HOME) {
                selected.layout.reset();
                return true;
            }
        }
        return super.method_25404(event);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The palette is updated before any theme colour is read this frame.
        client.preferences().updatePalette();
        g.method_25294(0, 0, field_22789, field_22790, 0x800B1220);
        // These two 1-pixel lines mark the horizontal and vertical screen centre.
        g.method_25294(field_22789 / 2, 0, field_22789 / 2 + 1, field_22790, MenuTheme.alpha(MenuTheme.line, 150));
        g.method_25294(0, field_22790 / 2, field_22789, field_22790 / 2 + 1, MenuTheme.alpha(MenuTheme.line, 150));
        for (HudModule module : client.modules()) {
            ModernHud.renderElement(g, module, true);
            // Outlines the selected module and any module under the cursor.
            if (module == selected || bounds(module).contains(mx, my)) {
                HudSnapper.Bounds box = bounds(module);
                int color = module == selected ? MenuTheme.acc : MenuTheme.line;
                boolean overlap = false;
                for (HudModule other : client.modules()) {
                    // Overlap counts only when both modules are enabled; an overlap turns the
                    // outline red.
                    if (other != module && module.isEnabled() && other.isEnabled() && box.overlaps(bounds(other))) overlap = true;
                }
                if (overlap) color = 0xffef4444;
                int x = Math.round(box.x());
                int y = Math.round(box.y());
                int w = Math.round(box.width());
                int h = Math.round(box.height());
                // Draws the four 1-pixel edges of the rounded box.
                g.method_25294(x, y, x + w, y + 1, color);
                g.method_25294(x, y + h - 1, x + w, y + h, color);
                g.method_25294(x, y, x + 1, y + h, color);
                g.method_25294(x + w - 1, y, x + w, y + h, color);
            }
        }
        if (Float.isFinite(guideX)) g.method_25294((int) guideX, 0, (int) guideX + 1, field_22790, MenuTheme.acc);
        if (Float.isFinite(guideY)) g.method_25294(0, (int) guideY, field_22789, (int) guideY + 1, MenuTheme.acc);
        // The panel, bottom bar and widgets are hidden while dragging so the whole screen stays
        // visible; super.render, which draws the widgets, runs only when no drag is active.
        if (listShown && dragging == null) {
            g.method_25294(0, 0, PANEL, field_22790 - 36, MenuTheme.bg0);
            g.method_51433(field_22793, "HUD-Anzeigen", 8, 12, MenuTheme.TEXT, false);
        }
        if (dragging == null) {
            g.method_25294(0, field_22790 - 36, field_22789, field_22790, MenuTheme.bg0);
            if (listShown) {
                String help = "Shift: frei · Rechtsklick: Position · Mausrad: Größe";
                g.method_51433(field_22793, field_22793.method_27523(help, field_22789 - PANEL - 16), 160, field_22790 - 48, MenuTheme.DESC, false);
            } else {
                g.method_25300(field_22793, "F1: Liste · Shift: frei · Rechtsklick: Position · Mausrad: Größe", field_22789 / 2, field_22790 - 48, MenuTheme.DESC);
            }
            super.method_25394(g, mx, my, delta);
        }
    }

    @Override
    public void method_25419() {
        // Saves and returns to the screen that opened the editor.
        client.config().save();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25432() {
        // Clears any unfinished drag and saves, which also covers leaving the screen without the
        // Done button.
        dragging = null;
        client.config().save();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
