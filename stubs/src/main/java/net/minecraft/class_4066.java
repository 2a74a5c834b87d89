// Stand-in for the current Minecraft's net.minecraft.class_4066 (intermediary name): how many particles are drawn, plain.
package net.minecraft;

public enum class_4066 {
    field_18199
}
