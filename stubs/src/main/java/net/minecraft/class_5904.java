// Stand-in for the current Minecraft's net.minecraft.class_5904 (intermediary name): the packet that says a title on screen (plain data).
package net.minecraft;

public record class_5904(class_2561 comp_2281) implements class_2596<class_2602> {
}
