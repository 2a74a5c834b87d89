// Stand-in for the current Minecraft's net.minecraft.class_2675 (intermediary name): the packet that says particles (no content here).
package net.minecraft;

public final class class_2675 implements class_2596<class_2602> {
    private class_2675() { }
}
