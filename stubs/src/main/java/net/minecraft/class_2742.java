// Stand-in for the current Minecraft's net.minecraft.class_2742 (intermediary name): a half of a bed, plain.
package net.minecraft;

public enum class_2742 {
    /**
     * Only one of the game's two bed halves exists here.
     */
    field_12560
}
