// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.gameevent.InputEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common.gameevent;

public class InputEvent {
    public static class KeyInputEvent {
    }
    public static class MouseInputEvent {
    }
}
