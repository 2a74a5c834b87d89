// Stand-in for Fabric API's ClientReceiveMessageEvents: game messages the client receives (ALLOW_GAME stops at the first false).
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2561;

/**
 * Only ALLOW_GAME and GAME exist here; Fabric also has chat events, MODIFY_GAME and GAME_CANCELED.
 */
public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() { }

    public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(AllowGame.class,
        callbacks -> (message, overlay) -> {
            for (AllowGame c : callbacks) if (!c.allowReceiveGameMessage(message, overlay)) return false;
            return true;
        });
    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class,
        callbacks -> (message, overlay) -> { for (Game c : callbacks) c.onReceiveGameMessage(message, overlay); });

    @FunctionalInterface
    public interface AllowGame { boolean allowReceiveGameMessage(class_2561 message, boolean overlay); }

    @FunctionalInterface
    public interface Game { void onReceiveGameMessage(class_2561 message, boolean overlay); }
}
