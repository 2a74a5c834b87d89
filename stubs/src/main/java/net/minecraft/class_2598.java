// Stand-in for the current Minecraft's net.minecraft.class_2598 (intermediary name): the side of a network connection, plain.
package net.minecraft;

public enum class_2598 {
    field_11941, field_11942
}
