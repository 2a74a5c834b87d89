// Stand-in for the current Minecraft's net.minecraft.class_2740 (intermediary name): the packet that says an entity link (no content here).
package net.minecraft;

public final class class_2740 implements class_2596<class_2602> {
    private class_2740() { }
}
