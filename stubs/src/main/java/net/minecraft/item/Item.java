// Stand-in for Minecraft 1.8.9: net.minecraft.item.Item. Shell; its callers in this tree say what it holds.
package net.minecraft.item;

public class Item {
}
