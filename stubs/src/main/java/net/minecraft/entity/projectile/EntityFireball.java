// Stand-in for Minecraft 1.8.9's net.minecraft.entity.projectile.EntityFireball: a fireball with its shooter and acceleration; it flies until it hits,
// and what it does then is the subclass's.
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

    /** One tick of flight: what it meets on its way (not its shooter) is hit, else it flies on, driven by its acceleration and slowed. */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // The shooter is never hit here; Minecraft lets a fireball hit its shooter after 25 ticks
        // in the air.
        MovingObjectPosition hit = EntityThrowable.flight(this, field_70235_a);
        if (hit != null) {
            func_70227_a(hit);
            return;
        }
        func_70107_b(field_70165_t + field_70159_w, field_70163_u + field_70181_x, field_70161_v + field_70179_y);
        // There is no water slowdown here; Minecraft slows fireballs by 0.8 instead of 0.95 in
        // water.
        field_70159_w = (field_70159_w + field_70232_b) * 0.95D;
        field_70181_x = (field_70181_x + field_70233_c) * 0.95D;
        field_70179_y = (field_70179_y + field_70230_d) * 0.95D;
    }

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
