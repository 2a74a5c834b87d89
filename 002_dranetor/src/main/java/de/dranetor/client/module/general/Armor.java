/*
 * Draws a HUD list of item stacks, either from items() or from a fixed preview set. Each stack is
 * labelled by dura() with its durability as a percentage or a number, or else with its stack size.
 * The settings registered in init() shape every draw: LAYOUT picks a column or a row, DURA picks
 * the label form, and HELD decides whether the func_70694_bm stack is added. width, height and
 * render each rebuild the list, so the box always fits the current items.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Rüstungs-Status: the worn armor plus the held item, each with a durability
 * reading. */
public final class Armor extends Module {
    /**
     * Hidden from the settings list and bound in init() as the module's on/off state.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    static final ModeSetting LAYOUT = new ModeSetting("layout", "Anordnung",
            new String[]{"Senkrecht", "Waagerecht"}, "Senkrecht");
    static final ModeSetting DURA = new ModeSetting("dura", "Haltbarkeit als",
            new String[]{"Prozent", "Zahl", "Aus"}, "Prozent");
    static final BoolSetting HELD = new BoolSetting("held", "Item in der Hand", true);

    public Armor() {
        super("armor", "Rüstungs-Status", "Rüstung und Item in der Hand mit Haltbarkeit", Category.HUD);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);

        add(LAYOUT);
        add(DURA.desc("Wie die Haltbarkeit angezeigt wird"));
        add(HELD);
        addHud(new Hud());
    }

    /**
     * In preview mode this returns a fixed set of four stacks, plus a fifth when HELD is on, so
     * the HUD editor has something to lay out.
     */
    private static List<ItemStack> items(boolean preview) {
        List<ItemStack> l = new ArrayList<ItemStack>();
        if (preview) {
            l.add(new ItemStack(Items.field_151024_Q));
            l.add(new ItemStack(Items.field_151027_R));
            l.add(new ItemStack(Items.field_151173_ae));
            l.add(new ItemStack(Items.field_151175_af));
            if (HELD.on()) l.add(new ItemStack(Items.field_151040_l));
            return l;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Walks field_70460_b from index 3 down to 0, so the list is in reverse array order; null
        // slots are skipped, so the entries close up.
        for (int i = 3; i >= 0; i--) {
            ItemStack s = mc.field_71439_g.field_71071_by.field_70460_b[i];
            if (s != null) l.add(s);
        }
        if (HELD.on() && mc.field_71439_g.func_70694_bm() != null) l.add(mc.field_71439_g.func_70694_bm());
        return l;
    }

    private static String dura(ItemStack s) {
        // The durability label is used only when func_77984_f() is true and DURA is not "Aus"
        // (index 2). For example, with max 100 and func_77952_i() 45, left is 55 and f is 0.55,
        // which gives a yellow "55%", or "55" in number mode.
        if (s.func_77984_f() && DURA.index() != 2) {
            int max = s.func_77958_k();
            int left = max - s.func_77952_i();
            float f = (float) left / max;
            // The colour goes green above 0.6, yellow above 0.3, and red otherwise.
            String c = f > 0.6f ? "§a" : f > 0.3f ? "§e" : "§c";
            return c + (DURA.index() == 0 ? Math.round(f * 100) + "%" : String.valueOf(left));
        }
        // Otherwise the label is the stack size when it is above 1, and an empty string for single
        // items.
        return s.field_77994_a > 1 ? String.valueOf(s.field_77994_a) : "";
    }

    private static final class Hud extends HudElement {
        Hud() { super("armor", "Rüstungs-Status", 0.9f, 0.6f, 0, 0); }

        /**
         * Also hidden when there are no stacks, so an empty box is never drawn.
         */
        @Override public boolean shouldRender() { return ON.on() && GameHudModules.hudVisible() && !items(false).isEmpty(); }
        @Override public boolean isEditable() { return ON.on(); }
        private static boolean horizontal() { return LAYOUT.index() == 1; }

        @Override public int width(boolean p) {
            List<ItemStack> l = items(p);
            // In a row, each stack takes 22 pixels, with at least 18 in total.
            if (horizontal()) return Math.max(18, l.size() * 22);
            int w = 0;
            for (ItemStack s : l) w = Math.max(w, Render.width(dura(s)));
            // In a column, the width is 18 for the icon plus the widest label, which is 0 when all
            // labels are empty.
            return 18 + w;
        }
        @Override public int height(boolean p) {
            int n = items(p).size();
            // A row is a fixed 28 tall, icon plus label below; a column uses 17 per stack, with at
            // least 16.
            return horizontal() ? 28 : Math.max(16, n * 17);
        }
        @Override public void render(float x, float y, boolean p) {
            List<ItemStack> l = items(p);
            int i = 0;
            for (ItemStack s : l) {
                String d = dura(s);
                if (horizontal()) {
                    // Row cells step by 22 from x, with 3 added; for example, the third stack (i =
                    // 2) draws at x + 47.
                    int ix = (int) x + i * 22 + 3, iy = (int) y;
                    Render.item(s, ix, iy);
                    // Centred under the icon: the icon's middle is ix + 8, and the label starts 18
                    // pixels below its top.
                    Render.text(d, ix + 8 - Render.width(d) / 2f, iy + 18, -1, true);
                } else {
                    int ix = (int) x, iy = (int) y + i * 17;
                    Render.item(s, ix, iy);
                    // In a column the label sits to the right of the icon, 4 pixels down to line
                    // up with it.
                    Render.text(d, ix + 18, iy + 4, -1, true);
                }
                i++;
            }
        }
    }
}
