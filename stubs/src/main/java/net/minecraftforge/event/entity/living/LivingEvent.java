// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.living.LivingEvent: base of the events about a living entity.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.event.entity.EntityEvent;

public class LivingEvent extends EntityEvent {
    /**
     * Forge declares entityLiving final, but here any listener can reassign it.
     */
    public EntityLivingBase entityLiving;

    public LivingEvent() {
    }

    public LivingEvent(EntityLivingBase entity) {
        super(entity);
        this.entityLiving = entity;
    }

    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent() {
        }

        public LivingJumpEvent(EntityLivingBase entity) {
            super(entity);
        }
    }
}
