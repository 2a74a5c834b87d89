// Stand-in for the current Minecraft's net.minecraft.class_2666 (intermediary name): the packet that says a chunk is forgotten (no content here).
package net.minecraft;

public final class class_2666 implements class_2596<class_2602> {
    private class_2666() { }
}
