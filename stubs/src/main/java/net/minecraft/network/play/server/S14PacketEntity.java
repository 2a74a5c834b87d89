// Stand-in for Minecraft 1.8.9: net.minecraft.network.play.server.S14PacketEntity. Shell; its callers in this tree say what it holds.
package net.minecraft.network.play.server;

public class S14PacketEntity {
}
