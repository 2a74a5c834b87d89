// Stand-in for the current Minecraft's net.minecraft.class_5899 (intermediary name): the packet that says the border warning distance (no content here).
package net.minecraft;

public final class class_5899 implements class_2596<class_2602> {
    private class_5899() { }
}
