// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.RenderWorldLastEvent: posted after the world was drawn.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderWorldLastEvent extends Event {
    public float partialTicks;

    public RenderWorldLastEvent() {
    }

    public RenderWorldLastEvent(float partialTicks) {
        this.partialTicks = partialTicks;
    }
}
