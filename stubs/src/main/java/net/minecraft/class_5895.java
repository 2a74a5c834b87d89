// Stand-in for the current Minecraft's net.minecraft.class_5895 (intermediary name): the packet that says the border centre (no content here).
package net.minecraft;

public final class class_5895 implements class_2596<class_2602> {
    private class_5895() { }
}
