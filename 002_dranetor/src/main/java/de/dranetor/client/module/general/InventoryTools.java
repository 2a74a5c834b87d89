/*
 * Adds three helpers to container screens: a filter that dims slots whose tooltip text does not
 * match a query, per-slot locks on the player's own inventory, and links from inventory slots to
 * hotbar slots. Locks and links live in two hidden text settings as comma-separated lists.
 * locked() and links() parse them again on each use, and they are rewritten in sorted order after
 * every change. The key, mouse and draw handlers each call prepare first, which binds the search
 * field to the current container and resets it when the container changes. blockClick and
 * preventDrop are public and static, and they read only the shared settings, not the per-screen
 * state.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Searches container slots by their tooltip text, locks own inventory slots
 * against clicks, swaps and drops, and links inventory slots to hotbar slots
 * so that K swaps them in one click.
 */
public final class InventoryTools extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final TextSetting LOCKS = (TextSetting) new TextSetting("lockedSlots", "Gesperrte Slots", "").hidden();
    static final TextSetting LINKS = (TextSetting) new TextSetting("linkedSlots", "Verknüpfte Slots", "").hidden();
    /**
     * Inventory index chosen by the first Shift+K press, or -1 when no link is pending; the second
     * press uses it up.
     */
    private int linkStart = -1;
    /**
     * Container the search field belongs to; prepare compares it by identity to decide whether to
     * reset the field and the query.
     */
    private GuiContainer screen;
    private GuiTextField search;
    private String query = "";
    /**
     * Normalized tooltip text per slot, keyed by slot identity and rebuilt in draw at most every
     * 150 ms.
     */
    private final Map<Slot, String> texts = new IdentityHashMap<>();
    private long refreshed;
    /**
     * True while focus has turned keyboard repeat events on; previousRepeat holds the state to put
     * back, so it is restored once when focus ends.
     */
    private boolean repeatOwned;
    private boolean previousRepeat;

    public InventoryTools() {
        super("inventorytools", "Inventarsuche & Slot-Schutz",
                "Strg+F sucht; L sperrt deinen anvisierten Inventarslot",
                Category.ALLGEMEIN);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(LOCKS);
        add(LINKS);
        // Also drops a pending first Shift+K press, so the next press starts a fresh pair.
        add(new ButtonSetting("unlink", "Alle Slot-Verknüpfungen löschen", () -> {
            LINKS.set("");
            linkStart = -1;
            ClientConfig.save();
        }));
        add(new InfoSetting("searchOperators", "Suchoperatoren", () -> java.util.Arrays.asList(
                Lang.tr("wolle | holz: eines davon · wolle & rot: beides",
                        "wool | wood: either · wool & red: both"),
                Lang.tr("!stein: ausschließen · Anführungszeichen: genauer Text",
                        "!stone: exclude · quotes: exact phrase")
        )).boxed());
        add(new InfoSetting("linkHelp", "Slots verknüpfen", () -> Collections.singletonList(Lang.tr(
                "Shift+K auf Inventarslot und Hotbarslot: verbinden/lösen. K: einmal tauschen. Gesperrte Slots bleiben geschützt.",
                "Shift+K on inventory and hotbar slots: link/unlink. K: swap once. Locked slots stay protected."))).boxed());
        add(new InfoSetting("help", "Bedienung", () -> Arrays.asList(
                Lang.tr("Im Inventar: Strg/Cmd+F suchen, L sperrt einen eigenen Slot.",
                        "In inventory: Ctrl/Cmd+F searches, L locks one of your slots."),
                Lang.tr("Gesperrte Slots bleiben gegen Klicks, Tauschen und Wegwerfen geschützt.",
                        "Locked slots are protected against clicks, swaps and dropping."))).boxed());
        add(new ButtonSetting("unlock", "Alle Slots entsperren", () -> {
            LOCKS.set("");
            ClientConfig.save();
        }));
        SafeEvents.register(this);
    }

    /**
     * Parses the lock list, so "3,12" gives {3, 12}. Entries that fail to parse or lie outside 0
     * to 39 are skipped, so a damaged setting yields fewer locks instead of an exception.
     */
    static Set<Integer> locked() {
        Set<Integer> result = new HashSet<>();
        for (String value : LOCKS.get().split(",")) {
            try {
                int slot = Integer.parseInt(value);
                if (slot >= 0 && slot < 40) result.add(slot);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Parses "slot:bar" pairs, so "20:3" links inventory index 20 to hotbar index 3. Catching
     * RuntimeException also skips entries without a colon. Only sources 9 to 35 with bars 0 to 8
     * are kept, and a later duplicate source overwrites an earlier one.
     */
    static Map<Integer, Integer> links() {
        Map<Integer, Integer> result = new HashMap<>();
        for (String value : LINKS.get().split(",")) {
            try {
                String[] pair = value.split(":");
                int slot = Integer.parseInt(pair[0]), bar = Integer.parseInt(pair[1]);
                if (slot >= 9 && slot < 36 && bar >= 0 && bar < 9) result.put(slot, bar);
            } catch (RuntimeException ignored) {
            }
        }
        return result;
    }

    /**
     * A slot counts as own only when its inventory is the same object as the player's inventory,
     * so chest slots with equal indices never match; a null slot or a missing player gives false.
     */
    static boolean own(Slot slot) {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71439_g != null && slot != null && slot.field_75224_c == mc.field_71439_g.field_71071_by;
    }

    /**
     * Lock indices are slot indices within the player's inventory, not container slot numbers, so
     * a lock follows the slot across different containers.
     */
    static boolean locked(Slot slot, Set<Integer> locks) {
        return own(slot) && locks.contains(slot.getSlotIndex());
    }

    /**
     * True when the module is on, the given object is the local player, and that player's
     * inventory index read from field_70461_c is in the lock list.
     */
    public static boolean preventDrop(Object player) {
        Minecraft mc = Minecraft.func_71410_x();
        return ON.on() && player == mc.field_71439_g && mc.field_71439_g != null
                && locked().contains(mc.field_71439_g.field_71071_by.field_70461_c);
    }

    /**
     * Returns true when a click must be dropped. Only clicks in the player's open container are
     * checked, and nothing is blocked while no lock exists.
     */
    public static boolean blockClick(int window, int id, int button, int mode) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || mc.field_71439_g == null || mc.field_71439_g.field_71070_bA.field_75152_c != window) return false;
        Set<Integer> locks = locked();
        if (locks.isEmpty()) return false;
        List<Slot> slots = mc.field_71439_g.field_71070_bA.field_75151_b;
        // An out-of-range id gives a null target, which counts as unlocked.
        Slot target = id >= 0 && id < slots.size() ? slots.get(id) : null;
        // mode 2 swaps with the hotbar slot given by button
        if (locked(target, locks) || mode == 2 && locks.contains(button)) return true;
        // For mode 6 the moving stack is the inventory's func_70445_o stack; otherwise it is the
        // target slot's stack.
        ItemStack moving = mode == 6 ? mc.field_71439_g.field_71071_by.func_70445_o()
                : target == null ? null : target.func_75211_c();
        // mode 6 collects matching stacks, mode 1 shift-clicks from another inventory into the player's
        if (mode != 6 && (mode != 1 || own(target))) return false;
        // With 10 of an item in a locked slot whose limit is 64, a shift-click of the same item
        // from a chest returns true, because the locked slot could take it. Mode 6 blocks on any
        // matching locked stack however full it is, and an empty locked slot blocks every incoming
        // shift-click.
        for (Slot slot : slots) {
            if (!locked(slot, locks)) continue;
            ItemStack held = slot.func_75211_c();
            if (mode == 1 && held == null) return true;
            if (moving != null && held != null
                    && ItemStack.func_179545_c(moving, held) && ItemStack.func_77970_a(moving, held)
                    && (mode == 6 || held.field_77994_a < Math.min(held.func_77976_d(), slot.func_75219_a())))
                return true;
        }
        return false;
    }

    /**
     * For the same screen, only the field's position and width are recomputed, so after a resize
     * it stays at the bottom left. A height of 270 and a width of 480 give y 248 and width 210.
     */
    private void prepare(GuiContainer gui) {
        if (gui == screen) {
            search.field_146210_g = Math.max(4, gui.field_146295_m - 22);
            search.field_146218_h = Math.min(210, gui.field_146294_l - 24);
            return;
        }
        // A new screen first drops focus, so repeat events are restored before the old field is
        // replaced. Setting refreshed to 0 forces the tooltip cache to rebuild on the next draw.
        focus(false);
        screen = gui;
        query = "";
        texts.clear();
        refreshed = 0;
        search = new RoundButton.Field(0, Minecraft.func_71410_x().field_71466_p, 12,
                Math.max(4, gui.field_146295_m - 22), Math.min(210, gui.field_146294_l - 24), 18);
        search.func_146203_f(100);
    }

    /**
     * Calling this twice with the same value changes the repeat state only once, because
     * repeatOwned records whether this module switched repeats on.
     */
    private void focus(boolean enabled) {
        if (enabled && !repeatOwned) {
            previousRepeat = Keyboard.areRepeatEventsEnabled();
            Keyboard.enableRepeatEvents(true);
            repeatOwned = true;
        }
        if (!enabled && repeatOwned) {
            Keyboard.enableRepeatEvents(previousRepeat);
            repeatOwned = false;
        }
        if (search != null) search.func_146195_b(enabled);
    }

    @SubscribeEvent
    public void opened(GuiOpenEvent event) {
        // Leaving the tracked container clears focus and any pending link, so neither carries over
        // into the next screen.
        if (screen != null && event.gui != screen) {
            focus(false);
            screen = null;
            linkStart = -1;
        }
    }

    @Override
    protected void onDisable() {
        focus(false);
        screen = null;
        linkStart = -1;
    }

    /**
     * Reads the container's left edge by reflection under either given field name; at() and draw
     * add slot offsets to it.
     */
    private int left() {
        return (Integer) ReflectionHelper.getPrivateValue(GuiContainer.class, screen, "guiLeft", "field_147003_i");
    }

    private int top() {
        return (Integer) ReflectionHelper.getPrivateValue(GuiContainer.class, screen, "guiTop", "field_147009_r");
    }

    /**
     * Hit-tests the 16 by 16 area of each slot in GUI coordinates and returns the first hit, or
     * null.
     */
    Slot at(int x, int y) {
        for (Slot slot : screen.field_147002_h.field_75151_b) {
            if (x >= left() + slot.field_75223_e && x < left() + slot.field_75223_e + 16
                    && y >= top() + slot.field_75221_f && y < top() + slot.field_75221_f + 16) return slot;
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void key(GuiScreenEvent.KeyboardInputEvent.Pre event) {
        if (!ON.on() || !(event.gui instanceof GuiContainer)) return;
        // Only key-down events act; releases pass through untouched.
        if (!Keyboard.getEventKeyState()) return;
        prepare((GuiContainer) event.gui);
        int key = Keyboard.getEventKey();
        // The modifier check paired with F opens the search even while the field is unfocused, and
        // canceling keeps the F press from reaching the container.
        if (GuiScreen.func_146271_m() && key == Keyboard.KEY_F) {
            focus(true);
            event.setCanceled(true);
            return;
        }
        if (search.func_146206_l()) {
            // Escape also clears the query, while Enter keeps it. Canceling keeps Escape from
            // closing the container while the field has focus.
            if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_RETURN) {
                focus(false);
                if (key == Keyboard.KEY_ESCAPE) {
                    query = "";
                    search.func_146180_a("");
                }
            } else {
                // While the field is focused every other key goes to it, and the cancel below
                // stops such keys from also acting on the container.
                search.func_146201_a(Keyboard.getEventCharacter(), key);
                query = search.func_146179_b();
            }
            event.setCanceled(true);
        } else if (key == Keyboard.KEY_K) {
            // LWJGL counts mouse y from the bottom in display pixels, so scaling and flipping give
            // GUI coordinates. With a 1920x1080 display and a 480x270 GUI, the mouse at (960, 540)
            // becomes (240, 134).
            int x = Mouse.getX() * screen.field_146294_l / Minecraft.func_71410_x().field_71443_c;
            int y = screen.field_146295_m - Mouse.getY() * screen.field_146295_m / Minecraft.func_71410_x().field_71440_d - 1;
            link(at(x, y));
            event.setCanceled(true);
        } else if (key == Keyboard.KEY_L) {
            int x = Mouse.getX() * screen.field_146294_l / Minecraft.func_71410_x().field_71443_c;
            int y = screen.field_146295_m - Mouse.getY() * screen.field_146295_m / Minecraft.func_71410_x().field_71440_d - 1;
            Slot slot = at(x, y);
            // A slot that is not own, or empty space, leaves the event uncanceled.
            if (!own(slot)) return;
            Set<Integer> locks = locked();
            // Set.add returns false when the index is already locked, which turns the press into a
            // toggle.
            if (!locks.add(slot.getSlotIndex())) locks.remove(slot.getSlotIndex());
            // Sorting keeps the stored list stable, so locking 12 and then 3 stores "3,12".
            List<Integer> sorted = new java.util.ArrayList<>(locks);
            Collections.sort(sorted);
            StringBuilder value = new StringBuilder();
            for (int index : sorted) {
                if (value.length() > 0) value.append(',');
                value.append(index);
            }
            LOCKS.set(value.toString());
            ClientConfig.save();
            event.setCanceled(true);
        }
    }

    /**
     * Does nothing for a slot that is not own, or while the inventory's func_70445_o stack is
     * present.
     */
    private void link(Slot slot) {
        if (!own(slot) || Minecraft.func_71410_x().field_71439_g.field_71071_by.func_70445_o() != null) return;
        int index = slot.getSlotIndex();
        Map<Integer, Integer> linked = links();
        if (GuiScreen.func_146272_n()) {
            // The first Shift+K only remembers the slot; draw marks it with an underline.
            if (linkStart < 0) {
                linkStart = index;
                return;
            }
            // Whichever index is 9 or more becomes the source and the other the bar, so 20 then 3
            // and 3 then 20 both store 20:3. Two inventory presses or two hotbar presses fail the
            // range check and only clear the pending start.
            int source = linkStart >= 9 ? linkStart : index;
            int bar = linkStart < 9 ? linkStart : index;
            linkStart = -1;
            if (source < 9 || source >= 36 || bar < 0 || bar >= 9) return;
            // Repeating an existing pair removes it; any other bar replaces the source's previous
            // link.
            if (linked.containsKey(source) && linked.get(source) == bar) linked.remove(source);
            else linked.put(source, bar);
            List<Integer> keys = new java.util.ArrayList<>(linked.keySet());
            java.util.Collections.sort(keys);
            StringBuilder value = new StringBuilder();
            for (int key : keys) {
                if (value.length() > 0) value.append(',');
                value.append(key).append(':').append(linked.get(key));
            }
            LINKS.set(value.toString());
            ClientConfig.save();
            return;
        }
        // Without Shift, K on a linked inventory slot swaps it with its bar.
        Integer bar = linked.get(index);
        // a hotbar slot resolves to its linked inventory slot only if exactly one is linked to it
        if (bar == null && index < 9) {
            int selectedBar = index;
            int source = -1;
            for (Map.Entry<Integer, Integer> entry : linked.entrySet()) {
                if (entry.getValue() == selectedBar) {
                    // More than one source on this bar is ambiguous, so nothing happens.
                    if (source >= 0) return;
                    source = entry.getKey();
                }
            }
            if (source >= 0) { index = source; bar = selectedBar; }
        }
        // A lock on either end cancels the swap; the check uses inventory indices, as the lock
        // list does.
        if (bar == null || locked().contains(index) || locked().contains(bar)) return;
        for (Slot candidate : screen.field_147002_h.field_75151_b) {
            if (!own(candidate) || candidate.getSlotIndex() != index) continue;
            Minecraft mc = Minecraft.func_71410_x();
            // Sends a mode 2 window click on the source's container slot number with the bar as
            // the button, the same hotbar swap that blockClick inspects.
            mc.field_71442_b.func_78753_a(screen.field_147002_h.field_75152_c, candidate.field_75222_d,
                    bar, 2, mc.field_71439_g);
            return;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void mouse(GuiScreenEvent.MouseInputEvent.Pre event) {
        if (!ON.on() || !(event.gui instanceof GuiContainer)) return;
        // Only presses act. The click goes to the field and focus follows the field's state, so
        // clicking outside it releases repeat events.
        if (!Mouse.getEventButtonState()) return;
        prepare((GuiContainer) event.gui);
        int x = Mouse.getEventX() * screen.field_146294_l / Minecraft.func_71410_x().field_71443_c;
        int y = screen.field_146295_m - Mouse.getEventY() * screen.field_146295_m / Minecraft.func_71410_x().field_71440_d - 1;
        search.func_146192_a(x, y, Mouse.getEventButton());
        focus(search.func_146206_l());
        // A click that leaves the field focused is canceled so it does not also reach the
        // container.
        if (search.func_146206_l()) event.setCanceled(true);
    }

    @SubscribeEvent
    public void draw(GuiScreenEvent.DrawScreenEvent.Post event) {
        if (!ON.on() || !(event.gui instanceof GuiContainer)) return;
        prepare((GuiContainer) event.gui);
        Minecraft mc = Minecraft.func_71410_x();
        Set<Integer> locks = locked();
        Map<Integer, Integer> linked = links();
        int matches = 0;
        // Tooltips are rebuilt at most every 150 ms instead of every frame; empty slots get no
        // entry.
        if (System.currentTimeMillis() - refreshed > 150) {
            texts.clear();
            for (Slot slot : screen.field_147002_h.field_75151_b) {
                if (slot.func_75216_d()) texts.put(slot,
                        TextSearch.normalize(String.join(" ", slot.func_75211_c().func_82840_a(mc.field_71439_g, false))));
            }
            refreshed = System.currentTimeMillis();
        }
        GL11.glPushMatrix();
        // Raises z by 400 so the overlays draw above the item renders; the matrix is pushed and
        // popped around all the drawing.
        GL11.glTranslatef(0, 0, 400);
        for (Slot slot : screen.field_147002_h.field_75151_b) {
            int x = left() + slot.field_75223_e;
            int y = top() + slot.field_75221_f;
            // Each matching slot adds its stack size to the count, so two matching stacks of 16
            // and 48 show 64. Filled slots that do not match are dimmed with alpha 185.
            if (!query.trim().isEmpty() && slot.func_75216_d()) {
                if (TextSearch.matches(texts.getOrDefault(slot, ""), query)) {
                    matches += slot.func_75211_c().field_77994_a;
                    Render.rect(x, y, 16, 1, Theme.accent());
                    Render.rect(x, y + 15, 16, 1, Theme.accent());
                } else Render.rect(x, y, 16, 16, Render.withAlpha(Theme.bg(), 185));
            }
            if (own(slot) && linked.containsKey(slot.getSlotIndex())) {
                // The bar index is shown 1-based, so a link to bar 0 reads ↔1.
                Render.text("↔" + (linked.get(slot.getSlotIndex()) + 1), x, y + 8, Theme.accent(), false);
            }
            if (own(slot) && slot.getSlotIndex() == linkStart) Render.rect(x, y + 15, 16, 1, Theme.accent());
            if (locked(slot, locks)) {
                Render.rect(x, y, 4, 4, Theme.accent());
                Render.text("L", x + 9, y, 0xFFF4F6FB, false);
            }
        }
        search.func_146194_f();
        // The hint shows only while the field is empty and unfocused; otherwise the count is drawn
        // right of the field, which is 0 for a blank query.
        if (query.isEmpty() && !search.func_146206_l()) {
            Render.text(Lang.tr("Strg+F: suchen · L: Slot sperren", "Ctrl+F: search · L: lock slot"),
                    search.field_146209_f + 4, search.field_146210_g + 5, 0xFFB3BFD1, false);
        } else {
            Render.text(Lang.tr("Anzahl: ", "Count: ") + matches, search.field_146209_f + search.field_146218_h + 8,
                    search.field_146210_g + 5, 0xFFB3BFD1, false);
        }
        GL11.glPopMatrix();
    }
}
