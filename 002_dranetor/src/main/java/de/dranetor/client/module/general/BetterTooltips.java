/*
 * Adds up to two lines to item tooltips while the hidden ON setting is set. For damageable items
 * whose item does not report func_77614_k, it shows the remaining durability as left/max, colored
 * by how much is left. For stackable items it shows the summed count of every main-inventory stack
 * with the same item and metadata, but only when that sum exceeds the hovered stack. init ties the
 * module's enabled state to ON and registers the handler.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class BetterTooltips extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    public BetterTooltips() {
        super("tooltips", "Bessere Tooltips",
                "Haltbarkeit als Zahl und Gesamtanzahl im Inventar", Category.ALLGEMEIN);
    }
    @Override public String icon() { return "hud"; }
    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }
    /**
     * Adds the remaining durability and the total inventory count to item tooltips.
     */
    @SubscribeEvent
    public void onTooltip(ItemTooltipEvent e) {
        if (!ON.on() || e.itemStack == null || e.entityPlayer == null) return;
        ItemStack s = e.itemStack;
        if (s.func_77984_f() && !s.func_77973_b().func_77614_k()) {
            int max = s.func_77958_k();
            int left = max - s.func_77952_i();
            // Below a quarter of max the first code is used, below half the second, and otherwise
            // the third. For example, max 250 with 60 left gives 240 < 250, so the first code
            // applies.
            String c = left * 4 < max ? "\u00a7c" : left * 2 < max ? "\u00a7e" : "\u00a7a";
            e.toolTip.add("\u00a77" + GeneralExtras.tr("Haltbarkeit: ", "Durability: ") + c + left + "\u00a77/" + max);
        }
        if (s.func_77985_e()) {
            int total = 0;
            for (ItemStack o : e.entityPlayer.field_71071_by.field_70462_a) {
                if (o != null && o.func_77973_b() == s.func_77973_b() && o.func_77960_j() == s.func_77960_j()) total += o.field_77994_a;
            }
            // The sum includes the hovered stack when it sits in the main inventory. A lone
            // 16-stack therefore adds nothing, while two 16-stacks show 32.
            if (total > s.field_77994_a) {
                // The blocks suffix is added only for block items.
                e.toolTip.add("\u00a77" + GeneralExtras.tr("Im Inventar: ", "In inventory: ")
                        + "\u00a7f" + total + (((Object) s.func_77973_b()) instanceof ItemBlock ? " "
                        + GeneralExtras.tr("Blöcke", "blocks") : ""));
            }
        }
    }
}
