// Stand-in for the current Minecraft's net.minecraft.class_5454 (intermediary name): where an entity is teleported to (world and position).
package net.minecraft;

public record class_5454(class_3218 world, class_243 position) { }
