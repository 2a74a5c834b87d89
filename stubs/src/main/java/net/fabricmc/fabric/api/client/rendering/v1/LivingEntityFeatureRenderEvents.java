// Stand-in for Fabric API's LivingEntityFeatureRenderEvents: whether the default cape is drawn (stops at the first false).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_10055;

public final class LivingEntityFeatureRenderEvents {
    private LivingEntityFeatureRenderEvents() { }

    public static final Event<AllowCapeRender> ALLOW_CAPE_RENDER = EventFactory.createArrayBacked(AllowCapeRender.class,
        callbacks -> state -> {
            for (AllowCapeRender c : callbacks) if (!c.allowCapeRender(state)) return false;
            return true;
        });

    @FunctionalInterface
    public interface AllowCapeRender { boolean allowCapeRender(class_10055 state); }
}
