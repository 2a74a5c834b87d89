// Stand-in for Fabric API's LivingEntityFeatureRendererRegistrationCallback: adds feature renderers to entity renderers.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3887;

@FunctionalInterface
public interface LivingEntityFeatureRendererRegistrationCallback {
    Event<LivingEntityFeatureRendererRegistrationCallback> EVENT = EventFactory.createArrayBacked(LivingEntityFeatureRendererRegistrationCallback.class,
        callbacks -> (type, renderer, helper, context) -> {
            for (LivingEntityFeatureRendererRegistrationCallback c : callbacks) c.registerRenderers(type, renderer, helper, context);
        });

    /** entityType, entityRenderer and context are the game's; callers only test the renderer's type. */
    void registerRenderers(Object entityType, Object entityRenderer, RegistrationHelper registrationHelper, Object context);

    @FunctionalInterface
    interface RegistrationHelper {
        void register(class_3887<?, ?> featureRenderer);
    }
}
