// Stand-in for the current Minecraft's net.minecraft.class_2637 (intermediary name): the packet that says blocks of a section changed (no content here).
package net.minecraft;

public final class class_2637 implements class_2596<class_2602> {
    private class_2637() { }
}
