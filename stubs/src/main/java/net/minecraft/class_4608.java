// Stand-in for the current Minecraft's net.minecraft.class_4608 (intermediary name): the overlay texture; its default coordinates.
package net.minecraft;

public final class class_4608 {
    public static final int field_21444 = 10 << 16;

    private class_4608() { }
}
