// Stand-in for Forge 1.8.9: net.minecraftforge.common.ForgeChunkManager. Shell; its callers in this tree say what it holds.
package net.minecraftforge.common;

public class ForgeChunkManager {
    public static class Ticket {
    }
    public static class Type {
    }
}
