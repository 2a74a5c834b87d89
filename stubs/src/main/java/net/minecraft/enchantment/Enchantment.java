// Stand-in for Minecraft 1.8.9: net.minecraft.enchantment.Enchantment. Shell; its callers in this tree say what it holds.
package net.minecraft.enchantment;

public class Enchantment {
}
