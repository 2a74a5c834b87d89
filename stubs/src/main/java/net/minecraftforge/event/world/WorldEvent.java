// Stand-in for Forge 1.8.9: net.minecraftforge.event.world.WorldEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.event.world;

public class WorldEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
