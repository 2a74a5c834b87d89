// Stand-in for Fabric API's ClientTickEvents: the end of each client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

/**
 * Has only END_CLIENT_TICK; Fabric also offers START_CLIENT_TICK.
 */
public final class ClientTickEvents {
    private ClientTickEvents() { }

    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class,
        callbacks -> client -> { for (EndTick c : callbacks) c.onEndTick(client); });

    @FunctionalInterface
    public interface EndTick { void onEndTick(class_310 client); }
}
