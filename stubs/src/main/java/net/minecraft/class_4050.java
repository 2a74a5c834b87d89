// Stand-in for the current Minecraft's net.minecraft.class_4050 (intermediary name): an entity pose (standing, crouching).
package net.minecraft;

public enum class_4050 {
    field_18076, field_18081
}
