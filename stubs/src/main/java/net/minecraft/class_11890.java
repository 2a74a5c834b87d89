// Stand-in for the current Minecraft's net.minecraft.class_11890 (intermediary name): a player-like living entity, plain.
package net.minecraft;

public class class_11890 extends class_1309 {
    protected class_11890(class_1299<?> type, class_1937 world) { super(type, world); }
}
