// Stand-in for the current Minecraft's net.minecraft.class_2547 (intermediary name): something that handles packets.
package net.minecraft;

public interface class_2547 {
}
