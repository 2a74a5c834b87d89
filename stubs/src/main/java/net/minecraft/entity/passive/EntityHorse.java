// Stand-in for Minecraft 1.8.9's net.minecraft.entity.passive.EntityHorse: a horse, a plain mob with the default speed and jump strength.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.world.World;

public class EntityHorse extends EntityLiving {
    public EntityHorse(World world) {
        super(world);
        func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.225D);
    }

    /**
     * This is fixed in the stub, while Minecraft's horse reads its jump-strength attribute.
     */
    public double func_110215_cj() { return 0.7D; }
}
