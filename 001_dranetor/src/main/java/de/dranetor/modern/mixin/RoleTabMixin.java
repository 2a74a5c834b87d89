/*
 * Runs after method_1918 of class_355 returns and swaps its text result for the version the roles
 * component builds from that text and the player's name.
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the role system decorate player names shown in the tab list. */
@Mixin(class_355.class)
abstract class RoleTabMixin {

    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void ascend$role(class_640 info, CallbackInfoReturnable<class_2561> result) {
        AscendClient client = AscendClient.get();
        // Without a client or roles component, the original return value is left untouched.
        if (client == null || client.roles() == null) return;
        result.setReturnValue(client.roles().decorate(info.method_2966().name(), result.getReturnValue()));
    }
}
