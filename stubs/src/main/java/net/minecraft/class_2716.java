// Stand-in for the current Minecraft's net.minecraft.class_2716 (intermediary name): the packet that says entities removed (no content here).
package net.minecraft;

public final class class_2716 implements class_2596<class_2602> {
    private class_2716() { }
}
