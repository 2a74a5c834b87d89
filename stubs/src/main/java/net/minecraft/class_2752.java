// Stand-in for the current Minecraft's net.minecraft.class_2752 (intermediary name): the packet that says an entity's passengers (plain data).
package net.minecraft;

public record class_2752(class_1297 entity) implements class_2596<class_2602> {
}
