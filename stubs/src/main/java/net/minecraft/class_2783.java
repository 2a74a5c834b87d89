// Stand-in for the current Minecraft's net.minecraft.class_2783 (intermediary name): the packet that says an effect added (no content here).
package net.minecraft;

public final class class_2783 implements class_2596<class_2602> {
    private class_2783() { }
}
