// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.player.ItemTooltipEvent: an item's tooltip lines are built; listeners may change them.
package net.minecraftforge.event.entity.player;

import java.util.List;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class ItemTooltipEvent extends PlayerEvent {
    public ItemStack itemStack;
    public List<String> toolTip;

    public ItemTooltipEvent() {
    }

    /**
     * Forge's also takes showAdvancedItemTooltips; this stub has none.
     */
    public ItemTooltipEvent(ItemStack itemStack, EntityPlayer player, List<String> toolTip) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }
}
