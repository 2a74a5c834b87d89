// Stand-in for Minecraft 1.8.9: net.minecraft.network.play.client.C14PacketTabComplete. Shell; its callers in this tree say what it holds.
package net.minecraft.network.play.client;

public class C14PacketTabComplete {
}
