// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.GuiOpenEvent: a screen is about to open (null closes); gui can be replaced, cancelling keeps the current one.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class GuiOpenEvent extends Event {
    public GuiScreen gui;

    public GuiOpenEvent() {
    }

    public GuiOpenEvent(GuiScreen gui) {
        this.gui = gui;
    }
}
