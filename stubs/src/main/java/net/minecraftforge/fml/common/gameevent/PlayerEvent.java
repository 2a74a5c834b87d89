// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.gameevent.PlayerEvent: FML's player events (log in/out, item pickup).
package net.minecraftforge.fml.common.gameevent;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Event;

public class PlayerEvent extends Event {
    /**
     * Forge declares player and pickedUp final, but both are plain fields here that can be
     * reassigned.
     */
    public EntityPlayer player;

    public PlayerEvent() {
    }

    public PlayerEvent(EntityPlayer player) {
        this.player = player;
    }

    public static class ItemPickupEvent extends PlayerEvent {
        public EntityItem pickedUp;

        public ItemPickupEvent() {
        }

        public ItemPickupEvent(EntityPlayer player, EntityItem pickedUp) {
            super(player);
            this.pickedUp = pickedUp;
        }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent() {
        }

        public PlayerLoggedInEvent(EntityPlayer player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent() {
        }

        public PlayerLoggedOutEvent(EntityPlayer player) {
            super(player);
        }
    }
}
