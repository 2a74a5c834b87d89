// Stand-in for the current Minecraft's net.minecraft.class_11910 (intermediary name): which mouse button, with modifiers.
package net.minecraft;

public record class_11910(int comp_4801, int comp_4797) implements AbstractInput { }
