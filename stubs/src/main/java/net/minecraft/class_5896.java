// Stand-in for the current Minecraft's net.minecraft.class_5896 (intermediary name): the packet that says the border moves (no content here).
package net.minecraft;

public final class class_5896 implements class_2596<class_2602> {
    private class_5896() { }
}
