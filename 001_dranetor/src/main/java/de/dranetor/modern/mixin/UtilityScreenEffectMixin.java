/*
 * Cancels three static methods of class_4603 at their start, each guarded by its own utility flag,
 * so that with a flag set the matching overlay draw never runs. All three share one helper that
 * reads the flag from the current client.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;

import net.minecraft.class_1058;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Toggles for the first-person screen overlays — water, fire and in-block
 * textures (the pumpkin overlay is caught in the HUD overlay pass).
 */
@Mixin(class_4603.class)
abstract class UtilityScreenEffectMixin {

    /**
     * Returns false when there is no client or no utility component, so every hook lets the
     * original draw proceed in that case.
     */
    private static boolean ascend$flag(String f) {
        AscendClient c = AscendClient.get();
        return c != null && c.utility() != null && c.utility().flag(f);
    }

    /**
     * The handlers are static because the target methods are static, and a Mixin injector must
     * match its target in this.
     */
    @Inject(method = "method_23069", at = @At("HEAD"), cancellable = true)
    private static void ascend$water(class_310 mc, class_4587 poseStack,
                                     class_4597 buffers,
                                     CallbackInfo ci) {
        if (ascend$flag("nowateroverlay")) ci.cancel();
    }

    @Inject(method = "method_23070", at = @At("HEAD"), cancellable = true)
    private static void ascend$fire(class_4587 poseStack,
                                    class_4597 buffers,
                                    class_1058 sprite, CallbackInfo ci) {
        if (ascend$flag("nofireoverlay")) ci.cancel();
    }

    @Inject(method = "method_23068", at = @At("HEAD"), cancellable = true)
    private static void ascend$blocks(class_1058 sprite, class_4587 poseStack,
                                      class_4597 buffers,
                                      CallbackInfo ci) {
        if (ascend$flag("noblockoverlay")) ci.cancel();
    }
}
