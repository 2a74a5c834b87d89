// Stand-in for the current Minecraft's net.minecraft.class_1294 (intermediary name): status effects the callers name, by the key
// that their instances give.
package net.minecraft;

public final class class_1294 {
    public static final class_6880<String> field_5905 = class_6880.of("effect.minecraft.invisibility");

    private class_1294() { }
}
