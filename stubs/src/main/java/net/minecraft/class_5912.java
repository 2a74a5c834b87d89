// Stand-in for the current Minecraft's net.minecraft.class_5912 (intermediary name): where resources come from; empty here.
package net.minecraft;

public final class class_5912 {
    public static final class_5912 field_49043 = new class_5912();

    private class_5912() { }
}
