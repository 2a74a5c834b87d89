// Stand-in for Minecraft 1.8.9: net.minecraft.block.material.MapColor. Shell; its callers in this tree say what it holds.
package net.minecraft.block.material;

public class MapColor {
}
