// Stand-in for Minecraft 1.8.9: net.minecraft.event.ClickEvent. Shell; its callers in this tree say what it holds.
package net.minecraft.event;

public class ClickEvent {
    public static class Action {
    }
}
