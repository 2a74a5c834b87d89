// Stand-in for Minecraft 1.8.9: net.minecraft.potion.Potion. Shell; its callers in this tree say what it holds.
package net.minecraft.potion;

public class Potion {
}
