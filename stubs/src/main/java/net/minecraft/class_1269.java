// Stand-in for the current Minecraft's net.minecraft.class_1269 (intermediary name): the result of an interaction, plain.
package net.minecraft;

public class class_1269 {
    public static final class_1269 field_5811 = new class_1269();
}
