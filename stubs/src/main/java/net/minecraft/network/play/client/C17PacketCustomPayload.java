// Stand-in for Minecraft 1.8.9: net.minecraft.network.play.client.C17PacketCustomPayload. Shell; its callers in this tree say what it holds.
package net.minecraft.network.play.client;

public class C17PacketCustomPayload {
}
