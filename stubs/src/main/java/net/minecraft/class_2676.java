// Stand-in for the current Minecraft's net.minecraft.class_2676 (intermediary name): the packet that says light changed (no content here).
package net.minecraft;

public final class class_2676 implements class_2596<class_2602> {
    private class_2676() { }
}
