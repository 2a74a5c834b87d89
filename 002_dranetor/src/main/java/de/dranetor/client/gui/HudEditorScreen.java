/*
 * Runs a full-screen editor for the HUD widgets. Each frame draws every listed widget through its
 * own render code at its live position, then a scalable sidebar holding the widget list and a
 * detail card for the selected widget, then state tabs, profile tabs and the import, copy and
 * paste buttons. Drawing and input are joined through panelHits: the render pass records a hitbox
 * and an action for each clickable control, and a left click runs the last-recorded match before
 * the canvas is hit-tested for widgets. Undo and redo hold JSON snapshots of HudLayouts taken
 * before left clicks, wheel resizes and pastes. An edit session is begun in func_73866_w_ and
 * ended in func_146281_b.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.GuiScaleLock;
import de.dranetor.client.core.HudArranger;
import de.dranetor.client.core.HudContext;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.HudExtensions;
import de.dranetor.client.core.HudLayouts;
import de.dranetor.client.core.HudModes;
import de.dranetor.client.core.HudState;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.Profiles;
import de.dranetor.client.setting.SliderSetting;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** In-game HUD editor. */
public final class HudEditorScreen extends GuiScreen {

    /**
     * Supplies the manifest text that the import button hands to HudExtensions.install. It
     * defaults to func_146277_j; debugWidgetFlow swaps in a fixed manifest and then a malformed
     * string, and sets it back afterwards.
     */
    private Supplier<String> importSource = GuiScreen::func_146277_j;
    /**
     * Layout snapshots with the newest at the head. undo holds states to go back to, redo holds
     * states undone since, and checkpoint clears redo whenever it pushes a new distinct snapshot.
     */
    private final Deque<JsonObject> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    /**
     * Sidebar width in panel pixels, before it is multiplied by hs.
     */
    private static final float SW = 156.0F;

    /**
     * The state passed in is the one HudState reports when the editor opens. The matching
     * HudLayouts.endEdit call is in func_146281_b.
     */
    @Override public void func_73866_w_() {
        // Start an edit session for the current mode and live state unless one is already running.
        if (!HudLayouts.editing()) HudLayouts.beginEdit(HudLayouts.mode(), HudState.current(field_146297_k));
    }

    /**
     * Pushes the synced layout JSON onto undo only when it differs from the newest entry, so
     * clicks that change nothing between them add no duplicates. Any new distinct snapshot clears
     * redo, because the undone states no longer follow from it.
     */
    private void checkpoint() {
        HudLayouts.sync();
        JsonObject current = HudLayouts.toJson();
        if (undo.isEmpty() || !undo.peek().equals(current)) {
            undo.push(current);
            // push adds at the head, so removeLast drops the oldest snapshot. At 64 entries the
            // next push makes 65, and the tail entry is discarded, which keeps the history at 64.
            if (undo.size() > 64) undo.removeLast();
            redo.clear();
        }
    }

    /**
     * Moves one step between the stacks: the current layout goes onto to, and the next distinct
     * snapshot from from is loaded. Entries equal to the current layout are discarded first,
     * because a click that changed nothing still left a checkpoint of what is already showing.
     * Without that, one undo would load the same layout and appear to do nothing.
     */
    private void restore(Deque<JsonObject> from, Deque<JsonObject> to) {
        if (from.isEmpty()) return;
        HudLayouts.sync();
        JsonObject current = HudLayouts.toJson();
        while (!from.isEmpty() && from.peek().equals(current)) from.pop(); // skip entries equal to the current layout
        // Every remaining entry matched the current layout, so there is nothing to step to, and
        // only the duplicates have been discarded.
        if (from.isEmpty()) return;
        to.push(current);
        // Mode and state are read before fromJson and written back after it. Stepping through
        // history therefore changes only the stored layout, not which mode and state are being
        // edited.
        String mode = HudLayouts.mode(), state = HudLayouts.state();
        HudLayouts.fromJson(from.pop());
        HudLayouts.setMode(mode);
        HudLayouts.setState(state);
        // Persists the restored layout at once, as the other edits do.
        ClientConfig.save();
    }

    /**
     * Holds per-widget hover values keyed by widget id. They are advanced once per frame and used
     * as opacity factors for outlines and name labels.
     */
    private final Anim anim = new Anim();
    private final GuiScreen parent;
    /**
     * dragging is non-null only between a left press on a widget and its release. selected
     * outlives the drag and decides which detail card is drawn. While dragging is set, sideW
     * reports 0, so the sidebar is closed.
     */
    private HudElement dragging, selected;
    /**
     * The slider being dragged, plus its track start and width in screen pixels. These are
     * captured by the hitbox callback in slider so the frame loop can map the mouse x onto the
     * value.
     */
    private SliderSetting dragSlider; private float sliderX, sliderW;
    /** Click hitboxes recorded during the frame; checked last-recorded first, so later (top) elements win. */
    private final List<Object[]> panelHits = new ArrayList<>();
    /**
     * Offset from the widget's top-left corner to the press point. Keeping it means the widget
     * holds its grip spot under the cursor instead of jumping its corner to the pointer.
     */
    private float grabX, grabY;
    private boolean snappedX, snappedY;
    /**
     * Guide lines are drawn only while the matching snapped flag is true and a drag runs, so the
     * NaN start values are never drawn.
     */
    private float guideX = Float.NaN, guideY = Float.NaN;
    /**
     * These are static, so the collapsed sidebar and the show-idle choice carry over to the next
     * editor opened in the same session.
     */
    private static boolean collapsed, showIdle;
    /**
     * List scroll offset in panel pixels. It is clamped to 0 to maxScroll each time the sidebar
     * draws.
     */
    private float listScroll;
    /** Widget ids that were rendering when the editor opened — separates live HUD from situation-only elements. */
    private final Set<String> active = new HashSet<>();

    /**
     * Records which editable widgets render at the moment of opening. A widget whose checks throw
     * is left out instead of aborting construction. The set is not refreshed while the editor
     * stays open, so the list grouping reflects that moment.
     */
    public HudEditorScreen(GuiScreen parent) {
        this.parent = parent;
        for (HudElement h : ModuleManager.hudElements())
            try { if (h.isEditable() && h.shouldRender()) active.add(h.id); } catch (Throwable ignored) {}
    }
    @Override public boolean func_73868_f() { return false; }

    /**
     * Text of the bottom toast. It shows for 3000 ms after noticeAt.
     */
    private String notice = "";
    private long noticeAt;

    private static String t(String s) { return Lang.t(s); }

    /**
     * Returns every editable widget in ModuleManager order, ignoring visibility. The list,
     * reset-all and the check that selected still exists all use it.
     */
    private List<HudElement> all() {
        List<HudElement> out = new ArrayList<>();
        for (HudElement h : ModuleManager.hudElements()) if (h.isEditable()) out.add(h);
        return out;
    }

    /** Visible elements sorted by layer, back-to-front (so the topmost draws last and wins clicks). */
    private List<HudElement> elements() {
        List<HudElement> out = new ArrayList<>();
        // && binds tighter than ||, so the selected or dragged widget is kept even when hidden.
        // Any other widget must be visible and also be external, live at opening, or revealed by
        // the show-idle toggle.
        for (HudElement h : all()) if (h == selected || h == dragging || !hidden(h)
                && (h.external() || showIdle || active.contains(h.id))) out.add(h);
        // List.sort is stable, so widgets on the same layer keep ModuleManager order.
        out.sort(Comparator.comparingInt(h -> h.layer));
        return out;
    }
    private static boolean hidden(HudElement h) { return !h.visible; }
    private int accent() { return Theme.accent(); }
    private float hs = 1f;
    /** Sidebar width in screen pixels (scales with hs; closed while collapsed or dragging). */
    private float sideW() { return collapsed || dragging != null ? 0 : SW * hs; }
    /**
     * Stores the box in screen pixels by multiplying with lhs. Inside the sidebar lhs equals hs,
     * elsewhere it is 1. For example, a button at x 8 with width 16 and hs 0.5 gets a hitbox at 4
     * with width 8. The Runnable runs on a later left click that lands in it.
     */
    private void hit(float x, float y, float w, float h, Runnable r) {
        panelHits.add(new Object[] {x * lhs, y * lhs, w * lhs, h * lhs, r});
    }
    /** Scale of the current panel pixel space; hit coordinates are converted back to screen pixels with it. */
    private float lhs = 1f;
    private HudElement hoverRow;
    private float listTop, listBottomY;
    /**
     * These back the fallback release in func_73863_a. A press on a widget sets both, each drag
     * event refreshes the time, and endDrag clears the flag.
     */
    private long lastDragEvent;
    private boolean buttonHeldByEvents;

    /**
     * Draws one frame and records its click targets, in this order: backdrop and guides, the drag
     * step, widgets back to front, then panelHits is cleared and refilled by the sidebar, tabs and
     * buttons. A click therefore always sees the targets of the latest frame. Any throwable is
     * logged instead of escaping the render call.
     */
    @Override public void func_73863_a(int mx, int my, float partialTicks) {
        anim.frame();
        try {
            ScaledResolution res = new ScaledResolution(field_146297_k);
            // hs divides GuiScaleLock.target by res.func_78325_e(). For example, a target of 2
            // against a value of 4 gives hs 0.5, so the 156-pixel sidebar takes 78 GUI pixels.
            hs = (float) GuiScaleLock.target(field_146297_k) / res.func_78325_e(); // panel keeps its size across GUI scales
            Render.alpha = 1f;
            // The dimmed backdrop and the faint cross through the screen centre give the snapping
            // guides a visual reference.
            Render.rect(0, 0, field_146294_l, field_146295_m, 0x55000000);
            Render.rect(field_146294_l / 2f, 0, 1, field_146295_m, Render.withAlpha(-1, 14));
            Render.rect(0, field_146295_m / 2f, field_146294_l, 1, Render.withAlpha(-1, 14));
            if (dragging != null && snappedX) Render.rect(guideX, 0, 1, field_146295_m, Render.withAlpha(Theme.accent(), 200));
            if (dragging != null && snappedY) Render.rect(0, guideY, field_146294_l, 1, Render.withAlpha(Theme.accent(), 200));
            // The drag step also runs in the frame, not only on drag events, so the widget follows
            // the cursor and the guides update even when no drag event arrives.
            if (dragging != null) {
                drag(res, mx, my);
                // Fallback release: only when the button is up, no drag event came for 500 ms and no press is tracked.
                if (!Mouse.isButtonDown(0) && System.currentTimeMillis() - lastDragEvent > 500 && !buttonHeldByEvents) endDrag();
            }
            List<HudElement> list = elements();
            // Over the sidebar, the hovered widget is the list row recorded during the previous
            // sidebar draw. Elsewhere it comes from the canvas hit test.
            HudElement hover = mx < sideW() ? hoverRow : at(res, list, mx, my);
            for (HudElement h : list) {
                float[] p = h.topLeft(res, true);
                // The minimum box of 20 by 9 keeps empty or tiny widgets visible and clickable. at
                // and overlaps use the same minimum, so drawing and hit testing agree.
                int w = Math.max(20, h.scaledWidth(true)), hh = Math.max(9, h.scaledHeight(true));
                boolean sel = h == selected || h == dragging;
                float hv = anim.to(h.id, (h == hover || sel) ? 1f : 0f, 16f);
                // An unselected widget that overlaps any other listed widget gets a red outline
                // instead of the hover-faded white one.
                boolean overlap = overlaps(res, list, h, p, w, hh);
                if (sel) {
                    Render.rounded(p[0] - 4, p[1] - 3, w + 8, hh + 6, 4, Render.withAlpha(accent(), 150));
                    Render.rounded(p[0] - 3, p[1] - 2, w + 6, hh + 4, 3, Render.withAlpha(Style.bg0(), 170));
                } else Render.outline(p[0] - 3, p[1] - 2, w + 6, hh + 4, 3,
                        overlap ? Render.withAlpha(0xFFEF4444, 200) : Render.withAlpha(-1, (int) (40 + 120 * hv)));
                if (selected != null && !sel && h != hover) Render.alpha = 0.55f; // dim the other widgets
                // Draw the REAL render code scaled, so the on-screen size equals the in-game size.
                try {
                    // The inner finally pops the matrix even when the widget throws, so the
                    // fallback label is drawn untransformed and the stack stays balanced.
                    GlStateManager.func_179094_E();
                    GlStateManager.func_179109_b(p[0], p[1], 0);
                    GlStateManager.func_179152_a(h.scale(), h.scale(), 1f);
                    try {
                        // Render.hud is true only for the widget's own render call. The finally
                        // clears it even when render throws.
                        try { Render.hud = true; h.render(0, 0, true); } finally { Render.hud = false; }
                    } finally { GlStateManager.func_179121_F(); }
                } catch (Throwable t) { Render.text("§c" + t(h.name), p[0], p[1], -1); }
                Render.alpha = 1f;
                GlStateManager.func_179131_c(1, 1, 1, 1); // a widget may leave colour modulated — restore it
                if (hv > 0.05f) { // fading name label only on hover/selection — nothing at rest
                    String nm = t(h.name) + (hidden(h) ? " §7(" + t("ausgeblendet") + ")" : "");
                    // The label sits above the box unless its top would fall below y 2. For
                    // example, with hs 1 and a widget at y 10, 10 - 12 - 1 = -3, so the label
                    // moves below the box to y + height + 4.
                    float lh = 12 * hs, ly = p[1] - lh - 1 < 2 ? p[1] + hh + 4 : p[1] - lh - 1;
                    GlStateManager.func_179094_E();
                    GlStateManager.func_179109_b(p[0] - 4, ly, 0);
                    GlStateManager.func_179152_a(hs, hs, 1f);
                    Render.rounded(0, 0, Render.width(nm) + 8, 12, 4, Render.withAlpha(0xFF0B1220, (int) (210 * hv)));
                    Render.text(nm, 4, 2, Render.withAlpha(-1, (int) (255 * hv)));
                    GlStateManager.func_179121_F();
                }
            }
            // Sidebar in its own pixel space (scaled by hs); click hits are mapped back to screen pixels.
            panelHits.clear();
            // Drops a selection that is no longer among the editable widgets, so drawSelected
            // never draws a removed widget.
            if (selected != null && !all().contains(selected)) selected = null;
            if (sideW() > 0) {
                GlStateManager.func_179094_E();
                GlStateManager.func_179152_a(hs, hs, 1f);
                // lhs equals hs only while the sidebar draws, so hit() scales those boxes. The
                // finally puts it back to 1 for the buttons drawn afterwards in screen pixels.
                lhs = hs;
                try { drawSidebar(res, (int) (mx / hs), (int) (my / hs)); }
                finally { lhs = 1f; GlStateManager.func_179121_F(); }
            } else if (dragging == null) { // collapsed: small tab that reopens the panel
                boolean hov = inside(mx, my, 0, field_146295_m / 2f - 20, 12, 40);
                Render.rounded(-6, field_146295_m / 2f - 20, 18, 40, 6, hov ? accent() : Render.withAlpha(Style.panel(), 230));
                Render.textCentered("›", 6, field_146295_m / 2f - 4, -1);
                // This hitbox is added directly instead of through hit(), because the tab is drawn
                // in screen pixels.
                panelHits.add(new Object[] {0f, field_146295_m / 2f - 20, 14f, 40f, (Runnable) () -> collapsed = false});
            }
            // Rows stack downward: profile tabs at 24, Bedwars sub-tabs at 44 and their copy
            // button at 64. The state tabs therefore go to 62 or 100, matching the hint at 46 or
            // 86.
            float tabsY = HudModes.on() ? (showBwSubTabs() ? 100 : 62) : 24; // below the profile tabs when shown
            // State tabs: '*' marks the live state, the edited state is highlighted.
            float tabsX = field_146294_l / 2f - 104; String live = HudState.current(field_146297_k);
            // Each state button is 68 wide on a step of 70. The row starts 104 left of half of
            // field_146294_l, which centres a row of three (3 × 70 - 2 = 208).
            for (String state : HudState.ALL) {
                String label = HudState.name(state) + (state.equals(live) ? " *" : "");
                if (state.equals(HudLayouts.state())) label = "\u00a7b" + label;
                // state is a fresh variable per iteration, so each lambda switches to its own
                // state.
                smallButton(label, tabsX, tabsY, 68, mx, my, () -> HudLayouts.setState(state));
                tabsX += 70;
            }
            smallButton(Lang.tr("Widget importieren", "Import widget"), field_146294_l - 104, field_146295_m - 60, 99, mx, my, () -> {
                // A successful install selects the new widget so its card opens. An IO or runtime
                // failure only shows its message and leaves selected unchanged, which
                // debugWidgetFlow checks with a malformed manifest.
                try { selected = HudExtensions.install(importSource.get()); notice = "Widget importiert"; }
                catch (java.io.IOException | RuntimeException ex) { notice = ex.getMessage(); }
                noticeAt = System.currentTimeMillis();
            });
            smallButton(Lang.tr("Layout kopieren", "Copy layout"), field_146294_l - 104, field_146295_m - 41, 99, mx, my, this::copyLayout);
            smallButton(Lang.tr("Layout einfügen", "Paste layout"), field_146294_l - 104, field_146295_m - 22, 99, mx, my, this::pasteLayout);
            if (HudModes.on()) {
                drawModeTabs(mx, my);
                if (showBwSubTabs()) drawBwSubTabs(mx, my);
            }
            // The slider value follows the mouse while the button is held, and f is clamped to 0
            // to 1. For example, sliderX 100, sliderW 80 and mx 140 give f 0.5, the midpoint of
            // min to max. Releasing the button saves once instead of every frame.
            if (dragSlider != null) {
                if (Mouse.isButtonDown(0)) {
                    double f = Math.max(0, Math.min(1, (mx - sliderX) / sliderW));
                    dragSlider.setClamped(dragSlider.min + f * (dragSlider.max - dragSlider.min));
                } else { dragSlider = null; ClientConfig.save(); }
            }
            String hint = dragging != null ? t("Shift halten = ohne Einrasten")
                    : t("Ziehen = verschieben · Mausrad = Größe · Rechtsklick = zurücksetzen · Tab = Liste");
            // cx is the centre of the area right of the sidebar. The hint and the toast both use
            // it.
            float cx = sideW() + (field_146294_l - sideW()) / 2;
            GlStateManager.func_179094_E(); GlStateManager.func_179152_a(hs, hs, 1f);
            // Coordinates are divided by hs because the hint is drawn inside the hs scale, so it
            // lands at the same screen position at any scale.
            Render.textCentered("\u00a77" + hint, cx / hs, (HudModes.on() ? (showBwSubTabs() ? 86 : 46) : 10) / hs, -1); // hint stays top-anchored
            GlStateManager.func_179121_F();
            if (System.currentTimeMillis() - noticeAt < 3000) {
                float nw = Render.width(notice) + 16;
                Render.rounded(cx - nw / 2, field_146295_m - 30, nw, 16, 6, Render.withAlpha(0xFF0B1220, 220));
                Render.textCentered(notice, cx, field_146295_m - 26, -1);
            }
        } catch (Throwable t) { BwLog.LOG.error("Fehler im HUD-Editor", t); }
        finally {
            // Always reset alpha and colour, even after a failed draw.
            Render.alpha = 1f;
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Tests overlap with the far edges pulled in by 1 pixel, so boxes that merely touch do not
     * count. For example, a box at x 0 with width 20 and one at x 19 do not overlap, because 19 <
     * 0 + 20 - 1 is false.
     */
    private static boolean overlaps(ScaledResolution r, List<HudElement> list, HudElement h, float[] p, int w, int hh) {
        for (HudElement o : list) {
            if (o == h) continue;
            float[] q = o.topLeft(r, true);
            int ow = Math.max(20, o.scaledWidth(true)), oh = Math.max(9, o.scaledHeight(true));
            if (p[0] < q[0] + ow - 1 && q[0] < p[0] + w - 1
                    && p[1] < q[1] + oh - 1 && q[1] < p[1] + hh - 1) return true;
        }
        return false;
    }

    /**
     * Walks from the end because elements() is sorted back to front, so the topmost widget under
     * the pointer wins. The box is padded by 4 and 3 to match the outline drawn around each
     * widget.
     */
    private static HudElement at(ScaledResolution res, List<HudElement> list, int mx, int my) {
        for (int i = list.size() - 1; i >= 0; i--) {
            HudElement h = list.get(i);
            float[] p = h.topLeft(res, true);
            int w = Math.max(20, h.scaledWidth(true)), hh = Math.max(9, h.scaledHeight(true));
            if (inside(mx, my, p[0] - 4, p[1] - 3, w + 8, hh + 6)) return h;
        }
        return null;
    }

    /**
     * Works in panel pixels: mx and my arrive already divided by hs, and H is the height in those
     * units. The bottom buttons are placed first, bottom up, because the detail card and then the
     * list are fitted into the space left above them.
     */
    private void drawSidebar(ScaledResolution res, int mx, int my) {
        final float x = 0, w = SW, pad = 8;
        float H = field_146295_m / hs;
        Render.rect(x, 0, w, H, Render.withAlpha(Style.panel(), 238));
        Render.rect(x + w - 1, 0, 1, H, Render.withAlpha(Style.line(), 200));
        Render.text("§l" + t("HUD-Editor"), x + pad, 9, -1);
        boolean hc = inside(mx, my, x + w - 20, 5, 16, 16);
        Render.textCentered(hc ? "§f‹" : "§7‹", x + w - 12, 9, -1);
        hit(x + w - 20, 5, 16, 16, () -> collapsed = true);

        // bottom stack, anchored to the panel's bottom edge, stacked bottom-up: Done / arrange+declutter / reset all
        float by = H - pad - 18, half = (w - pad * 2 - 4) / 2;
        boolean doneHov = inside(mx, my, x + pad, by, w - pad * 2, 18);
        Render.rounded(x + pad, by, w - pad * 2, 18, 6, Render.mix(accent(), -1, doneHov ? 0.15f : 0f), Theme.accent2());
        Render.textCentered(t("Fertig"), x + w / 2f, by + 5, Style.onAcc());
        hit(x + pad, by, w - pad * 2, 18, this::close);
        by -= 20;
        smallButton(t("Automatisch anordnen"), x + pad, by, half, mx, my, () -> {
            // Arrange acts on elements(), the same set shown on the canvas, not on every widget.
            HudArranger.arrange(elements(), new ScaledResolution(field_146297_k));
            notice = "§a" + t("Überlappungen aufgelöst"); noticeAt = System.currentTimeMillis();
        });
        // safety net: save the current state as a profile, then declutter and re-arrange the remaining set
        smallButton(t("Aufräumen"), x + pad + half + 4, by, half, mx, my, () -> {
            // The profile is saved before declutter switches widgets off, so loading it brings
            // back what was hidden.
            Profiles.save("Vor-Aufraeumen"); // load that profile to get back
            int n = HudArranger.declutter();
            HudArranger.arrange(elements(), new ScaledResolution(field_146297_k));
            notice = "§a" + n + t(" Anzeigen ausgeschaltet") + " §7(" + t("Sicherung: Profil 'Vor-Aufraeumen'") + ")";
            noticeAt = System.currentTimeMillis();
        });
        by -= 20;
        smallButton(t("Alle zurücksetzen"), x + pad, by, w - pad * 2, mx, my, () -> {
            // Reset-all also covers hidden and idle widgets, because all() ignores visibility.
            for (HudElement h : all()) h.reset(); ClientConfig.save();
            notice = "§7" + t("Alle Positionen zurückgesetzt"); noticeAt = System.currentTimeMillis();
        });

        float listBottom = by - 6;
        // selected-element detail card above those buttons (full controls)
        if (selected != null) listBottom = drawSelected(selected, x + pad, by - 6, w - pad * 2, mx, my) - 6;
        // element list above the card
        float ty = 24;
        int idle = 0;
        // Counts visible widgets that were not live at opening, which is how many extra widgets
        // the toggle reveals on the canvas.
        for (HudElement h : all()) if (!active.contains(h.id) && !hidden(h)) idle++;
        // toggle: also show widgets that only appear in certain situations
        boolean sh = inside(mx, my, x + pad, ty, w - pad * 2, 14);
        Render.rounded(x + pad, ty, w - pad * 2, 14, 5, showIdle ? Render.withAlpha(accent(), 90) : sh ? Style.bg2() : Style.bg1());
        Render.text((showIdle ? "§f✓ " : "§7") + t("Situations-Anzeigen") + " §8(" + idle + ")", x + pad + 5, ty + 3, -1);
        hit(x + pad, ty, w - pad * 2, 14, () -> showIdle = !showIdle);
        List<HudElement> rows = new ArrayList<>(all());
        // Sorts by group first (live, situational, hidden) and then by translated name, so each
        // group header below is drawn once.
        rows.sort((a, b) -> Integer.compare(group(a), group(b)) != 0 ? Integer.compare(group(a), group(b))
                : t(a.name).compareToIgnoreCase(t(b.name)));
        // view is at least one row tall. maxScroll adds 36 for up to three 12-pixel headers. For
        // example, 20 rows and 2 missing entries at 14 each make 308 + 36 = 344, so a 200-pixel
        // view scrolls at most 144.
        float top = ty + 20, rh = 14, view = Math.max(rh, listBottom - top);
        List<String[]> missing = HudLayouts.missing(HudLayouts.mode(), HudLayouts.state());
        float maxScroll = Math.max(0, (rows.size() + missing.size()) * rh + 36 - view);
        // Clamping here also absorbs the unbounded ±28 steps added by scrollAt.
        listScroll = Math.max(0, Math.min(maxScroll, listScroll));
        // These bounds are kept in screen pixels because scrollAt compares them against unscaled
        // mouse coordinates.
        listTop = top * hs; listBottomY = listBottom * hs;
        // The scissor takes screen pixels, hence the multiplication by hs.
        Render.pushScissor(x * hs, top * hs, w * hs, view * hs);
        hoverRow = null;
        float ry = top - listScroll;
        int lastGroup = -1;
        for (HudElement h : rows) {
            int g = group(h);
            if (g != lastGroup) {
                lastGroup = g; // small uppercase header so the active/idle/hidden sections read at a glance
                String head = g == 0 ? t("Sichtbar") : g == 1 ? t("In Situationen") : t("Ausgeblendet");
                Render.text("§8" + head.toUpperCase(Locale.ROOT), x + pad, ry + 3, -1);
                ry += 12;
            }
            // Rows outside the scissor still advance ry but get no hover and no hitbox, so they
            // cannot be clicked through the clipped area.
            boolean inView = ry + rh > top && ry < top + view;
            boolean hov = inView && inside(mx, my, x + 4, ry, w - 8, rh);
            if (hov) hoverRow = h;
            if (h == selected || hov) Render.rounded(x + 4, ry, w - 8, rh, 4,
                    h == selected ? Render.withAlpha(accent(), 110) : Style.bg2());
            String nm = Render.trim(t(h.name), (int) (w - 40));
            Render.text((g == 2 ? "§8" : g == 1 ? "§7" : "§f") + nm, x + pad + 2, ry + 3, -1);
            boolean off = hidden(h);
            float ex = x + w - 22;
            boolean eh = inView && inside(mx, my, ex - 2, ry, 16, rh);
            Icons.draw(off ? "eye-off" : "eye", ex, ry + 2.5f, 9, eh ? -1 : off ? Style.muted() : Render.withAlpha(-1, 170));
            if (inView) {
                // off is read when the row is drawn, so the click sets visible to the old hidden
                // flag, which flips it. The row hitbox ends at x + w - 26 and the eye box starts
                // at x + w - 24, so the two never compete.
                hit(ex - 2, ry, 16, rh, () -> { ((HudElement) h).visible = off; ClientConfig.save(); });
                hit(x + 4, ry, w - 30, rh, () -> selected = h);
            }
            ry += rh;
        }
        // Each missing layout entry shows its second field and gets no hitbox, so these lines are
        // display only.
        for (String[] entry : missing) {
            Render.text(Render.trim("Fehlt: " + entry[1], (int) w - 12), x + pad, ry + 3, Style.muted());
            ry += rh;
        }
        Render.popScissor();
    }

    /** 0 = active when the editor opened, 1 = only shown in situations, 2 = hidden. */
    private int group(HudElement h) { return hidden(h) ? 2 : active.contains(h.id) ? 0 : 1; }

    /** Draw the selected widget's detail card; returns its top y. */
    private float drawSelected(HudElement h, float x, float bottom, float w, int mx, int my) {
        // Without a display setting or background but with an owner module, the card height is 38
        // + 26 + 20 + 20 + 20 + 20 + 6 = 150, so it starts 150 above bottom.
        Module owner = owner(h);
        SliderSetting sd = h.displaySetting();
        float hgt = (sd == null ? 0 : 26) + 38 + 26 + (h.hasBackground() ? 26 : 0) + 20 + 20 + 20 + (owner != null ? 20 : 0) + 6;
        float y = bottom - hgt;
        Render.rounded(x - 3, y - 3, w + 6, hgt + 3, 6, Render.withAlpha(Style.bg1(), 230));
        Render.text("§l" + Render.trim(t(h.name), (int) w - 14), x + 2, y + 3, -1);
        Icons.draw("x", x + w - 10, y + 2, 8, Style.muted());
        hit(x + w - 14, y, 14, 14, () -> selected = null);
        float yy = y + 18;
        yy = slider(t("Größe"), h.scaleSetting, x + 2, yy, w - 4, mx, my);
        if (h.hasBackground()) yy = slider(t("Hintergrund"), h.backgroundSetting, x + 2, yy, w - 4, mx, my);
        if (sd != null) yy = slider(sd.name, sd, x + 2, yy, w - 4, mx, my);
        float bw = (w - 4) / 2;
        smallButton(t("Position zurück"), x, yy, bw, mx, my, () -> { h.reset(); ClientConfig.save(); });
        // Size 100% sets both the scale and the background setting to 100, not only the scale.
        smallButton(t("Größe 100%"), x + bw + 4, yy, bw, mx, my, () -> { h.scaleSetting.set(100); h.backgroundSetting.set(100); ClientConfig.save(); });
        yy += 20;
        // layer control: higher layers draw on top
        smallButton("−", x, yy, 22, mx, my, () -> changeLayer(h, -1));
        smallButton("Ebene " + h.layer + " +", x + 26, yy, w - 26, mx, my, () -> changeLayer(h, 1));
        // situations in which this widget may appear (bit mask per widget id)
        yy += 20;
        // Each situation is one bit of HudContext.mask for the widget id. For example, mask 5
        // means the first and third buttons (bits 1 and 4) are on.
        String[] labels = {"Lobby", "Spiel", "Tot", "Fokus"}; int[] bits = {1, 2, 4, 8};
        float tw = (w - 9) / 4;
        for (int i = 0; i < 4; i++) {
            final int bit = bits[i]; boolean on = (HudContext.mask(h.id) & bit) != 0;
            boolean hov = inside(mx, my, x + i * (tw + 3), yy, tw, 16);
            Render.rounded(x + i * (tw + 3), yy, tw, 16, 5, on ? (hov ? Render.mix(accent(), -1, 0.15f) : accent()) : hov ? Style.bg2() : Style.bg0());
            Render.textCentered(t(labels[i]), x + i * (tw + 3) + tw / 2, yy + 4, on ? -1 : Style.muted());
            // bit is final per iteration, so each button toggles only its own flag and saves.
            hit(x + i * (tw + 3), yy, tw, 16, () -> { HudContext.toggle(h.id, bit); ClientConfig.save(); });
        }
        // visibility toggle for the edited state
        yy += 20;
        boolean off = !h.visible;
        boolean hov = inside(mx, my, x, yy, w, 16);
        Render.rounded(x, yy, w, 16, 5, off ? (hov ? 0xFF8A3A44 : 0xFF6E2C35) : (hov ? Style.bg2() : Style.bg0()));
        String prof = HudState.name(HudLayouts.state()); boolean en = Lang.english();
        Render.textCentered(Render.trim(off ? "§f" + (en ? "Hidden in " + prof + " – show" : "In " + prof + " aus – zeigen")
                : "§7" + (en ? "Hide only in " + prof : "Nur in " + prof + " ausblenden"), (int) w - 6), x + w / 2, yy + 4, -1);
        // off was read as !visible when the card was drawn, so assigning it flips visibility.
        hit(x, yy, w, 16, () -> { h.visible = off; ClientConfig.save(); });
        // opens the owning module's full settings
        yy += 20;
        if (owner != null) {
            boolean hov2 = inside(mx, my, x, yy, w, 16);
            Render.rounded(x, yy, w, 16, 5, Render.mix(accent(), -1, hov2 ? 0.15f : 0f), Theme.accent2());
            Render.textCentered(t("Alle Einstellungen") + " ›", x + w / 2, yy + 4, Style.onAcc());
            final GuiScreen self = this; final Module fowner = owner;
            // Saves before switching screens and passes this editor to ModMenu.forModuleFrom along
            // with the module id.
            hit(x, yy, w, 16, () -> { ClientConfig.save(); field_146297_k.func_147108_a(ModMenu.forModuleFrom(fowner.id, self)); });
        }
        // Returns y - 3, the top of the card background including its 3-pixel margin, which the
        // list uses as its bottom.
        return y - 3;
    }

    private void changeLayer(HudElement widget, int delta) {
        // Layers are clamped to 0 to 9. For example, pressing − at layer 0 keeps 0 but still
        // saves.
        widget.layer = Math.max(0, Math.min(9, widget.layer + delta));
        ClientConfig.save();
    }

    private static Module owner(HudElement h) {
        // Scans every module and returns null when no module lists the widget. In that case the
        // card omits the settings button and is 20 shorter.
        for (Module m : ModuleManager.all()) if (m.hudElements().contains(h)) return m;
        return null;
    }

    /** Leiste mit HUD-Profilen ganz oben in der freien Mitte des Editors. */
    private void drawModeTabs(int mx, int my) {
        // Tabs are centred over the area right of the sidebar. For example, 4 modes span 4 × 62 +
        // 3 × 4 = 260 pixels, starting 130 left of cx. The hitboxes go straight into panelHits in
        // screen pixels, and HudModes.store runs before switchTo.
        String act = HudModes.active();
        String[] modes = HudModes.modes();
        float tw = 62, gap = 4, cx = sideW() + (field_146294_l - sideW()) / 2;
        float x0 = cx - (modes.length * tw + (modes.length - 1) * gap) / 2, ty = 24;
        for (int i = 0; i < modes.length; i++) {
            String m = modes[i];
            boolean cur = m.equals(act);
            boolean hov = inside(mx, my, x0 + i * (tw + gap), ty, tw, 16);
            float bx = x0 + i * (tw + gap);
            Render.rounded(bx, ty, tw, 16, 5, cur ? accent() : hov ? Style.bg2() : Render.withAlpha(Style.bg1(), 224));
            Render.textCentered(HudModes.name(m), bx + tw / 2, ty + 4, cur ? -1 : Style.muted());
            panelHits.add(new Object[] {bx, ty, tw, 16f, (Runnable) () -> {
                HudModes.store(); HudModes.switchTo(m, false);
                notice = "§7" + t("HUD-Profil") + ": §b" + HudModes.name(m); noticeAt = System.currentTimeMillis();
            }});
        }
    }

    /** Sub-row for the Bedwars modes — only while one of them is active. */
    private boolean showBwSubTabs() {
        String act = HudModes.active();
        // True only while sub-tabs are enabled and the active mode is "bw" or one of the "bw_"
        // modes.
        return HudModes.bwSubOn() && ("bw".equals(act) || act.startsWith("bw_"));
    }

    /**
     * Same layout as drawModeTabs, but with 58-pixel tabs on the row at 44. A "bw_" mode also gets
     * a centred copy button at 64.
     */
    private void drawBwSubTabs(int mx, int my) {
        String act = HudModes.active();
        String[] modes = HudModes.bwSubModes();
        float tw = 58, gap = 4, cx = sideW() + (field_146294_l - sideW()) / 2;
        float x0 = cx - (modes.length * tw + (modes.length - 1) * gap) / 2, ty = 44;
        for (int i = 0; i < modes.length; i++) {
            String m = modes[i];
            boolean cur = m.equals(act);
            boolean hov = inside(mx, my, x0 + i * (tw + gap), ty, tw, 16);
            float bx = x0 + i * (tw + gap);
            Render.rounded(bx, ty, tw, 16, 5, cur ? accent() : hov ? Style.bg2() : Render.withAlpha(Style.bg1(), 224));
            Render.textCentered(HudModes.name(m), bx + tw / 2, ty + 4, cur ? -1 : Style.muted());
            panelHits.add(new Object[] {bx, ty, tw, 16f, (Runnable) () -> {
                HudModes.store(); HudModes.switchTo(m, false);
                notice = "§7" + t("HUD-Profil") + ": §b" + HudModes.name(m); noticeAt = System.currentTimeMillis();
            }});
        }
        if (act.startsWith("bw_")) { // Bedwars sub-mode: offer copying the standard "bw" layout
            String label = t("Von Standard kopieren");
            float bw = Render.width(label) + 16, bx = cx - bw / 2, by = ty + 20;
            boolean hov = inside(mx, my, bx, by, bw, 14);
            Render.rounded(bx, by, bw, 14, 5, hov ? Style.bg2() : Render.withAlpha(Style.bg1(), 192));
            Render.textCentered(label, bx + bw / 2, by + 3, hov ? -1 : Style.muted());
            String target = act; // the target the button was drawn for (the click may come a frame later)
            panelHits.add(new Object[] {bx, by, bw, 14f, (Runnable) () -> {
                // Copies the plain "bw" mode onto the captured sub-mode, not onto whichever mode
                // is active at click time.
                HudModes.copyModeToMode("bw", target);
                notice = "§7" + t("Von Standard übernommen"); noticeAt = System.currentTimeMillis();
            }});
        }
    }

    /**
     * Draws the label, value, track and knob in a 26-pixel row and returns the y for the next row.
     * The fill is at least bh wide so its rounded end shows at 0, and the knob centre stays half a
     * track height inside both ends. Pressing only records the slider; the value changes in
     * func_73863_a while the button stays down.
     */
    private float slider(String label, SliderSetting s, float x, float y, float w, int mx, int my) {
        Render.text(label, x, y, MenuTheme.DESC);
        String v = s.display(); Render.text(v, x + w - Render.width(v), y, -1);
        float by = y + 12, bh = 5;
        float f = (float) s.fraction();
        Render.rounded(x, by, w, bh, 2.5f, Style.off());
        Render.rounded(x, by, Math.max(bh, w * f), bh, 2.5f, accent(), Theme.accent2());
        float kx = x + Math.max(bh / 2f, Math.min(w - bh / 2f, w * f));
        boolean hov = inside(mx, my, x - 3, by - 5, w + 6, bh + 10) || dragSlider == s;
        Render.circle(kx, by + bh / 2f + 0.5f, (hov ? 5 : 4) + 0.5f, 0x46000000);
        Render.circle(kx, by + bh / 2f, hov ? 5 : 4, -1);
        final float fx = x * lhs, fw = w * lhs; // slider geometry converted to screen pixels for dragging
        hit(x - 3, by - 5, w + 6, bh + 10, () -> { dragSlider = s; sliderX = fx; sliderW = fw; });
        return y + 26;
    }

    /**
     * Draws a 16-pixel button with its label trimmed to w minus 6. The action goes through hit, so
     * it scales with lhs like the rest of the sidebar.
     */
    private void smallButton(String label, float x, float y, float w, int mx, int my, Runnable action) {
        boolean hov = inside(mx, my, x, y, w, 16);
        Render.rounded(x, y, w, 16, 5, hov ? Style.bg2() : Style.bg1());
        Render.textCentered(Render.trim(label, (int) w - 6), x + w / 2, y + 4, -1);
        hit(x, y, w, 16, action);
    }

    /**
     * The box is half-open: the left and top edges are inside, the right and bottom are outside,
     * so adjacent boxes never both match.
     */
    private static boolean inside(int mx, int my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Move the dragged element to the cursor, snapping to screen centres/edges and other elements. */
    private void drag(ScaledResolution res, int mx, int my) {
        // Snapping uses the raw scaled size, not the 20 by 9 minimum used for drawing and
        // clicking.
        int w = dragging.scaledWidth(true), h = dragging.scaledHeight(true);
        float left = mx - grabX, top = my - grabY;
        snappedX = snappedY = false;
        if (!func_146272_n()) { // Holding shift disables snapping for free placement
            // Candidate lines are 2 pixels in from each edge and the centre, plus each other
            // widget's edges and centre.
            List<Float> xs = new ArrayList<>(Arrays.asList(2f, field_146294_l - 2f, field_146294_l / 2f));
            List<Float> ys = new ArrayList<>(Arrays.asList(2f, field_146295_m - 2f, field_146295_m / 2f));
            for (HudElement o : elements()) {
                if (o == dragging || !o.isEditable()) continue;
                float[] p = o.topLeft(res, true);
                float ow = o.scaledWidth(true), oh = o.scaledHeight(true);
                xs.add(p[0]); xs.add(p[0] + ow); xs.add(p[0] + ow / 2);
                ys.add(p[1]); ys.add(p[1] + oh); ys.add(p[1] + oh / 2);
            }
            float[] offX = {0, w, w / 2f}, offY = {0, h, h / 2f}, best = {5};
            for (float line : xs)
                for (float o : offX) { float d = Math.abs(left + o - line); if (d <= 4 && d < best[0]) { best[0] = d; snappedX = true; guideX = line; left = line - o; } }
            // best is reset so the vertical search is independent of the horizontal one.
            best[0] = 5;
            for (float line : ys)
                for (float o : offY) { float d = Math.abs(top + o - line); if (d <= 4 && d < best[0]) { best[0] = d; snappedY = true; guideY = line; top = line - o; } }
        }
        // moveTo takes the horizontal centre and the top, hence left + w / 2.
        dragging.moveTo(res, left + w / 2f, top);
    }

    /**
     * Every left click first checkpoints, so any change it causes can be undone. Panel hitboxes
     * are tested newest first, and the first match runs and ends the click. A sidebar click that
     * hits no control stops there. On the canvas, a right click resets the widget, a left click
     * selects it and starts a drag, and a left click on empty space clears the selection.
     */
    @Override protected void func_73864_a(int mx, int my, int button) throws java.io.IOException {
        if (button == 0) checkpoint();
        if (button == 0) { // sidebar buttons take priority (drawn on top)
            for (int i = panelHits.size() - 1; i >= 0; i--) {
                Object[] ph = panelHits.get(i);
                if (inside(mx, my, (Float) ph[0], (Float) ph[1], (Float) ph[2], (Float) ph[3])) { ((Runnable) ph[4]).run(); return; }
            }
        }
        if (mx < sideW()) return; // the rest of the sidebar is not a canvas
        ScaledResolution res = new ScaledResolution(field_146297_k);
        HudElement h = at(res, elements(), mx, my);
        if (h != null) {
            float[] p = h.topLeft(res, true);
            if (button == 1) { h.reset(); ClientConfig.save(); }
            else if (button == 0) { selected = h; dragging = h; grabX = mx - p[0]; grabY = my - p[1]; buttonHeldByEvents = true; lastDragEvent = System.currentTimeMillis(); }
        } else if (button == 0) selected = null;
    }

    @Override protected void func_146273_a(int mx, int my, int button, long timeSinceLastClick) {
        // Refreshing lastDragEvent keeps the frame's fallback release off while drag events keep
        // coming.
        if (dragging != null && button == 0) { lastDragEvent = System.currentTimeMillis(); drag(new ScaledResolution(field_146297_k), mx, my); }
    }

    @Override protected void func_146286_b(int mx, int my, int state) {
        super.func_146286_b(mx, my, state);
        // A final drag step to the release point makes the widget land where the button went up,
        // with snapping applied.
        if (dragging != null && state == 0) { drag(new ScaledResolution(field_146297_k), mx, my); endDrag(); }
    }
    /**
     * Clears both drag markers and saves. Once dragging is null, sideW reopens the sidebar on the
     * next frame.
     */
    private void endDrag() { dragging = null; buttonHeldByEvents = false; ClientConfig.save(); }

    @Override public void func_146274_d() throws java.io.IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // Events without wheel movement are ignored here.
        if (wheel == 0) return;
        // Convert raw mouse coordinates (origin bottom-left) to GUI coordinates (origin top-left).
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        scrollAt(mx, my, wheel);
    }

    /** Scroll the sidebar list, or resize the widget under the pointer. */
    private void scrollAt(int mx, int my, int wheel) {
        // Over the sidebar, the wheel scrolls only within the list's vertical range, 28 panel
        // pixels (two rows) per step, toward the top for positive values. On the canvas, the
        // widget under the pointer changes scale by 5 after a checkpoint and becomes selected; for
        // example, 100 becomes 105.
        if (mx < sideW()) {
            if (my >= listTop && my < listBottomY) listScroll -= wheel > 0 ? 28 : -28;
            return;
        }
        ScaledResolution res = new ScaledResolution(field_146297_k);
        HudElement hovered = at(res, elements(), mx, my);
        if (hovered != null) {
            checkpoint();
            hovered.scaleSetting.setClamped(hovered.scaleSetting.value() + (wheel > 0 ? 5 : -5));
            selected = hovered; ClientConfig.save();
        }
    }

    /**
     * Delete removes the selected widget only when it is external. With func_146271_m true, Z
     * undoes (or redoes when func_146272_n is true), Y redoes, C copies and V pastes. Escape
     * closes the editor and Tab toggles the sidebar.
     */
    @Override protected void func_73869_a(char c, int key) throws java.io.IOException {
        if (key == Keyboard.KEY_DELETE && selected != null && selected.external()) {
            try { HudExtensions.remove(selected); selected = null; notice = "Widget entfernt"; }
            catch (java.io.IOException ex) { notice = "Widget konnte nicht entfernt werden"; }
            noticeAt = System.currentTimeMillis();
        } else if (func_146271_m() && key == Keyboard.KEY_Z) // layout undo, with shift redo
            restore(func_146272_n() ? redo : undo, func_146272_n() ? undo : redo);
        else if (func_146271_m() && key == Keyboard.KEY_Y) restore(redo, undo);
        else if (func_146271_m() && key == Keyboard.KEY_C) copyLayout();
        else if (func_146271_m() && key == Keyboard.KEY_V) pasteLayout();
        else if (key == Keyboard.KEY_ESCAPE) close();
        else if (key == Keyboard.KEY_TAB) collapsed = !collapsed;
    }

    /**
     * Exports only the layout of the current mode and state and hands its JSON text to
     * func_146275_d.
     */
    private void copyLayout() { func_146275_d(HudLayouts.exportLayout(HudLayouts.mode(), HudLayouts.state()).toString());
        notice = "Layout kopiert"; noticeAt = System.currentTimeMillis(); }

    /**
     * Input over 262144 characters is refused before parsing. The checkpoint follows a successful
     * parse, so malformed text leaves undo untouched. A negative importLayout result counts as
     * invalid, and every RuntimeException, including Gson parse errors, shows the same notice.
     */
    private void pasteLayout() {
        try {
            String input = func_146277_j();
            if (input.length() > 262144) throw new IllegalArgumentException();
            JsonObject object = new JsonParser().parse(input).getAsJsonObject(); checkpoint(); // parse before mutation
            if (HudLayouts.importLayout(object, HudLayouts.mode(), HudLayouts.state()) < 0) throw new IllegalArgumentException();
            ClientConfig.save(); notice = "Layout importiert";
        } catch (RuntimeException ex) { notice = "Ungültiges Layout"; }
        noticeAt = System.currentTimeMillis();
    }

    /**
     * Saves first, then shows parent.
     */
    private void close() { ClientConfig.save(); field_146297_k.func_147108_a(parent); }

    /**
     * Debug self-test: imports the given widget manifest and checks drag, undo/redo, wheel scaling, removal,
     * reimport, a malformed import, a GUI scale change and a profile round-trip.
     */
    public void debugWidgetFlow(String manifest) throws java.io.IOException {
        for (HudElement element : ModuleManager.hudElements()) // drop a widget left over from an earlier run
            if (element.id.equals("ascend.example_status")) HudExtensions.remove(element);
        // Pins the import source, so the button at the bottom right imports the given manifest.
        // The steps that follow depend on one another and must run in this order.
        importSource = () -> manifest;
        func_73863_a(0, 0, 0); // one frame records the button hit boxes
        // The point 55 in from field_146294_l and 53 up from field_146295_m lies inside the import
        // button, which spans 99 × 16 from (field_146294_l - 104, field_146295_m - 60).
        func_73864_a(field_146294_l - 55, field_146295_m - 53, 0);
        HudElement widget = selected;
        if (widget == null || !widget.external()) throw new AssertionError("Widget import button");
        ScaledResolution res = new ScaledResolution(field_146297_k);
        widget.reset(); widget.scaleSetting.setClamped(100); ClientConfig.save();
        // The press point is 6 right of and 4 below the widget's corner, inside its box.
        float start[] = widget.topLeft(res, true); int px = Math.round(start[0]) + 6, py = Math.round(start[1]) + 4;
        // press on the widget, drag it and release
        func_73864_a(px, py, 0);
        // The press pushed a checkpoint, which the undo below returns to after this 33 by 24 drag.
        func_146273_a(px + 33, py + 24, 0, 100); func_146286_b(px + 33, py + 24, 0);
        float moved[] = widget.topLeft(res, true);
        // Snapping can shift the widget by up to 4 pixels, so the 33-pixel move is only required
        // to exceed 5.
        if (Math.abs(moved[0] - start[0]) < 5f) throw new AssertionError("Widget drag");
        restore(undo, redo); float undone[] = widget.topLeft(res, true);
        if (Math.abs(undone[0] - start[0]) > 2f) throw new AssertionError("Undo drag");
        restore(redo, undo); float redone[] = widget.topLeft(res, true);
        if (Math.abs(redone[0] - moved[0]) > 2f) throw new AssertionError("Redo drag");
        // place a built-in widget right next to the imported one
        HudElement fps = ModuleManager.byId("fps").hudElements().get(0);
        showIdle = true;
        // Sets the fps widget's centre so that its right edge sits 8 pixels left of the imported
        // widget's corner.
        fps.moveTo(res, moved[0] - fps.scaledWidth(true) / 2f - 8f, moved[1]); ClientConfig.save();
        float beforeScale[] = widget.topLeft(res, true);
        widget.scaleSetting.setClamped(100); ClientConfig.save();
        // the wheel over the widget grows it by five percent, undone and redone as one step
        int worldX = Math.round(beforeScale[0]) + widget.scaledWidth(true) / 2, worldY = Math.round(beforeScale[1]) + 6;
        // One positive wheel step over the widget's middle, 6 below its top, must add exactly 5 to
        // the 100 set above, and the step must undo and redo as one.
        scrollAt(worldX, worldY, 120); if (widget.scaleSetting.value() != 105) throw new AssertionError("Scroll to scale");
        restore(undo, redo); if (widget.scaleSetting.value() != 100) throw new AssertionError("Undo scale");
        restore(redo, undo); if (widget.scaleSetting.value() != 105) throw new AssertionError("Redo scale");
        widget.displaySetting().setClamped(73); ClientConfig.save();
        // The stored entry is captured before Delete. Afterwards the widget must be gone from the
        // list but still reported by HudLayouts.missing.
        JsonObject object = HudLayouts.entryOf(widget); func_73869_a('\0', Keyboard.KEY_DELETE);
        if (ModuleManager.hudElements().contains(widget) || HudLayouts.missing(HudLayouts.mode(), HudLayouts.state()).isEmpty())
            throw new AssertionError("Remove and preserve reference");
        // Importing again must restore the stored entry.
        func_73863_a(0, 0, 0); func_73864_a(field_146294_l - 55, field_146295_m - 53, 0);
        if (selected == null || !object.equals(HudLayouts.entryOf(selected))) throw new AssertionError("Reimport restores layout");
        // A malformed source must leave the selection unchanged and show a notice whose message
        // contains JSON.
        widget = selected; importSource = () -> "{invalid"; func_73864_a(field_146294_l - 55, field_146295_m - 53, 0);
        if (selected != widget || !notice.contains("JSON")) throw new AssertionError("Malformed import isolation");
        importSource = GuiScreen::func_146277_j;
        // After a GUI scale change the widget must stay on screen and keep its stored entry.
        int previousGuiScale = field_146297_k.field_71474_y.field_74335_Z;
        try {
            // Switches field_74335_Z to whichever of 1 and 2 differs from res.func_78325_e(). The
            // finally restores it and resizes back to the old dimensions.
            field_146297_k.field_71474_y.field_74335_Z = res.func_78325_e() == 1 ? 2 : 1;
            ScaledResolution resized = new ScaledResolution(field_146297_k);
            func_146280_a(field_146297_k, resized.func_78326_a(), resized.func_78328_b()); // real Minecraft resize path
            float[] scaled = widget.topLeft(resized, true);
            boolean anchored = scaled[0] >= 0 && scaled[1] >= 0 && scaled[0] < field_146294_l && scaled[1] < field_146295_m;
            if (!anchored || !object.equals(HudLayouts.entryOf(widget))) throw new AssertionError("GUI scale change");
        } finally {
            field_146297_k.field_71474_y.field_74335_Z = previousGuiScale;
            func_146280_a(field_146297_k, res.func_78326_a(), res.func_78328_b());
        }
        // The widget's stored entry must survive the profile checks unchanged.
        Profiles.debugVerifyHudProfiles(widget);
        if (!object.equals(HudLayouts.entryOf(widget))) throw new AssertionError("Profile round-trip");
    }
    public static void debugSelectFirst(Minecraft mc) { // test hook
        // Has an effect only while field_71462_r is a HudEditorScreen. It selects the first,
        // backmost listed widget, or clears the selection when none is listed.
        if (mc.field_71462_r instanceof HudEditorScreen) {
            HudEditorScreen s = (HudEditorScreen) mc.field_71462_r;
            List<HudElement> l = s.elements(); s.selected = l.isEmpty() ? null : l.get(0);
        }
    }

    /**
     * Saves and ends the HudLayouts edit session begun in func_73866_w_.
     */
    @Override public void func_146281_b() { ClientConfig.save(); HudLayouts.endEdit(); }
}
