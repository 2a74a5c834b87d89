/*
 * When a class_746 finishes constructing while a replay is active, calls method_5826 on it with
 * the session's cameraId. Players created outside playback keep what the constructor set.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.replay.ReplaySession;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_746.class) abstract class ReplayLocalPlayerMixin {
  @Inject(method = "<init>", at = @At("TAIL")) private void ascend$cameraIdentity(final CallbackInfo ci) {
    if (ReplaySession.active()) ((class_746) (Object) this).method_5826(ReplaySession.current().cameraId());
  }
}
