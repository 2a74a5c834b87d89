// Stand-in for Minecraft 1.8.9: net.minecraft.entity.DataWatcher. Shell; its callers in this tree say what it holds.
package net.minecraft.entity;

public class DataWatcher {
    public static class WatchableObject {
    }
}
