// Stand-in for the current Minecraft's net.minecraft.class_2622 (intermediary name): the packet that says block entity data (no content here).
package net.minecraft;

public final class class_2622 implements class_2596<class_2602> {
    private class_2622() { }
}
