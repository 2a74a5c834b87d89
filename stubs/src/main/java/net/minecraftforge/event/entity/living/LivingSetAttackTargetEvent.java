// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent: a living entity picked a new attack target.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLivingBase;

public class LivingSetAttackTargetEvent extends LivingEvent {
    public EntityLivingBase target;

    public LivingSetAttackTargetEvent() {
    }

    public LivingSetAttackTargetEvent(EntityLivingBase entity, EntityLivingBase target) {
        super(entity);
        this.target = target;
    }
}
