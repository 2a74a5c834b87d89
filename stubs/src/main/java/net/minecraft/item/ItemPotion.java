// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemPotion: a potion whose effects are the stack's CustomPotionEffects.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagList;
import net.minecraft.potion.PotionEffect;

public class ItemPotion extends Item {
    public ItemPotion() {
        field_77777_bU = 1;
        field_77787_bX = true;
    }

    /** The custom effects stored on the stack; metadata-coded brews have none in the stand-in. */
    public List<PotionEffect> func_77832_l(ItemStack stack) {
        List<PotionEffect> effects = new ArrayList<>();
        // A null stack gives an empty list here, where Minecraft would fail on it.
        if (stack != null && stack.func_77942_o() && stack.func_77978_p().func_150297_b("CustomPotionEffects", 9)) {
            NBTTagList list = stack.func_77978_p().func_150295_c("CustomPotionEffects", 10);
            for (int i = 0; i < list.func_74745_c(); i++) effects.add(PotionEffect.func_82722_b(list.func_150305_b(i)));
        }
        return effects;
    }

    @Override public EnumAction func_77661_b(ItemStack stack) { return EnumAction.DRINK; }
    @Override public int func_77626_a(ItemStack stack) { return 32; }
}
