/*
 * Draws extra information over the HUD and container screens. It shows the key bound to each
 * hotbar slot, the first effect of any potion in a visible slot as an icon and level number, and a
 * short marker on player-inventory slots whose contents recently changed. A client tick handler
 * snapshots the 36 main inventory stacks every fifth tick into a NewItemTracker, and the container
 * draw handler asks that tracker which slot indices are still fresh. Potion effects of stacks
 * without NBT are cached by damage value in a static map. Each event handler returns early unless
 * the hidden enabled setting is on.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;

public final class InventoryOverlay extends Module {
    /**
     * Hidden setting that holds the module's enabled state, wired up through bindEnabled in init.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting KEYS = new BoolSetting("keys", "Tasten auf der Hotbar", true);
    static final BoolSetting POTIONS = new BoolSetting("potions", "Trank-Symbole auf Items", true);
    static final BoolSetting NEW_ITEMS = new BoolSetting("newItems", "Neue Items kurz markieren", false);
    private final NewItemTracker fresh = new NewItemTracker();
    /**
     * World reference from the last tick; a change clears the tracker so a snapshot from the
     * previous world is not compared with the new one.
     */
    private Object inventoryWorld;
    private int inventoryTick;
    private static final ResourceLocation ICONS = new ResourceLocation("textures/gui/container/inventory.png");
    /** Effects of potions without NBT, cached by damage value. */
    private static final Map<Integer, List<PotionEffect>> EFFECTS = new HashMap<Integer, List<PotionEffect>>();

    public InventoryOverlay() {
        super("inventoryoverlay", "Hotbar-Tasten & Trank-Symbole",
                "Echte Hotkeys und Trankwirkung direkt auf sichtbaren Slots", Category.HUD);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(KEYS); add(POTIONS); add(NEW_ITEMS);
        SafeEvents.register(this);
    }

    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so at most one snapshot is taken per game tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || !NEW_ITEMS.on() || mc.field_71439_g == null || mc.field_71441_e != inventoryWorld) {
            // After a world change the method clears the tracker and continues, so the new world's
            // first snapshot goes into an empty tracker.
            fresh.clear(); inventoryWorld = mc.field_71441_e;
            if (!ON.on() || !NEW_ITEMS.on() || mc.field_71439_g == null) return;
        }
        // Snapshots are taken only when the counter reaches a multiple of five, for example on
        // ticks 5, 10 and 15.
        if (++inventoryTick % 5 != 0) return;
        String[] keys = new String[36];
        int[] counts = new int[36];
        for (int i = 0; i < 36; i++) {
            ItemStack stack = mc.field_71439_g.field_71071_by.field_70462_a[i];
            if (stack != null) {
                // The key joins item id, damage value and the NBT's string form, so stacks that
                // differ in any of these count as different items. Empty slots keep a null key and
                // a count of 0.
                keys[i] = Item.func_150891_b(stack.func_77973_b()) + ":" + stack.func_77960_j() + ":" + stack.func_77978_p();
                counts[i] = stack.field_77994_a;
            }
        }
        fresh.update(keys, counts, System.currentTimeMillis());
    }

    /**
     * Maps a key code to a short label. 0 gives a dash, and negative codes are mouse buttons shown
     * as M plus code + 101, so -100 gives M1. NUMPAD5 gives N5, and other long names are cut to
     * three characters, so SPACE gives SPA.
     */
    public static String keyName(int code) {
        if (code == 0) return "—";
        if (code < 0) return Lang.tr("M", "M") + (code + 101);
        String name = Keyboard.getKeyName(code);
        if (name == null) return "?";
        if (name.equals("LCONTROL")) return "LC";
        if (name.equals("RCONTROL")) return "RC";
        if (name.equals("LSHIFT")) return "LS";
        if (name.equals("RSHIFT")) return "RS";
        if (name.equals("LMENU")) return "LA";
        if (name.equals("RMENU")) return "RA";
        if (name.startsWith("NUMPAD")) return "N" + name.substring(6, Math.min(8, name.length()));
        return name.length() > 3 ? name.substring(0, 3) : name;
    }

    @SubscribeEvent public void hud(RenderGameOverlayEvent.Post event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || !KEYS.on() || event.type != RenderGameOverlayEvent.ElementType.ALL
                || mc.field_71439_g == null || mc.field_71442_b.func_78747_a() || PovCapture.cleanVisuals()) return;
        // Nine 20 px cells make 180 px, so half the screen width minus 90 is the left edge of the
        // hotbar row.
        int x = event.resolution.func_78326_a() / 2 - 90;
        int y = event.resolution.func_78328_b() - (mc.field_71442_b.func_78758_h() ? 34 : 55);
        for (int slot = 0; slot < 9; slot++) {
            String value = keyName(mc.field_71474_y.field_151456_ac[slot].func_151463_i());
            int cell = 20, width = mc.field_71466_p.func_78256_a(value);
            // Labels wider than a slot alternate between two rows
            int rowOffset = width > cell ? slot % 2 : 0;
            // Centers each label in its 20 px cell. For slot 3 with a 12 px label, the label
            // starts at x + 60 + 10 - 6 = x + 64.
            Render.text(value, x + slot * 20 + 10 - width / 2, y - rowOffset * 10, 0xFFF4F6FB, true);
        }
    }

    @SubscribeEvent public void inventory(GuiScreenEvent.DrawScreenEvent.Post event) {
        if (!ON.on() || !(event.gui instanceof GuiContainer) || PovCapture.cleanVisuals()) return;
        GuiContainer gui = (GuiContainer) event.gui;
        int left = ReflectionHelper.getPrivateValue(GuiContainer.class, gui, "guiLeft", "field_147003_i");
        int top = ReflectionHelper.getPrivateValue(GuiContainer.class, gui, "guiTop", "field_147009_r");
        // Raising z by 400 draws the overlays above the item renders; the matrix is popped after
        // the loop.
        GlStateManager.func_179094_E(); GlStateManager.func_179109_b(0, 0, 400);
        for (Slot slot : gui.field_147002_h.field_75151_b) {
            int x = left + slot.field_75223_e, y = top + slot.field_75221_f;
            if (POTIONS.on()) potion(slot.func_75211_c(), x, y);
            // Only slots backed by the player's own inventory are checked, because the tracker's
            // indices are positions in the main inventory.
            if (NEW_ITEMS.on() && slot.field_75224_c == Minecraft.func_71410_x().field_71439_g.field_71071_by
                    && fresh.fresh(slot.getSlotIndex(), System.currentTimeMillis())) {
                Render.rect(x, y, 16, 1, Theme.accent()); Render.text("+", x, y, Theme.accent(), true);
            }
        }
        GlStateManager.func_179121_F();
    }

    /**
     * Stacks with NBT are parsed on every call, since their damage value alone does not decide
     * their effects. A null parse result is cached as an empty list, so that damage value is not
     * parsed again.
     */
    static List<PotionEffect> effects(ItemStack stack) {
        if (stack == null || !(stack.func_77973_b() instanceof ItemPotion)) return Collections.emptyList();
        if (stack.func_77942_o()) {
            List<PotionEffect> value = ((ItemPotion) stack.func_77973_b()).func_77832_l(stack);
            return value == null ? Collections.<PotionEffect>emptyList() : value;
        }
        List<PotionEffect> value = EFFECTS.get(stack.func_77960_j());
        if (value == null) {
            List<PotionEffect> parsed = ((ItemPotion) stack.func_77973_b()).func_77832_l(stack);
            value = parsed == null ? Collections.<PotionEffect>emptyList() : parsed;
            EFFECTS.put(stack.func_77960_j(), value);
        }
        return value;
    }

    static void potion(ItemStack stack, int x, int y) {
        List<PotionEffect> effects = effects(stack);
        if (effects.isEmpty()) return;
        // Only the first effect is drawn; a trailing plus sign shows there are more.
        PotionEffect effect = effects.get(0);
        int id = effect.func_76456_a();
        if (id < 0 || id >= Potion.field_76425_a.length) return;
        Potion potion = Potion.field_76425_a[id];
        if (potion == null) return;
        if (potion.func_76400_d()) {
            Minecraft.func_71410_x().func_110434_K().func_110577_a(ICONS);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            int icon = potion.func_76392_e();
            // The icon index selects a cell in a grid eight cells wide of 18 px cells starting at
            // v = 198, drawn at 8x8 in the slot's lower half. For example, icon 10 gives u = 36
            // and v = 216.
            Gui.func_152125_a(x, y + 8, icon % 8 * 18, 198 + icon / 8 * 18, 18, 18, 8, 8, 256, 256);
        }
        // The amplifier plus one gives the level, so amplifier 0 shows 1. The text is
        // right-aligned to the slot's 16 px width.
        String text = Integer.toString(effect.func_76458_c() + 1) + (effects.size() > 1 ? "+" : "");
        Render.text(text, x + 16 - Minecraft.func_71410_x().field_71466_p.func_78256_a(text),
                y, 0xFFF4F6FB, true);
    }
}
