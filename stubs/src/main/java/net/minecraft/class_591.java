// Stand-in for the current Minecraft's net.minecraft.class_591 (intermediary name): the player model and its parts.
package net.minecraft;

public class class_591 {
    public final class_630 field_3398 = new class_630(), field_3391 = new class_630(), field_3401 = new class_630(),
        field_27433 = new class_630(), field_3392 = new class_630(), field_3397 = new class_630();
}
