/*
 * Builds a HUD warning naming the resources the player can no longer pick up. lines() runs on each
 * request: with any empty main-inventory slot it returns nothing. Otherwise it checks each of four
 * resource items for a stack of that item still below its maximum size, and lists the ones without
 * such a stack. The HUD shows only while ON is on.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Warns when the player runs out of inventory room for each dropped resource — a
 * HUD hint instead of silently missing loot.
 */
public final class InventoryFull extends Module
{
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public InventoryFull()
    {
        super("invfull", "Inventar-voll-Warnung",
                "Warnt, wenn du keine Ressourcen mehr aufsammeln kannst", Category.HUD);
    }

    @Override
    public String icon()
    {
        return "hud";
    }

    @Override
    public void init()
    {
        bindEnabled(ON::get, ON::set);
        // The second supplier returns a fixed sample line naming gold and diamond, independent of
        // the inventory.
        addHud(new TextHud("invfull", "Inventar-voll-Warnung", 0.5f, 0.74f, InventoryFull::lines,
                () -> Collections.singletonList(text("Gold, " + GameplayModules.tr("Diamant", "Diamond"))),
                ON::on, () -> -1, () -> true, () -> true));
    }

    private static String text(String blocked)
    {
        return "§h" + GameplayModules.tr("Inventar voll", "Inventory full") + " §7– §f" + blocked + " §7"
                + GameplayModules.tr("wird nicht aufgesammelt", "can't be picked up");
    }

    private static List<String> lines()
    {
        EntityPlayer p =
                Minecraft.func_71410_x().field_71439_g;
        if (p == null) return Collections.emptyList();
        // Only the main inventory array is checked.
        ItemStack[] inv = p.field_71071_by.field_70462_a;
        for (ItemStack s : inv)  // any empty slot → room for anything
            if (s == null) return Collections.emptyList();
        // res and names are matched by index, so both must keep the same order.
        Item[] res =
                {Items.field_151042_j, Items.field_151043_k,
                        Items.field_151045_i,
                        Items.field_151166_bC};
        String[] names = Lang.english()
                ? new String[] {"Iron", "Gold", "Diamond", "Emerald"}
                : new String[] {"Eisen", "Gold", "Diamant", "Smaragd"};
        List<String> blocked = new ArrayList<String>();
        for (int r = 0; r < res.length; r++)
        {
            boolean room = false;
            // Every slot is non-null here, since the loop above returns on the first empty slot.
            for (ItemStack s : inv)
                if (s.func_77973_b() == res[r] && s.field_77994_a < s.func_77976_d())
                {
                    room = true;
                    break;
                }
            if (!room) blocked.add(names[r]);
        }
        // Example: a full inventory with an iron stack of 40 (maximum 64) and no other partial
        // resource stacks gives "Inventory full – Gold, Diamond, Emerald can't be picked up".
        return blocked.isEmpty() ? Collections.<String>emptyList()
                : Collections.singletonList(text(String.join(", ", blocked)));
    }
}
