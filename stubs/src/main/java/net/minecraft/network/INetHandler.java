// Stand-in for Minecraft 1.8.9: net.minecraft.network.INetHandler. Shell; its callers in this tree say what it holds.
package net.minecraft.network;

public interface INetHandler {
}
