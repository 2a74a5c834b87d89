// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.player.PlayerEvent: base of the events about a player.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    public EntityPlayer entityPlayer;

    public PlayerEvent() {
    }

    public PlayerEvent(EntityPlayer player) {
        super(player);
        this.entityPlayer = player;
    }
}
