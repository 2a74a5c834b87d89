// Stand-in for Minecraft 1.8.9's net.minecraft.entity.projectile.EntityLargeFireball: a ghast fireball; its impact does nothing in the stand-in.
package net.minecraft.entity.projectile;

import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;

public class EntityLargeFireball extends EntityFireball {
    public EntityLargeFireball(World world) { super(world); }

    /**
     * Minecraft's ghast fireball explodes here instead and also hurts an entity it strikes.
     */
    @Override protected void func_70227_a(MovingObjectPosition hit) { }
}
