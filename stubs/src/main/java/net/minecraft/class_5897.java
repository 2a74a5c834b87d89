// Stand-in for the current Minecraft's net.minecraft.class_5897 (intermediary name): the packet that says the border size (no content here).
package net.minecraft;

public final class class_5897 implements class_2596<class_2602> {
    private class_5897() { }
}
