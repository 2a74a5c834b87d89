// Stand-in for the current Minecraft's net.minecraft.class_7712 (intermediary name): which data packs a new world uses.
package net.minecraft;

public final class class_7712 {
    /** Vanilla data only. */
    public static final class_7712 field_40260 = new class_7712();

    private class_7712() { }
}
