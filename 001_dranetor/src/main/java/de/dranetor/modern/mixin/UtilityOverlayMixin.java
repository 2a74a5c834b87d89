/*
 * Three hooks at the start of class_329 methods let the utility component suppress or replace
 * parts of the drawing done there. Each does nothing unless the client and utility component exist
 * and the matching flag is set.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;

import net.minecraft.class_2960;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Crosshair style and overlay toggles. */
@Mixin(class_329.class)
abstract class UtilityOverlayMixin {

    @Inject(method = "method_1736", at = @At("HEAD"), cancellable = true)
    private void ascend$crosshair(class_332 context, class_9779 tick, CallbackInfo ci) {
        AscendClient c = AscendClient.get();
        if (c == null || c.utility() == null || !c.utility().flag("crosshair")) return;
        // Custom drawing happens first, then cancelling stops the original method, so the default
        // crosshair is not drawn over it.
        c.utility().crosshair(context);
        ci.cancel();
    }

    @Inject(method = "method_1746", at = @At("HEAD"), cancellable = true)
    private void ascend$portal(class_332 context, float nauseaStrength, CallbackInfo ci) {
        AscendClient c = AscendClient.get();
        if (c != null && c.utility() != null && c.utility().flag("noportaloverlay")) ci.cancel();
    }

    @Inject(method = "method_31977", at = @At("HEAD"), cancellable = true)
    private void ascend$pumpkin(class_332 context, class_2960 texture,
                                float opacity, CallbackInfo ci) {
        AscendClient c = AscendClient.get();
        // Only textures whose path contains pumpkin are dropped; any other texture reaching
        // method_31977 still draws even with nopumpkin set.
        if (c != null && c.utility() != null && c.utility().flag("nopumpkin")
                && texture.method_12832().contains("pumpkin")) ci.cancel();
    }
}
