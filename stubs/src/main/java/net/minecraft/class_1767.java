// Stand-in for the current Minecraft's net.minecraft.class_1767 (intermediary name): a dye colour.
package net.minecraft;

public enum class_1767 {
    field_7964, field_7966, field_7961, field_7947, field_7955, field_7952, field_7954, field_7944
}
