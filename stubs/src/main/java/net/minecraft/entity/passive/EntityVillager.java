// Stand-in for Minecraft 1.8.9's net.minecraft.entity.passive.EntityVillager: a villager, a plain mob.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

public class EntityVillager extends EntityLiving {
    /**
     * The profession is ignored.
     */
    public EntityVillager(World world, int profession) {
        super(world);
    }
}
