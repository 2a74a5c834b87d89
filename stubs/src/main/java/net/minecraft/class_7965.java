// Stand-in for the current Minecraft's net.minecraft.class_7965 (intermediary name): the kind of world session.
package net.minecraft;

public enum class_7965 {
    field_41434
}
