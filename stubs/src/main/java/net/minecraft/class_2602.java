// Stand-in for the current Minecraft's net.minecraft.class_2602 (intermediary name): the client's handler of play packets.
package net.minecraft;

public interface class_2602 extends class_2547 {
}
