// Stand-in for Fabric API's ClientCommandRegistrationCallback: mods add their client commands to the dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(ClientCommandRegistrationCallback.class,
        callbacks -> (dispatcher, registryAccess) -> { for (ClientCommandRegistrationCallback c : callbacks) c.register(dispatcher, registryAccess); });

    /** registryAccess is the game's registry access; no caller reads it. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
