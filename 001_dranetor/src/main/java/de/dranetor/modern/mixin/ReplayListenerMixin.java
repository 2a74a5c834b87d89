/*
 * Cancels class_634.method_62151 at its head while ReplaySession reports an active replay, so none
 * of its body runs then. Outside playback the method is unchanged.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.replay.ReplaySession;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class) abstract class ReplayListenerMixin {
  /** Überspringt diesen Login-Schritt, solange eine Wiedergabe läuft. */
  @Inject(method = "method_62151", at = @At("HEAD"), cancellable = true)
  private void ascend$noReplayLogin(final CallbackInfo ci) { if (ReplaySession.active()) ci.cancel(); }
}
