// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.player.PlayerUseItemEvent: a player uses an item over time (eating, drinking, drawing a bow).
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class PlayerUseItemEvent extends PlayerEvent {
    public ItemStack item;

    public PlayerUseItemEvent() {
    }

    public PlayerUseItemEvent(EntityPlayer player, ItemStack item) {
        super(player);
        this.item = item;
    }

    /** The use has finished. */
    public static class Finish extends PlayerUseItemEvent {
        public Finish() {
        }

        /**
         * Forge's Finish also takes a duration and a result stack; here neither exists.
         */
        public Finish(EntityPlayer player, ItemStack item) {
            super(player, item);
        }
    }
}
