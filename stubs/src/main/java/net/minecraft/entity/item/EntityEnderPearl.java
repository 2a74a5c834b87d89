// Stand-in for Minecraft 1.8.9: net.minecraft.entity.item.EntityEnderPearl. Shell; its callers in this tree say what it holds.
package net.minecraft.entity.item;

public class EntityEnderPearl {
}
