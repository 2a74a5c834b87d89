// Stand-in for the current Minecraft's net.minecraft.class_2775 (intermediary name): the packet that says an item picked up (no content here).
package net.minecraft;

public final class class_2775 implements class_2596<class_2602> {
    private class_2775() { }
}
