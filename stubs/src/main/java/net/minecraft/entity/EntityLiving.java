// Stand-in for Minecraft 1.8.9's net.minecraft.entity.EntityLiving: a mob with an attack target and a navigator; no AI runs.
package net.minecraft.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.pathfinding.PathNavigate;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;

public abstract class EntityLiving extends EntityLivingBase {
    private final PathNavigate navigator = new PathNavigate();
    private EntityLivingBase attackTarget;
    private boolean noAI;

    public EntityLiving(World world) { super(world); }

    public PathNavigate func_70661_as() { return navigator; }
    /** Sets the attack target and tells Forge. */
    public void func_70624_b(EntityLivingBase target) {
        attackTarget = target;
        MinecraftForge.EVENT_BUS.post(new LivingSetAttackTargetEvent(this, target));
    }

    /** A mob without AI stays where it is. */
    @Override
    public void func_70636_d() {
        if (!noAI) super.func_70636_d();
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        // Only NoAI is saved here; the game also saves equipment, drop chances, persistence and
        // leash.
        tag.func_74757_a("NoAI", noAI);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        noAI = tag.func_74767_n("NoAI");
    }
}
