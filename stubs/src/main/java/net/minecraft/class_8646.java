// Stand-in for the current Minecraft's net.minecraft.class_8646 (intermediary name): a scoreboard display slot, plain.
package net.minecraft;

public enum class_8646 {
    field_45157
}
