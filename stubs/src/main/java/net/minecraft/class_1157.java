// Stand-in for the current Minecraft's net.minecraft.class_1157 (intermediary name): the tutorial step, plain.
package net.minecraft;

public enum class_1157 {
    field_5653
}
