// Stand-in for Forge 1.8.9: net.minecraftforge.event.world.BlockEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.event.world;

public class BlockEvent {
    public static class BreakEvent {
    }
    public static class PlaceEvent {
    }
}
