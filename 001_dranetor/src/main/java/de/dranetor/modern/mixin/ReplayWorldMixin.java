/*
 * Hooks class_638 so that local block changes reach the replay component, and two per-tick methods
 * stop while ReplaySession disallows ticking.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.replay.ReplaySession;

import java.util.function.BooleanSupplier;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Meldet erfolgreiche lokale Blockänderungen an die Aufnahme und hält Welt-Ticks bei Bedarf an. */
@Mixin(class_638.class) abstract class ReplayWorldMixin {
  @Inject(method = "method_30092", at = @At("RETURN")) private void ascend$block(
      final class_2338 pos, final class_2680 state, final int flags, final int recursion,
      final CallbackInfoReturnable<Boolean> ci) {
    AscendClient client = AscendClient.get();
    // getReturnValueZ is method_30092's boolean result. Only changes it reports as true are passed
    // on, with the position and new state.
    if (ci.getReturnValueZ() && client != null && client.replay() != null) client.replay().localBlock(pos, state);
  }

  @Inject(method = "method_8441", at = @At("HEAD"), cancellable = true)
  private void ascend$tick(final BooleanSupplier paused, final CallbackInfo ci) {
    // method_8441 and method_18116 are both cancelled at their head under the same tickAllowed
    // check, so they pause and resume together.
    if (!ReplaySession.tickAllowed()) ci.cancel();
  }

  @Inject(method = "method_18116", at = @At("HEAD"), cancellable = true)
  private void ascend$entities(final CallbackInfo ci) { if (!ReplaySession.tickAllowed()) ci.cancel(); }
}
