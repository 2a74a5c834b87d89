// Stand-in for Minecraft 1.8.9: net.minecraft.nbt.NBTSizeTracker. Shell; its callers in this tree say what it holds.
package net.minecraft.nbt;

public class NBTSizeTracker {
}
