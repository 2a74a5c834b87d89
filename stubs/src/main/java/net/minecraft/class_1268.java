// Stand-in for the current Minecraft's net.minecraft.class_1268 (intermediary name): a hand, plain.
package net.minecraft;

public enum class_1268 {
    field_5808
}
