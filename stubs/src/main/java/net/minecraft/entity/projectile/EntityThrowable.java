// Stand-in for Minecraft 1.8.9's net.minecraft.entity.projectile.EntityThrowable: a thrown item that starts at the thrower's eyes, moving along its look.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IProjectile;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public abstract class EntityThrowable extends Entity implements IProjectile {
    private EntityLivingBase thrower;

    public EntityThrowable(World world) {
        super(world);
        func_70105_a(0.25F, 0.25F);
    }

    public EntityThrowable(World world, EntityLivingBase thrower) {
        this(world);
        this.thrower = thrower;
        func_70012_b(thrower.field_70165_t, thrower.field_70163_u + thrower.func_70047_e(), thrower.field_70161_v, thrower.field_70177_z, thrower.field_70125_A);
        Vec3 look = thrower.func_70040_Z();
        field_70159_w = look.field_72450_a * 1.5D;
        field_70181_x = look.field_72448_b * 1.5D;
        field_70179_y = look.field_72449_c * 1.5D;
    }

    public EntityLivingBase func_85052_h() { return thrower; }
}
