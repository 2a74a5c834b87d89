/*
 * Builds a HUD panel listing, for each item in ITEMS, the total stack size found in the
 * field_70462_a array, drawn as an icon followed by the number. counts() produces the list of
 * stacks. The nested Counter element calls it separately for visibility, width, height and
 * drawing, so every one of those calls rescans the slots. VERTICAL switches the layout between a
 * row and a column.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** Zeigt die Anzahl deiner Utility-Items mit Symbol als HUD-Panel. */
public final class UtilityCounter extends Module {

    static final BoolSetting ON = (BoolSetting)
            new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting VERTICAL = new BoolSetting("vertical", "Untereinander", false);

    /**
     * The panel lists items in this order; an item with no matching slots is left out rather than
     * shown as 0.
     */
    private static final Item[] ITEMS = {
            Items.field_151059_bz,
            Item.func_150898_a(Blocks.field_150335_W),
            Items.field_151079_bi,
            Items.field_151153_ao,
            Items.field_151110_aK,
            Items.field_151131_as,
            Item.func_150898_a(Blocks.field_150486_ae),
            Items.field_151068_bn,
            Items.field_151032_g
    };

    public UtilityCounter() {
        super("utilcount", "Utility-Zähler", "Anzahl deiner Utility-Items mit Symbol", Category.HUD);
    }

    @Override
    public String icon() {
        return "gauge";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(VERTICAL);
        addHud(new Counter());
    }

    static List<ItemStack> counts(boolean preview) {
        List<ItemStack> out = new ArrayList<>();
        Minecraft mc = Minecraft.func_71410_x();
        // Preview mode, or a null field_71439_g, returns three fixed sample stacks so the layout
        // editor has something to draw.
        if (preview || mc.field_71439_g == null) {
            out.add(new ItemStack(Items.field_151059_bz, 3));
            out.add(new ItemStack(Items.field_151079_bi, 1));
            out.add(new ItemStack(Items.field_151153_ao, 2));
            return out;
        }
        for (Item it : ITEMS) {
            int n = 0;
            for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a)
                if (s != null && s.func_77973_b() == it) n += s.field_77994_a;
            if (n > 0) out.add(new ItemStack(it, n));
        }
        return out;
    }

    static final class Counter extends HudElement {
        Counter() { super("utilcount", "Utility-Zähler", 0.5f, 0.86f, 0, -24); }

        @Override public boolean shouldRender() {
            // Hidden when nothing was counted, while isEditable below keeps it editable whenever
            // the module is on.
            return ON.on() && !counts(false).isEmpty();
        }

        @Override public boolean isEditable() {
            return ON.on();
        }

        @Override public boolean hasBackground() {
            return true;
        }

        @Override public int width(boolean preview) {
            int n = counts(preview).size();
            // Horizontal slots are 36 px wide plus 4 px of padding, with room for at least one
            // slot, so three items give 112 × 22. The vertical layout gives 40 × (3·18 + 4) = 40 ×
            // 58.
            return VERTICAL.on() ? 40 : Math.max(1, n) * 36 + 4;
        }

        @Override public int height(boolean preview) {
            int n = counts(preview).size();
            return VERTICAL.on() ? Math.max(1, n) * 18 + 4 : 22;
        }

        @Override public void render(float x, float y, boolean preview) {
            panel(x, y, width(preview), height(preview), 4f, bg(140));
            int i = 0;
            for (ItemStack s : counts(preview)) {
                float ix = VERTICAL.on() ? x + 3 : x + 3 + i * 36;
                float iy = VERTICAL.on() ? y + 3 + i * 18 : y + 3;
                // A new one-item stack is drawn as the icon, so the icon's own count stays 1,
                // while the real total is drawn as text 18 px to the right and 5 px lower.
                ItemStack icon = new ItemStack(s.func_77973_b(), 1);
                Render.item(icon, (int) ix, (int) iy);
                Render.text("§f" + s.field_77994_a, ix + 18, iy + 5, -1, true);
                i++;
            }
        }
    }
}
