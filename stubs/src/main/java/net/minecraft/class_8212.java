// Stand-in for the current Minecraft's net.minecraft.class_8212 (intermediary name): the packet that says chunk biomes (no content here).
package net.minecraft;

public final class class_8212 implements class_2596<class_2602> {
    private class_8212() { }
}
