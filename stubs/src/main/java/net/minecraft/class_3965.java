// Stand-in for the current Minecraft's net.minecraft.class_3965 (intermediary name): the crosshair is on a block, at this face of it.
package net.minecraft;

public record class_3965(class_2338 method_17777, class_2350 method_17780) { }
