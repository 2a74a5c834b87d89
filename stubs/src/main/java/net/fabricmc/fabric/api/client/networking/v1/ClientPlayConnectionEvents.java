// Stand-in for Fabric API's ClientPlayConnectionEvents: leaving a server or world.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Has only DISCONNECT; Fabric also offers INIT and JOIN.
 */
public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() { }

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
        callbacks -> (handler, client) -> { for (Disconnect c : callbacks) c.onPlayDisconnect(handler, client); });

    @FunctionalInterface
    public interface Disconnect { void onPlayDisconnect(class_634 handler, class_310 client); }
}
