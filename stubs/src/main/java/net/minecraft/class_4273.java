// Stand-in for the current Minecraft's net.minecraft.class_4273 (intermediary name): the packet that says the chunk radius (no content here).
package net.minecraft;

public final class class_4273 implements class_2596<class_2602> {
    private class_4273() { }
}
