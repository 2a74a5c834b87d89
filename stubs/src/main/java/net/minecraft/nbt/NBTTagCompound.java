// Stand-in for Minecraft 1.8.9: net.minecraft.nbt.NBTTagCompound. Shell; its callers in this tree say what it holds.
package net.minecraft.nbt;

public class NBTTagCompound {
}
