// Stand-in for Minecraft 1.8.9's net.minecraft.entity.projectile.EntityFishHook: a fishing bobber and the player holding the rod.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

/**
 * There is no tick here, so unlike Minecraft's bobber it never flies, floats or catches.
 */
public class EntityFishHook extends Entity {
    public EntityPlayer field_146042_b;

    public EntityFishHook(World world) {
        super(world);
        func_70105_a(0.25F, 0.25F);
    }
}
