// Stand-in for the current Minecraft's net.minecraft.class_2350 (intermediary name): a direction, and its axis.
package net.minecraft;

public enum class_2350 {
    field_11035;

    public enum class_2351 { field_11052 }
}
