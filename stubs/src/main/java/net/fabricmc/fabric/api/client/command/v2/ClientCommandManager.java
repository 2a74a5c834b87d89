// Stand-in for Fabric API's ClientCommandManager: builders for client commands and the active dispatcher that runs them.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_2561;

public final class ClientCommandManager {
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandManager() { }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Null until activate() ran (the game does that on joining a world). */
    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() { return activeDispatcher; }

    /** Builds a fresh dispatcher and lets every registered callback add its commands to it. */
    public static CommandDispatcher<FabricClientCommandSource> activate() {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // Fabric API hands the callbacks the game's command registry access here, but this stub
        // passes null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        activeDispatcher = dispatcher;
        return dispatcher;
    }

    /**
     * Runs a typed command line (with or without its leading slash) through the active dispatcher as
     * the local player; a parse or run error goes into the chat HUD. False when no client command matched.
     */
    public static boolean execute(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        FabricClientCommandSource source = new FabricClientCommandSource() { };
        if (activeDispatcher == null) return false;
        try {
            activeDispatcher.execute(command, source);
            return true;
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage() + ": " + e.getInput().substring(0, Math.min(e.getCursor(), e.getInput().length())) + "<--[HIER]"));
            return false;
        }
    }
}
