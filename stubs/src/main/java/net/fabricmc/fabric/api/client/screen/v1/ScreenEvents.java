// Stand-in for Fabric API's ScreenEvents: after a screen's init (all screens) and after each render (per screen).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    private ScreenEvents() { }

    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
        callbacks -> (client, screen, width, height) -> { for (AfterInit c : callbacks) c.afterInit(client, screen, width, height); });

    /**
     * A null screen gets an event of its own here, whereas Fabric API throws.
     */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AfterRender.class,
            callbacks -> (current, context, mouseX, mouseY, delta) -> { for (AfterRender c : callbacks) c.afterRender(current, context, mouseX, mouseY, delta); }));
    }

    @FunctionalInterface
    public interface AfterInit { void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight); }

    @FunctionalInterface
    public interface AfterRender { void afterRender(class_437 screen, class_332 context, int mouseX, int mouseY, float tickDelta); }
}
