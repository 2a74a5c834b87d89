// Stand-in for Minecraft 1.8.9: net.minecraft.entity.item.EntityItem. Shell; its callers in this tree say what it holds.
package net.minecraft.entity.item;

public class EntityItem {
}
