// Stand-in for Minecraft 1.8.9's net.minecraft.entity.monster.EntityIronGolem: an iron golem, a plain mob that remembers whether a player made it.
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

public class EntityIronGolem extends EntityLiving {
    private boolean playerCreated;

    public EntityIronGolem(World world) {
        super(world);
        func_70105_a(1.4F, 2.9F);
    }

    /**
     * This stub keeps the flag in memory only, while Minecraft's golem saves it.
     */
    public void func_70849_f(boolean created) { playerCreated = created; }
}
