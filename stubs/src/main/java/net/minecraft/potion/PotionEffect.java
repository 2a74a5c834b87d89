// Stand-in for Minecraft 1.8.9: net.minecraft.potion.PotionEffect. Shell; its callers in this tree say what it holds.
package net.minecraft.potion;

public class PotionEffect {
}
