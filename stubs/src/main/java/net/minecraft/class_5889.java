// Stand-in for the current Minecraft's net.minecraft.class_5889 (intermediary name): the packet that says the world border (no content here).
package net.minecraft;

public final class class_5889 implements class_2596<class_2602> {
    private class_5889() { }
}
