// Stand-in for Minecraft 1.8.9's net.minecraft.entity.projectile.EntitySnowball: a plain thrown projectile.
package net.minecraft.entity.projectile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

/**
 * Impact only breaks it here; Minecraft's snowball also knocks back what it hits and hurts blazes.
 */
public class EntitySnowball extends EntityThrowable {
    public EntitySnowball(World world) { super(world); }
    public EntitySnowball(World world, EntityLivingBase thrower) { super(world, thrower); }
}
