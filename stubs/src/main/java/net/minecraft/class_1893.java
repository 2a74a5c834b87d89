// Stand-in for the current Minecraft's net.minecraft.class_1893 (intermediary name): enchantment keys the callers name.
package net.minecraft;

public final class class_1893 {
    public static final class_5321<Object> field_9121 = class_5321.of("enchantment", "knockback");

    private class_1893() { }
}
