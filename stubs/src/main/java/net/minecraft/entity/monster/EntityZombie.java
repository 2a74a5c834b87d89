// Stand-in for Minecraft 1.8.9's net.minecraft.entity.monster.EntityZombie: a zombie, a plain mob.
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

public class EntityZombie extends EntityLiving {
    public EntityZombie(World world) { super(world); }
}
