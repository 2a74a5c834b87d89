/*
 * Forwards key presses to the module registry from the head of class_309.method_1466, before the
 * original body runs and without cancelling it.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;

import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Leitet Tastendrücke vor der Vanilla-Verarbeitung an die Module weiter. */
@Mixin(class_309.class)
public abstract class KeyboardHandlerMixin {
  @Inject(method = "method_1466", at = @At("HEAD"))
  private void ascend$moduleKey(final long window, final int action, final class_11908 key,
                                final CallbackInfo callback) {
    class_310 mc = class_310.method_1551();
    AscendClient client = AscendClient.get();
    // Only GLFW_PRESS counts, so repeats and releases are ignored, and only for the window handle
    // of method_22683(). The boolean passed on is true only when field_1755 is null and field_1724
    // is not.
    if (client != null && action == GLFW.GLFW_PRESS && window == mc.method_22683().method_4490())
      client.registry().keyPressed(key.comp_4795(), mc.field_1755 == null && mc.field_1724 != null);
  }
}
