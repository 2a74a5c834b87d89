/*
 * Blends emote angles into six model parts after class_591.method_62110 has set the normal pose.
 * It uses the Emotes.PLAYBACK data that the avatar renderer hook stored in the render state.
 */
package de.dranetor.modern.mixin;

import de.dranetor.client.module.general.EmoteAnimation;
import de.dranetor.modern.cosmetic.Emotes;

import net.minecraft.class_10055;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Überblendet die Pose des Spielermodells mit dem aktuell abgespielten Emote. */
@Mixin(class_591.class) abstract class PlayerModelMixin {
  @Inject(method = "method_62110", at = @At("TAIL")) private void ascend$emote(final class_10055 state, final CallbackInfo ci) {
    Emotes.Playback playback = state.getData(Emotes.PLAYBACK); if (playback == null) return;
    // A weight of 0 or less leaves the pose untouched and renderedPoses unchanged.
    final float weight = EmoteAnimation.weight(playback.clip(), playback.time(), playback.reducedMotion()); if (weight <= 0f) return;
    // The 18 values are three angles for each of six parts. parts[i] reads pose[i*3] to
    // pose[i*3+2], so the array order below must match what EmoteAnimation.sample writes.
    final float[] pose = new float[18]; EmoteAnimation.sample(playback.clip(), playback.time(), playback.reducedMotion(), pose);
    class_591 model = (class_591) (Object) this;
    class_630[] parts = {model.field_3398, model.field_3391, model.field_3401, model.field_27433, model.field_3392, model.field_3397};
    // Each angle is a linear blend: with weight 0.25, current 0.4 and target 1.2, the result is
    // 0.4 × 0.75 + 1.2 × 0.25 = 0.6.
    for (int i = 0; i < parts.length; i++) { class_630 p = parts[i]; p.field_3654 = p.field_3654 * (1 - weight) + pose[i * 3] * weight; p.field_3675 = p.field_3675 * (1 - weight) + pose[i * 3 + 1] * weight; p.field_3674 = p.field_3674 * (1 - weight) + pose[i * 3 + 2] * weight; }
    Emotes.renderedPoses++;
  }
}
