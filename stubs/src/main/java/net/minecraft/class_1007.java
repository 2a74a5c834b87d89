// Stand-in for the current Minecraft's net.minecraft.class_1007 (intermediary name): the renderer of players (avatars), with its player
// model and its feature layers, which Fabric's registration callback fills when the renderer is made. A player is drawn by filling its render
// state from the entity (a mixin target), posing the model (a mixin target) and running the layers; nothing reaches a screen.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;

public class class_1007<T> implements class_3883<class_10055, class_591> {
    private final class_591 model = new class_591();
    private final List<class_3887<class_10055, class_591>> features = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public class_1007() {
        // Passes a null context, where Minecraft gives Fabric's callback the renderer factory
        // context.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(class_1299.field_6097, this,
            feature -> features.add((class_3887<class_10055, class_591>) feature), null);
    }

    @Override public class_591 model() { return model; }

    /** Fills the render state from the player: name tag, skin, position in its world. */
    public void method_62604(class_11890 entity, class_10055 state, float partial) {
        state.field_58171 = entity.method_5864();
        state.field_53337 = entity.method_5477();
        state.field_53333 = entity.method_5767();
        state.field_53528 = entity.method_5628();
        state.field_53328 = entity.field_6012 + partial;
        if (entity instanceof class_742 player) state.field_53520 = player.method_52814();
    }

    /** Draws one player: its state filled from it, then drawn. */
    public void render(class_11890 entity, float partial, class_4587 pose, class_11659 queue) {
        class_10055 state = new class_10055();
        method_62604(entity, state, partial);
        render(state, pose, queue);
    }

    /** Draws a player's render state (of the world, or one a screen made): the posed model, the default cape where allowed, then the layers. */
    public void render(class_10055 state, class_4587 pose, class_11659 queue) {
        model.method_62110(state);
        LivingEntityFeatureRenderEvents.ALLOW_CAPE_RENDER.invoker().allowCapeRender(state); // the default cape: nothing to draw here
        // Each layer gets one fixed light value and zeros for both floats, where Minecraft passes
        // values from the render state.
        for (class_3887<class_10055, class_591> feature : features) feature.method_4199(pose, queue, 15728880, state, 0, 0);
    }
}
