// Stand-in for Minecraft 1.8.9: net.minecraft.entity.passive.EntityChicken. Shell; its callers in this tree say what it holds.
package net.minecraft.entity.passive;

public class EntityChicken {
}
