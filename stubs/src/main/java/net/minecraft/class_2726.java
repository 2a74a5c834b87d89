// Stand-in for the current Minecraft's net.minecraft.class_2726 (intermediary name): the packet that says a head turned (no content here).
package net.minecraft;

public final class class_2726 implements class_2596<class_2602> {
    private class_2726() { }
}
