// Stand-in for Minecraft 1.8.9's net.minecraft.entity.item.EntityItem: a dropped stack (metadata index 10), its age.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class EntityItem extends Entity {
    public float field_70290_d = (float) (Math.random() * Math.PI * 2.0D);

    public EntityItem(World world, double x, double y, double z) {
        super(world);
        func_70105_a(0.25F, 0.25F);
        func_70107_b(x, y, z);
        field_70177_z = (float) (Math.random() * 360.0D);
    }

    public EntityItem(World world, double x, double y, double z, ItemStack stack) {
        this(world, x, y, z);
        func_92058_a(stack);
    }

    @Override
    protected void func_70088_a() { func_70096_w().func_82709_a(10, 5); }

    public ItemStack func_92059_d() { return func_70096_w().func_82710_f(10); }
    public void func_92058_a(ItemStack stack) { func_70096_w().func_75692_b(10, stack); }
    public int func_174872_o() { return field_70173_aa; }
    /** Nothing delays pickup in the stand-in. */
    public void func_174868_q() { }
    public boolean func_174874_s() { return false; }
}
