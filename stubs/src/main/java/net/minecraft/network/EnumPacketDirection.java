// Stand-in for Minecraft 1.8.9: net.minecraft.network.EnumPacketDirection. Shell; its callers in this tree say what it holds.
package net.minecraft.network;

public enum EnumPacketDirection {
}
