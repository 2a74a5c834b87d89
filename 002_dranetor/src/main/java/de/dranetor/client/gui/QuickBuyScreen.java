/*
 * Edits a 7×3 quick-buy grid by dragging entries from a five-row scrolling item list, and loads,
 * saves, cycles and shares plans through QuickBuy.Store, QuickBuy codes and QuickBuyShare. The
 * plan being edited lives in slots, name and saved, where saved is the store index the plan came
 * from, or -1. load() sets all three and the text field. buttons() is rebuilt after state changes
 * so labels and enabled states follow. Server sharing runs on a daemon thread and returns its
 * result through func_152344_a to finishExchange; while sharing is true, clicks other than Back
 * and typing are ignored.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.QuickBuy;
import de.dranetor.client.module.general.QuickBuyShare;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Mouse;

/**
 * Quick-Buy-Planer. Links das Raster, rechts die Gegenstandsliste: Gegenstände lassen
 * sich ins Raster ziehen, Pläne je Modus speichern und als Code teilen.
 */
public final class QuickBuyScreen extends GuiScreen {
    /**
     * CELL is the grid pitch in pixels (a 19 px box plus 1 px gap); VISIBLE_ITEMS rows of 18 px
     * make up the item list.
     */
    private static final int CELL = 20, VISIBLE_ITEMS = 5;

    private final GuiScreen parent;
    private final QuickBuy.Store store = QuickBuy.store();
    private final List<QuickBuy.Entry> items = QuickBuy.items();
    private final List<QuickBuy.Preset> presets = QuickBuy.presets();

    private QuickBuy.Mode mode = QuickBuy.Mode.SOLO;
    /**
     * saved is the store index of the current plan or -1; preset indexes presets; scroll is the
     * first visible item index; dragFrom is the grid slot a drag started from, or -1 when it
     * started in the list or nothing is dragged.
     */
    private int saved = -1, preset, scroll, dragFrom = -1;
    private String[] slots;
    /**
     * dragItem is the item id under the cursor, or null; name carries the plan name while no field
     * exists or while the field is recreated.
     */
    private String dragItem, notice = "", name;
    private GuiTextField field;

    private int x, y, panel, catalog, listWidth;
    /**
     * True from the start of a share request until finishExchange runs.
     */
    private boolean sharing;

    public QuickBuyScreen(GuiScreen parent) {
        this.parent = parent;
        // field is still null here, so load only records the name; func_73866_w_ puts it into the
        // field.
        loadMode();
    }

    private void load(QuickBuy.Plan plan, int index) {
        saved = index;
        name = plan.name;
        slots = plan.layout();
        if (field != null) field.func_146180_a(name);
    }

    private void loadMode() {
        // Uses the mode's stored default if there is one; otherwise it uses a fresh plan from the
        // preset whose index equals the mode's ordinal, so presets needs at least one entry per
        // mode.
        int index = store.defaultIndex(mode);
        preset = mode.ordinal();
        QuickBuy.Preset source = presets.get(preset);
        load(index >= 0 ? store.layouts().get(index) : new QuickBuy.Plan(source.title(), source.layout()), index);
    }

    @Override
    public void func_73866_w_() {
        // Keeps the typed name across re-init (e.g. resize), because a new field replaces the old
        // one below.
        if (field != null) name = field.func_146179_b();
        panel = Math.min(402, field_146294_l - 8);
        x = (field_146294_l - panel) / 2;
        // 215 is the panel height, the same as in the draw method.
        y = Math.max(0, (field_146295_m - 215) / 2);
        catalog = x + 163;
        listWidth = panel - 174;
        field = new GuiTextField(40, field_146289_q, x + 11, y + 129, 140, 16);
        // Limits the plan name to 28 characters.
        field.func_146203_f(28);
        field.func_146180_a(name);
        buttons();
    }

    private void buttons() {
        field_146292_n.clear();
        add(1, x + 11, y + 31, 140, mode.title() + "  ›");
        add(2, catalog, y + 31, listWidth, Render.trim(Lang.tr("Vorlage ", "Preset ") + presets.get(preset).title() + "  ›", listWidth - 8));
        add(3, x + 11, y + 151, 68, Lang.tr("Speichern", "Save"));
        // The checkmark appears only when the current plan is the stored default for this mode.
        add(4, x + 83, y + 151, 68, saved >= 0 && store.defaultIndex(mode) == saved
                ? Lang.tr("✓ Standard", "✓ Default") : Lang.tr("Standard", "Default"));

        int savedWidth = (listWidth - 4) / 2;
        add(5, catalog, y + 151, savedWidth, saved < 0
                ? Lang.tr("Gespeichert  ›", "Saved plans  ›")
                : Lang.tr("Layout ", "Plan ") + (saved + 1) + "/" + store.layouts().size() + "  ›");
        // Disables the Saved-plans button while the store is empty, which also keeps case 5 from
        // taking a modulo of zero.
        field_146292_n.get(field_146292_n.size() - 1).field_146124_l = !store.layouts().isEmpty();
        add(9, catalog + savedWidth + 4, y + 151, listWidth - savedWidth - 4,
                Lang.tr("Server-Code", "Server code"));

        // The bottom row has four equal columns; the first three are 3 px narrower to leave gaps.
        int step = (panel - 22) / 4;
        add(6, x + 11, y + 188, step - 3, Lang.tr("Neues Raster", "New grid"));
        add(7, x + 11 + step, y + 188, step - 3, Lang.tr("Code kopieren", "Copy code"));
        add(8, x + 11 + 2 * step, y + 188, step - 3, Lang.tr("Code einfügen", "Paste code"));
        add(0, x + 11 + 3 * step, y + 188, step, Lang.tr("Zurück", "Back"));
        // While a share request is pending, every button except Back is disabled.
        if (sharing) {
            for (GuiButton button : field_146292_n) {
                if (button.field_146127_k != 0) button.field_146124_l = false;
            }
        }
    }

    private void add(int id, int left, int top, int w, String label) {
        field_146292_n.add(new RoundButton(id, left, top, w, 20, Render.trim(label, w - 7)));
    }

    private QuickBuy.Plan draft() {
        return new QuickBuy.Plan(field.func_146179_b(), slots);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Ignores clicks, except Back, while sharing is pending.
        if (sharing && button.field_146127_k != 0) return;
        // Clears the last message so it does not outlive the action that produced it.
        notice = "";
        try {
            switch (button.field_146127_k) {
                case 0: field_146297_k.func_147108_a(parent); return;
                case 1:
                    // Cycles through the four modes in ordinal order and wraps back to the first.
                    mode = QuickBuy.Mode.values()[(mode.ordinal() + 1) % 4];
                    loadMode();
                    break;
                case 2:
                    preset = (preset + 1) % presets.size();
                    QuickBuy.Preset source = presets.get(preset);
                    // Index -1 marks the loaded preset as not yet saved.
                    load(new QuickBuy.Plan(source.title(), source.layout()), -1);
                    break;
                case 3:
                case 4:
                    // Save (3) and Default (4) both store the draft; only 4 passes the mode. The
                    // returned index becomes saved, so the next save hands it back to store.save.
                    saved = store.save(saved, draft(), button.field_146127_k == 4 ? mode : null);
                    notice = button.field_146127_k == 4
                            ? Lang.tr("Standard für ", "Default for ") + mode.title()
                            : Lang.tr("Layout gespeichert.", "Plan saved.");
                    break;
                case 5:
                    // Steps to the next stored plan and wraps around: from -1 it goes to 0, and
                    // from 2 of 3 back to 0.
                    int index = (saved + 1) % store.layouts().size();
                    load(store.layouts().get(index), index);
                    break;
                case 6:
                    // A fresh grid of 21 empty (null) slots.
                    load(new QuickBuy.Plan(Lang.tr("Neues Layout", "New plan"), new String[21]), -1);
                    break;
                case 7:
                    func_146275_d(QuickBuy.code(draft()));
                    notice = Lang.tr("Teilen-Code kopiert.", "Share code copied.");
                    break;
                case 8:
                    String code = func_146277_j();
                    // Pasted server codes are looked up through the sharing service; anything else
                    // is decoded locally and shown as an unsaved preview.
                    if (QuickBuyShare.isServerCode(code)) exchange(null, code);
                    else preview(QuickBuy.decode(code));
                    break;
                case 9:
                    exchange(draft(), null);
                    break;
                default:
                    return;
            }
        } catch (IOException exception) {
            notice = Lang.tr("Speichern fehlgeschlagen.", "Could not save the plan.");
        } catch (RuntimeException exception) {
            notice = button.field_146127_k == 8
                    ? Lang.tr("Ungültiger Quick-Buy-Code.", "Invalid Quick Buy code.")
                    : Lang.tr("Bitte gib dem Layout einen gültigen Namen.", "Enter a valid name for this plan.");
        }
        // Rebuilt after each handled action so labels, the Plan x/y counter and enabled states
        // match; Back and unknown ids return before this point.
        buttons();
    }

    private void preview(QuickBuy.Plan plan) {
        load(plan, -1);
        notice = Lang.tr("Vorschau · Speichern zum Übernehmen.", "Preview · Save to keep this plan.");
    }

    /**
     * A non-null publish uploads that plan; otherwise code is looked up on the service.
     */
    private void exchange(QuickBuy.Plan publish, String code) {
        QuickBuyShare service = QuickBuyShare.configured();
        // Only uploads check canPublish up front; lookups always go to the worker thread.
        if (publish != null && !service.canPublish()) {
            notice = Lang.tr("Teiledienst nicht verbunden. Der lokale Code bleibt verfügbar.",
                    "Sharing service unavailable. You can still copy a local code.");
            return;
        }
        // Set before the thread starts, so input is blocked until finishExchange clears it.
        sharing = true;
        notice = Lang.tr("Teiledienst wird kontaktiert …", "Contacting the sharing service …");
        Thread work = new Thread(() -> {
            try {
                if (publish != null) {
                    String shortCode = service.publish(publish);
                    // The result is handed to func_152344_a rather than applied on the worker
                    // thread.
                    field_146297_k.func_152344_a(() -> finishExchange(() -> {
                        func_146275_d(shortCode);
                        notice = Lang.tr("Server-Code kopiert · ", "Server code copied · ") + shortCode;
                    }));
                    return;
                }
                QuickBuy.Plan imported = service.load(code);
                field_146297_k.func_152344_a(() -> finishExchange(() -> preview(imported)));
            } catch (IOException failure) {
                // Errors that are not QuickBuyShare.Failure get status 0 and fall through to the
                // generic message.
                int status = failure instanceof QuickBuyShare.Failure
                        ? ((QuickBuyShare.Failure) failure).status : 0;
                field_146297_k.func_152344_a(() -> finishExchange(() -> {
                    // A 404 means "not found" only for lookups; a 429 (too many requests) asks the
                    // user to wait.
                    if (status == 404 && publish == null)
                        notice = Lang.tr("Server-Code nicht gefunden.", "Server code not found.");
                    else if (status == 429)
                        notice = Lang.tr("Warte kurz und versuche es erneut.", "Wait a moment and try again.");
                    else
                        notice = Lang.tr("Teiledienst nicht verfügbar.", "Sharing service unavailable.");
                }));
            }
        }, "Ascend-QuickBuyShare");
        // Daemon, so a pending request does not keep the JVM alive.
        work.setDaemon(true);
        work.start();
    }

    private void finishExchange(Runnable complete) {
        sharing = false;
        // sharing is cleared even if the user has left; the result is then dropped, so another
        // screen is not changed.
        if (field_146297_k.field_71462_r != this) return;
        complete.run();
        buttons();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73876_c() {
        field.func_146178_a();
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // Key code 1 always leaves; other keys reach the name field only while nothing is being
        // shared.
        if (key == 1) field_146297_k.func_147108_a(parent);
        else if (!sharing) field.func_146201_a(c, key);
    }

    private int slot(int mx, int my) {
        int gx = mx - x - 11, gy = my - y - 61;
        // Maps a point to a grid index, or -1 outside the grid. Example: 45 px right and 25 px
        // below the grid origin gives column 2, row 1, index 9.
        return gx < 0 || gx >= 7 * CELL || gy < 0 || gy >= 3 * CELL ? -1 : (gy / CELL) * 7 + gx / CELL;
    }

    private QuickBuy.Entry offered(int mx, int my) {
        int row = my - y - 56;
        return mx < catalog || mx >= catalog + listWidth || row < 0 || row >= VISIBLE_ITEMS * 18
                ? null : items.get(scroll + row / 18);
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // Stops if super switched screens (e.g. Back was clicked) or a share request is pending.
        if (field_146297_k.field_71462_r != this || sharing) return;
        field.func_146192_a(mx, my, button);
        int index = slot(mx, my);
        // A right-click clears the slot; only a left-click goes on to start a drag.
        if (button == 1 && index >= 0) slots[index] = null;
        if (button != 0) return;
        QuickBuy.Entry item = offered(mx, my);
        dragFrom = index;
        // A drag from the grid carries that slot's content (possibly null); a drag from the list
        // carries the entry's id.
        dragItem = index >= 0 ? slots[index] : item == null ? null : item.id;
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        super.func_146286_b(mx, my, state);
        int to = slot(mx, my);
        if (state == 0 && dragItem != null && to >= 0) {
            // A grid-to-grid drop swaps the two slots. A list drop first removes any other copy of
            // that item, so it ends up in exactly the target slot.
            if (dragFrom >= 0) slots[dragFrom] = slots[to];
            else {
                for (int i = 0; i < slots.length; i++) if (dragItem.equals(slots[i])) slots[i] = null;
            }
            slots[to] = dragItem;
        }
        // Any release ends the drag; a drop outside the grid simply cancels it.
        dragItem = null;
        dragFrom = -1;
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int delta = Mouse.getEventDWheel();
        // Converts raw Mouse coordinates to scaled GUI coordinates, with Y flipped, so the list
        // scrolls only when the wheel is used over it. Each notch moves one entry, clamped to 0 …
        // items.size() − VISIBLE_ITEMS.
        if (delta != 0 && offered(Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c,
                field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1) != null)
            scroll = Math.max(0, Math.min(items.size() - VISIBLE_ITEMS, scroll - Integer.signum(delta)));
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, panel, 215, 12, 245);
        Theme.title(Lang.tr("Quick-Buy-Planer", "Quick Buy Planner"), x + 11, y + 10, 1.25f);

        for (int i = 0; i < slots.length; i++) {
            int sx = x + 11 + (i % 7) * CELL, sy = y + 61 + (i / 7) * CELL;
            Theme.box(sx, sy, CELL - 1, CELL - 1, 3, i == slot(mx, my) ? Theme.cardHover() : Theme.card());
            QuickBuy.Entry item = QuickBuy.item(slots[i]);
            // The slot being dragged from is drawn empty; its item follows the cursor instead.
            if (item != null && i != dragFrom) Render.item(item.icon(), sx + 1, sy + 1);
        }

        for (int row = 0; row < VISIBLE_ITEMS; row++) {
            QuickBuy.Entry item = items.get(scroll + row);
            int top = y + 56 + row * 18;
            Theme.box(catalog, top, listWidth, 17, 3, item == offered(mx, my) ? Theme.cardHover() : Theme.card());
            Render.item(item.icon(), catalog + 2, top);
            Render.text(Render.trim(item.title(), listWidth - 24), catalog + 21, top + 4, 0xFFF4F6FB, false);
        }

        field.func_146194_f();
        Render.text(Lang.tr("Ziehen · Rechtsklick leert", "Drag · right-click clears"), x + 11, y + 119, 0xFFB3BFD1, false);
        Render.text(Render.trim(notice.isEmpty()
                ? Lang.tr("Shop: Schleichen + Klick, dann Zielplatz wählen.", "Shop: sneak-click, then choose the target slot.")
                : notice, panel - 22), x + 11, y + 175, 0xFFB3BFD1, false);
        // super draws the buttons before the dragged icon and the tooltip, so those two end up on
        // top.
        super.func_73863_a(mx, my, pt);

        if (dragItem != null) {
            QuickBuy.Entry dragged = QuickBuy.item(dragItem);
            if (dragged != null) Render.item(dragged.icon(), mx - 8, my - 8);
        } else {
            int hoveredSlot = slot(mx, my);
            // The tooltip prefers the hovered grid slot, then the hovered list entry, and shows
            // the title with the price for the current mode.
            QuickBuy.Entry item = hoveredSlot < 0 ? offered(mx, my) : QuickBuy.item(slots[hoveredSlot]);
            if (item != null) func_146283_a(Arrays.asList(item.title(), item.price(mode)), mx, my);
        }
    }
}
