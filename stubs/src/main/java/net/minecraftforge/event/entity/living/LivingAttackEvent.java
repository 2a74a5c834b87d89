// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.living.LivingAttackEvent: a living entity is attacked; cancelling stops the attack.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.DamageSource;
import net.minecraftforge.fml.common.eventhandler.Cancelable;

@Cancelable
public class LivingAttackEvent extends LivingEvent {
    public DamageSource source;

    public LivingAttackEvent() {
    }

    /**
     * Forge's constructor also takes the attack ammount; this stub has none.
     */
    public LivingAttackEvent(EntityLivingBase entity, DamageSource source) {
        super(entity);
        this.source = source;
    }
}
