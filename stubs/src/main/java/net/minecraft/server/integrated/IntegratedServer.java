// Stand-in for Minecraft 1.8.9: net.minecraft.server.integrated.IntegratedServer. Shell; its callers in this tree say what it holds.
package net.minecraft.server.integrated;

public class IntegratedServer {
}
