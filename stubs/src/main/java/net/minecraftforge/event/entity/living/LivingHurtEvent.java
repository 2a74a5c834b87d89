// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.living.LivingHurtEvent: a living entity is about to take damage; ammount can be changed, cancelling stops the damage.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.DamageSource;
import net.minecraftforge.fml.common.eventhandler.Cancelable;

@Cancelable
public class LivingHurtEvent extends LivingEvent {
    public DamageSource source;
    public float ammount;

    public LivingHurtEvent() {
    }

    public LivingHurtEvent(EntityLivingBase entity, DamageSource source, float ammount) {
        super(entity);
        this.source = source;
        this.ammount = ammount;
    }
}
