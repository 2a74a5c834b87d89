// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.living.LivingFallEvent: a living entity lands after a fall; cancelling drops the fall damage.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.fml.common.eventhandler.Cancelable;

@Cancelable
public class LivingFallEvent extends LivingEvent {
    public LivingFallEvent() {
    }

    /**
     * Unlike Forge's, carries no fall distance.
     */
    public LivingFallEvent(EntityLivingBase entity) {
        super(entity);
    }
}
