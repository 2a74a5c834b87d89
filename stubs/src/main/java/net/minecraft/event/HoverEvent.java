// Stand-in for Minecraft 1.8.9's net.minecraft.event.HoverEvent: what hovering a chat text shows.
package net.minecraft.event;

import net.minecraft.util.IChatComponent;

public class HoverEvent {
    /**
     * Only SHOW_TEXT here; Minecraft also has item, entity and achievement hovers.
     */
    public enum Action { SHOW_TEXT }

    private final Action action;
    private final IChatComponent value;

    public HoverEvent(Action action, IChatComponent value) {
        this.action = action;
        this.value = value;
    }

    public Action func_150701_a() { return action; }
    public IChatComponent func_150702_b() { return value; }
}
