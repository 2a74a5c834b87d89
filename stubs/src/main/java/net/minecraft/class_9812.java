// Stand-in for the current Minecraft's net.minecraft.class_9812 (intermediary name): why a connection ended.
package net.minecraft;

public record class_9812(class_2561 reason) { }
