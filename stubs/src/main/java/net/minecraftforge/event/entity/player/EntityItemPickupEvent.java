// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.player.EntityItemPickupEvent: a player is about to pick up an item entity; cancelling stops the pickup.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Cancelable;

@Cancelable
public class EntityItemPickupEvent extends PlayerEvent {
    public EntityItem item;

    public EntityItemPickupEvent() {
    }

    public EntityItemPickupEvent(EntityPlayer player, EntityItem item) {
        super(player);
        this.item = item;
    }
}
