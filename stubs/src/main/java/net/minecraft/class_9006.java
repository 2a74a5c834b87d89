// Stand-in for the current Minecraft's net.minecraft.class_9006 (intermediary name): the packet that says a score reset (no content here).
package net.minecraft;

public final class class_9006 implements class_2596<class_2602> {
    private class_9006() { }
}
