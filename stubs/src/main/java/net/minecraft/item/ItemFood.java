// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemFood: food with its hunger and saturation values.
package net.minecraft.item;

public class ItemFood extends Item {
    private final int healAmount;
    private final float saturation;

    public ItemFood(int healAmount, float saturation) {
        this.healAmount = healAmount;
        this.saturation = saturation;
    }

    public int func_150905_g(ItemStack stack) { return healAmount; }
    public float func_150906_h(ItemStack stack) { return saturation; }

    @Override public EnumAction func_77661_b(ItemStack stack) { return EnumAction.EAT; }
    @Override public int func_77626_a(ItemStack stack) { return 32; }
}
