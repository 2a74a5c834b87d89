// Stand-in for the current Minecraft's net.minecraft.class_2806 (intermediary name): how far a chunk is generated.
package net.minecraft;

public final class class_2806 {
    /** Fully generated. */
    public static final class_2806 field_12803 = new class_2806();

    private class_2806() { }
}
