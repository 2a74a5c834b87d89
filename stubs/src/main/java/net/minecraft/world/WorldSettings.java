// Stand-in for Minecraft 1.8.9: net.minecraft.world.WorldSettings. Shell; its callers in this tree say what it holds.
package net.minecraft.world;

public class WorldSettings {
    public static class GameType {
    }
}
