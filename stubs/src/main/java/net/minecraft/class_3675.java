// Stand-in for the current Minecraft's net.minecraft.class_3675 (intermediary name): input device codes, plain.
package net.minecraft;

public class class_3675 {
    public enum class_307 { field_1668 }
}
