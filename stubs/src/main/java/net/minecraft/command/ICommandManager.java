// Stand-in for Minecraft 1.8.9's net.minecraft.command.ICommandManager: a server's command registry.
package net.minecraft.command;

public interface ICommandManager {
    int func_71556_a(ICommandSender sender, String rawCommand);
}
