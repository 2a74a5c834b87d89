// Stand-in for Minecraft 1.8.9: net.minecraft.network.play.server.S0BPacketAnimation. Shell; its callers in this tree say what it holds.
package net.minecraft.network.play.server;

public class S0BPacketAnimation {
}
