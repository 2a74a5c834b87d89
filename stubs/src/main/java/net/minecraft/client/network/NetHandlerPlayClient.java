// Stand-in for Minecraft 1.8.9: net.minecraft.client.network.NetHandlerPlayClient. Shell; its callers in this tree say what it holds.
package net.minecraft.client.network;

public class NetHandlerPlayClient {
}
