/*
 * Adds two hooks at the end of class_634 handlers. method_49034 passes its class_8143 packet to
 * the Bedwars module's damage, and method_34083 passes the text of its class_5904 packet to
 * roundTitle. Both are skipped while no AscendClient exists or ReplaySession is active, so nothing
 * is forwarded during playback.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.replay.ReplaySession;

import net.minecraft.class_310;
import net.minecraft.class_5904;
import net.minecraft.class_634;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class) abstract class ClientTitleMixin {
  @Inject(method = "method_49034", at = @At("TAIL")) private void ascend$damage(final class_8143 packet, final CallbackInfo ci) {
    AscendClient client = AscendClient.get();
    if (client != null && !ReplaySession.active()) client.bedwars().damage(class_310.method_1551(), packet);
  }
  @Inject(method = "method_34083", at = @At("TAIL")) private void ascend$title(final class_5904 packet, final CallbackInfo ci) {
    AscendClient client = AscendClient.get();
    if (client != null && !ReplaySession.active()) client.roundTitle(packet.comp_2281().getString());
  }
}
