// Stand-in for Minecraft 1.8.9: net.minecraft.server.management.ItemInWorldManager. Shell; its callers in this tree say what it holds.
package net.minecraft.server.management;

public class ItemInWorldManager {
}
