// Stand-in for Minecraft 1.8.9: net.minecraft.inventory.ContainerChest. Shell; its callers in this tree say what it holds.
package net.minecraft.inventory;

public class ContainerChest {
}
