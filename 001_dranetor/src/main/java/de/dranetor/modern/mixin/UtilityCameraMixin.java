/*
 * Two hooks into class_757 hand camera behaviour to the utility component. The value method_3196
 * returns is passed through its fov method, and method_3198 is skipped outright while the
 * nohurtcam flag is set. Both do nothing when the client or utility component is absent.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Configurable zoom FOV and no-hurt-cam toggle. */
@Mixin(class_757.class)
abstract class UtilityCameraMixin {

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void ascend$zoom(class_4184 camera, float tickDelta, boolean changingFov,
                             CallbackInfoReturnable<Float> cir) {
        AscendClient c = AscendClient.get();
        if (c == null || c.utility() == null) return;
        // The computed value is the input, so fov adjusts the game's result rather than replacing
        // it outright.
        cir.setReturnValue(c.utility().fov(cir.getReturnValue()));
    }

    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void ascend$steady(class_4587 poseStack, float pt, CallbackInfo ci) {
        AscendClient c = AscendClient.get();
        if (c != null && c.utility() != null && c.utility().flag("nohurtcam")) ci.cancel();
    }
}
