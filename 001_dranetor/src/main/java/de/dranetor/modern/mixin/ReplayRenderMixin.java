/*
 * Calls the replay studio's afterRender each time class_757.method_3192 returns during active
 * playback, after that method's own work. Without an active replay, nothing happens.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.replay.ReplaySession;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class) abstract class ReplayRenderMixin {
  @Inject(method = "method_3192", at = @At("RETURN")) private void ascend$video(
      final class_9779 deltas, final boolean advance, final CallbackInfo ci) {
    if (ReplaySession.active()) ReplaySession.current().studio.afterRender();
  }
}
