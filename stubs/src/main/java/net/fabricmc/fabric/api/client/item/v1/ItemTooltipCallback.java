// Stand-in for Fabric API's ItemTooltipCallback: adds lines to an item's tooltip.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1799;
import net.minecraft.class_2561;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = EventFactory.createArrayBacked(ItemTooltipCallback.class,
        callbacks -> (stack, context, type, lines) -> { for (ItemTooltipCallback c : callbacks) c.getTooltip(stack, context, type, lines); });

    /** context and type are the game's tooltip context and kind; no caller reads them. */
    void getTooltip(class_1799 stack, Object context, Object type, List<class_2561> lines);
}
