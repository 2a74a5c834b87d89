// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemArmor: an armour piece of a material and slot; leather keeps its dye colour in NBT.
package net.minecraft.item;

import net.minecraft.nbt.NBTTagCompound;

/**
 * A right click does not equip the piece here, unlike Minecraft's armour.
 */
public class ItemArmor extends Item {
    public final int field_77881_a;
    public final int field_77879_b;
    private final ArmorMaterial material;

    /** type 0 is the helmet, 1 the chestplate, 2 the leggings, 3 the boots. */
    public ItemArmor(ArmorMaterial material, int type) {
        this.material = material;
        this.field_77881_a = type;
        this.field_77879_b = material.reduction[type];
        setMaxDamage(new int[] {11, 16, 15, 13}[type] * material.durability);
    }

    public ArmorMaterial func_82812_d() { return material; }

    public void func_82813_b(ItemStack stack, int color) {
        if (material != ArmorMaterial.LEATHER) throw new UnsupportedOperationException("Can't dye non-leather!");
        if (!stack.func_77942_o()) stack.func_77982_d(new NBTTagCompound());
        NBTTagCompound display = stack.func_77978_p().func_74775_l("display");
        display.func_74768_a("color", color);
        stack.func_77978_p().func_74782_a("display", display);
    }

    @Override
    public int func_82790_a(ItemStack stack, int renderPass) {
        if (material != ArmorMaterial.LEATHER || renderPass > 0) return 0xFFFFFF;
        NBTTagCompound tag = stack.func_77978_p();
        return tag != null && tag.func_74775_l("display").func_150297_b("color", 3) ? tag.func_74775_l("display").func_74762_e("color") : 0xA06540;
    }

    public enum ArmorMaterial {
        /**
         * Minecraft's materials also carry enchantability; these do not.
         */
        LEATHER(5, 1, 3, 2, 1), CHAIN(15, 2, 5, 4, 1), IRON(15, 2, 6, 5, 2), GOLD(7, 2, 5, 3, 1), DIAMOND(33, 3, 8, 6, 3);

        final int durability;
        final int[] reduction;

        ArmorMaterial(int durability, int... reduction) {
            this.durability = durability;
            this.reduction = reduction;
        }
    }
}
