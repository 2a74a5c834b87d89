// Stand-in for the current Minecraft's net.minecraft.class_2777 (intermediary name): the packet that says an entity teleported (no content here).
package net.minecraft;

public final class class_2777 implements class_2596<class_2602> {
    private class_2777() { }
}
