// Stand-in for the current Minecraft's net.minecraft.class_1934 (intermediary name): a game mode, with a numeric id.
package net.minecraft;

public enum class_1934 {
    field_9215, field_9220, field_9219;

    public int method_8379() { return ordinal(); }
    public static class_1934 method_8384(int id) { return id >= 0 && id < values().length ? values()[id] : field_9215; }
}
