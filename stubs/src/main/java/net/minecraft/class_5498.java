// Stand-in for the current Minecraft's net.minecraft.class_5498 (intermediary name): the camera perspective, plain.
package net.minecraft;

public enum class_5498 {
    field_26664, field_26665, field_26666
}
