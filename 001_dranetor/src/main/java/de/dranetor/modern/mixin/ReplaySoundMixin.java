/*
 * Blocks sounds in class_1144 on both paths: immediate playback through method_4873, which then
 * returns class_11518.field_60956, and delayed playback through method_4872, which is cancelled. A
 * sound is blocked when the replay mutes it or the utility component's filter accepts it.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.replay.ReplaySession;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1144.class) abstract class ReplaySoundMixin {
  /**
   * Muted only while a replay is active and its sound setting is off or it is seeking.
   */
  private static boolean ascend$muted() { return ReplaySession.active()
      && (!ReplaySession.current().sound() || ReplaySession.current().seeking()); }

  @Inject(method = "method_4873", at = @At("HEAD"), cancellable = true)
  private void ascend$play(final class_1113 sound, final CallbackInfoReturnable<class_1140.class_11518> ci) {
    // && binds tighter than ||, so the utility filter is consulted only when not muted, and only
    // when AscendClient and its utility exist.
    if (ascend$muted() || AscendClient.get() != null && AscendClient.get().utility() != null && AscendClient.get().utility().filter(sound))
      ci.setReturnValue(class_1140.class_11518.field_60956);
  }

  @Inject(method = "method_4872", at = @At("HEAD"), cancellable = true)
  private void ascend$delay(final class_1113 sound, final int delay, final CallbackInfo ci) {
    // This uses the same condition as the immediate path, so filtered sounds cannot get through as
    // delayed sounds.
    if (ascend$muted() || AscendClient.get() != null && AscendClient.get().utility() != null && AscendClient.get().utility().filter(sound)) ci.cancel();
  }
}
