// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.MouseEvent: one mouse event in game; cancelling drops it.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class MouseEvent extends Event {
    public int button;
    public boolean buttonstate;
    public int dwheel;

    public MouseEvent() {
    }

    public MouseEvent(int button, boolean buttonstate, int dwheel) {
        this.button = button;
        this.buttonstate = buttonstate;
        this.dwheel = dwheel;
    }
}
