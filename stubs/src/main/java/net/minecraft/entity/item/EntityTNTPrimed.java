// Stand-in for Minecraft 1.8.9's net.minecraft.entity.item.EntityTNTPrimed: lit TNT with its fuse.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityTNTPrimed extends Entity {
    public int field_70516_a = 80;

    public EntityTNTPrimed(World world) {
        super(world);
        func_70105_a(0.98F, 0.98F);
    }

    public EntityTNTPrimed(World world, double x, double y, double z, EntityLivingBase igniter) {
        this(world);
        func_70080_a(x, y, z, 0.0F, 0.0F);
    }

    @Override protected void func_70014_b(NBTTagCompound tag) { tag.func_74774_a("Fuse", (byte) field_70516_a); }
    @Override protected void func_70037_a(NBTTagCompound tag) { field_70516_a = tag.func_74771_c("Fuse"); }
}
