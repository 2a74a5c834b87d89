// Stand-in for the current Minecraft's net.minecraft.class_3966 (intermediary name): the crosshair is on an entity.
package net.minecraft;

public record class_3966(class_1297 method_17782) { }
