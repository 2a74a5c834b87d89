// Stand-in for the current Minecraft's net.minecraft.class_11905 (intermediary name): one typed character (code point, modifiers).
package net.minecraft;

public record class_11905(int codepoint, int comp_4797) implements AbstractInput { }
