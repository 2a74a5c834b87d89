// Stand-in for Minecraft 1.8.9: net.minecraft.util.ResourceLocation. Shell; its callers in this tree say what it holds.
package net.minecraft.util;

public class ResourceLocation {
}
