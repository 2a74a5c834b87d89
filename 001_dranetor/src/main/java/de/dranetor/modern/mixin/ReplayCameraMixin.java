/*
 * During replay playback, rolls the camera about its Z axis by the studio's roll after
 * class_4184.method_19321 returns, on top of the orientation that method set.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.replay.ReplaySession;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class) abstract class ReplayCameraMixin {
  @Inject(method = "method_19321", at = @At("RETURN")) private void ascend$roll(
      final class_1937 level, final class_1297 entity, final boolean detached, final boolean mirrored,
      final float partial, final CallbackInfo ci) {
    // roll() is in degrees and is converted for rotateZ; for example, 90 becomes about 1.571
    // radians.
    if (ReplaySession.active())
      ((class_4184) (Object) this).method_23767().rotateZ((float) Math.toRadians(ReplaySession.current().studio.roll()));
  }
}
