// Stand-in for the current Minecraft's net.minecraft.class_2765 (intermediary name): the packet that says a sound from an entity (no content here).
package net.minecraft;

public final class class_2765 implements class_2596<class_2602> {
    private class_2765() { }
}
