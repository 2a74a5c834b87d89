// Stand-in for the current Minecraft's net.minecraft.class_2683 (intermediary name): the packet that says map data (no content here).
package net.minecraft;

public final class class_2683 implements class_2596<class_2602> {
    private class_2683() { }
}
