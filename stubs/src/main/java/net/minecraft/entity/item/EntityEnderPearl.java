// Stand-in for Minecraft 1.8.9's net.minecraft.entity.item.EntityEnderPearl: a plain thrown projectile.
package net.minecraft.entity.item;

import net.minecraft.entity.projectile.EntityThrowable;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class EntityEnderPearl extends EntityThrowable {
    public EntityEnderPearl(World world) { super(world); }
    public EntityEnderPearl(World world, EntityLivingBase thrower) { super(world, thrower); }
}
