// Stand-in for the current Minecraft's net.minecraft.class_11653 (intermediary name): a value handed to the connection state (plain).
package net.minecraft;

public record class_11653(long value) { }
