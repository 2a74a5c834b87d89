// Stand-in for Minecraft 1.8.9: net.minecraft.block.properties.IProperty. Shell; its callers in this tree say what it holds.
package net.minecraft.block.properties;

public interface IProperty {
}
