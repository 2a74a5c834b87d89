// Stand-in for the current Minecraft's net.minecraft.class_1541 (intermediary name): primed TNT with its fuse.
package net.minecraft;

public class class_1541 extends class_1297 {
    private int fuse = 80;

    public class_1541(class_1937 world) { super(new class_1299<>("tnt"), world); }

    public int method_6969() { return fuse; }
}
