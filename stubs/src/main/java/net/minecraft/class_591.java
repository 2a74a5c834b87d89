// Stand-in for the current Minecraft's net.minecraft.class_591 (intermediary name): the player model and its parts; posing it from a
// render state (a mixin target) stands every part straight.
package net.minecraft;

public class class_591 {
    public final class_630 field_3398 = new class_630(), field_3391 = new class_630(), field_3401 = new class_630(),
        field_27433 = new class_630(), field_3392 = new class_630(), field_3397 = new class_630();

    /** Sets the pose for the state: every part straight (no animation here). */
    public void method_62110(class_10055 state) {
        // All parts zeroed; Minecraft turns the head and swings arms and legs.
        for (class_630 part : new class_630[] {field_3398, field_3391, field_3401, field_27433, field_3392, field_3397})
            part.field_3654 = part.field_3675 = part.field_3674 = 0;
    }
}
