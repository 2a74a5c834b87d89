// Stand-in for Minecraft 1.8.9's net.minecraft.entity.passive.EntityHorse: a horse, a plain mob with the default jump strength.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

public class EntityHorse extends EntityLiving {
    public EntityHorse(World world) { super(world); }

    public double func_110215_cj() { return 0.7D; }
}
