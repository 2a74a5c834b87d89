// Stand-in for Minecraft 1.8.9's net.minecraft.item.EnumAction: what holding use on an item does.
package net.minecraft.item;

public enum EnumAction {
    NONE, EAT, DRINK, BLOCK, BOW
}
