// Stand-in for Minecraft 1.8.9's net.minecraft.entity.projectile.EntityArrow: an arrow that starts at the shooter's eyes, moving along its look.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IProjectile;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public class EntityArrow extends Entity implements IProjectile {
    public Entity field_70250_c;

    public EntityArrow(World world) {
        super(world);
        func_70105_a(0.5F, 0.5F);
    }

    public EntityArrow(World world, EntityLivingBase shooter, float velocity) {
        this(world);
        this.field_70250_c = shooter;
        func_70012_b(shooter.field_70165_t, shooter.field_70163_u + shooter.func_70047_e(), shooter.field_70161_v, shooter.field_70177_z, shooter.field_70125_A);
        Vec3 look = shooter.func_70040_Z();
        // The speed here is three times velocity, with no spread; Minecraft's arrow flies at 1.5
        // times it with a small random spread.
        field_70159_w = look.field_72450_a * velocity * 3.0F;
        field_70181_x = look.field_72448_b * velocity * 3.0F;
        field_70179_y = look.field_72449_c * velocity * 3.0F;
    }
}
