// Stand-in for the current Minecraft's net.minecraft.class_2684 (intermediary name): the packets that say an entity moved or turned (no content here).
package net.minecraft;

public abstract class class_2684 implements class_2596<class_2602> {
    private class_2684() { }

    public static final class class_2685 extends class_2684 { private class_2685() { } }
    public static final class class_2686 extends class_2684 { private class_2686() { } }
    public static final class class_2687 extends class_2684 { private class_2687() { } }
}
