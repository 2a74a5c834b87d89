/*
 * After class_2600.method_11074 returns, hands the packet and its listener to the replay
 * component. It then passes the packet to the utility component when mc.method_18854() is true and
 * the listener is mc.method_1562().
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;

import net.minecraft.class_11980;
import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_2600;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2600.class) abstract class ReplayPacketMixin {
  @Inject(method = "method_11074", at = @At("RETURN")) private static void ascend$record(
      final class_2596<?> packet, final class_2547 listener, final class_11980 processor,
      final CallbackInfo ci) {
    // When client or replay() is null the hook returns early, so the utility call is skipped as
    // well, even if utility() exists.
    AscendClient client = AscendClient.get(); if (client == null || client.replay() == null) return;
    client.replay().received(packet, listener);
    class_310 mc = class_310.method_1551();
    if (client.utility() != null && mc.method_18854() && listener == mc.method_1562())
      client.utility().packet(packet);
  }
}
