// Stand-in for the current Minecraft's net.minecraft.class_1140 (intermediary name): the sound system; how a play request ended.
package net.minecraft;

public final class class_1140 {
    private class_1140() { }

    public enum class_11518 { field_60956, PLAYED }
}
