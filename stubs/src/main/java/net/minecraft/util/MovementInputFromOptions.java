// Stand-in for Minecraft 1.8.9's net.minecraft.util.MovementInputFromOptions: the local player's movement input, read each tick from the key bindings.
package net.minecraft.util;

import net.minecraft.client.settings.GameSettings;

public class MovementInputFromOptions extends MovementInput {
    private final GameSettings gameSettings;

    public MovementInputFromOptions(GameSettings gameSettings) {
        this.gameSettings = gameSettings;
    }

    /** Forward/back and left/right from their keys, jump and sneak; sneaking slows to 0.3. */
    @Override
    public void func_78898_a() {
        GameSettings gs = gameSettings;
        field_78900_b = (gs.field_74351_w.func_151470_d() ? 1.0F : 0.0F) - (gs.field_74368_y.func_151470_d() ? 1.0F : 0.0F);
        field_78902_a = (gs.field_74370_x.func_151470_d() ? 1.0F : 0.0F) - (gs.field_74366_z.func_151470_d() ? 1.0F : 0.0F);
        field_78901_c = gs.field_74314_A.func_151470_d();
        field_78899_d = gs.field_74311_E.func_151470_d();
        if (field_78899_d) {
            field_78902_a *= 0.3F;
            field_78900_b *= 0.3F;
        }
    }
}
