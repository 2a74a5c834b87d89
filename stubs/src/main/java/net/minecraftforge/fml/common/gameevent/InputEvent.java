// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.gameevent.InputEvent: posted after a key or mouse input was handled in game.
package net.minecraftforge.fml.common.gameevent;

import net.minecraftforge.fml.common.eventhandler.Event;

public class InputEvent extends Event {
    public static class KeyInputEvent extends InputEvent {
    }

    public static class MouseInputEvent extends InputEvent {
    }
}
