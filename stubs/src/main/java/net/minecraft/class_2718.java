// Stand-in for the current Minecraft's net.minecraft.class_2718 (intermediary name): the packet that says an effect removed (no content here).
package net.minecraft;

public final class class_2718 implements class_2596<class_2602> {
    private class_2718() { }
}
