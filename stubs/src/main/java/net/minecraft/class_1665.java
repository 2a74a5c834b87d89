// Stand-in for the current Minecraft's net.minecraft.class_1665 (intermediary name): a projectile that sticks (arrows).
package net.minecraft;

public class class_1665 extends class_1297 {
    protected class_1665(class_1299<?> type, class_1937 world) { super(type, world); }
}
