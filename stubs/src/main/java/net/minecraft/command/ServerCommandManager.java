// Stand-in for Minecraft 1.8.9: net.minecraft.command.ServerCommandManager. Shell; its callers in this tree say what it holds.
package net.minecraft.command;

public class ServerCommandManager {
}
