// Stand-in for Minecraft 1.8.9: net.minecraft.client.multiplayer.ServerAddress. Shell; its callers in this tree say what it holds.
package net.minecraft.client.multiplayer;

public class ServerAddress {
}
