// Stand-in for Fabric API's WorldRenderEvents: end of the world state extraction and after the entities are drawn.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
    private WorldRenderEvents() { }

    public static final Event<EndExtraction> END_EXTRACTION = EventFactory.createArrayBacked(EndExtraction.class,
        callbacks -> context -> { for (EndExtraction c : callbacks) c.endExtraction(context); });
    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class,
        callbacks -> context -> { for (AfterEntities c : callbacks) c.afterEntities(context); });

    @FunctionalInterface
    public interface EndExtraction { void endExtraction(WorldRenderContext context); }

    @FunctionalInterface
    public interface AfterEntities { void afterEntities(WorldRenderContext context); }
}
