// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.gameevent.TickEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common.gameevent;

public class TickEvent {
    public static class ClientTickEvent {
    }
    public static class Phase {
    }
    public static class PlayerTickEvent {
    }
    public static class RenderTickEvent {
    }
    public static class ServerTickEvent {
    }
}
