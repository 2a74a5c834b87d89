// Stand-in for Minecraft 1.8.9's net.minecraft.command.ServerCommandManager: the integrated server's command registry.
package net.minecraft.command;

/**
 * Starts empty, unlike the game's, which registers the vanilla commands itself.
 */
public class ServerCommandManager extends CommandHandler {
}
