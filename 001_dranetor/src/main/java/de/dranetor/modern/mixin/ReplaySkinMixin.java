/*
 * During replay playback, class_640.method_52810 returns before its body runs with
 * class_1068.method_4648 of the id from method_2966(). The resulting class_8685 therefore depends
 * only on that id.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.replay.ReplaySession;

import net.minecraft.class_1068;
import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_640.class) abstract class ReplaySkinMixin {
  @Inject(method = "method_52810", at = @At("HEAD"), cancellable = true)
  private void ascend$offlineSkin(final CallbackInfoReturnable<class_8685> ci) {
    if (ReplaySession.active()) ci.setReturnValue(class_1068.method_4648(((class_640) (Object) this).method_2966().id()));
  }
}
