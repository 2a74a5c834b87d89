// Stand-in for the current Minecraft's net.minecraft.class_2520 (intermediary name): an NBT value.
package net.minecraft;

public interface class_2520 {
}
