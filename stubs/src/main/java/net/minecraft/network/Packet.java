// Stand-in for Minecraft 1.8.9: net.minecraft.network.Packet. Shell; its callers in this tree say what it holds.
package net.minecraft.network;

public class Packet {
}
