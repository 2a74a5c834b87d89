// Stand-in for the current Minecraft's net.minecraft.class_4063 (intermediary name): the cloud drawing mode, plain.
package net.minecraft;

public enum class_4063 {
    field_18162
}
