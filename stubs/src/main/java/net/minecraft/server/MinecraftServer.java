// Stand-in for Minecraft 1.8.9: net.minecraft.server.MinecraftServer. Shell; its callers in this tree say what it holds.
package net.minecraft.server;

public class MinecraftServer {
}
