// Stand-in for Minecraft 1.8.9: net.minecraft.block.material.Material. Shell; its callers in this tree say what it holds.
package net.minecraft.block.material;

public class Material {
}
