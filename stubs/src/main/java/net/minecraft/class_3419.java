// Stand-in for the current Minecraft's net.minecraft.class_3419 (intermediary name): a sound category.
package net.minecraft;

public enum class_3419 {
    field_15252, field_15256,
    /** The master category, for interface sounds. */
    MASTER
}
