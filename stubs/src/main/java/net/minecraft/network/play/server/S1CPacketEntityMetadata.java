// Stand-in for Minecraft 1.8.9: net.minecraft.network.play.server.S1CPacketEntityMetadata. Shell; its callers in this tree say what it holds.
package net.minecraft.network.play.server;

public class S1CPacketEntityMetadata {
}
