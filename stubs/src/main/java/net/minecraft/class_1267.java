// Stand-in for the current Minecraft's net.minecraft.class_1267 (intermediary name): the difficulty, plain.
package net.minecraft;

public enum class_1267 {
    field_5801, field_5802
}
