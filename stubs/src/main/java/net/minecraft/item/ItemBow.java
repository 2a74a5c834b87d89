// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemBow: a bow, drawn by holding use.
package net.minecraft.item;

public class ItemBow extends Item {
    public ItemBow() { setMaxDamage(384); }

    @Override public EnumAction func_77661_b(ItemStack stack) { return EnumAction.BOW; }
    @Override public int func_77626_a(ItemStack stack) { return 72000; }
}
