// Stand-in for Minecraft 1.8.9's net.minecraft.entity.projectile.EntityFireball: a fireball with its shooter and acceleration; what it does on impact is the subclass's.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;

public abstract class EntityFireball extends Entity {
    public EntityLivingBase field_70235_a;
    public double field_70232_b, field_70233_c, field_70230_d;

    public EntityFireball(World world) {
        super(world);
        func_70105_a(1.0F, 1.0F);
    }

    protected abstract void func_70227_a(MovingObjectPosition hit);

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        tag.func_74780_a("AccelX", field_70232_b);
        tag.func_74780_a("AccelY", field_70233_c);
        tag.func_74780_a("AccelZ", field_70230_d);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        field_70232_b = tag.func_74769_h("AccelX");
        field_70233_c = tag.func_74769_h("AccelY");
        field_70230_d = tag.func_74769_h("AccelZ");
    }
}
