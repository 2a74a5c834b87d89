// Stand-in for the current Minecraft's net.minecraft.class_3419 (intermediary name): a sound category, plain.
package net.minecraft;

public enum class_3419 {
    field_15252, field_15256
}
