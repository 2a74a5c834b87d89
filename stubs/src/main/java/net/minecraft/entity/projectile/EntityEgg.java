// Stand-in for Minecraft 1.8.9's net.minecraft.entity.projectile.EntityEgg: a plain thrown projectile.
package net.minecraft.entity.projectile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

/**
 * Landing only breaks the egg here, whereas Minecraft's egg may also hatch chicks.
 */
public class EntityEgg extends EntityThrowable {
    public EntityEgg(World world) { super(world); }
    public EntityEgg(World world, EntityLivingBase thrower) { super(world, thrower); }
}
