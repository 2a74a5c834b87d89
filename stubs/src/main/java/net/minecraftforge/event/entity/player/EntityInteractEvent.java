// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.player.EntityInteractEvent: a player right-clicks an entity; cancelling stops the interaction.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Cancelable;

@Cancelable
public class EntityInteractEvent extends PlayerEvent {
    public Entity target;

    public EntityInteractEvent() {
    }

    public EntityInteractEvent(EntityPlayer player, Entity target) {
        super(player);
        this.target = target;
    }
}
