// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.RenderBlockOverlayEvent: a fire, water or in-block overlay is about to be drawn; cancelling skips it.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class RenderBlockOverlayEvent extends Event {
    public enum OverlayType {
        FIRE, BLOCK, WATER
    }

    public OverlayType overlayType;

    public RenderBlockOverlayEvent() {
    }

    public RenderBlockOverlayEvent(OverlayType overlayType) {
        this.overlayType = overlayType;
    }
}
