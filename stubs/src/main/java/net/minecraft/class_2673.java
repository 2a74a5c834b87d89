// Stand-in for the current Minecraft's net.minecraft.class_2673 (intermediary name): the packet that says a world event (no content here).
package net.minecraft;

public final class class_2673 implements class_2596<class_2602> {
    private class_2673() { }
}
