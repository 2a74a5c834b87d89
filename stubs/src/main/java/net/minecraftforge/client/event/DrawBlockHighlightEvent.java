// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.DrawBlockHighlightEvent: the outline of the looked-at block is about to be drawn; cancelling skips it.
package net.minecraftforge.client.event;

import net.minecraft.util.MovingObjectPosition;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class DrawBlockHighlightEvent extends Event {
    public MovingObjectPosition target;
    public float partialTicks;

    public DrawBlockHighlightEvent() {
    }

    public DrawBlockHighlightEvent(MovingObjectPosition target, float partialTicks) {
        this.target = target;
        this.partialTicks = partialTicks;
    }
}
