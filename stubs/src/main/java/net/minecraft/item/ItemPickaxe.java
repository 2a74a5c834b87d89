// Stand-in for Minecraft 1.8.9: net.minecraft.item.ItemPickaxe. Shell; its callers in this tree say what it holds.
package net.minecraft.item;

public class ItemPickaxe {
}
