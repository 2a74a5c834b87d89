// Stand-in for the current Minecraft's net.minecraft.class_4282 (intermediary name): the packet that says the chunk the player is centred on (plain data).
package net.minecraft;

public record class_4282(int x, int z) implements class_2596<class_2602> {
}
