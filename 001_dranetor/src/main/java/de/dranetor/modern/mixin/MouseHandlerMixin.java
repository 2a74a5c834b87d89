/*
 * Counts mouse presses at the head of class_312.method_1601 and also forwards left-button presses
 * to the Bedwars module.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;

import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Zählt nur Press-Ereignisse im Spiel, ohne offenen Screen. */
@Mixin(class_312.class) public abstract class MouseHandlerMixin {
  @Inject(method = "method_1601", at = @At("HEAD")) private void ascend$countPress(
      final long window, final class_11910 button, final int action, final CallbackInfo ci) {
    class_310 client = class_310.method_1551();
    AscendClient ascend = AscendClient.get();
    // Releases, events from other window handles, and presses while field_1724 is null or
    // field_1755 is set are dropped entirely. The keyboard hook, by contrast, still forwards these
    // with a false flag.
    if (ascend != null && action == GLFW.GLFW_PRESS && window == client.method_22683().method_4490()
        && client.field_1724 != null && client.field_1755 == null) {
      ascend.clicks().press(button.comp_4801());
      if (button.comp_4801() == GLFW.GLFW_MOUSE_BUTTON_LEFT) ascend.bedwars().click(client);
    }
  }
}
