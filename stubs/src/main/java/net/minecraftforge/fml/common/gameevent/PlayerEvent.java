// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.gameevent.PlayerEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common.gameevent;

public class PlayerEvent {
    public static class ItemPickupEvent {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
}
